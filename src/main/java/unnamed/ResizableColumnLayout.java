/*
 * Header row for a TreeTable that is its own layout manager and handles the events of its
 * push-button children. A click on an active header either toggles that column's sort level or
 * clears sorting. Pressing within the right edge of a header starts a resize. When the table is
 * scrollable, dragging anywhere else starts a column move shown by a drag outline. Release ends
 * either gesture. Layout places each visible column's editor side by side at model-computed
 * widths, and offsets windowed columns by this container's x location.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

class ResizableColumnLayout extends StyledContainer implements LayoutManager, ActionListener  {
    TreeTable model;
    /**
     * Set on a press over a resize edge and cleared on release; while set, cursor feedback is
     * suspended and drags change that column's width.
     */
    private Component resizeSource = null;
    private Component dragSource = null;
    /**
     * Captured when the pointer enters a header and restored when it leaves, moves off the edge,
     * or ends a resize.
     */
    private Cursor savedCursor = null;
    private ConfigurableControl draggedColumn = null;
    private DragOutline dragPreview;
    private Point dragOffset;

    public ResizableColumnLayout(ClientContext context, TreeTable model)
    {
        super(context);
        this.model = model;
        // Makes the layout methods below position this container's own children.
        setLayout(this);
    }

    @Override
	protected void addImpl(Component component, Object constraints, int index)
    {
        // Only push buttons get the action and mouse listeners, so other children take no part in
        // sorting, resizing or moving.
        if (component instanceof PushButton)
        {
            ((PushButton) component).addActionListener(this);
            component.addMouseListener(this);
            component.addMouseMotionListener(this);
        }
        super.addImpl(component, constraints, index);
    }

    @Override
	public void actionPerformed(ActionEvent event)
    {
        // The child's position is used directly as the model column index, so child order must
        // match the model's column order.
        int index = indexOfChild((PushButton) event.getSource());
        ConfigurableControl column = model.getColumn(index);

        if (!column.isActive())
        {
            return;
        }

        // When fireColumnSorted returns true, level 2 becomes 3 and any other level, 3 included,
        // becomes 2; when it returns false, sorting is cleared.
        if (model.fireColumnSorted(column))
        {
            int newLevel;

            if (column.getLevel() == 2)
            {
                newLevel = 3;
            } else
            {
                newLevel = 2;
            }
            column.setLevel(newLevel);
        } else
        {
            model.sortByColumn(null);
        }
    }

    /**
     * adjust cursor if over resize edge.
     */
    @Override
	public void mouseMoved(MouseEvent event)
    {
        // if over one of the headers
        if (event.getSource() != this && resizeSource == null)
        {
            Component source = (Component) event.getSource();

            if (isOnResizeEdge(event.getPoint(), source))
            {
                source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            } else
            {
                source.setCursor(savedCursor);
            }
        }
        super.mouseMoved(event);
    }

    @Override
	public void mouseDragged(MouseEvent event)
    {
        if (resizeSource != null) {
            int index = indexOfChild(resizeSource);

            // Drag events arrive from the pressed header, so the width becomes the pointer's x
            // inside it; dragging to local x 150 sets width 150.
            model.getColumn(index).setWidth(event.getX());
        } else if (model.isScrollable()) {
            // The first drag event of a move captures the source, column, preview and grab point;
            // later events only update the preview.
            if (draggedColumn == null) {
                int index = indexOfChild((Component) event.getSource());
                ConfigurableControl column = model.getColumn(index);

                if (column.isWindowed()) {
                    // pinned columns can't be dragged
                    return;
                }

                dragSource = (Component) event.getSource();
                draggedColumn = column;
                dragPreview = DragOutline.createForDrag(
                    (StyledContainer) getComponent(index),
                    event.getPoint(), 1
                );
                // The preview is stretched to the table height minus its top and bottom insets;
                // height 300 with insets 5 and 5 gives 290.
                dragPreview.setSize(
                    dragPreview.getSize().width,
                    model.getHeight() - 
                    model.getInsets().top - 
                    model.getInsets().bottom
                );
                dragOffset = event.getPoint();
            } else {
                // The preview follows the pointer horizontally while its vertical position stays
                // fixed at the grab point.
                dragPreview.updateLocation(event.getX(), dragOffset.y);

                // The probe point is the header's x plus the preview delta plus the grab offset,
                // at y 1 inside the header row; header x 200, delta 50 and grab 30 give 280.
                Point containerPt = new Point(dragPreview.getDelta().x, 1);

                containerPt.x += dragSource.getBounds().x + dragOffset.x;

                Component component = getComponentAt(
                    containerPt.x, containerPt.y
                );

                // An outline marks the header under the probe unless it is the dragged header
                // itself, has no component, or is windowed.
                if (component != dragSource && component != null) {
                    int index = indexOfChild(component);

                    if (!model.getColumn(index).isWindowed()) {
                        DragOutline.createForDrop((StyledContainer) component);
                    }
                }
            }
        }
        super.mouseDragged(event);
    }

    /**
     * Restore the cursor after a resize and complete any column drag.
     */
    @Override
	public void mouseReleased(MouseEvent event)
    {
        // move cursor back
        if (resizeSource != null)
        {
            resizeSource.setCursor(savedCursor);
            resizeSource = null;
        }

        // The same probe as during dragging chooses the target; the column moves only onto a
        // non-windowed header other than its own.
        if (draggedColumn != null) {
            Point containerPt = new Point(dragPreview.getDelta().x, 1);

            containerPt.x += dragSource.getBounds().x + dragOffset.x;

            Component component = getComponentAt(containerPt.x, containerPt.y);

            if (component != null && component != dragSource) {
                int index = indexOfChild(component);

                if (!model.getColumn(index).isWindowed()) {
                    model.moveColumn(draggedColumn, index);
                }
            }
            draggedColumn = null;
            dragSource = null;
            if (dragPreview != null) {
                dragPreview.finishDrag(event);
            }
        }
        super.mouseReleased(event);
    }

    /**
     * Restore the saved cursor when leaving a header while not resizing.
     */

    @Override
	public void mouseExited(MouseEvent event)
    {
        // move cursor back
        if (event.getSource() != this && resizeSource == null)
        {
            ((Component) event.getSource()).setCursor(savedCursor);
        }
        super.mouseExited(event);
    }

    /**
     * Save cursor and set to resize if over resize edge.
     */
    @Override
	public void mouseEntered(MouseEvent event)
    {
        // if over one of the headers
        if (event.getSource() != this && resizeSource == null)
        {
            Component source = (Component) event.getSource();

            savedCursor = source.getCursor();
            if (isOnResizeEdge(event.getPoint(), source))
            {
                source.setCursor(Cursor.getPredefinedCursor(Cursor.E_RESIZE_CURSOR));
            }
        }
        super.mouseEntered(event);
    }

    /**
     * start dragging upon mouse down if a resize edge.
     */
    @Override
	public void mousePressed(MouseEvent event)
    {
        // A press that is already consumed starts no resize.
        if (event.isConsumed())
        {
            return;
        }
        // if over one of the headers
        if (event.getSource() != this)
        {
            Component source = (Component) event.getSource();

            if (isOnResizeEdge(event.getPoint(), source)) {
                resizeSource = source;
            }
        }
        super.mousePressed(event);
    }

    /**
     * Return true if point is on the resize edge of a table header
     */
    private boolean isOnResizeEdge(Point point, Component component) {
        // Resizing is offered only when the model is selectable.
        if (!model.isSelectable()) {
            return false;
        }
        // The edge covers the last four pixels; for width 100, x from 97 through 100 qualifies.
        if (
            (point.x > (component.getSize().width - 4)) &&
            (point.x <= component.getSize().width)
        ) {
            return true;
        } else {
            return false;
        }
    }

    //
    // Layout methods
    //

    /**
     * add nothing; handled in addImpl
     */
    public void addLayoutComponent(String name, Component component) {}

    /**
     * remove nothing
     */
    public void removeLayoutComponent(Component component) {}


    /**
     * Width sums each visible column's computed width; height is the tallest editor's preferred
     * height, and columns without an editor add width but no height.
     */
    public Dimension preferredLayoutSize(Container container) {
        Dimension dimension = new Dimension(0, 0);
        
        for (int i = 0; i < model.getVisibleColumnCount(); i++) {
            ConfigurableControl column = model.getVisibleColumn(i);
            dimension.width += model.computeColumnWidth(column, false);
            
            TextWidget editor = column.getEditor();

            if (editor != null) {
                dimension.height = Math.max(
                    dimension.height, editor.getPreferredSize().height
                );                
            }
        }
        return dimension;
    }

    public Dimension minimumLayoutSize(Container container) {
        return preferredLayoutSize(container);
    }

    public void layoutContainer(Container container) {
        int x = 0;
        
        for (int i = 0; i < model.getVisibleColumnCount(); i++) {
            ConfigurableControl column = model.getVisibleColumn(i);
            // Layout passes true to computeColumnWidth, while preferredLayoutSize passes false.
            int width = model.computeColumnWidth(column, true);

            // With location x of -50 and running x 0, a windowed editor is placed at 50, which is
            // parent x 0; adding the location back afterwards restores the running x for the next
            // columns.
            if (column.isWindowed()) {
                x -= getLocation().x;
            }

            TextWidget editor = column.getEditor();
            
            if (editor != null) {
                // Each editor fills the full height of the container passed in.
                editor.setBounds(x, 0, width, container.getSize().height);
            }
            x += width;
            
            if (column.isWindowed()) {
                x += getLocation().x;
            }
        }
   }

    public void paint(Graphics graphics) {
        // With pinned columns, layout is redone on every paint so windowed editors track the
        // current location; the parent is passed, so editors take the parent's height.
        if (model.hasPinnedColumns) {
            layoutContainer(getParent());
        }
        super.paint(graphics);
    }
}
