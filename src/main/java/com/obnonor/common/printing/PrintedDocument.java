package com.obnonor.common.printing;

import com.obnonor.printing.DocumentFormat;
import com.obnonor.xml.Document;

import java.io.InputStream;

/**
 * Instances of this class contain documents that have been rendered into a 
 * printable format.  For example, instances of this type will be returned
 * from FoRenderer implementations.
 * 
 * @see DocumentFormat
 *
 */
public interface PrintedDocument {
	
	/**
	 * Stream of the rendered document in the format given by getFormat().
	 */
	public InputStream getDocumentInputStream();

	public DocumentFormat getFormat();
	
	public Document getFoDocument();
}
