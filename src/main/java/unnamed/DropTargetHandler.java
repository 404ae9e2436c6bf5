/*
 * Registers itself as the AWT drop target of a StyledContainer and forwards external drags to it.
 * On entry the container decides at the pointer location whether the drag is accepted; acceptance
 * shows a drop outline, otherwise the drag is refused. Exit and drop both clear the highlight on
 * the container's scroll ancestor, and drop then hands the event to the container.
 */
package unnamed;

import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;

public class DropTargetHandler implements DropTargetListener
{
    private StyledContainer targetPanel;

    public DropTargetHandler(StyledContainer targetPanel)
    {
        this.targetPanel = targetPanel;
        // Registration happens in the constructor, so callbacks can arrive as soon as the handler
        // exists.
        this.targetPanel.setDropTarget(new DropTarget(this.targetPanel, this));
    }

    public void dragEnter(DropTargetDragEvent e)
    {
        if (targetPanel.fireExternalDragEnter(e.getLocation(), e))
        {
            e.acceptDrag(e.getDropAction());
            DragOutline.createForDrop(targetPanel);
        } else
        {
            e.rejectDrag();
        }
    }
    
    public void dragOver(DropTargetDragEvent e) { }

    public void dragExit(DropTargetEvent e)
    {
        targetPanel.findScrollAncestor().setDropHighlight(null);
    }

    public void drop(DropTargetDropEvent e)
    {
        targetPanel.findScrollAncestor().setDropHighlight(null);
		targetPanel.fireExternalDrop(e.getLocation(), e);
    }

    public void dropActionChanged(DropTargetDragEvent e) { }
}
