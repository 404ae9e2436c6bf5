/*
 * Keeps the client's registry of named XML documents in two tables: one for client-only documents
 * and one for documents shared with the server. Most dataset-style methods simply forward to the
 * document-style ones. Server and shared registrations also call the session's server communicator
 * and then its net service to synchronize. Each shared document gets a ThreadBasedSynchronizer
 * attached as a structure and attribute listener, and that synchronizer is kept in a list so
 * unregistration can detach it. A reserved "nxml" UI document is created at construction, and
 * setServerDomEnabled can move it into the shared table. Each registration change is announced to
 * dataset listeners first, then to document listeners.
 */
package com.obnonor.client.xml;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.UidProvider;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.UidProviderHome;
import com.obnonor.xml.events.DatasetEvent;
import com.obnonor.xml.events.DatasetListener;
import com.obnonor.xml.events.DocumentEvent;
import com.obnonor.xml.events.DocumentListener;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implementation of the DocumentProvider and DocumentRegistry interfaces for the Obnonor client.
 *
 */
public class DocumentHandler
    implements DocumentProvider, DocumentRegistry, UidProviderHome
{
    /**
	 * Documents which are Obnonor reserved names for documents.
	 */
	private static final String[] OBNONOR_DOCUMENT_NAMES = {"nxml"};

    /**
     * Resource keys passed to ResourceDictionary.getMessage, with the calling method's name and
     * the offending name as message arguments.
     */
    private static final String MSG_INVALID_DOCUMENT_NAME   = "invalidDocumentName";
    private static final String MSG_NULL_DOCUMENT           = "nullDocument";


    /**
     * The add methods skip a listener that is already present by equals, and notification locks
     * each vector while iterating it.
     */
    private Vector _datasetListeners    = new Vector();
    private Vector _documentListeners   = new Vector();

    private UidProvider _uidProvider  = null;

    private ClientSessionImpl _clientSession        = null;
    private UiContentHandler  _nxmlContentHandler   = null;

    /**
     * Holds one ThreadBasedSynchronizer per shared registration, plus one for nxml once the server
     * DOM is enabled; getSynchronizers exposes this same vector.
     */
    private Vector _synchronizers = new Vector();


    /**
     * Client-only documents, including the reserved nxml document until setServerDomEnabled moves
     * it. Documents registered for the server alone are stored in neither table, so findDocument
     * never returns them.
     */
    private Hashtable _nameToClientSideDocument                 = new Hashtable();
    private Hashtable _nameToSynchronizedClientServerDocument   = new Hashtable();



    public DocumentHandler(ClientSessionImpl clientSession)
    {
        _uidProvider = new UidProvider();
        _clientSession = clientSession;

        // Runs first so the nxml document is already registered when the content handler receives
        // this handler.
        addObnonorDocuments();
        _nxmlContentHandler = new UiContentHandler(this, clientSession.getMcoContainer(), clientSession);
    }

    public UidProvider getUidProvider()
    {
        return _uidProvider;
    }

    public Document findDataset(String name)
    {
        return findDocument(name);
    }

    public void registerDatasetForClient(String name, Document dataset)
    {
        registerDocument(DocumentLocation.CLIENT, name, dataset);
    }

    public Document unregisterDataset(String name)
    {
        return unregisterDocument(name);
    }

    public void registerDatasetForClientAndServer(String name, Document dataset)
    {
        registerDocument(DocumentLocation.CLIENT_AND_SERVER_SHARED, name, dataset);
    }

    public void registerDatasetForServer(String name, Document dataset)
    {
        registerDocument(DocumentLocation.SERVER, name, dataset);
    }

    public void addDatasetListener(DatasetListener listener)
    {
        // Repeated adds are ignored, so a listener is called once per event.
        if(_datasetListeners.contains(listener))
        {
            return;
        }
        _datasetListeners.addElement(listener);
    }

    public boolean removeDatasetListener(DatasetListener listener)
    {
        return _datasetListeners.removeElement(listener);
    }

    public String[] getLocalDatasetNames()
    {
        return getUserDocumentNames(DocumentLocation.CLIENT);
    }

    public String[] getSynchronizedClientAndServerDatasetNames()
    {
        return getUserDocumentNames(DocumentLocation.CLIENT_AND_SERVER_SHARED);
    }

    public Document getUiDocument()
    {
        return findDocument("nxml");
    }


    /**
     * Returns the name of the given document or null if it's not registered.
     */
    public String findDocumentName(Document doc)
    {
        // Values are compared with ==, so an equal but distinct document is not found; client-only
        // entries are searched before shared ones.
        Hashtable table = _nameToClientSideDocument;

        for(Enumeration e = table.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            if(doc == table.get(key))
            {
                return key;
            }
        }

        table = _nameToSynchronizedClientServerDocument;

        for(Enumeration e = table.keys(); e.hasMoreElements();)
        {
            String key = (String)e.nextElement();
            if(doc == table.get(key))
            {
                return key;
            }
        }

        return null;
    }

    /**
     * @return null if the given document isn't registered.
     */
    public DocumentLocation findDocumentLocation(Document doc)
    {
        DocumentLocation location = null;

        // Hashtable.contains tests values with equals, unlike the identity test in
        // findDocumentName. SERVER is never returned because server-only documents are not stored
        // in either table.
        if(_nameToClientSideDocument.contains(doc))
        {
            location = DocumentLocation.CLIENT;
        }
        else if(_nameToSynchronizedClientServerDocument.contains(doc))
        {
            location = DocumentLocation.CLIENT_AND_SERVER_SHARED;
        }

        return location;
    }

    /**
     * Finds the given document in this document provider or null if it's not registered.
     * The search order is: local, then shared.
     */
    public Document findDocument(String name)
    {
        // A name present in both tables resolves to the client-only document; a null name makes
        // Hashtable.get throw NullPointerException.
        Document document = (Document)_nameToClientSideDocument.get(name);

        if(document != null)
        {
            return document;
        }

        document = (Document)_nameToSynchronizedClientServerDocument.get(name);

        return document;
    }

    public void registerDocument(DocumentLocation location, String name, Document document)
    {
        // Null, blank, whitespace-only and reserved names are rejected, so the UI document cannot
        // be overwritten through this method.
        if(name == null || name.trim().equals("") || "nxml".equals(name))
        {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(
                MSG_INVALID_DOCUMENT_NAME, DocumentHandler.class, new String[]{"registerDocument", name}));
        }

        if(document == null)
        {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(
                MSG_NULL_DOCUMENT, DocumentHandler.class, new String[]{"registerDocument", name}));
        }

        // LOCAL is handled as CLIENT, and REMOTE as SERVER; a location matching none of the three
        // branches stores nothing and notifies nobody.
        if(location == DocumentLocation.CLIENT || location == DocumentLocation.LOCAL)
        {
            // Hashtable.put replaces any earlier document under the same name, and listeners
            // receive location CLIENT even when LOCAL was passed.
            _nameToClientSideDocument.put(name, document);
            notifyListenersOfRegistrationChange(name, document, DocumentLocation.CLIENT, true);
        }
        else if(location == DocumentLocation.SERVER || location == DocumentLocation.REMOTE)
        {
            // Server-only registration keeps nothing locally and fires no listener event; the
            // document goes to the communicator, and then a sync runs.
            ServerCommunicator communicator = _clientSession.getServerCommunicator();
            communicator.registerDocumentForServer(name, document);
            synchronizeClientWithServer();
        }
        else if(location == DocumentLocation.CLIENT_AND_SERVER_SHARED)
        {
            registerDocumentForClientAndServer(name, document, /* serverCommunicationRequired = */ true);
            synchronizeClientWithServer();
        }
    }


    private void synchronizeClientWithServer()
    {
        try
        {
            // A NetServiceException is printed and not rethrown, so registration and
            // unregistration return normally even when synchronization fails.
            _clientSession.getNetService().synchronize();
        }
        catch(NetServiceException nse)
        {
            nse.printStackTrace();
        }
    }

    public Document unregisterDocument(String name)
    {
        return unregisterDocument(name, true);
    }

    public void addDocumentListener(DocumentListener listener)
    {
        if(_documentListeners.contains(listener))
        {
            return;
        }
        _documentListeners.addElement(listener);
    }

    public boolean removeDocumentListener(DocumentListener listener)
    {
        return _documentListeners.removeElement(listener);
    }

    public String[] getUserDocumentNames(DocumentLocation location)
    {
        String[] documentNames = getDocumentNames(location);
        Vector userNames = new Vector();

        for(int i = 0; i < documentNames.length; i++)
        {
            String documentName = documentNames[i];

            if(!isObnonorDocumentName(documentName))
            {
                userNames.addElement(documentName);
            }
        }

        // Copies the kept names into an array sized exactly to them; if the client table holds
        // "nxml" and "orders", the result is the one-element array {"orders"}.
        String[] filteredNames = new String[userNames.size()];

        for(int i = 0; i < filteredNames.length; i++)
        {
            filteredNames[i] = (String)userNames.elementAt(i);
        }

        return filteredNames;
    }

    public String[] getDocumentNames(DocumentLocation location)
    {
        Enumeration documentNamesEnum   = null;
        String[]    documentNames       = null;

        // Any other location, including SERVER, REMOTE or null, reaches the throw below.
        if(location == DocumentLocation.CLIENT || location == DocumentLocation.LOCAL)
        {
            documentNamesEnum = _nameToClientSideDocument.keys();
            documentNames = new String[_nameToClientSideDocument.size()];
        }
        else if(location == DocumentLocation.CLIENT_AND_SERVER_SHARED)
        {
            documentNamesEnum = _nameToSynchronizedClientServerDocument.keys();
            documentNames = new String[_nameToSynchronizedClientServerDocument.size()];
        }
        else
        {
            throw new IllegalArgumentException("Can't get server document names on the client side.");
        }

        // Fills the array in the order in which Hashtable enumerates its keys, which is
        // unspecified.
        int i = 0;

        while(documentNamesEnum.hasMoreElements())
        {
            documentNames[i] = (String)documentNamesEnum.nextElement();
            i++;
        }

        return documentNames;
    }

    public void commandUnregisterDatasetForClient(String name)
    {
        // Removes the local entry and still notifies listeners, but sends nothing to the server
        // and runs no synchronization.
        unregisterDocument(name, /* serverCommunicationRequired = */ false);
    }

    public void commandRegisterDatasetForClientAndServer(String name, Document document)
    {
        // Does the same local setup as a shared registration, including the synchronizer and
        // listener events, but without the server registration call or a sync.
        registerDocumentForClientAndServer(name, document, false);
    }

    public Vector getSynchronizers()
    {
        // Returns the live vector; changes made through it affect which synchronizer
        // unregisterDocument finds.
        return _synchronizers;
    }

    public UiContentHandler getUiContentHandler()
    {
        return _nxmlContentHandler;
    }

    public ClientSession getClientSession()
    {
        return _clientSession;
    }

    public void setServerDomEnabled(boolean enabled)
    {
        // Passing false returns at once; it does not undo an earlier enable.
        if(!enabled)
        {
            return;
        }

        ThreadBasedSynchronizer s = new ThreadBasedSynchronizer("nxml", _clientSession.getServerCommunicator());

        DocumentImpl uiDocument = (DocumentImpl)getUiDocument();
        // The content handler is removed and re-added so that it is added after the new
        // synchronizer as a structure listener.
        uiDocument.removeObnonorStructureChangeListener(_nxmlContentHandler);
        uiDocument.addObnonorStructureChangeListener(s);
        uiDocument.addObnonorAttributeChangeListener(s);
        uiDocument.addObnonorStructureChangeListener(_nxmlContentHandler);

        // Moves nxml between tables directly, with no server registration call and no listener
        // events; findDocumentLocation then reports it as shared.
        _nameToClientSideDocument.remove("nxml");
        _nameToSynchronizedClientServerDocument.put("nxml", uiDocument);

        _synchronizers.addElement(s);
    }

    /**
     * Requires a DocumentImpl: any other implementation throws ClassCastException after the name
     * has already been put into the shared table.
     */
    private void registerDocumentForClientAndServer(String name, Document document, boolean serverCommunicationRequired)
    {
        _nameToSynchronizedClientServerDocument.put(name, document);

        ThreadBasedSynchronizer synchronizer = new ThreadBasedSynchronizer(name,
            _clientSession.getServerCommunicator());

        ((DocumentImpl)document).addObnonorStructureChangeListener(synchronizer);
        ((DocumentImpl)document).addObnonorAttributeChangeListener(synchronizer);

        // Kept so unregisterDocument can later find it by name through getSynchronizerFor and
        // detach it.
        _synchronizers.addElement(synchronizer);

        if(serverCommunicationRequired)
        {
            ServerCommunicator communicator = _clientSession.getServerCommunicator();
            communicator.registerDocumentForClientAndServer(name, document);
        }

        // Fires after the server call when one is made, so listeners see the document only once
        // the communicator has it.
        notifyListenersOfRegistrationChange(name, document, DocumentLocation.CLIENT_AND_SERVER_SHARED, true);
    }

    private Document unregisterDocument(String name, boolean serverCommunicationRequired)
    {
        // Uses the same name rules as registerDocument, so nxml can never be unregistered.
        if(name == null || name.trim().equals("") || "nxml".equals(name))
        {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(
                MSG_INVALID_DOCUMENT_NAME, DocumentHandler.class, new String[]{"unregisterDocument", name}));
        }

        // Client-only entries are tried first; if one is found, the shared table is left untouched
        // even if it holds the same name.
        Document documentToUnregister = (Document)_nameToClientSideDocument.remove(name);
        DocumentLocation documentLocation = DocumentLocation.CLIENT;

        if(documentToUnregister == null)
        {
            // The location is set to shared before it is known whether the entry exists; it is
            // only used when something was removed.
            documentToUnregister = (Document)_nameToSynchronizedClientServerDocument.remove(name);
            documentLocation = DocumentLocation.CLIENT_AND_SERVER_SHARED;

            if(documentToUnregister != null)
            {
                // The first synchronizer with this name is detached and removed from
                // _synchronizers, so a later registration under the same name is found next time.
                ThreadBasedSynchronizer threadBasedSynchronizer = getSynchronizerFor(name);

                if(threadBasedSynchronizer != null)
                {
                    ((DocumentImpl)documentToUnregister).removeObnonorAttributeChangeListener(threadBasedSynchronizer);
                    ((DocumentImpl)documentToUnregister).removeObnonorStructureChangeListener(threadBasedSynchronizer);
                    _synchronizers.removeElement(threadBasedSynchronizer);
                }

                if(serverCommunicationRequired)
                {
                    ServerCommunicator communicator = _clientSession.getServerCommunicator();
                    communicator.unregisterDocument(name);
                    synchronizeClientWithServer();
                }
            }
        }

        // An unknown name returns null, with no events and no server call.
        if(documentToUnregister != null)
        {
            notifyListenersOfRegistrationChange(name, documentToUnregister, documentLocation, false);
        }

        return documentToUnregister;
    }

    private ThreadBasedSynchronizer getSynchronizerFor(String datasetName)
    {
        // Returns the first synchronizer in list order whose name matches; two nulls also count as
        // a match.
        for(int i = 0; i < _synchronizers.size(); i++)
        {
            ThreadBasedSynchronizer s = (ThreadBasedSynchronizer)_synchronizers.elementAt(i);
            String synchronizerDataset = s.getDocumentName();

            // Check for both to be null first, then check for equality if they're not null.
            if(datasetName == null && synchronizerDataset == null)
            {
                return s;
            }
            else if(datasetName != null && synchronizerDataset != null && datasetName.equals(synchronizerDataset))
            {
                return s;
            }
        }
        // Couldn't find it.
        return null;
    }

    private void addObnonorDocuments()
    {
        // Builds one empty document per reserved name, each from a fresh parser, with a root
        // element named after it.
        for(int i = 0; i < OBNONOR_DOCUMENT_NAMES.length; i++)
        {
            // Create a new document with the Obnonor string as base.
            Parser parser = ParserFactory.getParser();
            Document doc = parser.createEmptyDocument();
            Element root = doc.createElement(OBNONOR_DOCUMENT_NAMES[i]);

            // In the case of nxml, set an id to the ui root
            if("nxml".equals(OBNONOR_DOCUMENT_NAMES[i]))
            {
                // Only the nxml root receives this id attribute.
                root.setAttribute("id", "nx:ui-root");
            }

            doc.setRootElement(root);
            // Stored directly, bypassing registerDocument (which rejects "nxml"), and without
            // listener events.
            _nameToClientSideDocument.put(OBNONOR_DOCUMENT_NAMES[i], doc);
        }
    }

    private boolean isObnonorDocumentName(String name)
    {
        for(int i = 0; i < OBNONOR_DOCUMENT_NAMES.length; i++)
        {
            // A null name gives false, because String.equals(null) is false.
            if(OBNONOR_DOCUMENT_NAMES[i].equals(name))
            {
                return true;
            }
        }
        return false;
    }

    private void notifyListenersOfRegistrationChange(String name, Document document,
                                                     DocumentLocation location, boolean registered)
    {
        // Synchronization is explicitly enabled for this thread while the listeners are notified.
        ThreadBasedSynchronizer.pushSynchronizationState(true);

        // The pop sits in finally, so the thread's state stack stays balanced even if building an
        // event throws.
        try {

            // Dataset listeners always hear of the change before document listeners; only the
            // document event carries the location. Because true was pushed, edits that listeners
            // make to shared documents are recorded even if the caller had pushed false.
            notifyDatasetListeners(new DatasetEvent(name, document), registered);
            notifyDocumentListeners(new DocumentEvent(name, document, location), registered);

        } finally {

            ThreadBasedSynchronizer.popSynchronizationState(true);

        }

    }

    private void notifyDocumentListeners(DocumentEvent event, boolean registered)
    {
        // Vector's own methods lock this same object, so addDocumentListener and
        // removeDocumentListener called from another thread wait until this loop ends.
        synchronized(_documentListeners)
        {
            for(int i = 0; i < _documentListeners.size(); i++)
            {
                DocumentListener listener = (DocumentListener)_documentListeners.elementAt(i);
                // Anything a listener throws, including errors, is discarded, so the remaining
                // listeners are still called.
                try
                {
                    if(registered)
                    {
                        listener.onDocumentRegistered(event);
                    }
                    else
                    {
                        listener.onDocumentUnregistered(event);
                    }
                }
                catch(Throwable t)
                {
                    // Not sure the right thing to do, so do nothing for now.
                }
            }
        }
    }

    private void notifyDatasetListeners(DatasetEvent event, boolean registered)
    {
        synchronized(_datasetListeners)
        {
            for(int i = 0; i < _datasetListeners.size(); i++)
            {
                DatasetListener listener = (DatasetListener)_datasetListeners.elementAt(i);
                // As with document listeners, a throwing dataset listener does not stop the rest
                // from being notified.
                try
                {
                    if(registered)
                    {
                        listener.onDatasetRegistered(event);
                    }
                    else
                    {
                        listener.onDatasetUnregistered(event);
                    }
                }
                catch(Throwable t)
                {
                    // Not sure the right thing to do, so do nothing for now.
                }
            }
        }
    }
}
