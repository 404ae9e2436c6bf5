/*
 * Adapts an xpp3 MXParser to the project's pull-parser interface and builds DocumentImpl trees of
 * ElementImpl from its events. The parseXml methods clear the processing flag, while
 * parseXmlWithProcessing sets it, picks a UidProvider and wraps the document's construction in
 * listener start and end callbacks. The static parseDomTree and parseFragment methods recurse over
 * the events from a start tag to its matching end tag. Each start tag first goes through
 * dispatchIfHandled, which may hand it to the NamespaceHandlerManager; otherwise it becomes an
 * element that any ParserListener may veto. The entity table, processing flag, id provider and
 * end-of-input flag belong to the instance and carry over from one parse to the next.
 */
package com.obnonor.xml;

import com.obnonor.util.UidProvider;

import org.xmlpull.mxp1.MXParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The XML parser: a pull parser (the tokenising is done by xpp3) that builds Documents of
 * ElementImpl objects. Event types: 0 start of document, 1 end of document, 2 start tag,
 * 3 end tag, 4 text. With processing, tags in a namespace that has a NamespaceHandler are
 * dispatched to that handler instead of being added to the document, and the ParserListeners
 * are called for every element created.
 */
public class ParserImpl implements ExtendedParser
{
    /**
     * One MXParser serves every input, and setInput resets it for each new one, which is why
     * setInput also re-applies the stored entities.
     */
    private XmlPullParser _xpp = new MXParser( );

    /** Entities defined with defineEntityReplacementText, applied to every input */
    private Hashtable _entities = new Hashtable( );

    /** Provider of the ids given to the elements of the document being parsed */
    private UidProvider _uidProvider = null;

    /** Whether namespace handlers are dispatched to during this parse */
    private boolean _processing = false;

    /** Set when the input ended before any tag: xpp3 throws there, callers expect END_DOCUMENT */
    private boolean _endedInProlog = false;

    public ParserImpl( )
    {
    }

    //---------------------------------------------------------------------------------------
    // Parser / ExtendedParser
    //---------------------------------------------------------------------------------------

    public Document parseXml( Reader xml ) throws ParserException
    {
        // The flag is instance state that an earlier parseXmlWithProcessing leaves true, and
        // dispatchIfHandled reads it, so it must be cleared here or a plain parse would send
        // namespaced tags to handlers.
        _processing = false;
        return new DocumentImpl( xml, this, false );
    }

    public Document parseXml( String xml ) throws ParserException
    {
        // Goes through the Reader overload, so it also clears the processing flag and drops
        // whitespace-only text.
        return parseXml( new StringReader( xml ) );
    }

    public Document parseXml( String xml, boolean preserveWhiteSpace ) throws ParserException
    {
        _processing = false;
        // preserveWhiteSpace is passed down to parseFragment, where it keeps whitespace-only text
        // nodes that would otherwise be dropped.
        return new DocumentImpl( new StringReader( xml ), this, preserveWhiteSpace );
    }

    public Document createEmptyDocument( )
    {
        // The document is made without an input and without a reference to this parser.
        return new DocumentImpl( );
    }

    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry, String baseHref, Vector parserListeners ) throws ParserException
    {
        return parseXmlWithProcessing( new StringReader( xml ), registry, baseHref, parserListeners );
    }

    public Document parseXmlWithProcessing( Reader xml, DocumentRegistry registry, String baseHref, Vector parserListeners ) throws ParserException
    {
        // baseHref wins over the registry, and the registry's own provider is used only when it
        // implements UidProviderHome. For example, baseHref "a" with such a registry gives new
        // UidProvider("a"), and the registry's provider is ignored.
        UidProvider provider;
        if ( baseHref != null )
            provider = new UidProvider( baseHref );
        else if ( registry instanceof UidProviderHome )
            provider = ( ( UidProviderHome ) registry ).getUidProvider( );
        else
            provider = new UidProvider( );

        // Every listener gets onParseStart, in Vector order, before the document is built; a null
        // list means no callbacks.
        if ( parserListeners != null ) {
            for ( int i = 0; i < parserListeners.size( ); i++ )
                ( ( ParserListener ) parserListeners.elementAt( i ) ).onParseStart( registry );
        }
        // The flag is set before the document is built so that dispatchIfHandled sees processing
        // on. It stays true after this method returns until a plain parseXml clears it.
        _processing = true;
        // The chosen provider goes to the document; parseDomTree copies a document's provider into
        // _uidProvider so getNextElementId draws from it.
        Document doc = new DocumentImpl( xml, this, false, registry, parserListeners, provider );
        // onParseEnd runs only if construction returned; a ParserException skips the end callbacks
        // even though the start callbacks have already run.
        if ( parserListeners != null ) {
            for ( int i = 0; i < parserListeners.size( ); i++ )
                ( ( ParserListener ) parserListeners.elementAt( i ) ).onParseEnd( doc, registry );
        }
        return doc;
    }

    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry ) throws ParserException
    {
        // With no baseHref and no listeners, the provider comes from the registry or is new, and
        // no listener callbacks happen.
        return parseXmlWithProcessing( xml, registry, null, null );
    }

    public Document parseXmlWithProcessing( Reader xml, DocumentRegistry registry ) throws ParserException
    {
        return parseXmlWithProcessing( xml, registry, null, null );
    }

    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry, String baseHref ) throws ParserException
    {
        return parseXmlWithProcessing( xml, registry, baseHref, null );
    }

    public Document parseXmlWithProcessing( Reader xml, DocumentRegistry registry, String baseHref ) throws ParserException
    {
        return parseXmlWithProcessing( xml, registry, baseHref, null );
    }

    /**
     * Dispatches <code>frag</code>, or else each of its descendants, whose namespace has a
     * handler to that handler.
     */
    public void process( Element frag, DocumentRegistry registry ) throws ParserException
    {
        // This is the same singleton manager that dispatchIfHandled consults during parsing.
        NamespaceHandlerManager manager = NamespaceHandlerManager.getInstance( );
        String ns = frag.getNamespaceUri( );
        // An element in a registered namespace goes to the manager whole, whether or not its tag
        // is handled, and its children are not visited. An element with no namespace falls through
        // to the recursion.
        if ( ns != null && manager.isNamespaceRegistered( ns ) ) {
            if ( manager.isTagHandled( ns, frag.getLocalName( ) ) )
                manager.dispatch( frag, registry );
            else
                manager.handleUnknownTagInNamespace( frag, registry );
            return;
        }
        // The loop runs over a snapshot, so if a handler changes the live child list, the loop
        // neither skips nor repeats elements.
        Vector children = ( Vector ) frag.getChildren( ).clone( );
        for ( int i = 0; i < children.size( ); i++ ) {
            // Text entries in the child list are skipped; only elements are recursed into.
            if ( children.elementAt( i ) instanceof Element )
                process( ( Element ) children.elementAt( i ), registry );
        }
    }

    //---------------------------------------------------------------------------------------
    // Pull parser methods
    //---------------------------------------------------------------------------------------

    public void setInput( Reader in ) throws ParserException
    {
        try {
            _xpp.setInput( in );
            // Clearing the flag keeps getEventType from reporting END_DOCUMENT for a fresh input
            // because the previous one ended early.
            _endedInProlog = false;
            // Entity definitions do not survive setInput on the pull parser, so every stored
            // entity is defined again here. The Hashtable holds each name once, with the latest
            // text.
            for ( Enumeration e = _entities.keys( ); e.hasMoreElements( ); ) {
                String name = ( String ) e.nextElement( );
                _xpp.defineEntityReplacementText( name, ( String ) _entities.get( name ) );
            }
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public void setFeature( String name, boolean state ) throws ParserException
    {
        try {
            _xpp.setFeature( name, state );
        }
        catch ( XmlPullParserException xppe ) {
            // Unsupported features get their own error code carrying the feature name; other xpp3
            // errors go through wrap.
            throw new ParserException( ParserException.UNSUPPORTED_FEATURE, name, xppe );
        }
    }

    public boolean getFeature( String name )
    {
        return _xpp.getFeature( name );
    }

    /**
     * Defines an entity for every later input of this parser.
     */
    public void defineEntityReplacementText( String entityName, String replacementText )
    {
        // The entity is only stored, so an input that is already set does not see it; it applies
        // from the next setInput.
        _entities.put( entityName, replacementText );
    }

    public void require( int type, String namespace, String name ) throws ParserException, IOException
    {
        try {
            _xpp.require( type, namespace, name );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public int next( ) throws ParserException, IOException
    {
        try {
            return _xpp.next( );
        }
        catch ( java.io.EOFException eof ) {
            // Running out of input inside an element means it was cut off, so the EOFException is
            // rethrown and parseFragment turns it into an IOEXCEPTION_PARSING error.
            if ( _xpp.getDepth( ) > 0 )
                throw eof;
            // At depth 0 the early end is reported as the end of the document, and the flag makes
            // getEventType agree with what next returned.
            _endedInProlog = true;
            return XmlPullParser.END_DOCUMENT;
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public int getEventType( ) throws ParserException
    {
        try {
            // The flag takes precedence so both methods report END_DOCUMENT after next has caught
            // an EOFException at depth 0.
            return _endedInProlog ? XmlPullParser.END_DOCUMENT : _xpp.getEventType( );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public String getText( )
    {
        return _xpp.getText( );
    }

    public boolean isWhitespace( ) throws ParserException
    {
        try {
            return _xpp.isWhitespace( );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public String getName( )
    {
        return _xpp.getName( );
    }

    public String getPrefix( )
    {
        return _xpp.getPrefix( );
    }

    /** @return the namespace of the current tag, or null if it has none */
    public String getNamespace( )
    {
        String ns = _xpp.getNamespace( );
        // An empty namespace becomes null, so callers such as dispatchIfHandled can test ns ==
        // null for "no namespace". Interning gives one String instance per URI.
        return ( ns == null || ns.length( ) == 0 ) ? null : ns.intern( );
    }

    public int getAttributeCount( )
    {
        return _xpp.getAttributeCount( );
    }

    public String getAttributeName( int index )
    {
        return _xpp.getAttributeName( index );
    }

    public String getAttributePrefix( int index )
    {
        return _xpp.getAttributePrefix( index );
    }

    public String getAttributeNamespace( int index )
    {
        return _xpp.getAttributeNamespace( index );
    }

    public String getAttributeValue( int index )
    {
        return _xpp.getAttributeValue( index );
    }

    public String getAttributeValue( String namespace, String name )
    {
        return _xpp.getAttributeValue( namespace, name );
    }

    public int getDepth( )
    {
        return _xpp.getDepth( );
    }

    public int getNamespaceCount( int depth ) throws ParserException
    {
        try {
            // In the XmlPullParser contract, counts are cumulative: this is the number of
            // namespace declarations in scope up to the given depth.
            return _xpp.getNamespaceCount( depth );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public String getNamespacePrefix( int pos ) throws ParserException
    {
        try {
            return _xpp.getNamespacePrefix( pos );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public String getNamespaceUri( int pos ) throws ParserException
    {
        try {
            return _xpp.getNamespaceUri( pos );
        }
        catch ( XmlPullParserException xppe ) {
            throw wrap( xppe );
        }
    }

    public int getLineNumber( )
    {
        return _xpp.getLineNumber( );
    }

    public int getColumnNumber( )
    {
        return _xpp.getColumnNumber( );
    }

    public String getInputEncoding( )
    {
        return _xpp.getInputEncoding( );
    }

    public String getPositionDescription( )
    {
        return _xpp.getPositionDescription( );
    }

    /**
     * @return a new id from the id provider of the document being parsed
     */
    public String getNextElementId( )
    {
        // The provider is created lazily only when no document provider was copied in. It then
        // stays on this instance and keeps counting across later parses until parseDomTree
        // replaces it.
        if ( _uidProvider == null )
            _uidProvider = new UidProvider( );
        return _uidProvider.nextId( );
    }

    UidProvider getUidProvider( )
    {
        // This is null until an id has been requested or a document with a provider has been
        // parsed.
        return _uidProvider;
    }

    private ParserException wrap( XmlPullParserException xppe )
    {
        // The xpp3 message and the cause are kept, with no ParserException code.
        return new ParserException( xppe.getMessage( ), xppe );
    }

    //---------------------------------------------------------------------------------------
    // Tree building
    //---------------------------------------------------------------------------------------

    /**
     * Builds the document element of <code>doc</code> from the start tag the parser is on, up to
     * and including its end tag.
     */
    static void parseDomTree( ParserImpl parser, DocumentImpl doc, DocumentRegistry registry, Vector parserListeners, boolean preserveWhiteSpace ) throws ParserException
    {
        // The provider is replaced only when the document has one; otherwise ids continue from
        // whatever provider an earlier parse left here.
        if ( doc.getUidProvider( ) != null )
            parser._uidProvider = doc.getUidProvider( );
        // A root tag taken by a handler returns here, and this method then sets no root element on
        // the document.
        if ( parser.dispatchIfHandled( null, doc, registry, parserListeners, false ) )
            return;
        ElementImpl root = new ElementImpl( parser );
        // The root is announced with a null parent and index 0. If a listener vetoes it, its
        // content is not parsed here and the document's root is not set.
        if ( notifyListeners( parser, root, null, 0, doc, registry, parserListeners, false ) ) {
            // The flag is false, so every descendant is still checked against the namespace
            // handlers.
            parseFragment( parser, doc, registry, parserListeners, preserveWhiteSpace, root, false );
            doc.setRootElement( root );
        }
    }

    /**
     * Builds the element of the start tag the parser is on, with its content, up to and
     * including its end tag. The element is not added to <code>parent</code>, but its owner
     * document is <code>doc</code>, so that the NamespaceHandler it goes to reaches the document
     * and its parser.
     */
    static ElementImpl parseDomTree( ParserImpl parser, ElementImpl parent, DocumentImpl doc, DocumentRegistry registry, Vector parserListeners, boolean preserveWhiteSpace, boolean handledByNamespaceHandler ) throws ParserException
    {
        ElementImpl element = new ElementImpl( parser );
        // The index is the position the element would take if appended: a parent with 3 children
        // gives 3, and a null parent gives 0.
        if ( notifyListeners( parser, element, parent, parent == null ? 0 : parent.getChildCount( ), doc, registry, parserListeners, handledByNamespaceHandler ) )
            parseFragment( parser, doc, registry, parserListeners, preserveWhiteSpace, element, handledByNamespaceHandler );
        // The owner document is set even when a listener vetoed the element and its content was
        // not parsed.
        element.setOwnerDocument( doc );
        return element;
    }

    /**
     * Parses the content of <code>element</code>, whose start tag the parser is on, into it, up
     * to and including its end tag.
     */
    static void parseFragment( ParserImpl parser, DocumentImpl doc, DocumentRegistry registry, Vector parserListeners, boolean preserveWhiteSpace, ElementImpl element, boolean handledByNamespaceHandler ) throws ParserException
    {
        try {
            while ( true ) {
                // next turns an end of input at depth 0 into END_DOCUMENT; an end of input deeper
                // than that arrives as an IOException.
                int type = parser.next( );
                if ( type == XmlPullParser.START_TAG ) {
                    // Inside an element already given to a handler, nested tags are not
                    // dispatched, so the whole subtree reaches that handler as plain elements.
                    if ( !handledByNamespaceHandler && parser.dispatchIfHandled( element, doc, registry, parserListeners, preserveWhiteSpace ) )
                        continue;
                    ElementImpl child = new ElementImpl( parser );
                    // The child is appended only after its subtree has been parsed, so listeners
                    // see it before it is attached. A vetoed child is neither appended nor read
                    // here.
                    if ( notifyListeners( parser, child, element, element.getChildCount( ), doc, registry, parserListeners, handledByNamespaceHandler ) ) {
                        parseFragment( parser, doc, registry, parserListeners, preserveWhiteSpace, child, handledByNamespaceHandler );
                        element.appendChild( child );
                    }
                }
                else if ( type == XmlPullParser.END_TAG ) {
                    // Each recursion level consumes exactly its own end tag, so the caller resumes
                    // after the child's end tag.
                    return;
                }
                else if ( type == XmlPullParser.TEXT ) {
                    // Whitespace-only text, such as a newline and indentation between two tags, is
                    // dropped unless preserveWhiteSpace is set; any other text is kept.
                    if ( preserveWhiteSpace || !parser.isWhitespace( ) )
                        element.appendChild( parser.getText( ) );
                }
                else if ( type == XmlPullParser.END_DOCUMENT ) {
                    // The document ended before this element's end tag, and the error reports the
                    // line and column where parsing stopped.
                    throw new ParserException( ParserException.UNEXPECTED_EOF, new String[] { String.valueOf( parser.getLineNumber( ) ), String.valueOf( parser.getColumnNumber( ) ) } );
                }
            }
        }
        catch ( IOException ioe ) {
            // This also covers the EOFException that next rethrows when input ends inside an
            // element.
            throw new ParserException( ParserException.IOEXCEPTION_PARSING, new String[] { String.valueOf( parser.getLineNumber( ) ), String.valueOf( parser.getColumnNumber( ) ) }, ioe );
        }
    }

    /**
     * With processing on, hands a start tag whose namespace has a handler to that handler.
     * @return true if the tag was taken by a handler
     */
    private boolean dispatchIfHandled( ElementImpl parent, DocumentImpl doc, DocumentRegistry registry, Vector parserListeners, boolean preserveWhiteSpace ) throws ParserException
    {
        String ns = getNamespace( );
        // With processing off, or for a tag with no namespace, the caller builds the element
        // itself.
        if ( !_processing || ns == null )
            return false;
        NamespaceHandlerManager manager = NamespaceHandlerManager.getInstance( );
        if ( !manager.isNamespaceRegistered( ns ) )
            return false;
        if ( manager.isTagHandled( ns, getName( ) ) ) {
            // The manager receives this parser, still positioned on the start tag, together with
            // the parent and the document.
            manager.dispatch( this, parent, doc, registry, parserListeners );
        }
        else {
            // A tag the registered namespace does not handle is built with the handled flag true,
            // so nothing inside it is dispatched separately, and the built element then goes to
            // the manager.
            ElementImpl unknown = parseDomTree( this, parent, doc, registry, parserListeners, preserveWhiteSpace, true );
            // parseDomTree does not append the element, so only the parent link is set: the
            // handler can see where the element sits, but it is not among the parent's children.
            unknown.setParent( parent );
            manager.handleUnknownTagInNamespace( unknown, registry );
        }
        // Both branches claim the tag, so the caller builds no element of its own for it.
        return true;
    }

    /**
     * @return false if a listener took the element over
     */
    private static boolean notifyListeners( ParserImpl parser, ElementImpl element, ElementImpl parent, int index, DocumentImpl doc, DocumentRegistry registry, Vector parserListeners, boolean handledByNamespaceHandler ) throws ParserException
    {
        if ( parserListeners == null )
            return true;
        for ( int i = 0; i < parserListeners.size( ); i++ ) {
            ParserListener listener = ( ParserListener ) parserListeners.elementAt( i );
            // The first listener that returns false ends the loop, so later listeners are not
            // called for that element.
            if ( !listener.onElementCreation( element, parent, index, doc, registry, parser, parserListeners, handledByNamespaceHandler ) )
                return false;
        }
        return true;
    }
}
