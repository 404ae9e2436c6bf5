/*
 * Binds a UI tag object to one DOM Element and a peer object, and listens to that Element's
 * attribute and structure changes. Before an attribute value or text child is applied, it is
 * resolved or unescaped, and URL-like attribute values are qualified against the current thread's
 * URL context. Initial parsing sends existing attributes and children through the same listener
 * hooks. Any changed values are written back with this listener detached, under the UI document's
 * synchronization object, so the write-back does not re-enter the hooks. Drag and drop input is
 * packed into a ClientEvent and dispatched through the session event handler when the Element has
 * an attribute named after the event; setElement must run first because nearly every method reads
 * getElement().
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.resolver.ResolutionHandler;
import com.obnonor.client.resolver.ResolverException;
import com.obnonor.client.xml.InvalidXmlException;
import com.obnonor.exceptions.ObnonorException;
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

import unnamed.ImageHolder;
import unnamed.PropertyNames;
import unnamed.ElementEditor;
import unnamed.TextEditor;
import unnamed.UrlUtils2;
import unnamed.SyncStateListener;

/**
 * Base class of tag implementations in the client UI.
 */
public abstract class AbstractTagImpl extends AbstractMco implements StructureChangeListener, AttributeChangeListener
{
    /**
     * Element this tag mirrors; it is null until setElement is called, and the write-back, event
     * and resolution methods dereference it.
     */
    private Element _element = null;

    /** This tag's peer object */
    private Object _peer = null;
    
    /** 
     * Cached plugin key. Saves having to go through object's owner or ancestor 
     * elements chain.
     */
    private String _pluginKey;

    /**
     * Attribute names whose values are image locations; qualifyToFullUrl resolves these, like
     * event attributes, against the URL context.
     */
    public static final String[] IMG_TAG_NAMES = {PropertyNames.imgBackground, PropertyNames.imgClose, PropertyNames.imgDisabled, PropertyNames.imgIcon, PropertyNames.imgMax, PropertyNames.imgMin, PropertyNames.imgRestore, PropertyNames.imgOver, PropertyNames.imgHintProp, PropertyNames.imgPressed, PropertyNames.img, PropertyNames.imgClosed, PropertyNames.imgLeaf, PropertyNames.imgOpen, PropertyNames.imgDisabledSelected, PropertyNames.imgPressedSelected, PropertyNames.imgOverSelected, PropertyNames.imgSelected};

    /*
     * These methods are available for all subclasses that are parsers for (in-document) content tags.
     */

    /** @return This object's corresponding Element */
    public final Element getElement() { return _element; }

    /** Sets this object's corresponding Element */
    public final void setElement(Element element) { _element = element; }

    /** Sets the key of the plugin this class was instantiated from */
    public final void setPluginKey(String pluginKey) { _pluginKey = pluginKey; }

    /** @return value qualified with the plugin JAR name this class was instantiated from */ 
    public final String createPluginJarUrl(String value)
    {
        if (_pluginKey == null) return value;

        return "classpath://" + _pluginKey + "/" + value;
    }

    /** @return The peer of this object */
    public final Object getPeer() { return _peer; }

    /** @return The peer of <code>element</code> */
    public final Object getPeer(Element element)
    {
        // The content handler maps an element to its registered tag; an element with no tag yields
        // a null peer rather than an exception.
        AbstractTagImpl tag = getUiContentHandler().getHandlerForElement(element);

        return tag == null ? null : tag.getPeer();
	}

    /**
     * Sets this object's peer.
     *
     * @param peer the peer to associate with this object
     */
    protected void setPeer(Object peer) { _peer = peer; }

    /**
     * Its synchronization object is the lock every writeBack method holds while it detaches and
     * reattaches this listener.
     */
    protected final Document getUiDocument()
    {
        return getSession().getDocumentRegistry().getUiDocument();
    }

    /** Method called after constructing object to associate it to document and Element */
    public abstract void init();

    /** Parse all attributes on <code>element</code> and apply them to this object. */
    protected void parseInitialAttributes(Element element)
    {
        // The names are copied into a Vector first, so the loop walks a snapshot while
        // writeBackAttribute sets attributes on the same element.
        Enumeration attrs = element.getAttributeNames();
        Vector vector = new Vector();

        while (attrs.hasMoreElements()) vector.addElement(attrs.nextElement());

        for (int i = 0; i < vector.size(); ++i)
        {
            String name = (String) vector.elementAt(i);
            String val = element.getAttribute(name);
            AttributeChangeEvent event = new AttributeChangeEvent(element, name, val);

            // May replace the event's new value with the resolved, unescaped or URL-qualified
            // form.
            beforeAttributeSet(event);

            // Only a value that differs from the event's old value after beforeAttributeSet is
            // written back to the element.
            if (!event.getNewValue().equals(event.getOldValue()))
            {
                // The sync state push is paired with a pop in finally, so the state stack stays
                // balanced even if the write-back throws.
                SyncStateListener.pushSyncState(false);

                try
                {
                    writeBackAttribute(element, name, event.getNewValue());
                }
                finally
                {
                    SyncStateListener.popSyncState(false);
                }
            }

            // Runs for every attribute, changed or not, and passes the final value on to the
            // subclass's attributeSet.
            onAttributeSet(event);
        }
    }

    protected void parseInitialChildren(Element element)
    {
    	PluginDocumentHandler handler = ((ClientSessionImpl) getSession()).getUiContentHandler();
    	// The child list is cloned because text children are removed and reinserted during the
    	// loop; positions still match, since each text node is replaced at the same index i.
    	Vector children = ((Vector) element.getChildren().clone());
    	
        for (int i = 0; i < children.size(); ++i)
        {
        	Object object = children.elementAt(i);
        	
        	if (object instanceof Element)
        	{
        		Element child = (Element) object;
        		
        		// The content handler parses the child element before this tag receives the before
        		// and on child-added hooks for it.
        		handler.parseChild(child);
        		
        		StructureChangeEvent scEvent = new StructureChangeEvent(element,
      	      		  child, -1);
      	        beforeChildAdded(scEvent);
      	        onChildAdded(scEvent);        		
        	}
        	else
        	{
                // Text nodes are rewritten in place so that they pass through resolution again
                SyncStateListener.pushSyncState(false);
                try 
                {
                	// Removal runs with this listener detached, but the listener is attached again
                	// before insertChildAt, so the reinserted text reaches beforeChildAdded.
                	writeBackRemoveChild(i);
                	element.insertChildAt(i, (String) object);
                }
                finally 
                {
                    SyncStateListener.popSyncState(false);
                }        		
        	}
        }
    }
    
    /**
     * Returns the URL context (base URI) for the current thread.
     *
     * @return may be null
     */
    public String getUrlContext()
    {
        // The URL context is looked up per thread; null means no base URI is active for this
        // thread.
        String urlContext = ((ClientSessionImpl) getSession()).peekUri(Thread.currentThread());
        
        return urlContext;
    }

    /**
     * With a context, relativePath is resolved against it; otherwise the net service qualifies it
     * without one.
     */
    public URL createQualifiedUrl(String relativePath) throws MalformedURLException
    {
        String urlContext = getUrlContext();
    
        if (urlContext != null)
        {
            return getSession().getNetService().createFullyQualifiedUrl(urlContext, relativePath);
        }
        else
        {
            return getSession().getNetService().createFullyQualifiedUrl(relativePath);
        }
    }

    /**
     * Same branching as createQualifiedUrl, but it returns a string and needs the net service to
     * be a NetServiceImpl.
     */
    public String createQualifiedUrlAsString(String relativePath) throws MalformedURLException
    {
        String urlContext = getUrlContext();
    
        if (urlContext != null)
        {
            return ((NetServiceImpl)getSession().getNetService()).resolveUrlWithContext(urlContext, relativePath);
        }
        else
        {
            return ((NetServiceImpl) getSession().getNetService()).resolveUrl(relativePath);        
        }
    }

    /**
     * Wraps the failure as an InvalidXmlException and passes it to the session with code 14.
     */
    protected void reportInvalidXmlException(String name, String val, Element element, Exception exception)
    {
        ObnonorException wrappingException = constructInvalidXmlException(name, val, element, exception);

        // Ensure *short* stack traces
        wrappingException.enableShortStackTrace();

        ((ClientSessionImpl) getSession()).handleException(14, wrappingException);
    }

    protected InvalidXmlException constructInvalidXmlException(String name, String val, Element element, Exception exception)
    {
        // Message arguments are the attribute name, its value, the cause's message, and
        // descriptions of the element and its parent.
        return new InvalidXmlException( "badAttributeWithRootCause", new String[] {name, val,
                                        exception.getMessage(), InvalidXmlException.toString(element),
                                        InvalidXmlException.toString(element.getParent())}, exception);
    }

    /**
     * Builds a ClientEvent when none is given, stamps it with the target's id and the event name,
     * adds invoker info, and returns whatever the session event handler returns.
     */
    protected Object fireEvent(String event, String handlerId, Element target, ClientEvent details)
    {
        ClientSessionImpl session = ((ClientSessionImpl) getSession());

        if (details == null)
        {
            details = new ClientEvent(target);
        }

        // These calls replace any "id" or "event" values the caller already put into details.
        details.setParameter("id", target.getAttribute("id"));
        details.setParameter("event", event);

        addInvokerInfo(details, target);

        return session.getEventHandler().fireEvent(event, handlerId, target, details);
    }

    /**
     * The handler id is the element's attribute named after the event. For example, an element
     * with no onDragStart attribute makes this return null without dispatching.
     */
    public Object fireEvent(String eventName, ClientEvent details)
    {
        Element target = getElement();
        String handlerId = target.getAttribute(eventName);

        if (handlerId != null) return fireEvent(eventName, handlerId, target, details);

        return null;
    }

    /**
     * Adds the invoker info found on the component hierarchy of the element's peer.
     *
     * @param details
     */
    private void addInvokerInfo(ClientEvent details, Element target)
    {
        // Only tags that bridge to an AWT component have a component hierarchy to walk; any other
        // tag adds nothing.
        AbstractTagImpl tag = getUiContentHandler().getHandlerForElement(target);

        if (!(tag instanceof AwtComponentBridge))
        {
            return;
        }

        Component component = ((AwtComponentBridge) tag).getUiComponent();
        // Walks from the peer's component up to the root; every ElementEditor passed on the way
        // can set the invoker parameters, and the highest one sets them last.
        while (component != null)
        {
            if (component instanceof ElementEditor)
            {
                Object invokerObj = ((ElementEditor) component).getInvoker();
                if (invokerObj == null)
                {
                    // An editor without a current invoker falls back to its default invoker.
                    invokerObj = ((ElementEditor) component).getDefaultInvoker();
                }

                if (invokerObj != null)
                {
                    Element invokerEl = null;
                    // The invoker may be an Element or a peer; a peer is mapped back to its
                    // Element through the content handler, and an unknown peer is skipped.
                    if (invokerObj instanceof Element)
                    {
                        invokerEl = (Element) invokerObj;
                    }
                    else
                    {
                        AbstractTagImpl impl = getUiContentHandler().getHandlerForPeer(invokerObj);

                        if (impl != null) invokerEl = impl.getElement();
                    }

                    if (invokerEl != null)
                    {
                        details.setParameter("invoker", invokerEl.getAttribute("id"));

                        String invokerName = invokerEl.getAttribute("name");
                        // invokerName is never null in the event; a missing name becomes an empty
                        // string.
                        if (invokerName == null) invokerName = "";

                        details.setParameter("invokerName", invokerName);
                    }
                }
            }

            // A TextEditor is climbed through getParentContainer instead of the AWT parent chain.
            if (component instanceof TextEditor)
            {
                component = ((TextEditor) component).getParentContainer();
            }
            else
            {
                component = component.getParent();
            }
        }
    }

    /*
     * These methods are available for subclasses that are *not* parsers for in-document content tags.
     */

    public final UiContentHandler getUiContentHandler()
    {
        return getSession().getUiContentHandler();
    }

    /** Replaces the text node at <code>index</code> without notifying this listener. */
    public void writeBackTextNode(int index, String value)
    {
        // Detaching this listener keeps the remove and insert from reaching this tag's own
        // structure hooks; holding the document lock orders this write against the other
        // write-backs.
        synchronized (getUiDocument().getDomSynchronizationObject())
        {
            getElement().removeStructureChangeListener(this);
            getElement().removeChildAt(index);
            getElement().insertChildAt(index, value);
            getElement().addStructureChangeListener(this);
        }
    }

    /** Sets an attribute on this object's Element without notifying this listener. */
    public void writeBackAttribute(String name, String value)
    {
        // Same pattern as writeBackTextNode: the attribute change bypasses this tag's
        // onAttributeSet and beforeAttributeSet.
        synchronized (getUiDocument().getDomSynchronizationObject())
        {
            getElement().removeAttributeChangeListener(this);
            getElement().setAttribute(name, value);
            getElement().addAttributeChangeListener(this);
        }
    }

    /** Sets an attribute on <code>element</code> without notifying this listener. */
    private void writeBackAttribute(Element element, String name, String value)
    {
        // Overload used during initial parsing, where the element is passed in explicitly rather
        // than read from getElement().
        synchronized (getUiDocument().getDomSynchronizationObject())
        {
            element.removeAttributeChangeListener(this);
            element.setAttribute(name, value);
            element.addAttributeChangeListener(this);
        }
    }

    /** Removes an attribute from this object's Element without notifying this listener. */
    public void writeBackRemoveAttribute(String name)
    {
        // The removal bypasses this tag's attribute removal hooks.
        synchronized (getUiDocument().getDomSynchronizationObject())
        {
            getElement().removeAttributeChangeListener(this);
            getElement().removeAttribute(name);
            getElement().addAttributeChangeListener(this);
        }
    }

    /**
     * Handler of a DOM attribute being set to a new value on the underlying Element.
     *
     * @param event the attribute change
     */
    protected void attributeSet(AttributeChangeEvent event) throws AttributeConversionException {}

    /** @see StructureChangeListener#beforeChildAdded */
    public void beforeChildAdded(StructureChangeEvent event)
    {
        // Type 1 events carry a String text node in the change. It is resolved when it needs
        // resolving and only unescaped otherwise; on failure the session receives code 19 and the
        // text is left as it was.
        if (event.getType() == 1)
        {
            ResolutionHandler resolver = getUiContentHandler().getResolverRegistry();
            String val = (String) event.getChange();
    
            try
            {
                if (resolver.needsResolving(val))
                {
                    event.setChange(resolver.resolveTextNode(getElement(), val, event.getIndex()));
                }
                else
                {
                    event.setChange(resolver.unescapeString(val));
                }
            }
            catch (ResolverException re)
            {
                getSession().handleException(19, re);
            }
            catch (EscapeSyntaxException ese)
            {
                getSession().handleException(19, ese);
            }
        }
    }

    /** @see StructureChangeListener#beforeChildRemoved */
    public void beforeChildRemoved(StructureChangeEvent event) {}

    /** @see StructureChangeListener#onChildAdded */
    public void onChildAdded(StructureChangeEvent event) {}

    /** @see StructureChangeListener#onChildRemoved */
    public void onChildRemoved(StructureChangeEvent event)
    {
        // Type 0 events carry the removed Element, which is deregistered from the content handler.
        if (event.getType() == 0)
        {
            getUiContentHandler().deregister((Element) event.getChange());
        }
    }

    /** This implementation will trigger deregistration of <code>e.change</code>. */
    protected final void afterChildRemoved(StructureChangeEvent event)
    {
        // Same deregistration as onChildRemoved, but final, so subclasses cannot change it.
        if (event.getType() == 0)
        {
            getUiContentHandler().deregister((Element) event.getChange());
        }
    }

    /** @see AttributeChangeListener#onAttributeSet */
    public void onAttributeSet(AttributeChangeEvent e)
    {
        try
        {
            // A conversion failure in a subclass's attributeSet is reported as invalid XML naming
            // the attribute and its new value, and is not rethrown.
            attributeSet(e);
        }
        catch (AttributeConversionException ex)
        {
            reportInvalidXmlException(e.getName(), e.getNewValue(), getElement(), ex);
        }
    }

    /** @see AttributeChangeListener#onAttributeRemoved */
    public void onAttributeRemoved(AttributeChangeEvent e) {}

    public final String createModifiersString(int mods)
    {
        // Joins modifier names with commas instead of plus signs: for example, "Ctrl+Shift"
        // becomes "Ctrl,Shift".
        return KeyEvent.getKeyModifiersText(mods).replace('+', ',');
    }

    /**
     * Notifies the client to handle a drag-start event.
     *
     * @param e the mouse event which triggered the drag
     */
    public final void onDragStart(Object caller, int x, int y, MouseEvent e)
    {
        // Sends modifiers and coordinates; it dispatches only if the element has an attribute
        // named by PropertyNames.onDragStart.
        ClientEvent details = new ClientEvent(getElement());

        details.setParameter("mods", createModifiersString(e.getModifiers()));
        details.setParameter(PropertyNames.xName, String.valueOf(x));
        details.setParameter(PropertyNames.yName, String.valueOf(y));

        fireEvent(PropertyNames.onDragStart, details);
    }

    /**
     * Notifies the client to handle a drag-end event.
     *
     * @param e the mouse event which triggered the drop event
     */
    public final void onDragEnd(Object caller, int x, int y, MouseEvent e)
    {
        ClientEvent details = new ClientEvent(getElement());

        details.setParameter("mods", createModifiersString(e.getModifiers()));
        details.setParameter(PropertyNames.xName, String.valueOf(x));
        details.setParameter(PropertyNames.yName, String.valueOf(y));

        fireEvent(PropertyNames.onDragEnd, details);
    }

    public final void onExternalDrop(Object caller, int x, int y, DropTargetDropEvent event)
    {
        ClientEvent details = new ClientEvent(getElement());

        details.setParameter(PropertyNames.xName, String.valueOf(x));
        details.setParameter(PropertyNames.yName, String.valueOf(y));
        // The native drop event object goes in as an attribute, not as a string parameter.
        details.setAttribute("dropEvent", event);

        fireEvent(PropertyNames.onNativeDrop, details);
    }

    public final boolean onExternalDragEnter(Object caller, int x, int y, DropTargetDragEvent event)
    {
        ClientEvent details = new ClientEvent(getElement());

        details.setParameter(PropertyNames.xName, String.valueOf(x));
        details.setParameter(PropertyNames.yName, String.valueOf(y));
        details.setAttribute("dragEvent", event);

        Object result = fireEvent(PropertyNames.onNativeDragEnter, details);

        // Returns true only when the handler returns Boolean TRUE; no handler (a null result) or
        // any non-Boolean result means false.
        return result instanceof Boolean ? ((Boolean) result).booleanValue() : false;
    }

    /**
     * Notifies the client to handle a drop event. <code>source</code> is the peer of the
     * dragged object.
     *
     * @param e the mouse event which triggered the drop event
     */
    public final void onDrop(Object caller, int x, int y, MouseEvent e, Object source)
    {
        ClientEvent details = new ClientEvent(getElement());

        details.setParameter("mods", createModifiersString(e.getModifiers()));
        details.setParameter(PropertyNames.xName, String.valueOf(x));
        details.setParameter(PropertyNames.yName, String.valueOf(y));
        // dragId is the id of the element behind the dragged peer; String.valueOf turns a missing
        // id into the text "null".
        details
                .setParameter("dragId", String.valueOf(getUiContentHandler().getHandlerForPeer(source).getElement().getAttribute( "id")));

        fireEvent(PropertyNames.onDragDrop, details);
    }

    /**
     * Load an image from the given <code>url</code>.
     */
    protected ImageHolder loadImage(String url)
    {
        try
        {
            // Load failures go to the session with code 10 and yield null, so callers must accept
            // a null image.
            return ((ClientSessionImpl) getSession()).loadImage(url);
        }
        catch (Exception exception)
        {
            ((ClientSessionImpl) getSession()).handleException(10, exception);

            return null;
        }
    }

    /** @see AttributeChangeListener#beforeAttributeRemoved */
    public void beforeAttributeRemoved(AttributeChangeEvent event) {}

    /** @see AttributeChangeListener#beforeAttributeSet */
    public void beforeAttributeSet(AttributeChangeEvent event)
    {
        // Runs in three steps: resolve or unescape the value, then qualify it as a URL, then
        // replace the new value only when qualification returned a different non-null string.
        ResolutionHandler resolver = getUiContentHandler().getResolverRegistry();
        String name = event.getName();
        String val = event.getNewValue();

        try
        {
            if (resolver.needsResolving(val))
            {
                event.setNewValue(resolver.resolveAttribute(getElement(), name, val));
            }
            else
            {
                event.setNewValue(resolver.unescapeString(val));
            }
            
            // Qualification works on the resolved value, not on the raw attribute text.
            val = event.getNewValue();

            String qualifiedValue = qualifyToFullUrl(name, val, this);
            
            if ((qualifiedValue != null) && !qualifiedValue.equals(val))
            {
                event.setNewValue(qualifiedValue);
            }
        }
        catch (ResolverException re)
        {
            getSession().handleException(19, re);
        }
        catch (EscapeSyntaxException ese)
        {
            getSession().handleException(19, ese);
        }
    }

    public static String qualifyToFullUrl(String attributeName, String originalValue, AbstractTagImpl tag)
    {
        String value = originalValue;
        /*
         * URL qualifier attribute processing.
         */
        if (((ClientSessionImpl) tag.getSession()).getEventHandler().qualifyObjectUrl(value) != null)
        {
            return null;
        }

        if (value.startsWith("classpath://"))
        {
            return null;
        }

        else if (!(attributeName.equals(PropertyNames.id)) && !(attributeName.equals(PropertyNames.text2)))
        {
            if (UrlUtils2.isAbsoluteUrl(value))  
            {
                return null;
            }

            // Values of event-name attributes are qualified against the URL context the same way
            // image attributes are.
            for (int i = 0; i < PropertyNames.eventNames.length; i++)
            {
                if (PropertyNames.eventNames[i].equals(attributeName))
                {
                    try
                    {
                        return tag.createQualifiedUrlAsString(value);
                    }
                    catch (MalformedURLException e)
                    {
                        // A malformed value is printed and the search continues, ending in a null
                        // return unless another match succeeds.
                        e.printStackTrace();
                    }
                }
            }

            for (int i = 0; i < IMG_TAG_NAMES.length; i++)
            {
                if (IMG_TAG_NAMES[i].equals(attributeName))
                {
                    try
                    {
                        return tag.createQualifiedUrlAsString(value);
                    }
                    catch (MalformedURLException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }
        else
            return null;
    }
    
    /**
     * Used by parseInitialChildren to remove a text node without this tag's structure hooks seeing
     * the removal.
     */
    private void writeBackRemoveChild(int i)
    {
    	synchronized (getUiDocument().getDomSynchronizationObject())
        {
            getElement().removeStructureChangeListener(this);
            getElement().removeChildAt(i);
            getElement().addStructureChangeListener(this);
        }    	
    }
}
