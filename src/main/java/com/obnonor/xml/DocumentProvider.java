package com.obnonor.xml;

import com.obnonor.xml.events.DatasetListener;

/**
 * The document provider is the broker of dataset documents.
 * <p>
 * A document provider is responsible for providing documents. Each document
 * provider maintains a namespace into which documents can be registered and
 * retrieved by name.
 * </p>
 * @see DocumentRegistry
 */
public interface DocumentProvider {

	/**
	 * Returns the xml document that represents the user interface.
	 * @return Document User interface document.
	 */
	public Document getUiDocument();

	/**
	 * Retrieves the dataset based on name. Supply the name of the dataset and it
	 * will be returned if it exists or null if not found.
	 * @param name Name of the dataset to be looked up.
	 * @return Document Dataset for the name or null.
	 */
	public Document findDataset(java.lang.String name);

	/**
	 * Registers a dataset for the client only.
	 * @param name Name of the dataset.
	 * @param document XML dataset.
	 */
	public void registerDatasetForClient(java.lang.String name, com.obnonor.xml.Document document);
	/**
	 * Registers a dataset for both the client and the server.  The same
	 * dataset will exist for both client and server.
	 * @param name Name of the dataset.
	 * @param document XML dataset.
	 */
	public void registerDatasetForClientAndServer(java.lang.String name, com.obnonor.xml.Document document);
	/**
	 * Registers a dataset for the server only.
	 * @param name Name of the dataset.
	 * @param document XML dataset.
	 */
	public void registerDatasetForServer(java.lang.String name, com.obnonor.xml.Document document);
	/**
	 * Unregisters a dataset and return the dataset.
	 * @param name Name of the dataset to unregister.
	 * @return Document Dataset unregistered otherwise nulls.
	 */
	public Document unregisterDataset (java.lang.String name);
	/**
	 * Adds a listener to the list of DatasetListeners
	 * @param listener DatasetListeners to add.
	 */
	public void addDatasetListener(DatasetListener listener);
	/**
	 * Removes the specified DatasetListener from the current list 
	 * of dataset listeners, if it's in the list.
	 * @param listener DatasetListeners to remove.
	 */
	public boolean removeDatasetListener(DatasetListener listener);
	
    /** 
     * Returns a list of all local dataset names available.
     * @return String[] All local dataset names.
     */    
    public String[] getLocalDatasetNames();
    
    /** 
     * Returns a list of the dataset names shared between client and server.
	 * @return String[] All synchronized dataset names.
	 */
    public String[] getSynchronizedClientAndServerDatasetNames();
}
