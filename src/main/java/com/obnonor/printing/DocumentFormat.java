package com.obnonor.printing;

/**
 * The document formats used by the printing extensions.
 */
public class DocumentFormat {

	/**
	 * Adobe's PDF
	 */
	public static final DocumentFormat PDF = new DocumentFormat("pdf");
	/**
	 * Adobe's Postscript format
	 */
	public static final DocumentFormat POSTSCRIPT = new DocumentFormat("postscript");
	/**
	 * A text (ASCII) format
	 */
	public static final DocumentFormat TEXT = new DocumentFormat("text");
	
	/**
	 * Only the three constants are created, so == comparison between formats holds.
	 */
	private String _format = null;
	private DocumentFormat(String f) {
		_format = f;
	}
	
	/**
	 * @param format one of "pdf", "postscript" or "text"
	 */
	public static DocumentFormat getFormat(String format) throws UnsupportedDocumentFormatException {
		DocumentFormat df = null;
		
		// A null format is reported with the literal text "null" rather than causing a
		// NullPointerException.
		if (format == null) {
			throw new UnsupportedDocumentFormatException(
				UnsupportedDocumentFormatException.UNSUPPORTED_FORMAT_MSG_ID, "null");
		} else if (format.equalsIgnoreCase(PDF.getFormatString()) ) {
			df = PDF;
		} else if (format.equalsIgnoreCase(POSTSCRIPT.getFormatString()) ) {
			df = POSTSCRIPT;
		} else if (format.equalsIgnoreCase(TEXT.getFormatString()) ) {
			df = TEXT;
		} else {
			// Any other string, including an empty one, is rejected with the input text as the
			// message argument.
			throw new UnsupportedDocumentFormatException(
				UnsupportedDocumentFormatException.UNSUPPORTED_FORMAT_MSG_ID, format);
		}
		return df;
	}
	
	/**
	 * @return a string representing the format - pdf, postscript or text
	 */
	public String getFormatString() {
		return _format;
	}
}
