package com.obnonor.client.plugin;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.containers.ContextContainer;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentLocation;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.NamespaceHandler;
import com.obnonor.xml.NamespaceHandlerManager;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

/**
 * Serves as both the plug-in's lifecycle object and the namespace handler for the namespaces
 * listed in its plug-in file. Its state is filled only by pluginLoaded(ClientSession, PluginFile);
 * until then the getters return null, and isTagHandled and receiveDispatch throw
 * NullPointerException.
 */
public abstract class Plugin extends NamespaceHandler implements PluginLifecycle2 {
  private String[] _pluginNamespaces;
  private String[] _documentNames;
  private ClientSession _clientSession;

  /**
   * A plugin is a concrete subclass of this class that is installed into the plugin registry.
   */
  public Plugin() {
    super();
  }


  /**
   * Called by the Obnonor code as part of the plugin loading process.
   * 
   * @param aSession the ClientSession which is loading the plugin.
   */
  public void pluginLoaded(ClientSession aSession) {

  }


  /**
   * Called by the Obnonor code as part of the plugin unloading process.
   * 
   * @param aSession the ClientSession which is unloading the plugin.
   */
  public void pluginUnloaded(ClientSession aSession) {

  }


  /*
   * (non-Javadoc)
   * 
   * @see com.obnonor.client.plugin.PluginLifecycle2#pluginLoaded(com.obnonor.client.ClientSession,
   *      com.obnonor.client.plugin.PluginFile)
   */
  public void pluginLoaded(ClientSession aSession, PluginFile aPluginFile) {
    /*
     * Cache the ClientSession
     */
    _clientSession = aSession;

    /*
     * Cache the plug-in namespaces handled by this plug-in class
     */
    _pluginNamespaces = aPluginFile.getPluginNamespaces();

    /*
     * Cache the plug-in document names handled by this plug-in class
     */
    _documentNames = aPluginFile.getPluginDocumentNames();

    /*
     * Create the handler for the round-trip documents that are associated with this PluginLifecycle
     * subclass
     */
    createDocumentsAndHandlers();
  }


  /*
   * (non-Javadoc)
   * 
   * @see com.obnonor.client.plugin.PluginLifecycle2#pluginUnloaded(com.obnonor.client.ClientSession,
   *      com.obnonor.client.plugin.PluginFile)
   */
  public void pluginUnloaded(ClientSession aSession, PluginFile aPluginFile) {

  }


  /*
   * (non-Javadoc)
   * 
   * @see com.obnonor.client.plugin.PluginLifecycle2#initializeContainers(com.obnonor.client.ClientSession,
   *      com.obnonor.client.containers.ContextContainer)
   */
  public void initializeContainers(ClientSession aSession, ContextContainer aParentContainer) {
  }


  /**
   * Returns the ClientSession that is associated with this Plugin instance.
   * 
   * @return the ClientSession that loaded this plugin.
   */
  public final ClientSession getSession() {
    return _clientSession;
  }


  /**
   * Returns the namespaces that this plugin will handle.
   * @return a array Strings, each one representing the namespace of the tags that this plugin
   * handles
   */
  public String[] getHandledNamespaces() {
    return _pluginNamespaces;
  }


  /**
   * Returns the plugin document name that this plug-in class is associated with
   * @return a array Strings, each one representing the names of plug-in documents that this plugin
   * handles
   */
  public String[] getPluginDocumentNames() {
    return _documentNames;
  }

  /**
   * This method creates a document and the appropriate document handler for the plug-in class
   * associated with this document
   */
  private void createDocumentsAndHandlers() {

    /*************************************************************************
     * Creates the document if required
     *************************************************************************/

    /*
     * get all the document names that are associated with this plug-in.
     */
    String[] documentNames = getPluginDocumentNames();

    /*
     * For each document name check to see if the document exists already, if not create it
     */
    for (int i = 0; i < documentNames.length; i++) {
      // A name already registered, possibly by another plug-in that shares it, is reused as is, so
      // only the first loader parses and registers the empty document and attaches a
      // PluginDocumentHandler to it.
      if (_clientSession.getDocumentRegistry().findDocument(documentNames[i]) == null) {
        try {
          // The new document is just an empty root element named after the document, for example
          // "ui" gives "<ui/>". A name that is not a legal XML element name fails to parse, and
          // that document is then skipped.
          Document doc =
              ParserFactory.getParser().parseXml("<" + documentNames[i] + "/>");
          _clientSession.getDocumentRegistry().registerDocument(DocumentLocation.CLIENT,
              documentNames[i], doc);

          /*
           * Add the document handler to the document
           */
          new PluginDocumentHandler(_clientSession).addDocument(doc, documentNames[i]);

        } catch (ParserException e) {
          // A parse failure is only printed, so the loop carries on with the remaining names and
          // the namespace binding below still runs.
          e.printStackTrace();
        }
      }
    }

    /*************************************************************************
     * Create a namespace handler for each namespace defined in the plug-in file.
     *************************************************************************/
    String namespaces[] = getHandledNamespaces();
    
    // A namespace already bound to another handler keeps that binding, so the first plug-in loaded
    // wins and this one gets no dispatches for that namespace.
    for (int i=0; i < namespaces.length; i++) {
      /*
       * For each namespace handled by the plug-in check to see if the NamespaceHandlerManager has
       * an existing handler
       */
      if (!NamespaceHandlerManager.getInstance().isNamespaceRegistered(namespaces[i])) {
        /*
         * As long as there is no existing NamespaceHandler for the namespace bind this
         * NamespaceHandler to it
         */
        NamespaceHandlerManager.getInstance().setHandlerForNamespace(namespaces[i], this);
      }
    }
  }


  /* (non-Javadoc)
   * @see com.obnonor.xml.NamespaceHandler#isTagHandled(java.lang.String)
   */
  public boolean isTagHandled(String aTagName) {
    /*
     * Get all of the document names associated with the plug-in
     */
    String[] documentNames = getPluginDocumentNames();
    
    /*
     * Get all of the namespaces associated with the plug-in
     */
    String[] namespaces = getHandledNamespaces();
    
    /*
     * For each document and namespace check to see if the tag is defined
     */
    for (int i=0; i < documentNames.length; i++) {
      
      String documentName = documentNames[i];
      
      // Every document name is paired with every handled namespace, so the check makes documents
      // times namespaces registry lookups. For example, 2 documents and 3 namespaces give 6
      // lookups.
      for (int j=0; j < namespaces.length; j++) {
        String namespace = namespaces[j];
        
        /*
         * check to see if the tag is defined in the namespace
         */
        if (_clientSession.getPluginRegistry().getPluginDefinition(
            aTagName, namespace, documentName) != null) {
          
          return true;
        }
      }
    }
    
    return false;
  }
  
  
  /**
   * Receive XML nodes for processing. A node whose tag is defined for one of the plug-in
   * documents is briefly appended to and removed from that document's root element.
   * 
   * @param aNode an Element node that represents the server dispatch
   * @param aRegistry DocumentRegistry that the'Element' being dispatch is associated with.
   */
  public void receiveDispatch(Element aNode, DocumentRegistry aRegistry) {
    
    /*
     * Get all of the names of document that are created for this plug-in class
     */
    String[] documentNames = getPluginDocumentNames();
    
    // The registry passed in must also be a DocumentHandler, otherwise a ClassCastException is
    // thrown here.
    ClientSession clientSession =
      ((DocumentHandler) aRegistry).getClientSession();

    /*
     * For each document associated with the plug-in class check to see if the tag name just
     * received is defined in the namespace for the document
     */
    for (int i = 0; i < documentNames.length; i++) {
      
      /*
       * Get the name of the document
       */
      String documentName = documentNames[i];
      
      /*
       * Check to see if the plug-in registry has the tag defined for this document
       */
      if (clientSession.getPluginRegistry().getPluginDefinition(aNode.getLocalName(),
          aNode.getNamespaceUri(), documentName) != null) {
        
        /*
         * find the document that is associated with the nxml dispatch from the server
         */
        Document document = aRegistry.findDocument(documentName);
        // A document that is missing from this registry ends the dispatch silently, with no
        // exception reported and no further documents tried.
        if (document == null) return;
        
        /*
         * lock the Document and append the current child to the document element and then remove
         * the child again
         */
        synchronized (document.getDomSynchronizationObject()) {
          // The node is added and removed right away, so the document's tree ends up unchanged.
          // The visible effect comes from whatever runs when the child is appended under the
          // document's lock.
          document.getRootElement().appendChild(aNode);
          document.getRootElement().removeChild(aNode);
        }
        
        /*
         * return immediately after the event has been processed
         */
        return;
      }
    }

    /*
     * At this point the NXML received is not handled by the plugin, so report it to the
     * client session
     */
    clientSession.handleException(ExceptionContext.TAG_HANDLING_EXCEPTION,
        new InvalidXmlException("unhandledTagInNamespace", new String[] {aNode.getNamespaceUri(),
                aNode.getLocalName()}));
  }
}
