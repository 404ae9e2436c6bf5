package com.obnonor.common.printing;

import com.obnonor.printing.DocumentFormat;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.Document;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * PrintedDocumentImpl class implements the PrintedDocument interface. It wraps the result 
 * of the FOP render( a byte array) in it.
 *
 */

public class PrintedDocumentImpl implements PrintedDocument {

    private static Log s_log = LogFactory.getLog("Printing");

    private byte[] _bytes = null;

    private DocumentFormat _format = null;

    private String _xslFo = null;


    /**
     * The byte array is stored as given and getBytes returns that same array, so changes made by
     * the caller show through.
     */
    public PrintedDocumentImpl(byte[] documentBytes, String xslFo, DocumentFormat format) {
        _bytes = documentBytes;
        _format = format;
        _xslFo = xslFo;
    }
	/**
	 * Get the format of the PrintedDocumentImpl.
	 * 
	 * @return _format(The format of the PrintedDocument object)
	 */
    public DocumentFormat getFormat() {
        return _format;
    }
	/**
	 * Convert the xsl-fo to Document of type com.obnonor.xml.Document.
	 * 
	 * @return the parsed xsl-fo document, or null if there is none or it fails to parse
	 */
    public Document getFoDocument() {
        Document doc = null;
        try {
            // Null or empty FO text yields null without calling the parser.
            if (_xslFo != null && _xslFo.length() > 0) {
                doc = ParserFactory.getParser().parseXml(_xslFo);
            }
        } catch (ParserException e) {
            // Parse errors are logged, not thrown; callers must handle a null result.
            s_log.exception(e);
        }
        return doc;
    }
	/**
	 * Return an input stream over the document bytes.
	 * 
	 * @return an input stream reading the document bytes
	 */
    public InputStream getDocumentInputStream() {
        // Each call returns a new stream positioned at the first byte; _bytes must not be null.
        return new ByteArrayInputStream(_bytes);
    }
	
    
    /**
	 * Get PrintedDocument as a byte array.
	 * 
	 * @return A byte array representing the PrintedDocumentImpl
	 */
    public byte[] getBytes() {
        return _bytes;
    }
}
