/*
 * Base class for a handler that runs the tags of one namespace as instructions. A subclass
 * supplies receiveDispatch(Element, DocumentRegistry) and isTagHandled. The parser-facing
 * receiveDispatch parses the tag the parser is on into an element, links it to the given parent,
 * and calls the subclass method. It turns an ObnonorException from that method into a
 * ParserException carrying the handler class and parser position. Unknown tags are only logged
 * unless a subclass overrides that.
 */
package com.obnonor.xml;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.events.ChangeRejectedException;

import org.xmlpull.v1.XmlPullParser;

import java.io.IOException;
import java.util.Vector;

/**
 * Handles the tags of one namespace that are processed as instructions.
 */
public abstract class NamespaceHandler {
    private Log _log = LogFactory.getLog( "NamespaceHandler" );

    /**
     * Runs the instruction held by elem. Any ObnonorException thrown here is wrapped by the
     * callers as NAMESPACE_HANDLER_FAILURE.
     */
    public abstract void receiveDispatch( Element elem, DocumentRegistry registry ) throws ObnonorException;

    public abstract boolean isTagHandled( String localName );

    /**
     * The default only writes an info-level warning and returns without throwing, so processing
     * goes on; a subclass may override it to fail instead.
     */
    public void handleUnknownTagInNamespace( String ns,
                                             String tag,
                                             DocumentRegistry registry ) throws ObnonorException {
        _log.info( "WARNING: Tags in the namespace \"" + ns + "\" are normally processed " +
                   "as an instruction, but the tag name \"" + tag + "\" is not recognized." );
    }

    /**
     * Takes the namespace URI and local name from elem and delegates to the string form, so
     * overriding that one form covers both.
     */
    public void handleUnknownTagInNamespace( Element elem, DocumentRegistry registry ) throws ObnonorException {
        handleUnknownTagInNamespace( elem.getNamespaceUri(), elem.getLocalName(), registry );
    }

    public void receiveDispatch( ParserImpl parser, Element parent, DocumentImpl ownerDoc, DocumentRegistry registry, Vector parserListeners ) throws ParserException, ChangeRejectedException {
        // Parses the tag the parser is positioned on into an ElementImpl tree, passing along
        // ownerDoc, the registry and the listeners.
        ElementImpl root = ParserImpl.parseDomTree( parser, ( ElementImpl ) parent, ownerDoc, registry, parserListeners, false, true );
        // Runs even when parent is null; casting null to ElementImpl does not fail.
        root.setParent( ( ElementImpl ) parent );
        boolean setRootElement = false;

        // Without a parent, the parsed element is temporarily made the root of the owner document
        // while it is dispatched.
        if ( parent == null ) {
            setRootElement = true;
            root.setOwnerDocument( ownerDoc );
            ownerDoc.setRootElement( root );
        }

        try {
            receiveDispatch( root, registry );
        }
        catch ( ParserException pe ) {
            // ParserException and ChangeRejectedException are caught first so they pass through
            // unchanged instead of being wrapped by the ObnonorException branch below.
            throw pe;
        }
        catch ( ChangeRejectedException cre ) {
            throw cre;
        }
        catch ( ObnonorException ne ) {
            throw new ParserException( ParserException.NAMESPACE_HANDLER_FAILURE, new String[] { getClass().getName(), String.valueOf( parser.getLineNumber( ) ), String.valueOf( parser.getColumnNumber( ) ) }, ne );
        }
        finally {
            // Runs on success and on every exception, so the temporary root is cleared; it is set
            // to null, not to any root the document had before.
            if ( setRootElement ) {
                ownerDoc.setRootElement( null );
            }
        }
    }

    /**
     * Recursive reader: each start tag becomes a new ElementImpl appended to parent and filled by
     * a nested call, an end tag returns to the caller, and the loop also stops at END_DOCUMENT.
     */
    private void parseDocumentFragment( Element parent, ParserImpl parser ) throws ParserException, ChangeRejectedException {
        try {
            while ( parser.getEventType( ) != XmlPullParser.END_DOCUMENT ) {
                parser.next( );
                int eventType = parser.getEventType();
                if ( eventType == XmlPullParser.START_TAG ) {
                    ElementImpl newChild = new ElementImpl( parser );
                    parent.appendChild( newChild );
                    parseDocumentFragment( newChild, parser );
                }
                else if ( eventType == XmlPullParser.END_TAG ) {
                    return;
                }
                else if ( ( eventType == XmlPullParser.TEXT ) || ( eventType == XmlPullParser.CDSECT ) ) {
                    // Whitespace-only text and CDATA are dropped; any other text is appended as a
                    // String child.
                    if ( !parser.isWhitespace( ) )
                        parent.appendChild( parser.getText( ) );
                }
            }
        }
        catch ( IOException ioe ) {
            throw new ParserException( ParserException.IOEXCEPTION_PARSING, new String[] { String.valueOf( parser.getLineNumber( ) ), String.valueOf( parser.getColumnNumber( ) ) }, ioe );
        }
    }
}
