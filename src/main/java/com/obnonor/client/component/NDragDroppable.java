package com.obnonor.client.component;

import java.awt.Graphics;
import java.util.Vector;

/**
 * This interface should be used by components that support drag and drop operations.
 */
public interface NDragDroppable {

    /**
     * Adds a drag drop listener.
     * @param listener  the drag drop listener to be added
     * @see NDragListener
     */
    public void addDragDropListener(NDragListener listener);

    /**
     * Removes a drag drop listener.
     * @param listener  the drag drop listener to be removed
     * @see NDragListener
     */
    public void removeDragDropListener(NDragListener listener);

    /**
     * @return The drag drop listeners associated with this object.
     */
    public Vector getDragDropListeners();

    /**
     * Notifies the source of a drag operation that the drag was cancelled.
     */
    public void draggingCancelled();

    /**
     * Called to paint the outline for this object if the outline is supposed to be filled.
     * @param g the graphics context for the outline
     */
    public void paintDragOutlineFilled(Graphics g);

    /**
     * Called to paint the outline for this object if the outline is supposed to be transparent.
     * @param g the graphics context for the outline
     */
    public void paintDragOutlineTransparent(Graphics g);
}
