/*
 * Base class for handlers that act on the elements of one XML namespace. The parser-facing
 * receiveDispatch builds an element from the current parser state through gl.createElement and
 * links it to its parent. When there is no parent, it installs the element as the document root
 * for the duration of the call. It then hands the element to the abstract receiveDispatch that
 * subclasses implement. Subclass failures other than ParserException and ChangeRejectedException
 * come back wrapped in a ParserException that carries the handler class and the parser position;
 * unknown tags are only logged by default.
 */
package com.obnonor.xml;

import com.obnonor.client.mco.McoException;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ClientProtocolException;
import com.obnonor.protocol.ProtocolException;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.xupdate.UpdateException;

import java.io.IOException;
import java.util.Vector;

public abstract class NamespaceHandler {
	public abstract void receiveDispatch( Element element, DocumentRegistry docRegistry )
        throws McoException, ClientProtocolException, ProtocolException, EscapeSyntaxException,
        ParserException, UpdateException;
	
	private Log logger = LogFactory.getLog( "NamespaceHandler" );
	public abstract boolean isTagHandled( String localName );
	
	/**
	 * The default only writes an info log line and never throws despite the declared
	 * ProtocolException; subclasses may override it to reject unknown tags.
	 */
	public void handleUnknownTagInNamespace(
	    String namespaceUri, String localName, DocumentRegistry docRegistry )
		throws ProtocolException
	{
		logger.info(
            "WARNING: Tags in the namespace \"" + namespaceUri + 
	        "\" are normally processed " + "as an instruction, but the tag name \"" +
	        localName + "\" is not recognized.");
	}
	
    /**
     * Splits the element into namespace URI and local name, so overriding the three-argument form
     * also changes what this overload does.
     */
    public void handleUnknownTagInNamespace( Element element, DocumentRegistry docRegistry )
        throws ProtocolException
    {
        handleUnknownTagInNamespace(element.getNamespaceUri( ), element.getLocalName( ), docRegistry);
    }
    
	public void receiveDispatch( gl parser, Element parentElement, XmlDocumentImpl theDocument,
        DocumentRegistry docRegistry, Vector attr ) throws ParserException
    {
		boolean bMadeRoot = false;
		ElementImpl theElement = gl.createElement( parser, (ElementImpl) parentElement, theDocument, docRegistry, attr, false, true );
		// parentElement is cast to ElementImpl here and in the createElement call, so it must be
		// null or an ElementImpl, otherwise a ClassCastException is thrown.
		theElement.setParentElement( (ElementImpl) parentElement );

		// Without a parent, the element temporarily becomes the document's root
		// for the dispatch; the finally block detaches it again.
		if ( parentElement == null )
		{
			bMadeRoot = true;
			
            theElement.setOwnerDocument( theDocument );
            theDocument.setRootElement( theElement );
		}

		try
		{
            // ParserException and ChangeRejectedException are passed through unchanged. Any other
            // ObnonorException is wrapped together with the handler's class name and the parser's
            // line and column.
            receiveDispatch( theElement, docRegistry );
		}
		catch ( ParserException pe ) { throw pe; }
        catch ( ChangeRejectedException cre ) { throw cre; }
		catch ( ObnonorException e )
		{
			throw new ParserException(
			    ParserException.NAMESPACE_HANDLER_FAILURE,
			    new String[] { this.getClass( ).getName(), String.valueOf( parser.getLineNumber( ) ),
				String.valueOf( parser.getColumnNumber( ) ) }, e);
		}
        finally
        {
            // Runs on success and on every exception, so a parentless element is never left as the
            // document root after dispatch.
            if ( bMadeRoot )
            {
                theDocument.setRootElement( null );
            }
        }
    }

    /**
     * Recursively builds the subtree under parent from parser events. Each opened element gets its
     * own recursive call, which returns at that element's closing event, so recursion depth
     * follows the nesting depth of the input.
     */
    private void parseContent( Element parent, gl parser )
        throws ParserException 
    {
        try
        {
            // Event 1 ends the input, 2 opens a child element, 3 closes the
            // current element, 4 and 5 carry text content.
            while ( parser.getCurrentEventType( ) != 1 ) 
            { 
                // Advances before reading the event type, so the event that is current on entry is
                // never processed here.
                parser.advance();  
                switch ( parser.getCurrentEventType( ) ) { 
                    case 2: { 
                        ElementImpl elem = new ElementImpl( parser );
                        // The new element is appended before its content is parsed, so its
                        // children are added to a node that is already in the tree.
                        parent.appendChild( elem );
                        parseContent( elem, parser );
                        break; 
                    } 

                    case 4: 
                    case 5: {
                        // Whitespace-only text is dropped; any other text is appended to the
                        // parent as a String.
                        if ( !parser.isWhitespaceText( ) )
                            parent.appendChild( parser.getCurrentText( ) );
                        break; 
                    } 

                    // The closing event ends only this level; the caller's loop then continues
                    // with the next sibling.
                    case 3: return; 

                    default: break; 
                }
            }
        }
        catch( IOException e ) 
        {
            // Line and column are read after the failure, so they report the parser's position at
            // the moment the IOException surfaced.
            throw new ParserException( ParserException.IOEXCEPTION_PARSING,
            new String[] { String.valueOf(parser.getLineNumber( )), String.valueOf(parser.getColumnNumber( )) },e );

        }
    }
}
