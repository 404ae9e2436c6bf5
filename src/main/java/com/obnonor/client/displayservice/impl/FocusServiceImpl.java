/*
 * Moves and reports keyboard focus in terms of document elements by converting between elements
 * and AWT components through the session's UI content handler and asking the application's
 * FocusManager for the next or previous component. A move is recorded by setting the FOCUSED
 * attribute on the new element and removing it from the old one. When nothing has focus, the
 * client panel is used as the focused component. Traversal starts from the nearest enclosing
 * component that can take focus and is enabled, skipping panels whose tab order is -99.
 */
package com.obnonor.client.displayservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;

import java.awt.Component;

public class FocusServiceImpl implements FocusService
{
    private ClientSessionImpl _clientSession;
    /**
     * Taken from the application context once, in the constructor, and used for every traversal
     * afterwards.
     */
    private com.obnonor.client.component.FocusManager _focusManager;
    public FocusServiceImpl(ClientSessionImpl s)
    {
        _clientSession = s;
        _focusManager = s.getApplicationContext().getFocusManager();
    }

	/**
	 * Only the FOCUSED attribute changes here; the old element, found from the currently focused
	 * component, loses it unless it is the same element, and a null element changes nothing.
	 */
	public void setFocus(Element e)
	{
		if(e == null)
			return;
		Component c = getFocusedComponent();
		if(c != null)
		{
			Element oldFocus = toElement(c);
			if(oldFocus == e)
				return;
			if(oldFocus != null)
				oldFocus.removeAttribute(XmlTokens.FOCUSED);
		}
		
		e.setAttribute(XmlTokens.FOCUSED,XmlTokens.TRUE);
	}
    
    public Element focusNext()
    {
        // When the focus manager returns null, the element is null and setFocus leaves the
        // attributes as they are.
        Element next = toElement(_focusManager.getNext(getOuterFocusedComponent()));
        setFocus(next);
        return next;
    }

    public Element focusNext(Element e)
    {
        // An element whose handler has no Component peer gives null and moves no focus.
        Component c = toOuterComponent(e);
        if( c != null)
        {
            Element next = toElement(_focusManager.getNext(c));
            setFocus(next);
            return next;
        }
        return null;
    }

    public Element focusPrevious()
    {
        Element next = toElement(_focusManager.getPrevious(getOuterFocusedComponent()));
        setFocus(next);
        return next;
    }

    public Element focusPrevious(Element e)
    {
        Component c = toOuterComponent(e);
        if( c !=null)
        {
            Element next = toElement(_focusManager.getPrevious(c));
            setFocus(next);
            return next;
        }
        return null;
    }

    public Element getCurrentFocus()
    {
        Component c = getFocusedComponent();
        if( c == null)
	    return null;

	// A focused NPanel that has a focus parent is reported as that parent's element.
	if(c instanceof NPanel)
 	{
            NPanel parent = ((NPanel)c).getFocusParent();
            if(parent != null)
            	c = parent;
	}
        return toElement(c);
    }

    private Component toOuterComponent(Element e)
    {
        AbstractTagImpl handler = _clientSession.getUiContentHandler().getHandlerForElement(e);
        if(handler == null)
            return null;
		Object peer = handler.getPeer();
        if(peer instanceof Component)
            return getOuterComponent((Component)peer);
        return null;
    }

    private Element toElement(Component c)
    {
        if(c == null)
            return null;

        // A component without a handler is replaced by its logical parent until one with a handler
        // is found; if the chain ends first, the result is null.
        AbstractTagImpl handler = _clientSession.getUiContentHandler().getHandlerForPeer(c);
        while(handler == null)
        {
            c = NPanel.getLogicalParent(c);
            if(c == null)
                return null;
              
		handler = _clientSession.getUiContentHandler().getHandlerForPeer(c);
	}
        
		if(handler == null)
			return null;
		else
			return handler.getElement();

    }

    private Component getFocusedComponent()
    {
        Component focusedComponent = _focusManager.getFocusedComponent();
        // With nothing focused, the client panel stands in, so traversal and getCurrentFocus start
        // from it.
        if(focusedComponent == null)
        	focusedComponent = _clientSession.getClientPanel();
        return focusedComponent;
    }

    private Component getOuterFocusedComponent()
    {
        return getOuterComponent(getFocusedComponent());
    }

    private Component getOuterComponent(Component c)
    {
        // Climbs getParent past components that cannot take focus or are disabled, and replaces an
        // NPanel with tab order -99 by its logical parent.
        Component parent = c;
        while(parent != null)
        {
            if(!parent.isFocusTraversable() || !parent.isEnabled())
                parent = parent.getParent();
            else
            {
                if(parent instanceof NPanel)
                {
                    // a tab order of -99 means the panel is skipped during traversal
                    if(((NPanel)parent).getTabOrder() == -99)
                        parent = ((NPanel)parent).getLogicalParent();
                    else
                        return parent;
                }
                else
                    return parent;
            }
        }

        // If no enclosing component qualifies, the original component is returned so that
        // traversal still has a starting point.
        return c;                                                                                                                                                                                
    }
}
