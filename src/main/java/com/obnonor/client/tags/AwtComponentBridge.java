/*
 * Lets a tag handler expose its AWT container for component references.
 */
package com.obnonor.client.tags;

import java.awt.Container;

public interface AwtComponentBridge {
    public Container getUiComponent();
}
