package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.PanelBridge;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.xml.DocumentHandler;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * This component represents the outline that is created when a drag operation is initiated.
 */
public class NDragOutline extends NPanel {

    private Point _initialLocation;
    private Point _initialMouseOffset;
    private NDragDroppable _source;
    private boolean _paintingFilled = false;
    /**
     * A drag outline keeps this default unless createOutline overrides it. Drop outlines always
     * stay in OUTLINE_MODE.
     */
    private int _dragMode = OUTLINE_MODE;

    /**
     * Creates a new, empty, instance of a drag outline.
     * @param context the application context for the new outline
     */
    private NDragOutline(ApplicationContext context) {
        super(context);
        setBackgroundPattern(Style.TRANSPARENT_COLOR);
        // The outline ignores events so it never takes the mouse input that drives the drag or the
        // drop-target search beneath it.
        setIgnoreEvents(true);
        setDraggable(false);
        setDroppable(false);
    }

    /**
     * @return The source of the drag or drop operation
     */
    public Object getSource() {
        return _source;
    }

    /**
     * Creates a new outline representing this drag source.
     * @param mouseOffset the initial offset of the mouse to this component
     * @return The new drag outline
     */
    public static NDragOutline createOutline(NDragDroppable source, Point mouseOffset, boolean isDrag, NDialogPane rootPane, Dimension size, Point locationOnScreen, int dragMode) {
        NDragOutline dragOutline = new NDragOutline(rootPane.getApplicationContext());
        dragOutline._source = source;

        PanelBridge dragBridge = new PanelBridge();
        ClientSessionImpl clientSession = (ClientSessionImpl)rootPane.getApplicationContext().getSession();

        dragBridge.configureWithExistingComponent(rootPane.getApplicationContext().getSession(), dragOutline, isDrag ? "dragOutline" : "dropOutline", null);
        // The bridge is used only to read the outline's style and attributes. Its stylesheet
        // listener and document handler are removed so the outline is not tied to later stylesheet
        // or document updates.
        clientSession.getStylesheetSet().removeStylesheetListener(dragBridge);
        ((DocumentHandler)clientSession.getDocumentProvider()).getUiContentHandler().removeHandlerForPeer(dragOutline);

        if (isDrag) {
            dragOutline._dragMode = dragMode;
            // -1 means take the mode from the "dragMode" attribute. If the attribute is unknown or
            // missing, _dragMode stays -1, and paint then draws neither a filled nor a transparent
            // source.
            if (dragOutline._dragMode == -1) {
                String dragModeString = dragBridge.getElement().getAttribute("dragMode");
                if ("solid".equals(dragModeString)) {
                    dragOutline._dragMode = FILLED_MODE;
                } else if (XmlTokens.TRANSPARENT.equals(dragModeString)) {
                    dragOutline._dragMode = TRANSPARENT_MODE;
                } else if ("outline".equals(dragModeString)) {
                    dragOutline._dragMode = OUTLINE_MODE;
                }
            }
        }

        dragOutline.setSize(size);

        if (isDrag) {
            // Registering the outline replaces and removes any previous outline of the same kind.
            rootPane.setDragOutline(dragOutline);
        } else {
            rootPane.setDropOutline(dragOutline);
        }

        // convert to the layered pane's coordinate system

        Point p = locationOnScreen;
        Point rootPoint = rootPane.getLayeredPane().getLocationOnScreen();

        // For example, screen (300, 200) with the layered pane at screen (100, 50) places the
        // outline at (200, 150).
        p.x -= rootPoint.x;
        p.y -= rootPoint.y;

        dragOutline.setLocation(p.x, p.y);

        dragOutline._initialLocation = dragOutline.getLocation();
        dragOutline._initialMouseOffset = mouseOffset;

        return dragOutline;

    }

    /**
     * Paints the drag outline.
     * @param g the graphics context for the outline
     */
    public void paint(Graphics g) {

        // This guard stops re-entry while the source paints the filled outline. The flag is not
        // reset if paintDragOutlineFilled throws.
        if (_paintingFilled) return;

        // let the source paint a filled or transparent outline
        if (_dragMode == FILLED_MODE) {
            _paintingFilled = true;
            _source.paintDragOutlineFilled(g);
            _paintingFilled = false;
        } else if (_dragMode == TRANSPARENT_MODE) {
            _source.paintDragOutlineTransparent(g);
        }

        super.paint(g);
    }

    /**
     * Creates and installs a drag or drop outline for the given panel.
     * @param isDrag True if this creates a drag outline. False if this is a drop outline.
     * @param dragMode the drag mode to show as
     * @return The new drag or drop outline.
     */
    private static NDragOutline createOutline(NPanel panel, Point mouseOffset, boolean isDrag, int dragMode) {
        return createOutline(panel, mouseOffset, isDrag, panel.getDragPane(), panel.getSize(), panel.getLocationOnScreen(), dragMode);
    }

    /**
     * Creates and installs a drag outline for the given panel.
     * @param mouseOffset The Point representing where in the component was hit when the drag started.
     * @return The new drag outline.
     */
    public static NDragOutline createDragOutline(NPanel panel, Point mouseOffset, int dragMode) {
        return createOutline(panel, mouseOffset, true, dragMode);
    }

    /**
     * Creates and installs a drop outline for the given panel.
     * @return The new drop outline
     */
    public static NDragOutline createDropOutline(NPanel panel) {
        return createOutline(panel, new Point(0, 0), false, -1);
    }

    protected void paintBorder(Graphics g) {
        // XOR mode keeps the border visible over any background. Painting the same border again
        // erases it.
        g.setXORMode(Color.white);
        super.paintBorder(g);
        g.setPaintMode();
    }

    /**
     * Sets the location of this drag outline given the relative movement.
     * @param x the x coordinate
     * @param y the y coordinate
     */
    public void setRelativeLocation(int x, int y) {
        // x and y are mouse positions relative to the drag start. With the initial location at
        // (50, 40), a mouse offset of (10, 5) and a move to (30, 20), the outline goes to (70,
        // 55).
        setLocation(_initialLocation.x + x - _initialMouseOffset.x,
            _verticalLock ? _initialLocation.y : _initialLocation.y + y - _initialMouseOffset.y);

        NDialogPane rootPane = getDragPane();
        if (rootPane == null) return;
        ClientSessionImpl clientSession = (ClientSessionImpl)rootPane.getApplicationContext().getSession();

        // lock the DOM and the component tree so we can iterate through the components
        synchronized (clientSession.getDocumentRegistry().getUiDocument().getDomSynchronizationObject()) {
            synchronized (getTreeLock()) {
                // get the deepest drop target at this location
                NDragOutline dropTarget = getDropTarget(rootPane, _initialLocation.x + x + rootPane.getInsets().left, _initialLocation.y + y + rootPane.getInsets().top);

                // With no target under the pointer, the stale drop outline is cleared and the
                // cursor reset. When a target is found, getDropTarget has already installed it via
                // createDropOutline.
                if (dropTarget == null) {
                    getDragPane().setDropOutline(null);
                    setCursor(null);
                } else {
                    setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
                }
            }
        }
    }

    private boolean _verticalLock = false;
    private boolean _dragCancelled = false;

    /** While locked, the outline only moves horizontally. */
    public void setVerticalLock(boolean lock) {
        _verticalLock = lock;
    }

    public boolean wasDragCancelled() {
        return _dragCancelled;
    }

    /**
     * Called to start the drag operation.
     * @param e the event that started this drag
     */
    public void startDrag(MouseEvent e) {
        processDragStart(e);
    }

    /**
     * Cancels a drag operation and removes the drag outline.
     */
    public void cancelDrag() {
        _dragCancelled = true;
        NDialogPane rootPane = getDragPane();
        if (rootPane == null) return;

        rootPane.setDragOutline(null);
        rootPane.setDropOutline(null);

        // The source is told only when a root pane exists; otherwise this method returns before
        // notifying it.
        _source.draggingCancelled();
    }


    /**
     * Ends the drag operation, processes a drop if there is a drop outline and removes the outlines.
     * @param e the event that caused the end of the drag operation
     */
    public void endDrag(MouseEvent e) {
        // Drag-end listeners run before the drop, so they see the drag and drop outlines still
        // installed.
        processDragEnd(e);
        NDialogPane rootPane = getDragPane();
        if (rootPane == null) return;

        // process the drop if applicable
        if (rootPane.getDropOutline() != null) {
            // The drop is dispatched through the drop outline, so listeners of the drop target's
            // source get onDrop with the dragged source as the last argument.
            rootPane.getDropOutline().processDrop(e, this);
        }

        rootPane.setDragOutline(null);
        rootPane.setDropOutline(null);
    }


    /**
     * Called when a drag operation is started.
     * @param e the event that started this drag
     */
    private void processDragStart(MouseEvent e) {
        Vector dragListeners = _source.getDragDropListeners();
        if (dragListeners == null) return;

        for (int i = 0; i < dragListeners.size(); i++) {
            ((NDragListener) dragListeners.elementAt(i)).onDragStart(_source, _initialMouseOffset.x, _initialMouseOffset.y, e);
        }
    }

    /**
     * Called when a drag operation ends.
     * @param e the event that caused the end of the drag operation
     */
    private void processDragEnd(MouseEvent e) {
        Vector dragListeners = _source.getDragDropListeners();
        if (dragListeners == null) return;
        Point relativeMove = getRelativeLocation();
        for (int i = 0; i < dragListeners.size(); i++) {
            ((NDragListener) dragListeners.elementAt(i)).onDragEnd(_source, relativeMove.x, relativeMove.y, e);
        }
    }


    /**
     * Called when a drop occurs.
     * @param e The event that caused the drop
     */
    private void processDrop(MouseEvent e, NDragOutline dragOutline) {
        Vector dragListeners = _source.getDragDropListeners();
        if (dragListeners == null) return;
        // getLocation returns a copy, so shifting dragPoint does not move the outline. The result
        // is the drag outline's position relative to the drop outline.
        Point dragPoint = dragOutline.getLocation();
        Point dropPoint = getLocation();
        dragPoint.x -= dropPoint.x;
        dragPoint.y -= dropPoint.y;
        for (int i = 0; i < dragListeners.size(); i++) {
            ((NDragListener) dragListeners.elementAt(i)).onDrop(_source, dragPoint.x, dragPoint.y, e, dragOutline._source);
        }
    }


    /**
     * @return The drag location relative to the start of the drag operation.
     */
    public Point getRelativeLocation() {
        Point p = new Point();
        p.x = getLocation().x - _initialLocation.x;
        p.y = getLocation().y - _initialLocation.y;
        return p;
    }


    /**
     * Gets the drop target at a location within a parent panel.
     * @param parent the parent to look within
     * @param x the x coordinate to look at
     * @param y the y coordinate to look at
     * @return the drop outline for this parent container or null if there is no drop outline at this location
     */
    final private static NDragOutline getDropTarget(NPanel parent, int x, int y) {

        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);

            // ignore non N components and outlines
            if ((c instanceof NPanel == false) || (c instanceof NDragOutline)) {
                continue;
            }

            NPanel panel = (NPanel) c;
            if (c.isVisible()) {

                Rectangle bounds = c.getBounds();
                // Bounds are inclusive on the right and bottom edge, so a point exactly on the far
                // edge still counts as a hit.
                if ((x >= bounds.x) && (x <= bounds.x + bounds.width) && (y >= bounds.y) && y <= bounds.y + bounds.height) {

                    if (panel.isEnabled()) {

                        // ask the panel itself for a drop target
                        NDragOutline dropTarget = panel.getDropTarget(x - bounds.x, y - bounds.y);

                        // search children
                        if (dropTarget == null) {
                            dropTarget = getDropTarget(panel, x - bounds.x, y - bounds.y);
                        }

                        if (dropTarget != null) {
                            return dropTarget;
                        }

                        // no deeper drop target, try using component itself
                        if (panel.isDroppable()) {
                            // Creating a drop outline installs it on the root pane as a side
                            // effect of this search.
                            return createDropOutline(panel);

                        }
                    }
                }
            }
        }

        return null;
    }

    public static final int OUTLINE_MODE = 1;
    public static final int FILLED_MODE = 2;
    public static final int TRANSPARENT_MODE = 3;
}
