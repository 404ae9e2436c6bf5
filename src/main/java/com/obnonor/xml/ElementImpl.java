/*
 * Implements a mutable XML element node. Attributes live in two parallel vectors, and children in
 * one vector that mixes elements and strings. Every edit follows the same order: a BEFORE event
 * that may veto or replace the change, then the edit, then the owner document's id map update when
 * the element is in the document, then an AFTER event. copy() rebuilds an element with an id that
 * is kept, taken from a parser or newly made. write() passes a namespace scope down the tree, so a
 * prefix is declared only where its binding first differs from the ancestors'.
 */
package com.obnonor.xml;

import com.obnonor.util.UidProvider;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.DocumentOwnershipListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * An element of a DocumentImpl. Names, prefixes and namespaces are interned. Every element has
 * an "id" attribute; one the source did not give is generated (it starts with
 * UidProvider.OBNONOR_GENERATED_ID_PREFIX).
 * <p>
 * Changes are announced to the document's obnonor listeners, then to this element's own
 * listeners and the document's normal listeners (between the document's NotificationListener
 * calls). A listener may reject a change before it happens, or substitute the new value.
 */
public class ElementImpl implements Element
{
    /**
     * Phase codes passed to the fire helpers. Each one selects a single listener callback: set or
     * add, before or after, and the two removal phases.
     */
    private static final short BEFORE = 0;
    private static final short AFTER = 1;
    private static final short BEFORE_REMOVE = 2;
    private static final short AFTER_REMOVE = 3;

    private String _localName = null;
    private String _prefix = null;
    private String _namespaceUri = null;

    /** Attribute QNames and values, in order */
    private Vector _attrNames = new Vector( );
    /**
     * The value at index i belongs to the name at index i in _attrNames. Every insert or removal
     * must change both vectors at the same position.
     */
    private Vector _attrValues = new Vector( );

    /** Namespace declarations (prefix, "" for the default, to URI) found on the parsed start tag */
    private LinkedHashMap _nsDeclarations = null;

    /** Element and String children */
    private Vector _children = new Vector( );

    /**
     * Set by insertChild and removeChildAt. It is null for a root, a detached element or a fresh
     * copy.
     */
    private ElementImpl _parent = null;
    /**
     * Can be set while _inDocument is false. Document listeners and the id map are used only when
     * both apply.
     */
    private DocumentImpl _ownerDocument = null;

    /**
     * Whether this element is registered in its owner document (set by the document). Elements
     * of an instruction handed to a NamespaceHandler know the document they were parsed in, but
     * are not part of it: their changes go to no document listener.
     */
    private boolean _inDocument = false;
    /**
     * Supplies ids for copies and for parsed fragments. When it is null, copies get
     * UidProvider.createId() and appendXml uses a new UidProvider.
     */
    private UidProvider _uidProvider = null;

    /**
     * Each list is created on the first add and stays null until then. The fire, remove and lookup
     * methods all check for null.
     */
    private Vector _attributeListeners = null;
    private Vector _structureListeners = null;
    private Vector _ownershipListeners = null;

    /**
     * Creates an element without namespace; it gets its id from <code>provider</code>.
     */
    public ElementImpl( String localName, UidProvider provider )
    {
        // Interned so that equals(Element, boolean) can compare names with ==.
        _localName = localName.intern( );
        _uidProvider = provider;
        // Elements built this way always have id as their first attribute.
        _attrNames.addElement( "id" );
        _attrValues.addElement( provider != null ? provider.nextId( ) : UidProvider.createId( ) );
    }

    /**
     * Creates the element of the start tag the parser is on, with its attributes and namespace
     * declarations; it gets a generated id when the tag has none.
     */
    public ElementImpl( ParserImpl parser ) throws ParserException
    {
        _localName = parser.getName( ).intern( );
        // Prefix and namespace are interned too, so == comparison works for them as well; null
        // stays null.
        _prefix = parser.getPrefix( ) == null ? null : parser.getPrefix( ).intern( );
        _namespaceUri = parser.getNamespace( ) == null ? null : parser.getNamespace( ).intern( );
        _uidProvider = parser.getUidProvider( );
        for ( int i = 0; i < parser.getAttributeCount( ); i++ ) {
            String prefix = parser.getAttributePrefix( i );
            String name = parser.getAttributeName( i );
            // Names are stored as prefix:name QNames, so getAttribute must be called with the
            // prefixed form, for example "x:ref" rather than "ref".
            _attrNames.addElement( ( prefix == null ? name : prefix + ":" + name ).intern( ) );
            _attrValues.addElement( parser.getAttributeValue( i ) );
        }
        int depth = parser.getDepth( );
        // The counts at depth-1 and at depth bound the declarations made on this start tag alone.
        // Declarations inherited from ancestors fall below the lower bound.
        for ( int i = parser.getNamespaceCount( depth - 1 ); i < parser.getNamespaceCount( depth ); i++ ) {
            if ( _nsDeclarations == null )
                _nsDeclarations = new LinkedHashMap( );
            String prefix = parser.getNamespacePrefix( i );
            // The default namespace is stored under the empty-string key. The map keeps
            // declaration order for output.
            _nsDeclarations.put( prefix == null ? "" : prefix, parser.getNamespaceUri( i ) );
        }
        // An id given in the source is kept. Otherwise the parser's next id is appended after the
        // source attributes.
        if ( getAttribute( "id" ) == null ) {
            _attrNames.addElement( "id" );
            _attrValues.addElement( parser.getNextElementId( ) );
        }
    }

    /**
     * @return whether <code>id</code> was generated rather than given by the document source
     */
    public static boolean isGeneratedId( String id )
    {
        // A null id counts as not generated.
        return id != null && id.startsWith( UidProvider.OBNONOR_GENERATED_ID_PREFIX );
    }

    //---------------------------------------------------------------------------------------
    // Names and tree
    //---------------------------------------------------------------------------------------

    public Document getOwnerDocument( )
    {
        return _ownerDocument;
    }

    public Element getParent( )
    {
        return _parent;
    }

    public String getPrefix( )
    {
        return _prefix;
    }

    public String getNamespaceUri( )
    {
        return _namespaceUri;
    }

    public String getLocalName( )
    {
        return _localName;
    }

    public String getQName( )
    {
        // Example: prefix "x" and local name "item" give "x:item"; with no prefix the local name
        // is returned alone.
        return _prefix == null ? _localName : _prefix + ":" + _localName;
    }

    public void setPrefix( String prefix )
    {
        // Neither namespace setter fires events, and neither touches the id map or the
        // declarations written by write().
        _prefix = prefix == null ? null : prefix.intern( );
    }

    public void setNamespaceUri( String namespaceUri )
    {
        _namespaceUri = namespaceUri == null ? null : namespaceUri.intern( );
    }

    public void setParent( ElementImpl parent )
    {
        // Only sets the back pointer. The parent's children vector is not changed here.
        _parent = parent;
    }

    /**
     * Sets the owner document of this element and all its descendants.
     */
    public void setOwnerDocument( DocumentImpl doc )
    {
        // Recurses through element children only. _inDocument is not changed here; the document's
        // notify calls set it.
        _ownerDocument = doc;
        for ( int i = 0; i < _children.size( ); i++ ) {
            if ( _children.elementAt( i ) instanceof ElementImpl )
                ( ( ElementImpl ) _children.elementAt( i ) ).setOwnerDocument( doc );
        }
    }

    //---------------------------------------------------------------------------------------
    // Attributes
    //---------------------------------------------------------------------------------------

    public String getAttribute( String qname )
    {
        // Linear search by the exact QName string; the value is found at the same index in
        // _attrValues.
        int i = _attrNames.indexOf( qname );
        return i < 0 ? null : ( String ) _attrValues.elementAt( i );
    }

    public int getAttributeCount( )
    {
        return _attrNames.size( );
    }

    public String getAttributeNameAt( int attrIndex )
    {
        return ( String ) _attrNames.elementAt( attrIndex );
    }

    public String getAttributeValueAt( int attrIndex )
    {
        return ( String ) _attrValues.elementAt( attrIndex );
    }

    public Enumeration getAttributeValues( )
    {
        // Both enumerations run over a copy of the vector, so changing attributes while
        // enumerating does not disturb them.
        return ( ( Vector ) _attrValues.clone( ) ).elements( );
    }

    public Enumeration getAttributeNames( )
    {
        return ( ( Vector ) _attrNames.clone( ) ).elements( );
    }

    public String setAttribute( String qname, String attrValue ) throws ChangeRejectedException
    {
        // BEFORE listeners can veto by throwing ChangeRejectedException, or put in a different
        // value, which is read back from the event afterwards.
        AttributeChangeEvent event = new AttributeChangeEvent( this, qname.intern( ), attrValue );
        fireAttributeEvent( event, BEFORE );
        String value = event.getNewValue( );
        // A null value, whether passed in or put in by a listener, is refused after the BEFORE
        // listeners have run. Nothing is changed and no AFTER event fires.
        if ( value == null )
            throw new ChangeRejectedException( ChangeRejectedException.CHANGE_ATTRIBUTE_TO_NULL, event );
        String old;
        int i = _attrNames.indexOf( qname );
        // A new name goes at the end, so attributes keep their insertion order; an existing name
        // keeps its position.
        if ( i < 0 ) {
            old = null;
            _attrNames.addElement( qname.intern( ) );
            _attrValues.addElement( value );
        }
        else {
            old = ( String ) _attrValues.elementAt( i );
            _attrValues.setElementAt( value, i );
        }
        // Keeps the document's id index in step with the new id. old is null when the element had
        // no id before.
        if ( "id".equals( qname ) && _inDocument )
            _ownerDocument.changeId( old, value, this );
        fireAttributeEvent( event, AFTER );
        return old;
    }

    public String removeAttributeAt( int positionalIndex ) throws ChangeRejectedException
    {
        // The name is taken at the given position and looked up again after BEFORE_REMOVE, rather
        // than reusing positionalIndex.
        String qname = getAttributeNameAt( positionalIndex );
        AttributeChangeEvent event = new AttributeChangeEvent( this, qname, null );
        fireAttributeEvent( event, BEFORE_REMOVE );
        int i = _attrNames.indexOf( qname );
        String old = ( String ) _attrValues.elementAt( i );
        _attrNames.removeElementAt( i );
        _attrValues.removeElementAt( i );
        if ( "id".equals( qname ) && _inDocument )
            _ownerDocument.changeId( old, null, this );
        fireAttributeEvent( event, AFTER_REMOVE );
        return old;
    }

    public boolean removeAttribute( String qname ) throws ChangeRejectedException
    {
        int i = _attrNames.indexOf( qname );
        // A missing name fires no events and returns false.
        if ( i < 0 )
            return false;
        removeAttributeAt( i );
        return true;
    }

    //---------------------------------------------------------------------------------------
    // Children
    //---------------------------------------------------------------------------------------

    public int getChildCount( )
    {
        return _children.size( );
    }

    public Vector getChildren( )
    {
        // Returns the live vector, not a copy. Editing it directly skips the events, the parent
        // links and the id map.
        return _children;
    }

    public Object getChildAt( int childPosition )
    {
        return _children.elementAt( childPosition );
    }

    public int indexOfChild( Element anElement )
    {
        for ( int i = 0; i < _children.size( ); i++ ) {
            if ( _children.elementAt( i ) == anElement )
                return i;
        }
        return -1;
    }

    public int indexOfChild( String anElement )
    {
        // Matches by identity first, so when two equal strings are present the exact instance is
        // found. Otherwise it falls back to the first equal string.
        for ( int i = 0; i < _children.size( ); i++ ) {
            if ( _children.elementAt( i ) == anElement )
                return i;
        }
        return _children.indexOf( anElement );
    }

    public Object appendChild( Element anElement ) throws ChangeRejectedException
    {
        return insertChild( _children.size( ), anElement );
    }

    public Object appendChild( String anElement ) throws ChangeRejectedException
    {
        return insertChild( _children.size( ), anElement );
    }

    /**
     * Parses <code>xml</code> (one or more elements and text) and appends its content.
     * @return the appended child, or a Vector of them if there are several
     */
    public Object appendXml( String xml ) throws ChangeRejectedException, ParserException
    {
        ParserImpl parser = ( ParserImpl ) ParserFactory.getParser( );
        // The synthetic root lets a fragment with several top-level nodes or bare text parse. Ids
        // follow this element's provider when it has one.
        DocumentImpl doc = new DocumentImpl( new StringReader( "<xml-fragment>" + xml + "</xml-fragment>" ), parser, true, null, null, _uidProvider != null ? _uidProvider : new UidProvider( ) );
        Element wrapper = doc.getRootElement( );
        // The wrapper is taken out of the temporary document before its children are moved.
        doc.setRootElement( null );
        Vector appended = new Vector( );
        // Always removing index 0 keeps the source order. Each move fires the wrapper's removal
        // events and this element's insertion events.
        while ( wrapper.getChildCount( ) > 0 ) {
            Object child = wrapper.removeChildAt( 0 );
            if ( child instanceof Element )
                appended.addElement( appendChild( ( Element ) child ) );
            else
                appended.addElement( appendChild( ( String ) child ) );
        }
        // Examples: "<a/>" returns the element itself; "<a/>text" returns a Vector of two; an
        // empty string returns an empty Vector.
        return appended.size( ) == 1 ? appended.elementAt( 0 ) : appended;
    }

    public Object insertChildAt( int bStart, Element anElement ) throws ChangeRejectedException
    {
        return insertChild( bStart, anElement );
    }

    public Object insertChildAt( int bStart, String anElement ) throws ChangeRejectedException
    {
        return insertChild( bStart, anElement );
    }

    public Object removeChild( Element anElement ) throws ChangeRejectedException
    {
        int i = indexOfChild( anElement );
        // A child that is not found returns null and fires no events.
        return i < 0 ? null : removeChildAt( i );
    }

    public Object removeChild( String anElement ) throws ChangeRejectedException
    {
        int i = indexOfChild( anElement );
        return i < 0 ? null : removeChildAt( i );
    }

    public Object removeChildAt( int childIndex ) throws ChangeRejectedException
    {
        // BEFORE_REMOVE fires while the child is still in place, so a veto leaves the tree
        // unchanged.
        Object child = _children.elementAt( childIndex );
        StructureChangeEvent event = child instanceof Element
            ? new StructureChangeEvent( this, ( Element ) child, childIndex )
            : new StructureChangeEvent( this, ( String ) child, childIndex );
        fireStructureEvent( event, BEFORE_REMOVE );
        _children.removeElementAt( childIndex );
        if ( child instanceof ElementImpl ) {
            ElementImpl el = ( ElementImpl ) child;
            el._parent = null;
            // The document is saved before setOwnerDocument(null) clears it, because it is still
            // needed to drop the subtree's ids.
            DocumentImpl doc = el._ownerDocument;
            el.setOwnerDocument( null );
            if ( el._inDocument )
                doc.removeDocumentFragmentFromIdMap( el );
        }
        fireStructureEvent( event, AFTER_REMOVE );
        return child;
    }

    public Object replaceChildAt( int bStart, String replaceValue ) throws ChangeRejectedException
    {
        // A replace is a remove followed by an insert. Listeners see two separate events, and a
        // veto of the insert leaves the old child removed.
        Object old = removeChildAt( bStart );
        insertChild( bStart, replaceValue );
        return old;
    }

    public Object replaceChildAt( int bStart, Element replaceValue ) throws ChangeRejectedException
    {
        Object old = removeChildAt( bStart );
        insertChild( bStart, replaceValue );
        return old;
    }

    /**
     * Inserts an Element or String child; an element is first taken from its old place.
     */
    private Object insertChild( int index, Object child ) throws ChangeRejectedException
    {
        if ( child instanceof ElementImpl ) {
            ElementImpl el = ( ElementImpl ) child;
            // A moved element first leaves its old parent, through that parent's removal events.
            if ( el._parent != null ) {
                // Removing the element from earlier in this same element shifts the later children
                // left. Example: children [A,B,C] and moving A to index 3 removes A and inserts at
                // 2, giving [B,C,A].
                if ( el._parent == this && indexOfChild( el ) < index )
                    index--;
                el._parent.removeChild( el );
            }
            else if ( el._ownerDocument != null && el._ownerDocument.getRootElement( ) == el ) {
                el._ownerDocument.setRootElement( null );
            }
        }
        StructureChangeEvent event = child instanceof Element
            ? new StructureChangeEvent( this, ( Element ) child, index )
            : new StructureChangeEvent( this, ( String ) child, index );
        fireStructureEvent( event, BEFORE );
        // A listener can put in a different child. That replacement is what gets inserted and
        // returned.
        Object change = event.getChange( );
        if ( change == null )
            throw new ChangeRejectedException( ChangeRejectedException.CHANGE_CHILD_TO_NULL, event );
        _children.insertElementAt( change, index );
        if ( change instanceof ElementImpl ) {
            ElementImpl el = ( ElementImpl ) change;
            el._parent = this;
            // The owner document is set on the inserted subtree before its ids are registered.
            el.setOwnerDocument( _ownerDocument );
            if ( _inDocument )
                _ownerDocument.addDocumentFragmentToIdMapAndCheckForPrefixCollisions( el );
        }
        fireStructureEvent( event, AFTER );
        return change;
    }

    public String getFirstTextChild( )
    {
        for ( int i = 0; i < _children.size( ); i++ ) {
            if ( _children.elementAt( i ) instanceof String )
                return ( String ) _children.elementAt( i );
        }
        return null;
    }

    public String setFirstTextChild( String value ) throws ChangeRejectedException
    {
        for ( int i = 0; i < _children.size( ); i++ ) {
            // Only the first text child is replaced, and it fires that child's remove and add
            // events; later text children stay.
            if ( _children.elementAt( i ) instanceof String )
                return ( String ) replaceChildAt( i, value );
        }
        appendChild( value );
        return null;
    }

    /**
     * Joins adjacent text children into one.
     */
    public void normalize( )
    {
        // Walking backwards lets each merge remove index i without skipping anything. Example:
        // ["a","b",E,"c"] becomes ["ab",E,"c"]. Merges fire no events.
        for ( int i = _children.size( ) - 1; i > 0; i-- ) {
            if ( _children.elementAt( i ) instanceof String && _children.elementAt( i - 1 ) instanceof String ) {
                _children.setElementAt( ( String ) _children.elementAt( i - 1 ) + _children.elementAt( i ), i - 1 );
                _children.removeElementAt( i );
            }
        }
        for ( int i = 0; i < _children.size( ); i++ ) {
            if ( _children.elementAt( i ) instanceof Element )
                ( ( Element ) _children.elementAt( i ) ).normalize( );
        }
    }

    //---------------------------------------------------------------------------------------
    // Copies and comparison
    //---------------------------------------------------------------------------------------

    public Element clone( boolean includeCloneOf )
    {
        // The shallow copy gets a new id and has no children, parent, owner document or listeners.
        return copy( false, includeCloneOf, null, false );
    }

    public Element deepClone( boolean includeCloneOf )
    {
        return copy( true, includeCloneOf, null, false );
    }

    /**
     * Copies this element taking the new ids from <code>parser</code>, so that the same copy
     * made on the client and on the server gets the same ids; with <code>withIds</code> the ids
     * are kept.
     */
    public Element cloneWithIdMatching( ParserImpl parser, boolean deep, boolean withIds )
    {
        return copy( deep, false, parser, withIds );
    }

    private ElementImpl copy( boolean deep, boolean includeCloneOf, ParserImpl parser, boolean withIds )
    {
        // The copy's id is kept, taken from the parser's sequence, or made by the provider, in
        // that order of preference.
        String id = withIds ? getAttribute( "id" )
                            : parser != null ? parser.getNextElementId( )
                            : _uidProvider != null ? _uidProvider.nextId( ) : UidProvider.createId( );
        // The constructor's default id is cleared at once, so the copy rebuilds the source's
        // attribute order exactly.
        ElementImpl copy = new ElementImpl( _localName, null );
        copy._attrNames.removeAllElements( );
        copy._attrValues.removeAllElements( );
        copy._prefix = _prefix;
        copy._namespaceUri = _namespaceUri;
        copy._uidProvider = _uidProvider;
        if ( _nsDeclarations != null )
            copy._nsDeclarations = ( LinkedHashMap ) _nsDeclarations.clone( );
        for ( int i = 0; i < _attrNames.size( ); i++ ) {
            copy._attrNames.addElement( _attrNames.elementAt( i ) );
            // The id keeps its position. In a deep copy each descendant makes its own id choice
            // the same way.
            copy._attrValues.addElement( "id".equals( _attrNames.elementAt( i ) ) ? id : _attrValues.elementAt( i ) );
        }
        String guid = getAttribute( "guid" );
        // With includeCloneOf, the copy records the source's guid in cloneOf, overwriting a
        // cloneOf the source already had. Without a guid nothing is added.
        if ( includeCloneOf && guid != null ) {
            int cloneOfIndex = copy._attrNames.indexOf( "cloneOf" );
            if ( cloneOfIndex >= 0 )
                copy._attrValues.setElementAt( guid, cloneOfIndex );
            else {
                copy._attrNames.addElement( "cloneOf" );
                copy._attrValues.addElement( guid );
            }
        }
        if ( deep ) {
            for ( int i = 0; i < _children.size( ); i++ ) {
                Object child = _children.elementAt( i );
                if ( child instanceof ElementImpl ) {
                    ElementImpl c = ( ( ElementImpl ) child ).copy( true, includeCloneOf, parser, withIds );
                    // Child copies are linked to the new parent but get no owner document, so the
                    // whole copy stays detached until it is inserted.
                    c._parent = copy;
                    copy._children.addElement( c );
                }
                else
                    copy._children.addElement( child );
            }
        }
        return copy;
    }

    /**
     * Compares names, attributes (except "id", and "guid" unless <code>includeGuid</code>) and
     * children.
     */
    public boolean equals( Element other, boolean includeGuid )
    {
        // Names are compared by reference, which relies on the interning done when they are set.
        if ( other == null || _localName != other.getLocalName( ) || _namespaceUri != other.getNamespaceUri( ) )
            return false;
        // Equal counts of compared attributes, with every attribute here matched, mean the other
        // element has no extra attributes.
        if ( comparedAttributeCount( this, includeGuid ) != comparedAttributeCount( other, includeGuid ) )
            return false;
        for ( int i = 0; i < _attrNames.size( ); i++ ) {
            String name = ( String ) _attrNames.elementAt( i );
            // getAttribute returns null for a name the other element lacks, and null never equals
            // a value. Attribute order does not matter; child order does.
            if ( isCompared( name, includeGuid ) && !_attrValues.elementAt( i ).equals( other.getAttribute( name ) ) )
                return false;
        }
        if ( _children.size( ) != other.getChildCount( ) )
            return false;
        for ( int i = 0; i < _children.size( ); i++ ) {
            Object mine = _children.elementAt( i );
            Object theirs = other.getChildAt( i );
            if ( mine instanceof Element ) {
                if ( !( theirs instanceof Element ) || !( ( Element ) mine ).equals( ( Element ) theirs, includeGuid ) )
                    return false;
            }
            else if ( !mine.equals( theirs ) )
                return false;
        }
        return true;
    }

    private static boolean isCompared( String name, boolean includeGuid )
    {
        return !"id".equals( name ) && ( includeGuid || !"guid".equals( name ) );
    }

    private static int comparedAttributeCount( Element e, boolean includeGuid )
    {
        int count = 0;
        for ( int i = 0; i < e.getAttributeCount( ); i++ ) {
            if ( isCompared( e.getAttributeNameAt( i ), includeGuid ) )
                count++;
        }
        return count;
    }

    //---------------------------------------------------------------------------------------
    // Output
    //---------------------------------------------------------------------------------------

    public String toXml( boolean prettyPrint )
    {
        return write( prettyPrint, true, false );
    }

    public String toXmlWithoutAutoAssignedIds( boolean prettyPrint )
    {
        return write( prettyPrint, false, false );
    }

    public String toXmlWithSimpleAttributeEncoding( boolean prettyPrint )
    {
        return write( prettyPrint, true, true );
    }

    public String toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds( boolean prettyPrint )
    {
        return write( prettyPrint, false, true );
    }

    public String toString( )
    {
        return toXmlWithoutAutoAssignedIds( false );
    }

    private String write( boolean prettyPrint, boolean withGeneratedIds, boolean simpleAttributes )
    {
        StringBuffer sb = new StringBuffer( );
        // An indent of -1 turns pretty printing off. The root starts with an empty scope, so it
        // declares every namespace it uses.
        write( sb, new Hashtable( ), prettyPrint ? 0 : -1, withGeneratedIds, simpleAttributes );
        return sb.toString( );
    }

    /**
     * @param inScope the namespace declarations (prefix to URI) already written by ancestors
     * @param indent the depth for pretty printing, or -1
     */
    private void write( StringBuffer sb, Hashtable inScope, int indent, boolean withGeneratedIds, boolean simpleAttributes )
    {
        Hashtable scope = inScope;
        Vector declarations = new Vector( );
        if ( _nsDeclarations != null ) {
            for ( Iterator it = _nsDeclarations.keySet( ).iterator( ); it.hasNext( ); ) {
                String prefix = ( String ) it.next( );
                String uri = ( String ) _nsDeclarations.get( prefix );
                // A declaration is written only if it changes the binding in scope. An xmlns=""
                // undeclaration is skipped when no default namespace is in scope.
                if ( !uri.equals( scope.get( prefix ) ) && !( prefix.length( ) == 0 && uri.length( ) == 0 && scope.get( "" ) == null ) ) {
                    // The scope is copied on the first change, so this element's bindings reach
                    // only its own subtree and never its siblings.
                    if ( scope == inScope )
                        scope = ( Hashtable ) inScope.clone( );
                    scope.put( prefix, uri );
                    declarations.addElement( prefix );
                }
            }
        }
        String elementPrefix = _prefix == null ? "" : _prefix;
        String elementUri = _namespaceUri == null ? "" : _namespaceUri;
        Object declared = scope.get( elementPrefix );
        // The element's own namespace is declared when its prefix is unbound or bound to another
        // URI. Example: no prefix, URI "u", and "" unbound in scope writes xmlns="u".
        if ( declared == null ? elementUri.length( ) > 0 : !declared.equals( elementUri ) ) {
            if ( scope == inScope )
                scope = ( Hashtable ) inScope.clone( );
            scope.put( elementPrefix, elementUri );
            declarations.addElement( elementPrefix );
        }
        for ( int i = 0; i < _attrNames.size( ); i++ ) {
            String name = ( String ) _attrNames.elementAt( i );
            int colon = name.indexOf( ':' );
            if ( colon > 0 ) {
                String prefix = name.substring( 0, colon );
                // The xml and xmlns prefixes are built in and never declared. Other unbound
                // attribute prefixes get their URI from lookupNamespace, and are left undeclared
                // if none is found.
                if ( !"xml".equals( prefix ) && !"xmlns".equals( prefix ) && scope.get( prefix ) == null ) {
                    String uri = lookupNamespace( prefix );
                    if ( uri != null ) {
                        if ( scope == inScope )
                            scope = ( Hashtable ) inScope.clone( );
                        scope.put( prefix, uri );
                        declarations.addElement( prefix );
                    }
                }
            }
        }

        sb.append( '<' ).append( getQName( ) );
        for ( int i = 0; i < declarations.size( ); i++ ) {
            String prefix = ( String ) declarations.elementAt( i );
            sb.append( prefix.length( ) == 0 ? " xmlns" : " xmlns:" + prefix ).append( "=\"" );
            // The URI is escaped like an attribute value.
            encode( sb, ( String ) scope.get( prefix ), true, true );
            sb.append( '"' );
        }
        for ( int i = 0; i < _attrNames.size( ); i++ ) {
            String name = ( String ) _attrNames.elementAt( i );
            String value = ( String ) _attrValues.elementAt( i );
            // Without withGeneratedIds only generated ids are dropped; ids given by the source are
            // still written.
            if ( !withGeneratedIds && "id".equals( name ) && isGeneratedId( value ) )
                continue;
            sb.append( ' ' ).append( name ).append( "=\"" );
            encode( sb, value, true, simpleAttributes );
            sb.append( '"' );
        }
        // An element with no children is written as a self-closing tag.
        if ( _children.size( ) == 0 ) {
            sb.append( "/>" );
            return;
        }
        sb.append( '>' );
        // Indentation is used only when every child is an element. A text child turns it off for
        // this element and its whole subtree, so no whitespace is added to text content.
        boolean elementsOnly = indent >= 0;
        for ( int i = 0; elementsOnly && i < _children.size( ); i++ )
            elementsOnly = _children.elementAt( i ) instanceof ElementImpl;
        for ( int i = 0; i < _children.size( ); i++ ) {
            Object child = _children.elementAt( i );
            if ( elementsOnly )
                newLine( sb, indent + 1 );
            if ( child instanceof ElementImpl )
                ( ( ElementImpl ) child ).write( sb, scope, elementsOnly ? indent + 1 : -1, withGeneratedIds, simpleAttributes );
            else
                encode( sb, String.valueOf( child ), false, false );
        }
        if ( elementsOnly )
            newLine( sb, indent );
        sb.append( "</" ).append( getQName( ) ).append( '>' );
    }

    private static void newLine( StringBuffer sb, int indent )
    {
        // Two spaces per depth level.
        sb.append( '\n' );
        for ( int i = 0; i < indent; i++ )
            sb.append( "  " );
    }

    /**
     * Finds the namespace bound to <code>prefix</code> by this element, its ancestors or the
     * owner document.
     */
    private String lookupNamespace( String prefix )
    {
        for ( ElementImpl e = this; e != null; e = e._parent ) {
            // Nearer elements win. On each element, its own prefix binding is checked before its
            // declarations.
            if ( prefix.equals( e._prefix ) && e._namespaceUri != null )
                return e._namespaceUri;
            if ( e._nsDeclarations != null && e._nsDeclarations.get( prefix ) != null )
                return ( String ) e._nsDeclarations.get( prefix );
        }
        // Falls back to the owner document's mapping. A detached element with no binding gets
        // null.
        return _ownerDocument == null ? null : _ownerDocument.getNamespaceForPrefix( prefix );
    }

    /**
     * Escapes markup characters; in attributes (unless <code>simple</code>) also line breaks and
     * tabs, so that they survive a new parse.
     */
    private static void encode( StringBuffer sb, String s, boolean attribute, boolean simple )
    {
        for ( int i = 0; i < s.length( ); i++ ) {
            char c = s.charAt( i );
            switch ( c ) {
                case '&': sb.append( "&amp;" ); break;
                case '<': sb.append( "&lt;" ); break;
                case '>': sb.append( "&gt;" ); break;
                // Double quotes are escaped only inside attribute values.
                case '"': if ( attribute ) sb.append( "&quot;" ); else sb.append( c ); break;
                // Escaping line breaks and tabs in attributes keeps them from being turned into
                // spaces when the text is parsed again. Simple mode writes them raw.
                case '\n': if ( attribute && !simple ) sb.append( "&#10;" ); else sb.append( c ); break;
                case '\r': if ( attribute && !simple ) sb.append( "&#13;" ); else sb.append( c ); break;
                case '\t': if ( attribute && !simple ) sb.append( "&#9;" ); else sb.append( c ); break;
                default: sb.append( c );
            }
        }
    }

    //---------------------------------------------------------------------------------------
    // Listeners
    //---------------------------------------------------------------------------------------

    public void addAttributeChangeListener( AttributeChangeListener attrListener )
    {
        _attributeListeners = addListener( _attributeListeners, attrListener );
    }

    public boolean removeAttributeChangeListener( AttributeChangeListener attrListener )
    {
        return _attributeListeners != null && _attributeListeners.removeElement( attrListener );
    }

    public void addStructureChangeListener( StructureChangeListener structListener )
    {
        _structureListeners = addListener( _structureListeners, structListener );
    }

    public boolean removeStructureChangeListener( StructureChangeListener structListener )
    {
        return _structureListeners != null && _structureListeners.removeElement( structListener );
    }

    public void addDocumentOwnershipListener( DocumentOwnershipListener ownerListener )
    {
        _ownershipListeners = addListener( _ownershipListeners, ownerListener );
    }

    public boolean removeDocumentOwnershipListener( DocumentOwnershipListener ownerListener )
    {
        return _ownershipListeners != null && _ownershipListeners.removeElement( ownerListener );
    }

    /**
     * @return the first listener of this element that is an instance of <code>listenerClass</code>,
     * or null
     */
    public Object getListenerInstance( Class listenerClass )
    {
        // Lists are searched in the order attribute, structure, ownership. Null lists are skipped.
        Vector[] lists = { _attributeListeners, _structureListeners, _ownershipListeners };
        for ( int l = 0; l < lists.length; l++ ) {
            if ( lists[l] == null )
                continue;
            for ( int i = 0; i < lists[l].size( ); i++ ) {
                if ( listenerClass.isInstance( lists[l].elementAt( i ) ) )
                    return lists[l].elementAt( i );
            }
        }
        return null;
    }

    private static Vector addListener( Vector list, Object listener )
    {
        if ( list == null )
            list = new Vector( );
        // Adding the same listener twice has no effect.
        if ( !list.contains( listener ) )
            list.addElement( listener );
        return list;
    }

    /** Called by the document when this element joins it */
    void notifyListenersOnAddedToDocument( DocumentImpl doc )
    {
        // The flag is set before the listeners run, so any change they make is already treated as
        // part of the document.
        _inDocument = true;
        if ( _ownershipListeners != null ) {
            // Iterating a copy lets a listener add or remove listeners during its callback.
            Vector copy = ( Vector ) _ownershipListeners.clone( );
            for ( int i = 0; i < copy.size( ); i++ )
                ( ( DocumentOwnershipListener ) copy.elementAt( i ) ).onAddedToDocument( doc );
        }
    }

    /** Called by the document when this element leaves it */
    void notifyListenersOnRemovedFromDocument( DocumentImpl doc )
    {
        _inDocument = false;
        if ( _ownershipListeners != null ) {
            Vector copy = ( Vector ) _ownershipListeners.clone( );
            for ( int i = 0; i < copy.size( ); i++ )
                ( ( DocumentOwnershipListener ) copy.elementAt( i ) ).onRemovedFromDocument( doc );
        }
    }

    private void fireAttributeEvent( AttributeChangeEvent event, short type ) throws ChangeRejectedException
    {
        // An element outside the document notifies only its own listeners.
        DocumentImpl doc = _inDocument ? _ownerDocument : null;
        if ( doc != null )
            fireAttributeEvent( documentListeners( doc.getObnonorListeners( ), AttributeChangeListener.class ), event, type );
        NotificationListener nl = doc == null ? null : doc.getNotificationListener( );
        if ( nl != null )
            nl.beforeNotification( );
        try {
            if ( _attributeListeners != null )
                fireAttributeEvent( ( Vector ) _attributeListeners.clone( ), event, type );
            if ( doc != null )
                fireAttributeEvent( documentListeners( doc.getNormalListeners( ), AttributeChangeListener.class ), event, type );
        }
        finally {
            // afterNotification runs even when a listener throws, so the begin and end calls stay
            // paired.
            if ( nl != null )
                nl.afterNotification( );
        }
    }

    private static void fireAttributeEvent( Vector listeners, AttributeChangeEvent event, short type ) throws ChangeRejectedException
    {
        // A rejection thrown by one listener skips the listeners after it.
        for ( int i = 0; i < listeners.size( ); i++ ) {
            AttributeChangeListener l = ( AttributeChangeListener ) listeners.elementAt( i );
            switch ( type ) {
                case BEFORE: l.beforeAttributeSet( event ); break;
                case AFTER: l.onAttributeSet( event ); break;
                case BEFORE_REMOVE: l.beforeAttributeRemoved( event ); break;
                case AFTER_REMOVE: l.onAttributeRemoved( event ); break;
            }
        }
    }

    private void fireStructureEvent( StructureChangeEvent event, short type ) throws ChangeRejectedException
    {
        // Uses the same order and bracketing as the attribute events: obnonor listeners, then this
        // element's own listeners, then the document's normal listeners.
        DocumentImpl doc = _inDocument ? _ownerDocument : null;
        if ( doc != null )
            fireStructureEvent( documentListeners( doc.getObnonorListeners( ), StructureChangeListener.class ), event, type );
        NotificationListener nl = doc == null ? null : doc.getNotificationListener( );
        if ( nl != null )
            nl.beforeNotification( );
        try {
            if ( _structureListeners != null )
                fireStructureEvent( ( Vector ) _structureListeners.clone( ), event, type );
            if ( doc != null )
                fireStructureEvent( documentListeners( doc.getNormalListeners( ), StructureChangeListener.class ), event, type );
        }
        finally {
            // The bracket is closed even when a listener throws.
            if ( nl != null )
                nl.afterNotification( );
        }
    }

    private static void fireStructureEvent( Vector listeners, StructureChangeEvent event, short type ) throws ChangeRejectedException
    {
        for ( int i = 0; i < listeners.size( ); i++ ) {
            StructureChangeListener l = ( StructureChangeListener ) listeners.elementAt( i );
            switch ( type ) {
                case BEFORE: l.beforeChildAdded( event ); break;
                case AFTER: l.onChildAdded( event ); break;
                case BEFORE_REMOVE: l.beforeChildRemoved( event ); break;
                case AFTER_REMOVE: l.onChildRemoved( event ); break;
            }
        }
    }

    /**
     * @return the listeners registered on the document as <code>type</code>; the document keeps
     * them as listener / type pairs
     */
    private static Vector documentListeners( Vector pairs, Class type )
    {
        Vector result = new Vector( );
        if ( pairs != null ) {
            synchronized ( pairs ) {
                // Entries alternate between a listener and its Class, and the Class is matched by
                // identity, not by subtype. Holding the vector's lock gives a consistent read
                // while the document may be changing it.
                for ( int i = 0; i + 1 < pairs.size( ); i += 2 ) {
                    if ( pairs.elementAt( i + 1 ) == type )
                        result.addElement( pairs.elementAt( i ) );
                }
            }
        }
        return result;
    }
}
