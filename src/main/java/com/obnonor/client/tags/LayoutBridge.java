/*
 * Tag bridge that owns a java.awt LayoutManager and registers it as a peer with the UI content
 * handler, removing that registration again on unload.
 */
package com.obnonor.client.tags;

import java.awt.LayoutManager;

public abstract class LayoutBridge extends StylesheetAwareTagImpl {
	public static final String[] ALIGN_NAMES = { "start", "center", "end" };
	private LayoutManager _layoutManager = null;
	
	public final void setLayoutManager(final LayoutManager layoutManager) {
		_layoutManager = layoutManager;
		getUiContentHandler().setHandlerForPeer(layoutManager, this);
	}
	
	public void unload() {
		super.unload();
		getUiContentHandler().removeHandlerForPeer(getLayoutManager());
	}

	public final LayoutManager getLayoutManager() {
		return _layoutManager;
	}
	
	public void init() {
		// Runs first so the layout manager exists before initial attributes are parsed and
		// super.init applies stylesheet styles.
		createLayoutManager();

        parseInitialAttributes(getElement());
		super.init();
	}
	
	protected abstract void createLayoutManager();

	public Object getConstraintForChild(final ContainerBridge container) { return null; }
}
