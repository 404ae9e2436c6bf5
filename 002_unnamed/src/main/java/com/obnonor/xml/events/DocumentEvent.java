package com.obnonor.xml.events;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;

/**
 * Generic data bean represents an a document
 * reference.
 *
 */
public class DocumentEvent
{

	private Document         _document     = null;
	private String           _documentName = null;
	private DocumentLocation _location	   = null;

	/**
	 * Construct a new DocumentEvent
	 */
	public DocumentEvent(String documentName, Document document, DocumentLocation location)
	{
		// All three values are stored as given; none is checked for null.
		_document = document;
		_documentName = documentName;
		_location = location;
	}

	/**
	 * Return the document of this event.
	 *
	 * @return
	 */
	public Document getDocument()
	{
		return _document;
	}

	/**
	 * Return the document name
	 * @return java.lang.String
	 */
	public String getDocumentName()
	{
		return _documentName;
	}

	/**
	 * Obtain the <code>DocumentLocation</code> where this
	 * document was loaded from.
	 *
	 * @return DocumentLocation
	 */
	public DocumentLocation getDocumentLocation()
	{
		// May be null if the event was constructed without a location.
		return _location;
	}
}
