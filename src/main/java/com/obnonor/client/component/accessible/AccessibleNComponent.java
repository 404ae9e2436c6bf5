package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NPanel;

import javax.accessibility.Accessible;

/**
 * Accessible context for a leaf component. getAccessibleChildrenCount()
 * returns 0, and getAccessibleChild(int) returns null.
 */
public class AccessibleNComponent extends AccessibleNPanel {

	//
	//
	// Construction
	//
	//

	/**
	 * Constructor
	 */
	public AccessibleNComponent(NPanel componentToWrap) {
		super(componentToWrap);
	}

	//
	//
	// Public interface
	//
	//

	/**
	 * @return the number of accessible children of the object (always 0)
	 */
	public int getAccessibleChildrenCount() {
		// A leaf exposes no children, whatever the wrapped panel holds.
		return 0;
	}

	/**
	 * @return the i-th accessible child of the object (always null)
	 */
	public Accessible getAccessibleChild(int i) {
		// Returns null for any index, negative or too large indexes included, to match the count
		// of 0.
		return null;
	}
}
