/*
 * Listens to structure changes on a document and turns each added element into a tag handler,
 * chosen through the plugin registry's tag mapping for the element's local name, namespace and
 * document name. parseChild loads the handler as a bean, records it against the element, attaches
 * the session and listeners, then calls init and fires onCreate under a pushed synchronization
 * state. beforeChildAdded and onChildAdded bracket each event through a shared current-event field
 * that isParsing reports on. deregister undoes the element entries and listeners recursively,
 * while a second table maps peer objects such as layout managers back to their handlers.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.bridges.CellBridge;
import com.obnonor.client.resolver.ResolutionHandler;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Hashtable;

public class PluginDocumentHandler implements StructureChangeListener
{
    /**
     * Element to handler, filled by parseChild and emptied entry by entry in deregister.
     */
    private Hashtable _elementsToBridges = new Hashtable();
    /**
     * Peer object to handler, kept by setHandlerForPeer and removeHandlerForPeer.
     */
    private Hashtable _peersToBridges = new Hashtable();
    private ClientSessionImpl _clientSession;
    /**
     * Only the latest name given to addDocument is kept, and every mapping lookup in parseChild
     * uses it.
     */
    private String _documentName;

    /**
     * The structure change event currently being processed.
     */
    private StructureChangeEvent _currentStructureChangeEvent;
    private ResolutionHandler _resolverRegistry;

    public PluginDocumentHandler(ClientSession clientSession)
    {
        _clientSession = (ClientSessionImpl)clientSession;
        _resolverRegistry = new ResolutionHandler(clientSession);
    }

    public void addDocument(Document document, String documentName)
    {
        // Need to register as a listener for structure events
        ((DocumentImpl) document).addObnonorStructureChangeListener(this);
        _documentName = documentName;
    }
        
    public void removeDocument(Document document)
    {
        ((DocumentImpl) document).removeObnonorStructureChangeListener(this);
    }
        
    public ResolutionHandler getResolverRegistry()
    {
        return _resolverRegistry;
    }

    /**
     * This method listens to DOM building, and converts each element that is 
     * added to the DOM into a APU (via a BeanLoader call) and establishes the 
     * 1-to-1 relationship, registering the APU as a structure change listener
     * for future content change operations on the DOM.
     */
    public void onChildAdded(StructureChangeEvent structureChangeEvent)
    {
        if (structureChangeEvent.getType() == StructureChangeEvent.TEXT_NODE )
        {
            // The field is cleared only when this is the same event that beforeChildAdded stored,
            // so a nested event does not end the outer one early.
            if( structureChangeEvent == _currentStructureChangeEvent )
            {
                _currentStructureChangeEvent = null;
            }
            return;
        }

        // Non-text changes are taken to be elements; parseChild builds the handler before the
        // current event is cleared, so isParsing stays true during handler init.
        Element sourceElement = (Element) structureChangeEvent.getChange();

        parseChild( sourceElement );

        if( structureChangeEvent == _currentStructureChangeEvent )
        {
            _currentStructureChangeEvent = null;
        }
    }

    public void onChildRemoved(StructureChangeEvent structureChangeEvent)
    {
    }

    public void beforeChildAdded(StructureChangeEvent structureChangeEvent)
    {
        _currentStructureChangeEvent = structureChangeEvent;
    }

    public void beforeChildRemoved(StructureChangeEvent structureChangeEvent)
    {
    }

    public void deregister(Element element)
    {
        // Elements without a handler are skipped here, but their children are still visited below.
        AbstractTagImpl handler = getHandlerForElement(element);

        if (handler != null) 
        {
            _elementsToBridges.remove(element);
            // The map entry is removed before unload, so a lookup made during unload no longer
            // finds this handler.
            handler.unload();

            // Remove possible object listeners.
            element.removeAttributeChangeListener(handler);
            element.removeStructureChangeListener(handler);
        }

        // Deregister recursively
        for (int i=0; i<element.getChildCount(); i++) 
        {
            Object child = element.getChildAt(i);
            if (child instanceof Element) 
                deregister((Element)child);
        }
    }

    /**
     * Returns true if the parser is currently in the middle of processing
     * a structure change event (meaning that it is in the middle of building
     * up the DOM).
     */
    public boolean isParsing()
    {
        return (_currentStructureChangeEvent != null);
    }

    public AbstractTagImpl parseChild(Element element)
    {
        AbstractTagImpl handler = null;
        // Mappings come from PluginRegistryImpl, so the registry must be populated before elements
        // arrive.
        PluginRegistryImpl registry = (PluginRegistryImpl)_clientSession.getPluginRegistry();

        try 
        {
            String tagName = element.getLocalName();
            String namespace = element.getNamespaceUri();
            
            Object implementingName = registry.getTagMapping(tagName, namespace, _documentName);
            // No handler is created or recorded; the element stays without a bridge.
            if (implementingName == null) 
            {
				System.out.println("No mapping for tag name [" + tagName + "] with namespace [" + namespace 
					+ "] on document [" + _documentName + "]");
                return null;
            }

            // Unmapped tags are stored with a marker object rather than a class name, so they also
            // end here without a handler.
            if (!(implementingName instanceof String))
                return null;
			
            handler = (AbstractTagImpl) 
                _clientSession.getBeanLoader().loadBean( 
                    (String) implementingName );
            String keyName = registry.getKeyMapping(tagName, namespace, _documentName);
            if (keyName != null)
                handler.setPluginKey(keyName);

            // Set the reverse point from the element on the document to the APU.
            setHandlerForElement( element, handler );

            // Push a synchronization state while the handler is initialized.
            ThreadBasedSynchronizer.pushSynchronizationState(true);
            try
            {
                // Attach the session
                handler.setSession(_clientSession);

                // Every other handler receives structure changes of its element; attribute changes
                // go to all handlers.
                if( !(handler instanceof CellBridge) )
                {
                    // CellBridges are not registered for structure change events.
                    element.addStructureChangeListener(handler);
                }

                // Add attribute listener
                element.addAttributeChangeListener(handler);

                // Actual initialization right here
                handler.setElement(element);
                handler.init();

                // Fire the create event
                handler.fireEvent("onCreate", null);
            }
            finally
            {
                ThreadBasedSynchronizer.popSynchronizationState(true);
            }
        }
        catch( Exception ex )
        {
            // Failures are passed to the session, and the method still returns the handler, which
            // may already be mapped to the element even if init did not finish.
            _clientSession.handleException( ExceptionContext.TAG_HANDLING_EXCEPTION, ex );
        }
                
        return handler;
    }

	
    public AbstractTagImpl getHandlerForElement( Element structure )
    {
        return (AbstractTagImpl)_elementsToBridges.get( structure );
    }

    public void setHandlerForElement( Element structure, AbstractTagImpl handler )
    {
        _elementsToBridges.put( structure, handler );
    }

    public void setHandlerForPeer(final Object peer, final AbstractTagImpl bridge)
    {
	    _peersToBridges.put(peer, bridge);
    }
        
    public void removeHandlerForPeer(final Object peer)
    {
	    _peersToBridges.remove(peer);
    }
        
    public AbstractTagImpl getHandlerForPeer(final Object peer)
    {
	    return (AbstractTagImpl) _peersToBridges.get(peer);
    }
	
    /**
     * Returns the handler's peer only when the element has a handler, that handler has a peer, and
     * the peer is an instance of peerClass; otherwise null.
     */
    public Object convertElementToPeer(Element element, Class peerClass)
    {
		// A null class defaults to Object, so any non-null peer passes the type check; the Class
		// is looked up once and cached in objectClass.
		if (peerClass == null)
			peerClass = objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass; 
			
	    if (element == null)
	    	return null;
    	
	    AbstractTagImpl handler = getHandlerForElement(element);
	    if (handler == null)
	    	return null;
    	
	    Object peer = handler.getPeer();
	    if (peer == null)
	    	return null;
    	
	    if (!peerClass.isAssignableFrom(peer.getClass()))
	    	return null;
    	
	    return peer;
    }
    
	static Class objectClass;
	
	/**
	 * Turns the checked ClassNotFoundException into an Error so callers need no try block.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
