/*
 * Holder for a document's name, the Document itself and its DocumentLocation, set once in the
 * constructor and read through getters; it is the argument of DocumentListener callbacks.
 */
package com.obnonor.xml.events;

import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;

public class DocumentEvent
{
    private Document _document = null;
    private String _documentName = null;
    private DocumentLocation _location = null;
    
    public DocumentEvent(String documentName, Document document, DocumentLocation location)
    {
        _document = document;
        _documentName = documentName;
        _location = location;
    }
    
    public Document getDocument()
    {
        return _document;
    }
    
    public String getDocumentName()
    {
        return _documentName;
    }
    
    public DocumentLocation getDocumentLocation()
    {
        return _location;
    }
}
