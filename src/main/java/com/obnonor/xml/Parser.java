package com.obnonor.xml;

import java.io.Reader;

/**
 * Interface used to hide the implementation of the underlying XML parser.
 */
public interface Parser {
    /**
     * Parses the specified data source and builds an in-memory XML document
     * from the source.
     *
     * @param xml The source of the XML to parse.
     *
     * @return The document object that matches the supplied data source.
     *
     * @throws ParserException
     */
    public Document parseXml( Reader xml ) throws ParserException;

    /**
     * Parses the specified data source and builds an in-memory XML document
     * from the source.
     *
     * @param xml The source of the XML to parse.
     *
     * @return The document object that matches the supplied data source.
     *
     * @throws ParserException
     */
    public Document parseXml( String xml ) throws ParserException;

    /**
     * Same as <code>parseXml( String )</code>, keeping whitespace-only text when
     * <code>preserveWhiteSpace</code> is true.
     */
    public Document parseXml( String xml, boolean preserveWhiteSpace ) throws ParserException;

    /**
     * Creates an empty XML document.
     *
     * @return A new empty document.
     */
    public Document createEmptyDocument( );
}
