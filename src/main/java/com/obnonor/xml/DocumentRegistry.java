package com.obnonor.xml;

import com.obnonor.xml.events.DocumentListener;

/**
 * Interface for registering XML documents.
 */
public interface DocumentRegistry {

	/** 
	 * Name under which the ui document will be registered in the namespace of
	 * names for all documents.
	 */
	public static final String UI_DOCUMENT_NAME = "nxml";
	
	/**
	 * Returns the user interface document.
	 * @return Document UiDocument for the application.
	 */
	public Document getUiDocument();

	/**
	 * Finds a document in the namespace of documents
	 * associated with this registry.
	 * @param name The name of the document to search for.
	 * @return Document Document registered to provider. Returns null if no
	 * document found for name.
	 */
	public Document findDocument(java.lang.String name);
	
	/**
	 * Finds the document location of a document within the provider. If the
	 * document cannot be found then null is returned.
	 * @return DocumentLocation Location of document.
	 * @param doc Document to find location for.
	 */
	public DocumentLocation findDocumentLocation(Document doc);
	
	/** 
	 * Returns the name of the document in the namespace or null if not found
	 * @param doc The document to find.
	 * @return String Name of the document.
	 */
	public String findDocumentName(Document doc);


	/**
	 * General method used to register a document regardless of where
	 * it is to be registered.
	 * @param location Location of the document.
	 * @param name Name of the document.
	 * @param document XML document to be registered.
	 */
	public void registerDocument(DocumentLocation location, java.lang.String name, 
				com.obnonor.xml.Document document);
	/**
	 * Unregisters a document and returns it.
	 * @param name Name of the document to unregister.
	 * @return Document Document unregistered otherwise null.
	 */
	public Document unregisterDocument (java.lang.String name);
		
	/** 
     * Returns a list of the document names registered at the location.
     * @return String[] All document names.
     */    
    public String[] getDocumentNames(DocumentLocation location);

	/** 
     * Returns a list of the user document names registered at the location.
     * @return String[] All user document names.
     */    
	public String[] getUserDocumentNames(DocumentLocation location);

    /**
     * Adds a listener to the list of DocumentListeners
     * @param listener DocumentListeners to add.
     */
    public void addDocumentListener(DocumentListener listener);
    /**
     * Removes the specified DocumentListener from the current list 
     * of document listeners, if it's in the list.
     * @param listener DocumentListeners to remove.
     */
    public boolean removeDocumentListener(DocumentListener listener);
}
