package com.obnonor.client.scriptobject.dnd;

import java.awt.Rectangle;

public interface DroppableScriptObject
{
    /**
     * Can you drop anything on me?
     */
    boolean isDroppable();

    /**
     * Give me the bounds information
     */
    Rectangle getBounds();
    Rectangle getScreenBounds();

    /**
     * Fake dropping another object on to me
     */
    void dropObject(Object src);
    /**
     * Same as dropObject(src), but also gives the drop position x, y.
     */
    void dropObject(Object src, int x, int y);
}
