package com.obnonor.client.displayservice;

import com.obnonor.xml.Element;

/**
 * This service can be used to set/get focus.
 *
 */
public interface FocusService 
{		
	/**
	 * Set the focus to the next element that can accept focus.
	 * If there is no current focused element, the focus is set to the first element
	 * in the page that can accept focus.
	 * The Element whose focus is changed.
	 */
	public Element focusNext();
	
	/**
	 * Set the focus to the previous element that can accept focus.
	 * If there is no current foucesed element, the focus is set to the last element
	 * in the page that can accept focus.
	 * @return the Element that accepted focus.
	 */
	public Element focusPrevious();
	
	/**
	 * Set the focus to the next element that can accept focus relative to the source element.
	 * If the source element has no UI component, null is returned.
	 * @return the Element that accepted focus.
	 */
	public Element focusNext(Element source);
	
	/**
	 * Set the focus to the previous element that can accept focus relative to the source element.
	 * If the source element has no UI component, null is returned.
	 * @return the Element that accepted focus.
	 */
	public Element focusPrevious(Element source);	
	
	/**
	 * Returns the currently focused element
	 * @return the focused element
	 */
	public Element getCurrentFocus();
}
