/*
 * Object whose drag DragDropUtils can drive through start, perform and end calls.
 */
package com.obnonor.client.scriptobject.dnd;

import java.awt.Rectangle;

public interface DraggableScriptObject
{
    boolean isDraggable();

    Rectangle getBounds();
    Rectangle getScreenBounds();

    void startDrag(int x, int y);
    void performDrag(int x, int y);
    void endDrag(int x, int y);
}
