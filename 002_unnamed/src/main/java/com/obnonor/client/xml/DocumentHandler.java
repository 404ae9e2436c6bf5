/*
 * Keeps two name-keyed tables of XML documents for a client session: one for client-only documents
 * and one for documents shared with the server and kept in step with it. Server-only documents are
 * handed to the session monitor and are not held locally. Construction adds the reserved "nxml" UI
 * document to the client table and builds the UI content handler. Registering or unregistering a
 * shared document attaches or detaches a SyncStateListener, which is kept in _synchronizers for
 * lookup by name. Changes are reported to the session monitor only when fromClient is true, and
 * dataset listeners are always notified before document listeners.
 */
package com.obnonor.client.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.XmlDocumentImpl;
import com.obnonor.xml.events.DatasetEvent;
import com.obnonor.xml.events.DatasetListener;
import com.obnonor.xml.events.DocumentEvent;
import com.obnonor.xml.events.DocumentListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.SyncStateListener;
import unnamed.UidProviderHolder;

/**
 *  The DocumentHandler manages server-side Datasets and client-side Documents for a given
 *  Client Session.  This class also contains event listener registries for
 *  dataset and document-related events.  This class maintains the "nxml" Document representing 
 *  the presentational elements of the user interface, and also processes nxml-related events
 *  (through the contained UiContentHandler).  
 * 
 * @see DocumentRegistry
 */
public class DocumentHandler implements DocumentProvider, DocumentRegistry, UidProviderHolder
{
	public DocumentHandler (ClientSessionImpl clientSession)
	{
		_clientSession = clientSession;
		// The session is stored first because initObnonorContentHandler reads it, and the reserved
		// documents exist before the content handler is created.
		addObnonorDocuments();
		initObnonorContentHandler ();
	}

	public UidProvider getUidProvider () {
		return _uidProvider;
	}
	
    /**
     * @see DocumentRegistry#findDataset
     */
	public Document findDataset (String datasetName)
	{
		// Looks in the client table first, then the shared table, so a dataset can be found in
		// either.
		return findDocument(datasetName);
	}

    /**
     * @see DocumentRegistry#registerDatasetForClient
     */
	public void registerDatasetForClient (String datasetName, Document dataset)
	{
		registerDocument(DocumentLocation.CLIENT, datasetName, dataset);
	}

    /**
     * @see DocumentRegistry#unregisterDataset
     */
	public Document unregisterDataset (String datasetName)
	{
		return unregisterDocument(datasetName);
	}

    /**
     * @see DocumentRegistry#registerDatasetForClientAndServer
     */
	public void registerDatasetForClientAndServer (String name, Document dataset)
	{
		registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, name, dataset);
	}

    /**
     * @see DocumentRegistry#registerDatasetForServer
     */
	public void registerDatasetForServer (String name, Document dataset)
	{
		registerDocument(DocumentLocation.SERVER, name, dataset);
	}

    /**
     * @see DocumentRegistry#addDatasetListener
     */
	public void addDatasetListener (DatasetListener listener)
	{
		// check for duplicates
		if (_datasetListeners.contains(listener)) {
			// Duplicates are ignored, so a listener receives each event once however often it is
			// added.
			return;
		}
		_datasetListeners.addElement(listener);
	}

    /**
     * @see DocumentRegistry#removeDatasetListener
     */
	public boolean removeDatasetListener (DatasetListener listener)
	{
		return _datasetListeners.removeElement(listener);
	}

    /**
     * @see DocumentRegistry#getLocalDatasetNames
     */
	public String[] getLocalDatasetNames ()
	{
		// Reserved names such as "nxml" are filtered out, so callers see only their own datasets.
		return getUserDocumentNames(DocumentLocation.CLIENT);
	}
	
    /**
     *  @see DocumentRegistry#getSynchronizedClientAndServerDatasetNames
     */
	public String[] getSynchronizedClientAndServerDatasetNames ()
	{
		return getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
	}
	
    /**
     * @see DocumentProvider#getUiDocument
     */
	public Document getUiDocument ()
	{
		// The UI document may be in either table: setServerDomEnabled(true) moves it to the shared
		// one, and findDocument searches both.
		return findDocument("nxml");
	}

    /**
     * @see DocumentProvider#findDocumentName
     */
	public String findDocumentName (Document document)
	{
		// Matches by identity (==), not equals, checking the client table before the shared one;
		// documents registered only for the server are never found, so the result is null for
		// them.
		for (Enumeration e = _nameToClientSideDocument.keys(); 
				 e.hasMoreElements(); ) 
		{
			String documentName = (String)e.nextElement();
			if (document == _nameToClientSideDocument.get(documentName)) 
			{
				return documentName;
			}
		}
		for (Enumeration e = _nameToSynchronizedClientServerDocument.keys(); 
				 e.hasMoreElements(); ) 
		{
			String documentName = (String)e.nextElement();
			if (document == _nameToSynchronizedClientServerDocument.get(documentName)) 
			{
				return documentName;
			}
		}
		return null;
	}


    /**
     * @see DocumentProvider#findDocumentLocation
     */
	public DocumentLocation findDocumentLocation (Document document)
	{
		DocumentLocation location = null;
		// Hashtable.contains tests values with equals, not identity as findDocumentName does; the
		// result is null when the document is in neither table.
		if (_nameToClientSideDocument.contains(document))
		{
			location = DocumentLocation.CLIENT;
		}
		else if (_nameToSynchronizedClientServerDocument.contains(document))
		{
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;
		}
		return location;
	}
	
    /**
     * @see DocumentProvider#findDocument
     */
	public Document findDocument (String documentName)
	{
		// If one name is in both tables, the client-side document wins.
		Document doc = (Document)_nameToClientSideDocument.get(documentName);
		if (doc != null)
		{
			return doc;
		}
		return (Document)_nameToSynchronizedClientServerDocument.get(documentName);
	}
	
    /**
     * @see DocumentRegistry#registerDocument
     */
	public void registerDocument (DocumentLocation where, String name, Document doc)
	{
		// Null, blank and the reserved "nxml" name are rejected so the UI document cannot be
		// replaced; the message gets the method name and the rejected name as parameters.
		if ((name == null) || name.trim().equals("") || "nxml".equals(name)) {
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_INVALID_DOCUMENT_NAME, DocumentHandler.class, new String[]{"registerDocument", name}));
		}
		else if (null == doc)
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_NULL_DOCUMENT, DocumentHandler.class, new String[]{"registerDocument", name}));
		}

		// CLIENT and LOCAL are handled alike, and listeners see CLIENT either way; put replaces an
		// existing document of the same name without any unregister event.
		if (where == DocumentLocation.CLIENT || where == DocumentLocation.LOCAL) {
			_nameToClientSideDocument.put(name, doc);
			notifyListenersOfRegistrationChange(name, doc, DocumentLocation.CLIENT, true);
		}
		else if (where == DocumentLocation.SERVER || where == DocumentLocation.REMOTE) {
			// Server documents are not stored locally, so findDocument and getDocumentNames never
			// see them; a location matching none of these branches changes nothing.
			_clientSession.getSessionMonitor().registerServerDocument(name, doc);
			synchronizeClientWithServer();
		}
		else if (where == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			registerDocumentForClientAndServer(name, doc, true);
			synchronizeClientWithServer();
		}
	}

	/**
	 * A NetServiceException is printed and swallowed, so the local registration stands even if the
	 * network synchronize fails.
	 */
	private void synchronizeClientWithServer () {
		try {
			_clientSession.getNetService().synchronize();
		}
		catch (NetServiceException e) {
			e.printStackTrace();
		}
	}	
	
    /**
     * @see DocumentRegistry#unregisterDocument
     */
	public Document unregisterDocument (String name) {
		// Passing true makes a shared document's removal reach the session monitor and triggers a
		// synchronize.
		return unregisterDocument(name, true);
	}

    /** 
     * @see DocumentRegistry#addDocumentListener 
     */
	public void addDocumentListener (DocumentListener listener)
	{
		// check for duplicates
		if (_documentListeners.contains(listener)) {
			return;
		}
		_documentListeners.addElement(listener);
	}
	
    /** 
     * @see DocumentRegistry#removeDocumentListener
     */
	public boolean removeDocumentListener (DocumentListener listener)
	{
		return _documentListeners.removeElement(listener);
	}
	
    /** 
     * @see DocumentRegistry#getUserDocumentNames
     */
	public String[] getUserDocumentNames (DocumentLocation location) 
	{
		// get all non-Obnonor document names
		String[] allDocNames = getDocumentNames(location);
		// Example: a client table holding "nxml" and "orders" yields {"orders"}. Server locations
		// throw inside getDocumentNames.
		Vector userDocNames = new Vector();
		for (int i = 0; i < allDocNames.length; i++) 
		{
			String name = allDocNames[i];
			if (!isObnonorDocumentName(name)) 
			{
				userDocNames.addElement(name);
			}
		}
		
		// copy userDocNames vector into String[] output
		String[] output = new String[userDocNames.size()];
		for (int i = 0; i < output.length; i++) {
			output[i] = (String)userDocNames.elementAt(i);
		}
		return output;
	}
	
    /** 
     * @see DocumentRegistry#getDocumentNames
     */
	public String[] getDocumentNames (DocumentLocation location) 
	{
		Enumeration e = null;
		String[] final_out = null;
		// Names come in Hashtable key order, which is unspecified, in an array sized to the table.
		if (location == DocumentLocation.CLIENT || location == DocumentLocation.LOCAL) {
			e = _nameToClientSideDocument.keys();
			final_out = new String[_nameToClientSideDocument.size()];
		}
		else if (location == DocumentLocation.CLIENT_AND_SERVER_SHARED) {
			e = _nameToSynchronizedClientServerDocument.keys();
			final_out = new String[_nameToSynchronizedClientServerDocument.size()];
		}
		else {
			// Server-only documents are held by the session monitor, not here.
			throw new IllegalArgumentException("Can't get server document names on the client side.");
		}

		int i = 0;
		while (e.hasMoreElements()) {
			final_out[i++] = (String)e.nextElement();
		}
		return final_out;
	}

	/**
	 * For internal framework use.
	 */
	public void commandUnregisterDatasetForClient (String name) {
		// With fromClient false, the document is removed, its synchronizer detached and listeners
		// notified, but the session monitor is not told and no synchronize runs; "nxml" is still
		// rejected.
		unregisterDocument(name, false);
	}
	
	public void commandRegisterDatasetForClientAndServer (String name, Document dom) {
		// Unlike registerDocument, this path skips the name and null checks, does not call
		// registerSynchronizedDocument, and does not synchronize.
		registerDocumentForClientAndServer(name, dom, false);
	}
	
	public Vector getSynchronizers () {
		// Returns the live Vector, so later registrations and unregistrations show up in it.
		return _synchronizers;
	}
	
	public UiContentHandler getUiContentHandler () {
		return _nxmlContentHandler;
	}
	
	public ClientSession getClientSession () {
		return _clientSession;
	}

	/**
	 *  When enabled, moves the ui document into the synchronized client/server registry
	 *  and attaches a synchronizer to it.
	 */
	public void setServerDomEnabled(boolean flag)
	{
		// False does nothing; the UI document is never moved back to the client table.
		if (!flag) {
			return;
		}

		// The listener is named "nxml" so getSynchronizerFor can find it later.
		SyncStateListener syncListener = new SyncStateListener("nxml", _clientSession.getSessionMonitor());

		// The cast requires the UI document to be an XmlDocumentImpl; otherwise a
		// ClassCastException is thrown before any state changes.
		XmlDocumentImpl doc = (XmlDocumentImpl)getUiDocument();

		// The content handler is detached and attached again after the sync listener, so its
		// attachment comes after the sync listener's.
		doc.detachStructureListener(_nxmlContentHandler);
		doc.attachStructureListener(syncListener);
		doc.attachAttributeListener(syncListener);
		doc.attachStructureListener(_nxmlContentHandler);

		// Moving between tables sends no registration events to listeners.
		_nameToClientSideDocument.remove("nxml");
		_nameToSynchronizedClientServerDocument.put("nxml", doc);
		_synchronizers.addElement(syncListener);
	}
	
	
	/**
	 *  @param doc : should not be null;
	 */
	private void registerDocumentForClientAndServer(String name, Document doc, boolean fromClient) {
		// add document to client-side registry
		_nameToSynchronizedClientServerDocument.put(name, doc);
		// create sync state listener for the document
		SyncStateListener syncListener = new SyncStateListener(name, _clientSession.getSessionMonitor());
		// attach sync state listener to the document
		((XmlDocumentImpl)doc).attachStructureListener(syncListener);
		((XmlDocumentImpl)doc).attachAttributeListener(syncListener);
		// put listener in registry for lookup during unregistration
		_synchronizers.addElement(syncListener);
		// if the request originated from the client, then notify the server
		if (fromClient) {
			// Only client-originated registrations are reported to the session monitor; command
			// calls pass false.
			_clientSession.getSessionMonitor().registerSynchronizedDocument(name, doc);
		}
		// Listeners see CLIENT_AND_SERVER_SHARED as the location.
		notifyListenersOfRegistrationChange(name, doc, DocumentLocation.CLIENT_AND_SERVER_SHARED, true);
	}

	private Document unregisterDocument (String name, boolean fromClient) {
		// Same validation as registerDocument, so the UI document can never be unregistered by
		// name.
		if ((name == null) || name.trim().equals("") || "nxml".equals(name))
		{
			throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_INVALID_DOCUMENT_NAME, DocumentHandler.class, new String[]{"unregisterDocument", name}));
		}

		// grab the document and discard from the client session document registry
		Document doc = (Document)_nameToClientSideDocument.remove(name);

		// location records which table the document came from, for the unregister event.
		DocumentLocation location = DocumentLocation.CLIENT;
		if (doc == null)
		{
			// check synchronized document registry
			doc = (Document)_nameToSynchronizedClientServerDocument.remove(name);
			location = DocumentLocation.CLIENT_AND_SERVER_SHARED;

			// if we found the document, then also reset the server-side dom synchronizer
			if (doc != null) 
			{
				// The synchronizer is detached and dropped from _synchronizers, so later lookups by
				// the same name find only the current entry.
				SyncStateListener existingSyncer = getSynchronizerFor(name);
				// Null when no synchronizer with this name was registered; the document is still
				// removed.
				if (existingSyncer != null)
				{
					// disengage synchronizing listener from the document object
					((XmlDocumentImpl)doc).detachAttributeListener(existingSyncer);
					((XmlDocumentImpl)doc).detachStructureListener(existingSyncer);
					// Dropping the listener keeps getSynchronizerFor from returning a detached one
					// after the name is registered again.
					_synchronizers.removeElement(existingSyncer);
				}
				
				// if the request originated from the client, then request unregistration on the server side
				if (fromClient) {
					// Only client-originated removals are reported to the server; the synchronize
					// then sends them.
					_clientSession.getSessionMonitor().unregisterSynchronizedDocument(name);
					synchronizeClientWithServer();
				}
			}
		}
		
		if (doc != null) {
			// No event is fired for an unknown name; the method then returns null.
			notifyListenersOfRegistrationChange(name, doc, location, false);
		}
		return doc;
	}

	/**
	 *  Note!  This method is linear-time with respect to the size of the synchronizers collection!
	 */
	private SyncStateListener getSynchronizerFor(String name)
	{
		// The first match wins; a null name matches only a listener whose name is also null.
		for (int i = 0; i < _synchronizers.size(); i++)
		{
			SyncStateListener syncListener = (SyncStateListener)_synchronizers.elementAt(i);
			String syncListenerName = syncListener.getName();
			if ((name == null) && (syncListenerName == null))
			{
				return syncListener;
			}
			else if ((name != null) && (syncListenerName != null) && (name.equals(syncListenerName)))
			{
				return syncListener;
			}
		}
		return null;
	}
	
	private void addObnonorDocuments()
	{
		for (int i = 0; i < OBNONOR_DOCUMENT_NAMES.length; i++) {
			// Each reserved name gets a fresh empty document whose root element carries that same
			// name.
			Document doc = ParserFactory.getParser().createEmptyDocument();
			Element root = doc.createElement(OBNONOR_DOCUMENT_NAMES[i]);

			if ("nxml".equals(OBNONOR_DOCUMENT_NAMES[i])) {
				// Only the UI document's root is given the id "nx:ui-root".
				root.setAttribute("id", "nx:ui-root");
			}

			doc.setRootElement(root);

			// Reserved documents start in the client table; setServerDomEnabled can move "nxml"
			// later.
			_nameToClientSideDocument.put(OBNONOR_DOCUMENT_NAMES[i], doc);
		}
	} 

	private void initObnonorContentHandler ()
	{
		// Passes this handler as the document provider together with the session's container and
		// the session.
		_nxmlContentHandler = new UiContentHandler(this, _clientSession.getMcoContainer(), _clientSession);
	}

	private boolean isObnonorDocumentName(String name)
	{
		for (int i = 0; i < OBNONOR_DOCUMENT_NAMES.length; i++)
		{
			// Exact, case-sensitive comparison; a null name returns false because equals(null) is
			// false.
			if (OBNONOR_DOCUMENT_NAMES[i].equals(name)) 
			{
				return true; 
			}
		}
		return false;
	} 

	/**
	 *  @param registerEvent : true => registered, else unregistered
	 */
	private void notifyListenersOfRegistrationChange(String name, Document doc, DocumentLocation location, boolean registerEvent) {
		// set and restore the synchronization state around the listener notification
		SyncStateListener.pushSyncState(true);
		// The finally block keeps push and pop paired even if building an event throws; dataset
		// listeners hear of the change before document listeners.
		try {
			notifyDatasetListeners(new DatasetEvent(name, doc), registerEvent);
			notifyDocumentListeners(new DocumentEvent(name, doc, location), registerEvent);
		}
		finally {
			SyncStateListener.popSyncState(true);
		}
	}

	private void notifyDocumentListeners (DocumentEvent event, boolean registerEvent) {
		// Vector methods lock on the Vector itself, so adding or removing listeners from other
		// threads waits until the loop ends; size() is read on every pass, so a listener added
		// during a callback on this thread is reached in the same loop.
		synchronized (_documentListeners)
		{
			for (int i = 0; i < _documentListeners.size(); i++)
			{
				DocumentListener listener = (DocumentListener)_documentListeners.elementAt(i);
				try {
					// Every Throwable is swallowed so one failing listener cannot stop the rest
					// from being notified.
					if (registerEvent) listener.onDocumentRegistered(event);
					else listener.onDocumentUnregistered(event);
				}
				catch (Throwable t) { /* listener failures are ignored */ }
			}
		}
	}
	
	private void notifyDatasetListeners (DatasetEvent event, boolean registerEvent) {
		// Same locking and failure handling as notifyDocumentListeners.
		synchronized (_datasetListeners) {
			for (int i = 0; i < _datasetListeners.size(); i++)
			{
				DatasetListener listener = (DatasetListener)_datasetListeners.elementAt(i);
				try {
					if (registerEvent) listener.onDatasetRegistered(event);
					else listener.onDatasetUnregistered(event);
				}
				catch (Throwable t) { /* listener failures are ignored */ }
			}
		}
	}

	/**
	 * Reserved document names: created at construction, refused by registerDocument and
	 * unregisterDocument, and left out of getUserDocumentNames.
	 */
	private static final String[] 	 OBNONOR_DOCUMENT_NAMES = {"nxml"};
	/**
	 * Resource keys passed to ResourceDictionary.getMessage together with the method name and the
	 * offending name.
	 */
	private static final String MSG_INVALID_DOCUMENT_NAME = "invalidDocumentName";
	private static final String MSG_NULL_DOCUMENT = "nullDocument";

	private UiContentHandler _nxmlContentHandler;
	private ClientSessionImpl _clientSession;
	
	/**
	 * Holds DatasetListener instances without duplicates, in the order they were added.
	 */
	private Vector _datasetListeners = new Vector();
	private Vector _documentListeners = new Vector();
	/**
	 * Holds one SyncStateListener per shared document, searched by name in getSynchronizerFor.
	 */
	private Vector _synchronizers = new Vector();
	
	/**
	 * Name to Document for client-only documents, including "nxml" until setServerDomEnabled(true)
	 * runs.
	 */
	private Hashtable _nameToClientSideDocument = new Hashtable();
	/**
	 * Name to Document for documents kept in step with the server; each one has a matching entry
	 * in _synchronizers.
	 */
	private Hashtable _nameToSynchronizedClientServerDocument = new Hashtable();
	/**
	 * One UidProvider per handler, exposed through getUidProvider.
	 */
	private UidProvider _uidProvider = new UidProvider();
}
