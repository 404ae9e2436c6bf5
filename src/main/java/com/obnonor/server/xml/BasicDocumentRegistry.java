package com.obnonor.server.xml;

import com.obnonor.server.session.ServerSession;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.UidProviderHome;
import com.obnonor.xml.events.DatasetEvent;
import com.obnonor.xml.events.DatasetListener;
import com.obnonor.xml.events.DocumentEvent;
import com.obnonor.xml.events.DocumentListener;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * BasicDocumentRegistry which implements the DocumentProvider
 * interface.  This implementation provides a simple in-memory map representation
 * of server-side documents and documents shared between client and server.
 * <p>
 * Derived classes can manage their own datasets, define new methods, and
 * intercept base class methods in order to do their jobs.
 */
public class BasicDocumentRegistry
	implements DocumentProvider, DocumentRegistry, UidProviderHome
{
	/** Map of string instances (name of document) to Document instances */
	private Map _nameToServerSideDocument = new HashMap();
	/** Map of string instances (name of document) to Document instances */
	private Map _nameToSynchronizedClientServerDocument = new HashMap();
	/** Set of DocumentListener instances */		
	private Set _documentListeners = new HashSet();
	/** Set of DatasetListener instances */		
	private Set _datasetListeners = new HashSet();
	/** Session id representation as String instances */
	private String _sessionId = null;
	/** Log object to write */
	private Log _log = LogFactory.getLog("Session");
	/** Uidprovider for client and sessions documents */
	private UidProvider _uidProvider = null;
	
	/**
	 * Constructor using only the session id.
	 * 
	 * @param sessionId The session id associated with this dataset mgmt.
	 */
	public BasicDocumentRegistry(String sessionId) {
		_sessionId = sessionId;
		_uidProvider = new UidProvider(_sessionId);
	}
	
	/**
	 * Constructor accepts a ServerSession instance.
	 * 
	 * @param session The ServerSession instance this dataset management is associate with.
	 */
	public BasicDocumentRegistry(ServerSession session) {
		_sessionId = session.getSessionId();
		_uidProvider = new UidProvider(_sessionId);
	}
	
	/**
	 * Returns the UidProvider from the session.
	 * @return The UidProvider from the session.
	 */
	public UidProvider getUidProvider() {
		return _uidProvider;
	}
	
	/**
	 * Finds the dataset registered as the root UI document with the name
	 * 'nxml'.
	 * @return The root UI document.
	 */
	public Document getUiDocument()	
	{
		// "nxml" may sit in either map; findDocument checks the server map first.
		return findDocument("nxml");
	}

	/**
	 * Returns the name of a specified dataset, or null if the dataset
	 * is not registered.
	 * 
	 * @param doc The Document instance whose name is to be resolved.
	 * @return The name of a specified dataset, or null if the dataset
	 * is not registered.
	 */
	public String findDocumentName(Document doc) {
		// Compares by identity, not equals, and the server map is searched first; each search
		// walks every entry.
		String name = null;
		Map map = _nameToServerSideDocument;
		for(Iterator i=map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			if(doc == entry.getValue()) {
				return (String)entry.getKey();
			}
		}
		//
		// Check entries in the other map
		map = _nameToSynchronizedClientServerDocument;
		for(Iterator i=map.entrySet().iterator(); i.hasNext(); ) {
			Map.Entry entry = (Map.Entry)i.next();
			if(doc == entry.getValue()) {
				return (String)entry.getKey();
			}
		}
		return name;
	}

	/**
	 * Returns the location of the specified dataset.  This method will return
	 * null if the document is not registered.
	 * 
	 * @param doc The Document to locate.
	 * @return The DocumentLocation of the specified Document, or null if
	 * the document is not registered.
	 */
	public DocumentLocation findDocumentLocation(Document doc) {
		DocumentLocation location = null;
		// containsValue uses equals and scans the whole map, unlike the identity check in
		// findDocumentName.
		if(_nameToServerSideDocument.containsValue(doc)) {
			location = DocumentLocation.SERVER;
		}
		else if(_nameToSynchronizedClientServerDocument.containsValue(doc)) {
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;
		}
		return location;
	}

	/**
	 * Locates a dataset by the specified name.  If such a dataset is found
	 * then the Document instance is returned and null otherwise.
	 * @param name The name of the context to locate.
	 * @return The Document instance for the specified name if it exists, or null.
	 */
	public Document findDocument(String name) {
		Document doc = (Document)_nameToServerSideDocument.get(name);
		if(doc != null) return doc;
		return (Document)_nameToSynchronizedClientServerDocument.get(name);
	}
	
	/**
	 * Registers a document at a specified location and name.  This method allows
	 * a previously registered document at a given name to be replaced.  Only the
	 * server and the shared client and server locations are stored.
	 * 
	 * @param location The DocumentLocation where the specified document will be 
	 * registered.
	 * @param name The name under which the specified document will be registered.
	 * @param document The document to be registered.
	 */
	public void registerDocument(DocumentLocation location, String name, Document document) {
		// Any other location, including CLIENT and LOCAL, is silently ignored: nothing is stored
		// and no listener is notified.
		if(location == DocumentLocation.SERVER) {
			// put replaces an existing entry under the same name. The replaced document gets no
			// unregistration event; only the new registration is announced.
			_nameToServerSideDocument.put(name, document);
			notifyListenersOfRegistration(DocumentLocation.SERVER, name, document);
		}
		else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			_nameToSynchronizedClientServerDocument.put(name, document);
			notifyListenersOfRegistration(location, name, document);
		}
	}

	/**
	 * Unregisters the document with the specified name.  If the document was not
	 * registered, or the specified name is null, then this method return null for
	 * the report on the removed document.
	 * 
	 * @param name The name of the document to unregister.
	 * @return The document which was unregistered, or null if no such document was
	 * registered under the specified name.
	 */
	public Document unregisterDocument(String name) {
		Document document = (Document)_nameToServerSideDocument.remove(name);
		if(document != null) {
			notifyListenersOfUnregistration(DocumentLocation.SERVER, name, document);
		}
		else {
			// Listeners get a shared-location unregistration event even when neither map held the
			// name, with a null document in the event.
			document = (Document)_nameToSynchronizedClientServerDocument.remove(name);
			notifyListenersOfUnregistration(DocumentLocation.CLIENT_AND_SERVER_SHARED, name, document);
		}
		return document;
	}
	
	/**
	 * Returns the names of all documents in the specified location.  The only acceptable
	 * locations are DocumentLocation.SERVER and DocumentLocation.CLIENT_AND_SERVER_SHARED.
	 * Requesting any other location will cause IllegalArgumentException to be thrown.
	 * 
	 * @param location The location of the documents whose names should be retrieved.
	 * @return The names of all documents in the specified location.
	 */
	public String[] getDocumentNames(DocumentLocation location)
	{
		if(location == DocumentLocation.SERVER) {
			Set names = _nameToServerSideDocument.keySet();
			// Returns a snapshot array, so later registrations do not change it.
			return (String[])names.toArray(new String[names.size()]);
		}
		else if(location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			Set names = _nameToSynchronizedClientServerDocument.keySet();
			return (String[])names.toArray(new String[names.size()]);
		}
		else {
			throw new IllegalArgumentException(ResourceDictionary.getMessage("cantGetClientNamesOnServer", basicDocumentRegistryClass == null ? (basicDocumentRegistryClass = classForName("com.obnonor.server.xml.BasicDocumentRegistry")) : basicDocumentRegistryClass));
		}
	}
	
	/**
	 * Returns the names of all user documents in the specified location.
	 * The only acceptable locations are DocumentLocation.SERVER and
	 * DocumentLocation.CLIENT_AND_SERVER_SHARED.  Requesting any other
	 * location will cause IllegalArgumentException to be thrown.
	 * <p>
	 * This method returns all document names in the specified location
	 * except the UI document "nxml".
	 * 
	 * @param location The location of the documents whose names should be retrieved.
	 * @return The names of all non-internal documents in the specified location.
	 */
	public String[] getUserDocumentNames(DocumentLocation location)
	{
		if(location == DocumentLocation.SERVER) {
			// Copies the key set before removing "nxml", so the backing map is not changed.
			Set names = new HashSet(_nameToServerSideDocument.keySet());
			names.remove("nxml");
			return (String[])names.toArray(new String[names.size()]);
		}
		else if(location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			Set names = new HashSet(_nameToSynchronizedClientServerDocument.keySet());
			names.remove("nxml");
			return (String[])names.toArray(new String[names.size()]);
		}
		else {
			throw new IllegalArgumentException(ResourceDictionary.getMessage("cantGetClientNamesOnServer", basicDocumentRegistryClass == null ? (basicDocumentRegistryClass = classForName("com.obnonor.server.xml.BasicDocumentRegistry")) : basicDocumentRegistryClass));
		}
	}

	/**
	 * Adds the specified DocumentListener to this registry.
	 * 
	 * @param listener The DocumentListener to add.
	 */
	public void addDocumentListener(DocumentListener listener) {
		_documentListeners.add(listener);
	}

	/**
	 * Removes the specified DocumentListener from this registry.
	 * @param listener The DocumentListener to remove.
	 * @return True if the listener is removed and false otherwise.
	 */
	public boolean removeDocumentListener(DocumentListener listener) {
		return _documentListeners.remove(listener);
	}
		
	/**
	 * Return the Document instance for the specified name.  If no
	 * such dataset exists then null is returned.
	 * 
	 * @param name The name of the dataset to returns.
	 * @return The Document instance associated with the specified name.
	 */
	public Document findDataset(String name) {
		return findDocument(name);
	}

	/**
	 * Registers the specified dataset instance with the specified name
	 * at the server level only.
	 * 
	 * @param name The name to associate with the dataset.
	 * @param dataset The Document instance to associate with the specified name.
	 */
	public void registerDatasetForServer(String name, Document dataset) {
		registerDocument(DocumentLocation.SERVER, name, dataset);
	}
	
	/**
	 * Passes the specified dataset to registerDocument with the client
	 * location, which this registry does not store.
	 * 
	 * @param name The name to associate with the dataset.
	 * @param dataset The Document instance to associate with the specified name.
	 */
	public void registerDatasetForClient(String name, Document dataset) {
		// CLIENT is not handled by registerDocument, so this call stores nothing and fires no
		// event.
		registerDocument(DocumentLocation.CLIENT, name, dataset);
	}
	
	/**
	 * Registers the specified dataset instance with the specified name
	 * at the client level and server level.
	 * 
	 * @param name The name to associate with the dataset.
	 * @param dataset The Document instance to associate with the specified name.
	 */
	public void registerDatasetForClientAndServer(String name, Document dataset) {
		registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, name, dataset);
	}

	/**
	 * Unregisters the dataset with the specified name from this registry.  This
	 * method returns the dataset which corresponds to the specified name.  If the
	 * specified name does not have a corresponding dataset, then this method
	 * returns null.
	 * 
	 * @param name The name to unregister.
	 * @return The dataset which has been unregistered.
	 */
	public Document unregisterDataset(String name) {
		return unregisterDocument(name);
	}
	
	/**
	 * Adds the specified listener as an listener of dataset registry/unregistry events.
	 * 
	 * @param listener The listener to value.
	 */
	public void addDatasetListener(DatasetListener listener) {
		_datasetListeners.add(listener);
	}
	
	/**
	 * Removes the specified listener of dataset registry/unregistry events.
	 * 
	 * @param listener The listener to remove.
	 * @return True if the listener was removed and false otherwise.
	 */
	public boolean removeDatasetListener(DatasetListener listener) {
		return _datasetListeners.remove(listener);
	}
	
	/**
	 * Requests the user document names for the local location, which this
	 * registry does not support; getUserDocumentNames throws
	 * IllegalArgumentException for it.
	 * 
	 * @return The names of the local user documents.
	 */
	public String[] getLocalDatasetNames() {
		// LOCAL is neither SERVER nor CLIENT_AND_SERVER_SHARED, so every call throws
		// IllegalArgumentException.
		return getUserDocumentNames(DocumentLocation.LOCAL);
	}

	/**
	 * Returns the set of all names of client and server synchronized Datasets
	 * available to the user.
	 * 
	 * @return The set of all names of client and server synchronized Datasets.
	 */
	public String[] getSynchronizedClientAndServerDatasetNames() {
		return getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
	}

	/**
	 * Returns the session id associated with this registry.
	 * @return The session id associated with this registry.
	 */
	public String getSessionId() {
		return _sessionId;
	}

	/**
	 * Sets the UI document "nxml" as a shared client and server document
	 * without notifying listeners.
	 * 
	 * @param uiDoc The UI document.
	 */
	public void setUiDocument(Document uiDoc) {
		// Goes through setDocument rather than registerDocument, so no registration events fire
		// and any existing "nxml" entry is replaced.
		setDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, "nxml", uiDoc);
	}

	/**
	 * Sets a new document at the specified location.  If a document has
	 * been previously registered at the specified location, then it
	 * will be replaced.  For this registry, it is not possible to
	 * set a new user document at a client-only location because such
	 * a loaction may only be accessed at the client level in the
	 * client framework.
	 */
	public void setDocument(DocumentLocation location, String name, Document doc)
	{
		if(location == DocumentLocation.SERVER) {
			_nameToServerSideDocument.put(name, doc);
		}
		else if(location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			_nameToSynchronizedClientServerDocument.put(name, doc);
		}
		else {
			throw new UnsupportedOperationException(ResourceDictionary.getMessage("clientLocationNotSupportedForSetDoc", basicDocumentRegistryClass == null ? (basicDocumentRegistryClass = classForName("com.obnonor.server.xml.BasicDocumentRegistry")) : basicDocumentRegistryClass));
		}
	}

	/**
	 * Returns true if the specified name is registered in this registry
	 * for the server only.
	 * 
	 * @param name The name to check.
	 * @return True if the name is registered for the server only.
	 */
	public boolean isRegisteredForServerOnly(String name) {
		return _nameToServerSideDocument.containsKey(name);
	}
	
	/**
	 * Returns true if the specified name is registered in this registry
	 * for client and server synchronization.
	 * 
	 * @param name The name to check.
	 * @return True if the name is registered for client and server synchronization.
	 */
	public boolean isRegisteredForClientAndServer(String name) {
		return _nameToSynchronizedClientServerDocument.containsKey(name);
	}

	/**
	 * Returns true if any document is registered for the server only or
	 * for client and server.
	 * 
	 * @return If any server-side document exists.
	 */
	public boolean areServerDocumentsPresent() {
		return (_nameToSynchronizedClientServerDocument.size() > 0 || _nameToServerSideDocument.size() > 0);
	}

	/**
	 * Returns the set of dataset listeners.
	 * @return The set of dataset listeners.
	 */
	protected Set getDatasetListeners() {
		// These getters return the live collections, so subclasses that change them affect
		// notification directly.
		return _datasetListeners;
	}

	/**
	 * Returns the set list of document listeners.
	 * @return The set list of document listeners.
	 */
	protected Set getDocumentListeners() {
		return _documentListeners;
	}

	/**
	 * Returns the map between names and server-side documents.
	 * @return The map between names and server-side documents.
	 */
	protected Map getNameToServerSideDocumentMap() {
		return _nameToServerSideDocument;
	}

	/**
	 * Returns the map of names and synchronized client and server documents.
	 * @return The map of names and synchronized client and server documents.
	 */
	protected Map getNameToSynchronizedClientServerDocumentMap() {
		return _nameToSynchronizedClientServerDocument;
	}

	/**
	 * Notifies listeners that the supplied dataset was
	 * registered in the specified location.
	 * 
	 * @param location The location to announce has having registered a document.
	 * @param name The name of the registered document.
	 * @param document The document which was registered.
	 */
	private void notifyListenersOfRegistration(DocumentLocation location, String name, Document document)
	{
		// Dataset listeners are always told before document listeners.
		notifyListenersDatasetRegistered(new DatasetEvent(name, document));
		notifyListenersDocumentRegistered(new DocumentEvent(name, document, location));
	}

	/**
	 * Notifies listeners that the supplied dataset was
	 * unregistered from the specified location.
	 * 
	 * @param location The location to announce has having unregistered a document.
	 * @param name The name of the unregistered document.
	 * @param document The document which was unregistered.
	 */
	private void notifyListenersOfUnregistration(DocumentLocation location, String name, Document document)
	{
		notifyListenersDatasetUnregistered(new DatasetEvent(name, document));
		notifyListenersDocumentUnregistered(new DocumentEvent(name, document, location));
	}

	/**
	 * Notifies all registered listeners that a document has been registered.
	 * 
	 * @param event The DocumentEvent instance for the event.
	 */
	private void notifyListenersDocumentRegistered(DocumentEvent event)
	{
		// Locks the listener set while iterating, but add and remove do not take this lock. A
		// listener may add or remove listeners from its callback, because the loop walks a
		// copy of the set.
		synchronized(_documentListeners)
		{
			for(Iterator i=new HashSet(_documentListeners).iterator(); i.hasNext(); )
			{
				DocumentListener listener = (DocumentListener)i.next();
				try {
					listener.onDocumentRegistered(event);
				}
				catch(Throwable t) {
					_log.exception(t);
				}
			}
		}
	}
	
	/**
	 * Notifies all registered listeners that a dataset has been registered.
	 * 
	 * @param event The DatasetEvent instance for the event.
	 */
	private void notifyListenersDatasetRegistered(DatasetEvent event)
	{
		synchronized(_datasetListeners)
		{
			for(Iterator i=new HashSet(_datasetListeners).iterator(); i.hasNext(); )
			{
				DatasetListener listener = (DatasetListener)i.next();
				try {
					listener.onDatasetRegistered(event);
				}
				catch(Throwable t) {
					_log.exception(t);
				}
			}
		}
	}
	
	/**
	 * Notifies all registered listeners that a document has been unregistered.
	 * 
	 * @param event The DocumentEvent instance for the event.
	 */
	private void notifyListenersDocumentUnregistered(DocumentEvent event)
	{
		synchronized(_documentListeners)
		{
			for(Iterator i=new HashSet(_documentListeners).iterator(); i.hasNext(); )
			{
				DocumentListener listener = (DocumentListener)i.next();
				try {
					listener.onDocumentUnregistered(event);
				}
				catch(Throwable t) {
					_log.exception(t);
				}
			}
		}
	}

	/**
	 * Notifies all registered listeners that a dataset has been unregistered.
	 * 
	 * @param event The DatasetEvent instance for the event.
	 */
	private void notifyListenersDatasetUnregistered(DatasetEvent event)
	{
		synchronized(_datasetListeners)
		{
			for(Iterator i=new HashSet(_datasetListeners).iterator(); i.hasNext(); )
			{
				DatasetListener listener = (DatasetListener)i.next();
				try {
					listener.onDatasetUnregistered(event);
				}
				catch(Throwable t) {
					_log.exception(t);
				}
			}
		}
	}
	
	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch(ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

	static Class basicDocumentRegistryClass;
}
