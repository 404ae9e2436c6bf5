/*
 * Declares drag-and-drop callbacks for a component. Drags inside the program report start, end and
 * drop with mouse coordinates, while drags from outside pass the AWT drop-target events.
 */
package unnamed;

import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;

public interface DragDropListener {
	public void onDragStart(Object component, int x, int y, MouseEvent e);
	public void onDragEnd(Object component, int x, int y, MouseEvent e);
	public void onDrop(Object component, int x, int y, MouseEvent e, Object droppedObject);
	/**
	 * External drops get the raw DropTargetDropEvent rather than a MouseEvent, which gives
	 * implementers access to its transferred data.
	 */
	public void onExternalDrop(Object component, int x, int y, DropTargetDropEvent dropEvent);
	public boolean onExternalDragEnter(Object component, int x, int y, DropTargetDragEvent dragEvent);

}
