/*
 * Declares a container that places components on numbered layers, moves them to the front and
 * removes them. It also defines the standard layer numbers. Layers can be given as Integer objects
 * or ints, optionally with a position inside the layer.
 */
package com.obnonor.client.component;

import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * LayeredPane is responsible for providing layer isolation amongst components.
 * 
 */
public interface LayeredPane
{
    public static final Integer DEFAULT_LAYER = new Integer(0);
    public static final Integer PALETTE_LAYER = new Integer(100);
    public static final Integer MODAL_LAYER   = new Integer(200);
    public static final Integer POPUP_LAYER   = new Integer(300);
    public static final Integer DRAG_LAYER    = new Integer(400);
    /**
     * WINDOW_LAYER and DIALOG_LAYER are plain ints for the int overloads. DIALOG_LAYER equals
     * PALETTE_LAYER's value of 100, and WINDOW wraps WINDOW_LAYER for the Integer overloads.
     */
    public static final int     WINDOW_LAYER  = 50;
    public static final int     DIALOG_LAYER  = 100;
    public static final Integer WINDOW        = new Integer(WINDOW_LAYER);


    public int getHeight();
    public Rectangle getBounds();
    public Point getLocationOnScreen();
    public void moveToFront(Component cmp);
    public void setBounds(int x, int y , int w, int h);
    public void remove(Component cmp);
    public void setLayer(Component c, Integer layer);
    public void setLayer(Component c, int layer);
    public void setLayer(Component component, Integer layer, int positionWithinLayer);
    public void setLayer(Component component, int layer, int positionWithinLayer);
    public void setBasePane(NPanel basePane);
    public void removePopupFromLayer(Component popup);
}
