package com.obnonor.client.bridges;

import com.obnonor.client.tags.LayoutBridge;

import unnamed.PreferredSizeLayout;

/**
 * Layout bridge backed by a PreferredSizeLayout.
 *
 * @see PreferredSizeLayout
 */

public class FreeLayoutBridge extends LayoutBridge {

    /** Initializes the FreeLayout layout manager. */
    protected void createLayoutManager() {
        // This bridge has no attributes of its own; only the layout manager differs.
        setLayoutManager(new PreferredSizeLayout());
    }

}
