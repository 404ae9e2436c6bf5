package com.obnonor.common.printing;

import com.obnonor.printing.DocumentFormat;
import com.obnonor.xml.Element;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.transform.URIResolver;

/**
 * Turns an XSL-FO stream into a printable document.
 */
public interface FoRenderer {
	
	/**
	 * Render an XSL-FO document in the specified format into the output stream.  
	 * Ownership of the output stream must be retained by the client.
	 * 
	 * @param context	context element for the rendering.
	 * @param foDocument	stream containing the XSL-FO document.
	 * @param resolver	resolver for URIs referenced by the document.
	 * @param format	target document format.
	 * @param out	stream the rendered document is written to.
	 * @throws FoRenderingException
	 * @return	Instance of PrintedDocument.
	 */
	public PrintedDocument renderFo( 
			Element context, 
			InputStream foDocument, 
			URIResolver resolver, 
			DocumentFormat format, 
			OutputStream out ) throws FoRenderingException;
}
