package com.obnonor.client.component;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

/**
 * This listener should be implemented to process drag and drop events.
 */
public interface NDragListener {

    /**
     * Called when a drag is initiated.
     * @param source  source object where the drag was initiated
     * @param x x offset of the mouse within the source when the drag started
     * @param y y offset of the mouse within the source when the drag started
     * @param event the event that caused the drag to initiate
     */
    public void onDragStart(Object source, int x, int y, MouseEvent event);

    /**
     * Called when a drag ends.
     * @param source  source object where the drag was initiated
     * @param x x coordinate of this outline relative to the start of the drag
     * @param y y coordinate of this outline relative to the start of the drag
     * @param event the event that caused the drag to stop
     */
    public void onDragEnd(Object source, int x, int y, MouseEvent event);

    /**
     * Called when some object is dropped on this object. When this method is
     * invoked, the drag will have ended.
     * @param source the dispatcher of this drop
     * @param x x coordinate of the dragged outline relative to the drop outline
     * @param y y coordinate of the dragged outline relative to the drop outline
     * @param event  the event that caused the drop
     * @param dragged the object that was being dragged
     */
    public void onDrop(Object source, int x, int y, MouseEvent event, Object dragged);

    /**
     * Called when some external data is dropped on this object.
     * @param source  the dispatcher of this drop
     * @param x x coordinate of this outline relative to the start of the drag
     * @param y y coordinate of this outline relative to the start of the drag
     * @param event the event that caused the drop
     */
    public void onExternalDrop(Object source, int x, int y, DropTargetDropEvent event);

    /**
     * Called when an external data source enters a drop region of this object.
     * @param source the dispatcher of this drop
     * @param x x coordinate of this outline relative to the start of the drag
     * @param y y coordinate of this outline relative to the start of the drag
     * @param event the event that caused the drop
     * @return true to show the drop cursor, false to hide it
     */
    public boolean onExternalDragEnter(Object source, int x, int y, DropTargetDragEvent event);
}
