package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.PanelBridge;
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
 * This component is used to outline a component while it is dragged or while it is over a drop target.
 * The caller is supposed to update the location of this outline.
 */
public class DragOutline extends StyledContainer {

    private Point startLocation;          // Initial location of this outline
    private Point grabOffset;             // X,Y offset of where the mouse grabbed
    private Paintable source;             // The source component being dragged
    private boolean painting = false;     // Set while the source paints into this outline
    private int dragMode = DragOutline.TRANSPARENT;

    private static final int TRANSPARENT = 1;   // Outline painting mode
    private static final int OPAQUE = 2;   // Outline painting mode
    private static final int UNMANAGED = 3;   // Outline painting mode

    /**
     * Constructs a new DragOutline in the given client context.
     * @param context The client context.
     */
    private DragOutline(ClientContext context) {
        super(context);
        setBackgroundValue(StyleRule.LOCK);
        setMouseEventsEnabled(true);
        setDragArmed(false);
        setBusy(false);
    }

    /**
     * Constructs a new DragOutline for the specified location.
     * @param source The source component being dragged from.
     * @param location The mouse press event location.
     * @param dragStart TRUE if this drag outline is at the start location.
     * @param uiContainer The root UI container.
     * @param prefSize is the preferred size of the DragOutline
     * @param pt is the screen location of the outline
     * @param mode is the drag mode to choose between Opaque, Transparent and Unmanaged (Raw);
     *        -1 reads it from the outline's style
     */
    public static DragOutline create(Paintable source, Point location,
        boolean dragStart, LayeredPanel uiContainer, Dimension prefSize,
        Point pt, int mode) {
        DragOutline retval = new DragOutline(uiContainer.getContext());
        retval.source = source;

        // Now get the drag outline configuration
        PanelBridge outlineBridge = new PanelBridge();
        // The session is cast to ClientSessionImpl because the style sheet cache and document
        // provider are reached only through it.
        ClientSessionImpl blipSession = (ClientSessionImpl) uiContainer.getContext().getSession();
        outlineBridge.configureWithExistingComponent(uiContainer.getContext().getSession(), retval,
            dragStart ? "dragOutline" : "dropOutline", null);

        // Apply style rules after the component is bridged
        blipSession.getStyleSheetCache().applyStyleRules(outlineBridge);
        DocumentHandler docHandler = (DocumentHandler) blipSession.getDocumentProvider();
        // The outline is bridged only to pick up its style rules, so its handler is removed again
        // to keep the outline out of the UI document's peer map.
        docHandler.getUiContentHandler().removeHandlerForPeer(retval);

        if (dragStart) {
            // A mode other than -1 is used as given; -1 falls back to the "dragMode" attribute of
            // the outline's style.
            retval.dragMode = mode;

            // Now determine the drag mode
            if (retval.dragMode == -1) {
                String dragStyle = outlineBridge.getElement().getAttribute("dragMode");
                if ("solid".equals(dragStyle)) {
                    retval.dragMode = DragOutline.OPAQUE;
                } else if (PropertyNames.transparentName.equals(dragStyle)) {
                    retval.dragMode = DragOutline.UNMANAGED;
                } else if ("outline".equals(dragStyle)) {
                    retval.dragMode = DragOutline.TRANSPARENT;
                }
            }
        }
        retval.setSize(prefSize);

        // Set the drag outline into the UI container
        if (dragStart) {
            // The drag outline occupies the first child slot and the drop outline the second;
            // updateLocation, cancelDrag and finishDrag rely on this split.
            uiContainer.setFirstChild(retval);
        } else {
            uiContainer.setSecondChild(retval);
        }

        /*
         * Now adjust the location to be relative to the root UI container
         */

        // Get the screen location of this drag outline
        Point screenPt = pt;
        Point rootLoc = uiContainer.getContainer().getLocationOnScreen();
        // Screen coordinates become root-relative: a screen point (300, 200) with the root at
        // (100, 50) gives (200, 150).
        screenPt.x -= rootLoc.x;
        screenPt.y -= rootLoc.y;

        // Set the location within the root panel
        retval.setLocation(screenPt.x, screenPt.y);
        // The start location and grab offset together turn later mouse positions into outline
        // positions in updateLocation.
        retval.startLocation = retval.getLocation();
        retval.grabOffset = location;
        return retval;
    }

    /**
     * Paints the this drag outline.
     * @param g The graphics context to paint to.
     */
    public void paint(Graphics g) {
        // Guards against re-entry if the source paints back into this outline while drawing its
        // background.
        if (painting) {
            return;
        }

        // TRANSPARENT draws only the styled frame; OPAQUE adds the source background; UNMANAGED
        // adds the source foreground.
        switch (dragMode) {
            case TRANSPARENT:
                break;

            case OPAQUE:
                painting = true;
                source.paintBackground(g);
                painting = false;
                break;

            case UNMANAGED:
                source.paintForeground(g);
                break;
        }

        super.paint(g);
    }

    private static DragOutline createOutline(StyledContainer uiComponent, Point location,
        boolean dragStart, int mode) {
        // The outline starts over the component itself, sized to it, inside its scroll ancestor.
        return create(uiComponent, location, dragStart, uiComponent.findScrollAncestor(),
                uiComponent.getSize(), uiComponent.getLocationOnScreen(), mode);
    }

    public static DragOutline createForDrag(StyledContainer uiComponent, Point location, int mode) {
        return createOutline(uiComponent, location, true, mode);
    }

    public static DragOutline createForDrop(StyledContainer uiComponent) {
        // A drop outline has no grab offset and reads its mode from style.
        return createOutline(uiComponent, new Point(0, 0), false, -1);
    }

    protected void paintStyle(Graphics g) {
        // XOR painting lets the frame be erased by painting it again and stays visible on any
        // background.
        g.setXORMode(Color.white);
        super.paintStyle(g);
        g.setPaintMode();
    }

    /**
     * Updates the location of this drag outline.
     * @param newX The new x location within the root panel.
     * @param newY The new y location within the root panel.
     */
    public void updateLocation(int newX, int newY) {
        // The outline moves by the mouse's distance from the grab point: start (40, 10), grab (5,
        // 5), mouse (25, 15) gives (60, 20).
        setLocation(startLocation.x + newX - grabOffset.x, startLocation.y +
            newY - grabOffset.y);

        // Check the drop target
        LayeredPanel root = findScrollAncestor();
        if (root == null) {
            return;
        }

        // The DOM lock is taken before the AWT tree lock; keep this order everywhere to avoid
        // deadlock.
        synchronized (((ClientSessionImpl) root.getContext().getSession()).getDocumentRegistry().getUiDocument().getDomSynchronizationObject()) {
        synchronized (this.getTreeLock()) {
            // The hit test uses the unadjusted mouse position plus the root insets, not the
            // outline's corner.
            if (findDropTarget(root, startLocation.x + newX + root.getInsets().left,
                        startLocation.y + newY + root.getInsets().top) == null) {
                // No drop target was found. Set the drop outline to null.
                findScrollAncestor().setSecondChild(null);
                setCursor(null);
            } else {
                // A drop target was found.
                setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
            }
        }
        }
    }

    /**
     * Notifies all listeners that the drag has started.
     * @param event is the mouse event
     */
    public void startDrag(MouseEvent event) {
        notifyDragStart(event);
    }

    /**
     * Cancels the drag operation of this drag outline.
     */
    public void cancelDrag() {
        LayeredPanel root = findScrollAncestor();
        if (root == null) {
            return;
        }

        // Remove the drag and drop outlines.
        root.setFirstChild(null);
        root.setSecondChild(null);

        // Lets the source restore itself after the outlines are removed.
        source.prepare();
    }

    /**
     * Completes the drag operation of this drag outline.
     * @param event is the mouse cancel or release event
     */
    public void finishDrag(MouseEvent event) {
        // Listeners hear of the drag end before the drop target is notified and before the
        // outlines are removed.
        notifyDragEnd(event);

        LayeredPanel root = findScrollAncestor();
        if (root == null) {
            return;
        }

        // Notify the drop target that the component was dropped.
        if (root.getSecondChild() != null) {
            // The drop target receives this drag outline so it can compute the drop offset and the
            // dragged source.
            root.getSecondChild().notifyDrop(event, this);
        }

        // Remove this drag outline from its drop target
        root.setFirstChild(null);
        root.setSecondChild(null);
    }

    /**
     * Notifies all listeners that the component is being dragged.
     * @param event is the mouse event
     */
    private void notifyDragStart(MouseEvent event) {
        Vector items = source.getItems();
        if (items == null) {
            return;
        }

        for (int i = 0; i < items.size(); i++)
            ((DragDropListener) items.elementAt(i)).onDragStart(source,
                grabOffset.x, grabOffset.y, event);
    }

    /**
     * Notifies all listeners that the component is finished being dragged.
     */
    private void notifyDragEnd(MouseEvent event) {
        Vector items = source.getItems();
        if (items == null) {
            return;
        }

        Point deltaPt = getDelta();
        for (int i = 0; i < items.size(); i++)
            ((DragDropListener) items.elementAt(i)).onDragEnd(source,
                deltaPt.x, deltaPt.y, event);
    }

    /**
     * Notifies all listeners that the component was dropped.
     * @param event is the mouse event
     */
    private void notifyDrop(MouseEvent event, DragOutline sourceTarget) {
        Vector items = source.getItems();
        if (items == null) {
            return;
        }

        Point pt = sourceTarget.getLocation();
        Point cpt = getLocation();
        // The drop position is the drag outline's location relative to the drop target outline.
        pt.x -= cpt.x;
        pt.y -= cpt.y;
        for (int i = 0; i < items.size(); i++)
            ((DragDropListener) items.elementAt(i)).onDrop(source, pt.x, pt.y,
                event, sourceTarget.source);
    }

    /**
     * Gets the delta from the start location to the current location.
     * @return The delta from the start location to the current location.
     */
    public Point getDelta() {
        Point retval = new Point();
        // Difference between the current and starting location, e.g. (60, 20) minus (40, 10) gives
        // (20, 10).
        retval.x = getLocation().x - startLocation.x;
        retval.y = getLocation().y - startLocation.y;
        return retval;
    }

    /**
     * Recursively finds the first visible drop target at the requested location.
     * @param container The container to check components from.
     * @param x The requested x location.
     * @param y The requested y location.
     * @return A drop outline for the drop target at the requested location, or null.
     */
    private static DragOutline findDropTarget(StyledContainer container, int x, int y) {
        for (int i = 0; i < container.getComponentCount(); i++) {
            Component comp = container.getComponent(i);
            // Outlines themselves are skipped so a target is never found under the dragged
            // outline.
            if ((comp instanceof StyledContainer) && !(comp instanceof DragOutline)) {
                StyledContainer styledComp = (StyledContainer) comp;
                if (!comp.isVisible()) {
                    continue;
                }

                Rectangle bounds = comp.getBounds();
                // Bounds are inclusive on both edges, so a point on the right or bottom border
                // still hits.
                if ((x >= bounds.x) && (x <= bounds.x + bounds.width) && (y >= bounds.y) &&
                    (y <= bounds.y + bounds.height) && (styledComp.isEnabled())) {
                    // The bounds of this component contain the point.
                    // Check for nested drop targets.
                    DragOutline retComp = styledComp.hitTest(x - bounds.x, y -bounds.y);
                    if (retComp == null) {
                        retComp = findDropTarget(styledComp, x - bounds.x, y - bounds.y);
                    }
                    if (retComp != null) {
                        return retComp;
                    }

                    // Only containers flagged busy accept drops; others let the search continue
                    // with later siblings.
                    if (styledComp.isBusy()) {
                        // Else, this is the drop target.
                        return createForDrop(styledComp);
                    }
                }
            }
        }
        // Null means no visible, enabled, busy container lies under the point.
        return null;
    }
}
