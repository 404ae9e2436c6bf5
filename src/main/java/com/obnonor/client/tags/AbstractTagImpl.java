package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.xImage;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.resolver.ResolutionHandler;
import com.obnonor.client.resolver.ResolverException;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.Component;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Base for tag handlers that bind a DOM element to a peer. It listens to the element's structure
 * and attribute changes and gives subclasses before/on hooks; the writeBack methods change the DOM
 * without re-entering those hooks.
 */
public abstract class AbstractTagImpl 
extends AbstractMco implements StructureChangeListener, AttributeChangeListener {

	private Element _element = null;

	// The peer object that represents this tag handler implementation.
	private Object _peer = null;

	/**
	 * Null until setPluginKey is called; while null, createPluginJarUrl returns resources
	 * unchanged.
	 */
	private String _pluginKey;

	public final Element getElement() {
		return _element;
	}

	public final void setElement(Element e) {
		_element = e;
	}

	public final void setPluginKey(String key) {
		_pluginKey = key;
	}

	public final String createPluginJarUrl(String resource) {
		if(_pluginKey == null) return resource;

		return "classpath://" 
		+ _pluginKey 
		+ '/' 
		+ resource;
	}

	public final Object getPeer() {
		return _peer;
	}

	/**
	 * Returns null when no handler is registered for the element, so callers must check before
	 * using the peer.
	 */
	public final Object getPeer(Element elem) {
		AbstractTagImpl  handler = getUiContentHandler().getHandlerForElement(elem);

		return (handler == null) ? null : handler.getPeer();
	}

	protected void setPeer(Object p) {
		_peer = p;
	}

	protected final Document getUiDocument() {
		return getSession().getDocumentRegistry().getUiDocument();
	}

	// standard and entry points ----------------------------------------------
	// ------------------------------------------------------------------------

	/**
     * Initializes this handler's state, creating all peers 
     * and components.  
     */
    public abstract void init();
    
    /**
     * Sets all of the element's attributes on this handler.  Each attribute
     * is passed through <code>beforeAttributeSet</code>, written back to the
     * element if its value changed, and then passed to <code>onAttributeSet</code>.
     */
    protected void parseInitialAttributes(Element elem) {
	    Enumeration attributeNames = elem.getAttributeNames();
		// Attribute names are copied first because writing a changed value back modifies the
		// element while the loop runs.
		Vector names = new Vector();
		while (attributeNames.hasMoreElements())
			names.addElement(attributeNames.nextElement());
	    
	    // Enumerate through the attributes
	    for(int iCounter = 0; iCounter < names.size(); iCounter++) {
			String attributeName = (String) names.elementAt(iCounter);
			String value = elem.getAttribute(attributeName);
			AttributeChangeEvent ace = new AttributeChangeEvent(elem, attributeName, value);
			beforeAttributeSet(ace);
			// Only values changed by beforeAttributeSet are written back; unchanged ones leave the
			// DOM alone. A null new value here would throw.
			if (!ace.getNewValue().equals(ace.getOldValue())) {
		        // Synchronization is pushed off for the write-back and always popped in finally,
		        // so a failed write cannot leave it disabled for this thread.
		        ThreadBasedSynchronizer.pushSynchronizationState(false);
		        try {
			        writeBackAttribute(elem, attributeName, ace.getNewValue());
			    } finally {
			        ThreadBasedSynchronizer.popSynchronizationState(false);
			    }
			}
			onAttributeSet(ace);
		}
	}
    
    /**
     * Parses all of the element's children and adds them to the tag handler.  
     * Element children added through this method will call <code>beforeChildAdded</code>
     * and <code>onChildAdded</code> of this handler; text children are written back.
     */
    protected void parseInitialChildren(Element elem) {        
        ClientSessionImpl session = (ClientSessionImpl) getSession();
        UiContentHandler contentHandler = session.getUiContentHandler();
        
        // The child list is cloned because text children are removed and re-inserted during the
        // loop; iterating the live list would be affected by that.
        Vector children = (Vector) elem.getChildren().clone();
        for (int iCounter = 0; iCounter < children.size(); iCounter++) {
            Object child = children.elementAt(iCounter);
            if (child instanceof Element) {
                contentHandler.parseChild((Element)child);
                // call the handler with a StructureChangeEvent for the added child
				StructureChangeEvent addedEvt = new StructureChangeEvent(elem, (Element)child, -1);
                beforeChildAdded(addedEvt);
                onChildAdded(addedEvt);
            } else {
                // re-insert text children so they are written back
		        ThreadBasedSynchronizer.pushSynchronizationState(false);
		        try {
	                // The removal skips this handler's listener, but the insert below does not.
	                // The text therefore reaches beforeChildAdded and is resolved before the DOM
	                // records it. The index stays valid because the removed child goes back at the
	                // same slot.
	                writeBackRemoveChild(iCounter);
		            elem.insertChildAt(iCounter, (String)child);
		        } 
				finally {
		            ThreadBasedSynchronizer.popSynchronizationState(false);       
		        }
            }
        }
    }
    


	// - reflection utilities ---------------------------------------------------
	// --------------------------------------------------------------------------
	
	/**
	 * Return the URL context for the current thread, as maintained
	 * by the client session.
	 */
	 public String getUrlContext() {
		// The context is looked up per thread, so the same handler can qualify urls differently
		// depending on the calling thread.
		return ((ClientSessionImpl) getSession()).getUrlContext(Thread.currentThread());
	 }


	/**
	 * Super methods for creating qualified urls using the current tag's url context.
	 */
	public URL createQualifiedUrl(String url) throws MalformedURLException {
		String urlContext = getUrlContext();
		// Without a context, the net service qualifies against its own default base.
		if (urlContext != null) {
			return getSession().getNetService().createFullyQualifiedUrl(urlContext, url);
		} else {
			return getSession().getNetService().createFullyQualifiedUrl(url);
		}
	}

	/**
	 * Creates a string representation of the qualified url.
     */
    public String createQualifiedUrlAsString(String url) throws MalformedURLException {
    	String urlContext = getUrlContext();
		if (urlContext != null) {
		    // Depends on the session's net service being a NetServiceImpl; any other
		    // implementation causes a ClassCastException.
		    return ((NetServiceImpl) getSession().getNetService())
		           .createFullyQualifiedUrlAsString(urlContext, url);
    	}
    	
		return ((NetServiceImpl) getSession().getNetService())
		       .createFullyQualifiedUrlAsString(url);

	}

		
	/**
	 * This method reports an exception that is thrown by this tag handler's
	 * element attribute conversions.  This method is usually used by subclasses
	 * when errors are thrown by attribute and content parsers
	 */
	protected void reportInvalidXmlException(String attributeName, String bogusValue, 
	                                         Element elem, Exception e) {
		
		InvalidXmlException ex = constructInvalidXmlException(attributeName, bogusValue, elem, e);
		
		// shorten the stack trace for invalid xml exceptions
		ex.enableShortStackTrace();
		
		((ClientSessionImpl) getSession()).handleException(ExceptionContext.INVALID_XML_EXCEPTION, ex);
	}
	

	/**
	 * This method will construct an exception report for the problem.  It is 
	 * useful because extended classes may add additional information.
	 */
	protected InvalidXmlException constructInvalidXmlException(String attributeName, 
	                                                           String bogusValue, 
	                                                           Element elem, 
	                                                           Exception cause) {
		// The argument order matches the "badAttributeWithRootCause" message key: attribute,
		// value, cause message, element, parent.
		InvalidXmlException ex = new InvalidXmlException( 
		    "badAttributeWithRootCause",
		    new String[] {attributeName, bogusValue, cause.getMessage(),
		                  InvalidXmlException.toString(elem), 
		                  InvalidXmlException.toString(elem.getParent())},
		    cause );					
		return ex;
    }


	// event methods ----------------------------------------------------------
	// ------------------------------------------------------------------------

	protected Object fireEvent(
	    String eventId, 
	    String eventAction, 
	    Element elem, 
	    ClientEvent evt) 
	{
		ClientSessionImpl session = (ClientSessionImpl) getSession();
		
		// A null event is replaced by a fresh one. The id and event parameters are always
		// overwritten on it.
		if (evt == null) evt = new ClientEvent(elem);
		evt.setParameter("id", elem.getAttribute("id"));
		evt.setParameter("event", eventId);
		
        addInvokerInfo(evt, elem);
        
		return session.getEventHandler().fireEvent(eventId, eventAction, elem, evt);
	}

	/**
	 * Fires the event whose action is stored in this handler's element
	 * under the attribute named by the event id, if present.
	 */
	public Object fireEvent(String eventId, ClientEvent evt) {
		Element elem = getElement();
		// No attribute for this event id means no action, so nothing fires and null is returned.
		String action = elem.getAttribute(eventId);		
		if(action != null) 
			return fireEvent(eventId, action, elem, evt);
		
		return null;	
	}

	/**
	 * Adds the id and name of the invoker of any enclosing popup to the event.
	 */
	private void addInvokerInfo(ClientEvent clientEvent, Element elem) {
		// Only handlers with an AWT component are walked, because the search climbs the component
		// tree.
		AbstractTagImpl tag = getUiContentHandler().getHandlerForElement(elem);
		
		// Currently this functionality only works if tagHandler has an AWT component
		if (!(tag instanceof AwtComponentBridge)) return;
		
		Component comp = ((AwtComponentBridge) tag).getUiComponent();
		while (comp != null) {
			if (comp instanceof NPopup) {
			    Object invoker = ((NPopup) comp).getReference();
			    // The popup's reference takes priority; the invoker is used only when no reference
			    // is set.
			    if (invoker == null) invoker = ((NPopup) comp).getInvoker();
			    if (invoker != null) {
			        Element invokerElement = null;
			        if (invoker instanceof Element) {
			            invokerElement = (Element) invoker;
			        } else {
				        // This reassigns tag, which is safe because the original handler is not
				        // used again.
				        tag = getUiContentHandler().getHandlerForPeer(invoker);
				        if (tag != null) invokerElement = tag.getElement();
				    }
				    if (invokerElement != null) { 
					    clientEvent.setParameter("invoker", invokerElement.getAttribute("id"));
					    String invokerName = invokerElement.getAttribute("name");
					    if (invokerName == null) {
				            // invokerName is always sent, as an empty string when the invoker has
				            // no name.
				            invokerName = "";
				        }
					    clientEvent.setParameter("invokerName", invokerName);
				    }
				}
			}
			if (comp instanceof NPanel) {
		        // Panels are climbed through their logical parent rather than the AWT parent, so
		        // popups reached logically are still found.
		        comp = ((NPanel) comp).getLogicalParent();
			} else {
			    comp = comp.getParent();
			}
		}
	}
	
	// Convenience accessor methods
	// --------------------------------------------------------------------------------------------------------------

	public final UiContentHandler getUiContentHandler() {
		return getSession().getUiContentHandler();
	}


	// DOM utility methods ----------------------------------------------------
	// ------------------------------------------------------------------------

	/**
	 * replaces a node at an index without notifying this handler.
	 */
	public void writeBackTextNode(int index, String newValue) {
		// The listener is removed while the DOM changes, then re-added, all under the document
		// lock. This stops the change from re-entering this handler's own callbacks.
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeStructureChangeListener(this);
			getElement().removeChildAt(index);
			getElement().insertChildAt(index, newValue);
			getElement().addStructureChangeListener(this);
		}
	}
	
	/**
	 * writes a change to an attribute without notifying this handler.
	 */
	public void writeBackAttribute(String name, String newValue) {
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);
			getElement().setAttribute(name, newValue);
			getElement().addAttributeChangeListener(this);
		}
	}

	private void writeBackAttribute(Element elem, String name, String newValue) {
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			elem.removeAttributeChangeListener(this);
			elem.setAttribute(name, newValue);
			elem.addAttributeChangeListener(this);
		}
	}
	
	/**
	 * removes an attribute without notifying this handler.
	 */
	public void writeBackRemoveAttribute(String name) {
		synchronized (getUiDocument().getDomSynchronizationObject()) {
			getElement().removeAttributeChangeListener(this);
			getElement().removeAttribute(name);
			getElement().addAttributeChangeListener(this);
		}
	}


	// Attribute method defaults-----------------------------------------------
	// ------------------------------------------------------------------------
	
	/* Used to implement stock attribute code for general tagImpls. 
	 * Conversion exceptions are reported by onAttributeSet.
	 */
	protected void attributeSet(AttributeChangeEvent ace) 
	    throws AttributeConversionException { }

	/**
	 *  A child of this object is about to be added.  For text children this method
	 *  resolves or unescapes the value that is recorded in the DOM.
	 */
	public void beforeChildAdded(StructureChangeEvent sce) {
		// Type 1 marks a text child; element children pass through unchanged.
		if(sce.getType() == StructureChangeEvent.TEXT_NODE) {
			ResolutionHandler resolveRegistry = getUiContentHandler().getResolverRegistry();
			try {
				String s = (String)sce.getChange();
				// If resolution fails, the exception is reported with code 19 and the change is
				// left as it was.
				if(resolveRegistry.needsResolving(s))					
					sce.setChange(resolveRegistry.resolveTextNode(getElement(),(String)sce.getChange(),sce.getIndex()));
				else
					sce.setChange(resolveRegistry.unescapeString(s));
			} catch (ResolverException re) {
				getSession().handleException(ExceptionContext.RESOLVER_ERROR, re);
			} catch (EscapeSyntaxException re) {
				getSession().handleException(ExceptionContext.RESOLVER_ERROR, re);
			}
		}
	}

	public void beforeChildRemoved(StructureChangeEvent sce) {
	}

	public void onChildAdded(StructureChangeEvent sce) {		
	}	
	
	/**
	 *  A child of this object has been removed.  This method deregisters any
	 *  removed element from the ui content handler.
	 */
	public void onChildRemoved(StructureChangeEvent sce) {		
		// Type 0 marks an element child; deregistering it stops the content handler from keeping
		// stale handlers for removed elements.
		if(sce.getType() == StructureChangeEvent.ELEMENT_NODE){
			getUiContentHandler().deregister((Element)sce.getChange());
		}
	}
	
	/**
	 *  A final copy of the default onChildRemoved() behaviour.
	 */
	protected final void afterChildRemoved(StructureChangeEvent sce) {		
		if(sce.getType() == StructureChangeEvent.ELEMENT_NODE){
			getUiContentHandler().deregister((Element)sce.getChange());
		}
	}


	// attribute listeners ---------------------------------------------------
	// -----------------------------------------------------------------------
	
 	/**
	 * Calls attributeSet() and reports any AttributeConversionException
	 * it throws using reportInvalidXmlException().
	 */
 	public void onAttributeSet(AttributeChangeEvent ace) {
        try {
            attributeSet(ace); 
        } catch(AttributeConversionException e) {
            // Conversion failures are reported rather than thrown, so one bad attribute does not
            // stop the remaining attributes from being parsed.
            reportInvalidXmlException(ace.getName(), ace.getNewValue(), getElement(), e);
        }
 	}

	public void onAttributeRemoved(AttributeChangeEvent ace) {
	}	

	
	public final String createModifiersString(int modifiers) {
		String modsString = KeyEvent.getKeyModifiersText(modifiers);
		// Turns "Ctrl+Shift" into "Ctrl,Shift", giving a comma-separated modifier list.
		modsString = modsString.replace('+', ',');
		return modsString;
	}

	// drag and drop implementation ------------------------------------------
	// -----------------------------------------------------------------------
	
	public final void onDragStart(Object source, int x, int y, MouseEvent event) {
		ClientEvent ce = new ClientEvent(getElement());
		String modifiers = createModifiersString(event.getModifiers());
		ce.setParameter("mods", modifiers);	
		ce.setParameter(XmlTokens.X, String.valueOf(x));
		ce.setParameter(XmlTokens.Y, String.valueOf(y));
		fireEvent(XmlTokens.ON_DRAG_START, ce); 		
	}

	public final void onDragEnd(Object source, int x, int y, MouseEvent event) {
		ClientEvent ce = new ClientEvent(getElement());
		String modifiers = createModifiersString(event.getModifiers());
		ce.setParameter("mods", modifiers);	
		ce.setParameter(XmlTokens.X, String.valueOf(x));
		ce.setParameter(XmlTokens.Y, String.valueOf(y));
		fireEvent(XmlTokens.ON_DRAG_END, ce); 		
	}


	public final void onExternalDrop(Object source, int x, int y, DropTargetDropEvent dropEvent) {
		ClientEvent ce = new ClientEvent(getElement());
		ce.setParameter(XmlTokens.X, String.valueOf(x));
		ce.setParameter(XmlTokens.Y, String.valueOf(y));
		ce.setAttribute("dropEvent", dropEvent);
		fireEvent(XmlTokens.ON_NATIVE_DROP, ce);
	}

	public final boolean onExternalDragEnter(Object source, int x, int y, DropTargetDragEvent dragEvent) {
		ClientEvent ce = new ClientEvent(getElement());
		ce.setParameter(XmlTokens.X, String.valueOf(x));
		ce.setParameter(XmlTokens.Y, String.valueOf(y));
		ce.setAttribute("dragEvent", dragEvent);
		Object reply = fireEvent(XmlTokens.ON_NATIVE_DRAG_ENTER, ce);
		// Any reply that is not a Boolean, null included, means the drag is refused.
		if (reply instanceof Boolean) return ((Boolean) reply).booleanValue();
		return false;
	}
	
	public final void onDrop(
	    Object source, int x, int y, MouseEvent event, Object drag) {
		
		ClientEvent ce = new ClientEvent(getElement());
		String modifiers = createModifiersString(event.getModifiers());
		ce.setParameter("mods", modifiers);
		ce.setParameter(XmlTokens.X, String.valueOf(x));
		ce.setParameter(XmlTokens.Y, String.valueOf(y));
		// Assumes the dragged object has a registered handler; otherwise o is null and this method
		// throws.
		AbstractTagImpl o = getUiContentHandler().getHandlerForPeer(drag);
		String dragId = o.getElement().getAttribute("id");
		ce.setParameter("dragId", String.valueOf(dragId));
		fireEvent(XmlTokens.ON_DRAG_DROP, ce);    
	}	


	// ------------------------------------------------------------------------
	// GraphicsUtilities
	
	/**
	 * Loads an image through the session, reporting any exception
	 * that occurs and returning null in that case.
	 *
	 * @param src the source url of the image
	 */
	protected xImage loadImage(String src) {
		// Every failure is funnelled into handler code 10 and a null image, so callers must handle
		// null.
		try {
			ClientSessionImpl session = (ClientSessionImpl) getSession();
			return session.loadXImage(src);
		} 
		catch (Exception e) {
			((ClientSessionImpl) getSession()).handleException(
			    ExceptionContext.IMAGE_LOADING_ERROR, e);
			return null;
		}
	}

	/** The image loaded from src, or null when loading gives no image holder. */
	protected java.awt.Image backingImage(String src) {
		xImage img = loadImage(src);
		return img == null ? null : img.getBackingImage();
	}
	
	public void beforeAttributeRemoved(AttributeChangeEvent ace) {		
	}

	/**
	 *  An attribute for this object is about to be set.  This method resolves or
	 *  unescapes the value and qualifies url-type values to full urls.
	 */
	public void beforeAttributeSet(AttributeChangeEvent ace) {
		ResolutionHandler resolveRegistry = getUiContentHandler().getResolverRegistry();
		String ns = ace.getName();
		String s = ace.getNewValue();
		
		// Resolution, or else unescaping, runs before qualification, so a resolved value can
		// itself be turned into a full url.
		try {			
			if(resolveRegistry.needsResolving(s)) 
				ace.setNewValue(resolveRegistry.resolveAttribute(
				    getElement(),ns,s));
			else
				ace.setNewValue(resolveRegistry.unescapeString(s));			
			
			String value = ace.getNewValue();
			String qualifiedUrl = qualifyToFullUrl(ns,value,this);
			// The value is only replaced when qualification actually changed it.
			if (qualifiedUrl != null && !qualifiedUrl.equals(value)) {
				ace.setNewValue( qualifiedUrl );
			}
		} catch (ResolverException re) {
			getSession().handleException(ExceptionContext.RESOLVER_ERROR, re);
		} catch (EscapeSyntaxException re) {
			getSession().handleException(ExceptionContext.RESOLVER_ERROR, re);
		}
	}
	

	/**
     * Qualifies a relative URL reference with a fully-formed URL path.
     * Only event attributes and image attributes are considered.
     * Returns null if the value is handled by the event handler, is a
     * classpath url, belongs to the id or text attribute, is already fully
     * formatted, or the attribute is not a url-type attribute.
     *
     * @param attr The attribute name
     * @param url The url to qualify if possible
     * @param tagHandler The tag handler whose url context is used
     */
    public static String qualifyToFullUrl(
        String attr, String url, AbstractTagImpl tagHandler) 
    { 
    	//Quick check to see if this is a protocol handled url
    	if (((ClientSessionImpl)tagHandler.getSession()).getEventHandler().qualifyObjectUrl(url) != null) return null;
    	// Classpath urls, including those built by createPluginJarUrl, are never qualified.
    	if (url.startsWith("classpath://")) return null;
        if (
        	attr.equals(XmlTokens.ID)
            ||  attr.equals(XmlTokens.TEXT)) return null;       
        
        // already fully formatted urls are left unchanged
        if (UrlPathUtil.isFullyFormattedUrl(url)) return null;                  
        
        // event attributes
        for (int i = 0; i < XmlTokens.ON_EVENT_NAMES.length; i++) {
        	if (XmlTokens.ON_EVENT_NAMES[i].equals(attr)) {
        		try {
					// If the url is malformed, the trace is printed and the search continues; the
					// method can then return null, leaving the value unchanged.
					return tagHandler.createQualifiedUrlAsString(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
			}
		}
        
        // image attributes
        for (int i = 0; i < IMG_TAG_NAMES.length; i++) {
        	if (IMG_TAG_NAMES[i].equals(attr)) {
        		try {
					return tagHandler.createQualifiedUrlAsString(url);
				} catch (MalformedURLException e) {
					e.printStackTrace();
				}
        	}
        } 
        
        return null;
    }

    /**
     * Attribute names whose values are image urls and get qualified against the url context.
     */
    public static final String IMG_TAG_NAMES[] = {
    	XmlTokens.BACKGROUND_IMAGE,
    	XmlTokens.IMAGE_CLOSE,
    	XmlTokens.IMAGE_DISABLED,
    	XmlTokens.IMAGE_ICON,
    	XmlTokens.IMAGE_MAX,
    	XmlTokens.IMAGE_MIN,
    	XmlTokens.IMAGE_RESTORE,
    	XmlTokens.IMAGE_ROLLOVER,
    	XmlTokens.IMAGE_HINT,
    	XmlTokens.IMAGE_PRESSED,
    	XmlTokens.IMAGE,
    	XmlTokens.TABLE_CLOSED_IMAGE,
    	XmlTokens.TABLE_LEAF_IMAGE,
    	XmlTokens.TABLE_OPEN_IMAGE,
    	
    	XmlTokens.IMAGE_DISABLED_SELECTED,
    	XmlTokens.IMAGE_PRESSED_SELECTED,
    	XmlTokens.IMAGE_ROLLOVER_SELECTED,
    	XmlTokens.IMAGE_SELECTED 	
    };
    
    
	/**
	 * removes a node at an index without notifying this handler.
	 */
	private void writeBackRemoveChild(int index) {
		// Used by parseInitialChildren, which re-inserts the text itself at the same index.
		synchronized (getUiDocument().getDomSynchronizationObject())
		{
			getElement().removeStructureChangeListener(this);
			getElement().removeChildAt(index);
			getElement().addStructureChangeListener(this);
		}
	}
}
