/*
 * Turns elements added to a watched markup document into tag handler objects, and keeps lookup
 * tables from elements and peers to those handlers. addDocument registers this object as a
 * structure listener. When a child is added, parseChild asks the plugin registry for a class name
 * keyed by tag name, namespace and document name, creates the handler through the session class
 * loader, records it, hooks it to the element's events, and runs init and onCreate.
 * beforeChildAdded stores the pending event and onChildAdded clears it, so isParsing is true
 * between the two callbacks. deregister walks an element subtree, unloading and unhooking each
 * handler.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellBridge;
import com.obnonor.client.resolver.ResolutionHandler;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.XmlDocumentImpl;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Hashtable;

import unnamed.SyncStateListener;

public class PluginDocumentHandler implements StructureChangeListener {
	/**
	 * 
	 * Create a document handler
	 */
	public PluginDocumentHandler(ClientSession session) {
		// The session must be a ClientSessionImpl; any other ClientSession implementation throws
		// ClassCastException here.
		_clientSession = (ClientSessionImpl)(session);
		_resolverRegistry = new ResolutionHandler(session);
	}
	/** 
	 * Register the document that we parse ui mark up from
	 */
	public void addDocument(Document document, String urlContext) { 
		((XmlDocumentImpl)(document)).attachStructureListener(this);
		// Only the latest urlContext is kept, and it is the third part of every registry lookup
		// key built in parseChild.
		_documentName = urlContext;
	}
	/** 
	 * Unregister the document that we parse ui mark up from
	 */
	public void removeDocument(Document document) { 
		((XmlDocumentImpl)(document)).detachStructureListener(this);
	}
	/** 
	 * Get the resolver registry
	 */
	public ResolutionHandler getResolverRegistry() {
		return _resolverRegistry;
	}
	/** 
	 * Creates a tag handler for each element added to the document
	 */
	public void onChildAdded(StructureChangeEvent event) {
		// Events of type 1 skip handler creation but still clear the pending event, so isParsing
		// turns false in both paths.
		if (event.getType() == 1) {
			// Identity comparison: the pending event is cleared only if it is the same object that
			// beforeChildAdded stored.
			if (_currentStructureChangeEvent == event) {
				_currentStructureChangeEvent = null;
			}
			return;
		}
		parseChild((Element)(event.getChange()));
		if (_currentStructureChangeEvent == event) {
			_currentStructureChangeEvent = null;
		}
	}
	public void onChildRemoved(StructureChangeEvent event) {
	}
	/**
	 * Unregister an element recursively from this handler
	 */
	public void deregister(Element element) {
		// The map entry is removed before unload runs, so getHandlerForElement returns null for
		// this element during unload.
		AbstractTagImpl bridge = getHandlerForElement(element);
		if (bridge != null) {
			_elementsToBridges.remove(element);
			bridge.unload();
			element.removeAttributeChangeListener(bridge);
			element.removeStructureChangeListener(bridge);
		}
		// Recursion continues into child elements even when this element has no handler;
		// non-Element children such as text are skipped.
		for (int i = 0; i < element.getChildCount(); i++) {
			Object child = element.getChildAt(i);
			if (child instanceof Element) {
				deregister((Element)(child));
			}
		}
	}
	/**
	 * 
	 * Parse an element and find an appropriate bridge instance for it
	 */
	public AbstractTagImpl parseChild(Element child) {
		String tagName, namespaceUri;
		PluginRegistryImpl pluginRegistry;
		Object handlerClassName;
		AbstractTagImpl handler;
		String pluginKey;

		handler = null;
		pluginRegistry = (PluginRegistryImpl)(_clientSession.getPluginRegistry());
		try {
			tagName = child.getLocalName();
			namespaceUri = child.getNamespaceUri();
			handlerClassName = pluginRegistry.getTagMapping(tagName, namespaceUri, _documentName);
			// A null result means no mapping, which is logged. A non-String result is the
			// registry's marker for an unmapped tag and returns null without a message.
			if (handlerClassName == null) {
				System.out.println("No mapping for tag name [" + tagName + 
						"] with namespace [" + namespaceUri + "] on document [" + _documentName + "]");
				return null;
			} else if (!(handlerClassName instanceof String)) {
				return null;
			}
			// The created class must extend AbstractTagImpl, or the ClassCastException is caught
			// below.
			handler = (AbstractTagImpl)(_clientSession.getClassLoader2().newInstance((String)handlerClassName));
			pluginKey = pluginRegistry.getKeyMapping(tagName, namespaceUri, _documentName);
			if (pluginKey != null) {
				handler.setPluginKey(pluginKey);
			}
			// The handler is registered before init, so code run from init or onCreate can already
			// find it with getHandlerForElement.
			setHandlerForElement(child, handler);
			
			// Push and pop are paired around the whole setup, and the finally block pops even if
			// init or onCreate throws.
			SyncStateListener.pushSyncState(true);
			try {
				handler.setSession(_clientSession);
				// CellBridge handlers get attribute change events but are not added as structure
				// listeners.
				if (!(handler instanceof CellBridge)) {
					child.addStructureChangeListener(handler);
				}
				child.addAttributeChangeListener(handler);
				handler.setElement(child);
				handler.init();
				handler.fireEvent("onCreate", null);
			} finally {
				SyncStateListener.popSyncState(true);
			}
	
		} catch (Exception ex) {
			// Failures are reported with code 13. If the failure comes after instantiation, the
			// handler is still returned and stays in the element map.
			_clientSession.handleException(13, ex);
		}
		return handler;
	}
	
	public boolean isParsing() {
		return _currentStructureChangeEvent != null;
	}
	public void beforeChildAdded(com.obnonor.xml.events.StructureChangeEvent event) {
		// The event is stored first so isParsing is true until onChildAdded receives the same
		// event.
		_currentStructureChangeEvent = event;
	}
	public void beforeChildRemoved(com.obnonor.xml.events.StructureChangeEvent event) { 		
	}
	public AbstractTagImpl getHandlerForElement(Element element) {
		return (AbstractTagImpl)(_elementsToBridges.get(element));
	}
	public void setHandlerForElement(Element element, AbstractTagImpl handler) { 
		_elementsToBridges.put(element, handler);
	}
	public void setHandlerForPeer(Object peer, AbstractTagImpl handler) {
		// Peer entries change only through these three methods; deregister does not touch this
		// table.
		_peersToBridges.put(peer, handler);
	}
	public void removeHandlerForPeer(Object peer) {
		_peersToBridges.remove(peer);
	}
	public AbstractTagImpl getHandlerForPeer(Object peer) {
		return (AbstractTagImpl)(_peersToBridges.get(peer));
	}
	/**
	 * Returns null for a null element, an element without a handler, a handler without a peer, or
	 * a peer of the wrong type. A null peerClass accepts any peer. For example, with peerClass
	 * String and an Integer peer, the result is null.
	 */
	public Object convertElementToPeer(Element element, Class peerClass) {
		AbstractTagImpl tagImpl;
		Object peer;
		
		if (peerClass == null) {
			peerClass = Object.class;
		}
		if (element == null) {
			return null;
		}
		tagImpl = getHandlerForElement(element);
		if (tagImpl == null) {
			return null;
		}
		peer = tagImpl.getPeer();
		if (peer == null) {
			return null;
		} else if (!(peerClass.isAssignableFrom(peer.getClass()))) {
			return null;
		} else {
			return peer;
		}
	}
	/**
	 * Keyed by Element objects; parseChild fills it and deregister empties it.
	 */
	private Hashtable _elementsToBridges = new Hashtable();
	private Hashtable _peersToBridges = new Hashtable();
	private String _documentName;
	private ClientSessionImpl _clientSession;
	private StructureChangeEvent _currentStructureChangeEvent;
	private ResolutionHandler _resolverRegistry;

}
