package com.obnonor.xml;

import java.util.Vector;

/**
 * Receives callbacks from the parser while a document is being parsed.
 */
public abstract class ParserListener
{
    /**
     * Called when the parser creates an element.
     *
     * @param parent The parent node of <code>child</code>
     * @param child The parsed child of <code>parent</code>
     * @param childIndex The index of <code>child</code> within <code>parent</code>.
     * @param ownerDoc The owner document of <code>child</code> and <code>parent</code>
     * @param registry The registry used during parsing
     * @param parser The ParserImpl instance parsing <code>ownerDoc</code>
     * @param parserListeners The parser listeners in use
     * @return A flag that tells the parser how to continue with <code>child</code>.
     */
    public abstract boolean onElementCreation( Element parent,
                                               Element child,
                                               int childIndex,
                                               DocumentImpl ownerDoc,
                                               DocumentRegistry registry,
                                               ParserImpl parser,
                                               Vector parserListeners,
                                               boolean includeIds ) throws ParserException;

    /** Called when a parse is about to begin */
    public void onParseStart( DocumentRegistry registry ) {};

    /** Called when a parse has completed */
    public void onParseEnd( Document doc, DocumentRegistry registry ) {};

    /**
     * Used to parse a stream for nested elements inside of <code>fragmentStart</code>.
     */
    protected void parseDocumentFragment( Element fragmentStart,
                                          ParserImpl parser,
                                          DocumentImpl ownerDocument,
                                          DocumentRegistry registry,
                                          Vector parserListeners ) throws ParserException
    {
        // Parses from the parser's current position into fragmentStart, using the listeners given
        // to this call. The false flags are passed unchanged to ParserImpl.parseFragment.
        ParserImpl.parseFragment( parser, ownerDocument, registry, parserListeners, false, ( ElementImpl ) fragmentStart, false );
    }
}
