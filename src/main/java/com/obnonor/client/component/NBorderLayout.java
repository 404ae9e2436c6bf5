package com.obnonor.client.component;

import java.awt.BorderLayout;
import java.awt.Container;

/**
 * Creates a BorderLayout that notifies the layout container to revalidate.
 * 
 */
public class NBorderLayout extends BorderLayout implements NLayout {

    private Container _target;

    /**
     * Sets the container to revalidate on changes.
     */
    public void setContainer(Container c) {
        _target = c;
    }

    /**
     * Sets the horizontal gap.
     * 
     * @param gap the horizontal gap between components
     */
    public void setHgap(int gap) {
        super.setHgap(gap);
        // The gap setters revalidate only when a container was set and it is an NPanel.
        revalidate(_target);
    }//setHgap

    /**
     * Sets the vertical gap.
     * 
     * @param gap the vertical gap between components
     */

    public void setVgap(int gap) {
        super.setVgap(gap);
        revalidate(_target);
    }//setVgap

    public static void revalidate(Container c) {
        // Null is quietly ignored, which lets layouts call this before setContainer.
        if (c != null && c instanceof NPanel) {
            ((NPanel) c).revalidate();
        }
    }//revalidate
}//NBorderLayout
