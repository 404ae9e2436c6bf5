package com.obnonor.xml;

/**
 * A parser that can also process parsed documents and elements.
 */
public interface ExtendedParser extends Parser
{
    /**
     * Parses and processes the document with an explicit <code>baseHref</code> and
     * a vector of parser listeners.
     *
     * @param xml The XML document to be parsed <b>and processed </b>
     * @param registry Provides access to other parsed documents
     * @param baseHref The base href of this document
     * @param parserListeners The ParserListeners used during parsing
     * @return The Document for <code>xml</code>
     */
    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry, String baseHref, java.util.Vector parserListeners ) throws ParserException;

    /**
     * Parses and processes the document with an explicit <code>baseHref</code> and
     * a vector of parser listeners.
     *
     * @param xml The XML document to be parsed <b>and processed </b>
     * @param registry Provides access to other parsed documents
     * @param baseHref The base href of this document
     * @param parserListeners The ParserListeners used during parsing
     * @return The Document for <code>xml</code>
     */
    public Document parseXmlWithProcessing( java.io.Reader xml, DocumentRegistry registry, String baseHref, java.util.Vector parserListeners ) throws ParserException;

    /**
     * Parses and processes the specified String.
     */
    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry ) throws ParserException;

    /**
     * Parses and processes the specified java.io.Reader.
     */
    public Document parseXmlWithProcessing( java.io.Reader xml, DocumentRegistry registry ) throws ParserException;

    /**
     * Parses and processes the specified String, with the ability to set the baseHref.
     */
    public Document parseXmlWithProcessing( String xml, DocumentRegistry registry, String baseHref ) throws ParserException;

    /**
     * Parses and processes the specified java.io.Reader, with the ability to set the baseHref.
     */
    public Document parseXmlWithProcessing( java.io.Reader xml, DocumentRegistry registry, String baseHref ) throws ParserException;

    /**
     * Invokes the processing engine on the specified Element.
     */
    public void process( Element frag, DocumentRegistry registry ) throws ParserException;
}
