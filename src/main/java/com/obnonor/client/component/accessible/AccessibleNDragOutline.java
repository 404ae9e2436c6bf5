package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NDragOutline;

import javax.accessibility.AccessibleRole;

/**
 * AccessibleNDragOutline is a subclass of AccessibleNComponent.
 * This class overrides getAccessibleName() to fall back to a fixed English name,
 * and overrides getAccessibleRole() to provide UNKNOWN role for NDragOutline.
 */
public class AccessibleNDragOutline extends AccessibleNComponent {

	/**
	 * Constructor
	 * 
	 * @param componentToWrap  NDragOutline that will be wrapped by this class
	 */
	public AccessibleNDragOutline(NDragOutline componentToWrap) {

		super(componentToWrap);
	}

	/**
	 * Gets the unlocalized accessible name of the object (calls super and uses an English string if unavailable)
	 * 
	 * @return the (unlocalized) name of the object
	 */
	public String getAccessibleName() {
		// A name set on the context is preferred; the fixed English text is used only when the
		// superclass returns null.
		String str = super.getAccessibleName();
		if (str != null) {
			return str;
		} else {
			// This text is not localized, unlike names taken from the resource bundle.
			return "Drag Outline";
		}		
	}
	
	/**
	 * @return the role of the object, which is UNKNOWN
	 */
	public AccessibleRole getAccessibleRole() {
	  // No standard role fits a drag outline, so UNKNOWN is reported.
	  return AccessibleRole.UNKNOWN;
	}

}
