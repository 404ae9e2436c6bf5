/*
 * Forwards only resize events from a column header button to its ColumnBridge; the hidden, shown
 * and moved callbacks do nothing.
 */
package com.obnonor.client.bridges;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.EditorLabels;

class HeaderListener implements ComponentListener {

    private final ColumnBridge bridge;

    HeaderListener(ColumnBridge bridge) {
        this.bridge = bridge;
    }

    public void componentHidden(ComponentEvent cv) {
    }

    public void componentShown(ComponentEvent cv) {
    }

    public void componentMoved(ComponentEvent cv) {
    }

    // writes the new header width back as the column's width attribute
    public void componentResized(ComponentEvent cv) {
        Component pushbutton = cv.getComponent();

        // String concatenation formats the width in decimal; for example, 120 pixels becomes
        // "120".
        bridge.writeBackAttribute(EditorLabels.widthName, pushbutton.getSize().width + "");
    }
}
