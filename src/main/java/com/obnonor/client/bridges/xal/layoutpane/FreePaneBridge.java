/*
 * Pane bridge that only installs an NFreeLayout; attributes and child constraints use
 * LayoutPaneBridge's handling.
 */
package com.obnonor.client.bridges.xal.layoutpane;

import com.obnonor.client.component.NFreeLayout;
import com.obnonor.client.tags.xal.LayoutPaneBridge;

public class FreePaneBridge extends LayoutPaneBridge {
	
	/**
	 * @see com.obnonor.client.tags.xal.LayoutPaneBridge#createLayoutManager()
	 */
	protected void createLayoutManager() {
		this.setLayoutManager(new NFreeLayout());
	}
}
