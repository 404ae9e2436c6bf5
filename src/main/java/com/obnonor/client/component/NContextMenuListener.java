/*
 * Callback receiving the source panel and popup menu for a context menu.
 */
package com.obnonor.client.component;

public interface NContextMenuListener {

	public void onContextMenu( NPanel source, NPopup menu );

}
