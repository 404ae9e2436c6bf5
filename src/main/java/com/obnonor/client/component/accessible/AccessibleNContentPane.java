package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NPanel;

/**
 * AccessibleNContentPane is a subclass of AccessibleNPanel.
 * This class overrides getAccessibleName() and uses the resource bundle to localize the accessible name.
 */
public class AccessibleNContentPane extends AccessibleNPanel {

	/**
	 * Constructor
	 * 
	 * @param componentToWrap  NPanel that will be wrapped by this class
	 */
	public AccessibleNContentPane(NPanel componentToWrap) {

		super(componentToWrap);

	}

	/**
	 * Gets the localized accessible name of the object from the resource bundle
	 * 
	 * @return the localized name of the object
	 */
	public String getAccessibleName() {
		
		// The name always comes from the resource bundle; any name set elsewhere is ignored.
		return getResourceBundle().getString("Content_Pane");
		
	}

}
