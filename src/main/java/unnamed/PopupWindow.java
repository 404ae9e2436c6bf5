/*
 * A floating popup panel hosted on the popup layer of its owning Workspace's layer manager and
 * placed next to an anchor container. showRelativeTo, showRelativeToAnchor and refreshPosition
 * record an anchor point, offsets and size. computePosition turns that screen rectangle into layer
 * coordinates, opens below or beside it, flips or clamps it into the layer, and showAt makes it
 * visible. setVisible keeps layer and popup-manager registration in step with visibility. doLayout
 * re-runs positioning after a size change, and onFocusChange hides the popup once focus moves
 * away.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.le;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

public class PopupWindow extends ContainerPanel {

    private Container container = null;

    private Object data = null;

    /**
     * Alignment code read by computePosition: 0 and 8 open below the anchor, 8 also drops 20
     * pixels lower, 5 flips left on right-edge overflow, any other value opens to the right.
     */
    private int alignment = 0;

    /**
     * Workspace whose layer manager hosts the popup, found by walking up the anchor container's
     * parents; null means no layer work is done.
     */
    private Workspace owner;

    private boolean dismissable = true;

    /**
     * When set, getEffectiveContainer returns null and onFocusChange redirects focus through
     * findFocusTarget.
     */
    private boolean detached = false;

    /**
     * When set, onFocusChange leaves its target null, so any focus change hides the popup.
     */
    private boolean locked = false;

    private Point anchorPoint = null;

    private Point anchorOffset = null;

    private Dimension anchorSize = null;

    /**
     * -1 in offsetX tells doLayout to place the popup from anchorPoint and anchorSize instead of
     * from offsets.
     */
    private int offsetX = -1;

    private int offsetY = -1;

    private int maxHeight = Integer.MAX_VALUE;

    private int minWidth = 0;

    /**
     * Records an explicit setFocusable call, after which detachment alone no longer makes the
     * popup focus-traversable.
     */
    private boolean focusableSet = false;

    public PopupWindow(le parent) {
        super(parent);
        setVisible(false);
        setZOrder(-99);
    }

    @Override
    public void dispose() {
        // Layer cleanup is only possible while an owner is known.
        if (owner != null) detachFromLayer();
        super.dispose();
    }

    public void setFocusable(boolean enabled) {
        focusableSet = true;
        super.setFocusable(enabled);
    }

    public PopupWindow(le parent, Container container, int alignment) {
        super(parent);
        setAlignment(alignment);
        setParentContainer(container);
        setVisible(false);
        setFocusable(true);
        setZOrder(-99);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
        // The cap is clipped to the layer height only if an owner already exists, e.g. 900 with a
        // 600-pixel-high layer becomes 600.
        if (owner != null) {
            int h = owner.getLayerManager().getHeight();
            if (h < this.maxHeight) this.maxHeight = h;
        }
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setDetached(boolean d) {
        detached = d;
    }

    public boolean isDetached() {
        return detached;
    }

    public boolean isDismissable() {
        return dismissable;
    }

    public void setDismissable(boolean dismissable) {
        this.dismissable = dismissable;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setAlignment(int alignment) {
        this.alignment = alignment;
    }

    public void setOwner(Workspace owner) {
        // Hiding runs while the old owner is still set, so detachFromLayer removes the popup from
        // the old layer manager.
        if (this.owner == owner) return;
        if (this.owner != null) {
            this.owner.getLayerManager().remove(this);
            setVisible(false);
        }
        this.owner = owner;
    }

    public Workspace getOwner() {
        if (owner != null) return owner;
        return super.getOwner();
    }

    public void setParentContainer(Container c) {
        container = c;
        // c must be non-null, since findOwner calls getParent on it.
        setOwner(findOwner(c));
    }

    public Container getParentContainer() {
        return container;
    }

    public void clearParentContainer() {
        container = null;
    }

    public Container getContainer() {
        return container;
    }

    public Container getEffectiveContainer() {
        if (detached) return null;
        return getContainer();
    }

    private Workspace findOwner(Component c) {
        if (c instanceof Workspace) return (Workspace) c;
        // Returns null when no ancestor is a Workspace, which setOwner accepts.
        for (Component d = c.getParent(); d != null; d = d.getParent()) {
            if (d instanceof Workspace) return (Workspace) d;
        }
        return null;
    }

    public void refreshPosition() {
        // Clearing the offsets makes later doLayout calls reposition from the anchor's size.
        offsetX = -1;
        offsetY = -1;
        // The anchor container must be showing, or AWT's getLocationOnScreen throws.
        anchorPoint = getParentContainer().getLocationOnScreen();
        anchorSize = getParentContainer().getSize();
        positionAt(anchorPoint, anchorSize);
    }

    private void positionAt(Point p, Dimension size) {
        // Skips placement when no anchor has been recorded yet.
        if ((p == null) || (size == null)) return;
        showAt(computePositionAt(p, size, alignment));
    }

    protected void showAt(Point p) {
        setLocation(p);
        setVisible(true);
    }

    public void setVisible(boolean b) {
        // The early return stops repeated calls from registering the popup twice.
        if (b == isVisible()) return;

        if (b) {
            attachToLayer();
            // A popup whose anchor is an embedded SubMenuItem is layered but not registered with
            // the popup manager.
            if (getParentContainer() instanceof SubMenuItem) {
                if (!((SubMenuItem) getParentContainer()).isEmbedded()) {
                    getPopupManager().addPopup(this);
                }
            } else {
                getPopupManager().addPopup(this);
            }
        } else {
            getPopupManager().removePopup(this);
            detachFromLayer();
        }
        super.setVisible(b);
    }

    public void setData(Object o) {
        data = o;
    }

    public Object getData() {
        return data;
    }

    public void showRelativeTo(Container c, int x, int y) {
        setParentContainer(c);
        offsetX = x;
        offsetY = y;
        anchorPoint = c.getLocationOnScreen();
        anchorOffset = c.getLocation();
        showAtRect(anchorPoint, anchorOffset, x, y);
    }

    public void showRelativeToAnchor(Container c, Point offset, Point anchor, Point screenAnchor) {
        setParentContainer(c);
        offsetX = offset.x;
        offsetY = offset.y;
        anchorOffset = anchor;
        anchorPoint = screenAnchor;
        showAtRect(anchorPoint, anchorOffset, offset.x, offset.y);
    }

    private void showAtRect(Point anchor, Point compAnchor, int x, int y) {
        Rectangle r = new Rectangle(compAnchor.x + x, compAnchor.y + y, 0, 0);
        Point p = anchor;
        // A zero-size rectangle at anchor plus offset, e.g. anchor (100,200) and offset (10,5)
        // give (110,205), so no anchor size is added in computePosition.
        r = new Rectangle(p.x + x, p.y + y, 0, 0);
        showAt(computePosition(r, alignment));
    }

    public boolean isFocusTraversable() {
        // Traversable when the inherited flag is set, or when detached with focusability never set
        // explicitly, and in both cases only if enabled.
        return ((!focusableSet && detached) || traversable) && isEnabled();
    }

    public void doLayout() {
        // Width and height are adjusted before super.doLayout so children are laid out in the
        // bounded size.
        if (getLayoutSize().width < minWidth) setLayoutWidth(minWidth);
        if (getLayoutSize().height > maxHeight) {
            setLayoutHeight(maxHeight);
        }

        super.doLayout();

        // Repositions after layout because the preferred size may have changed; skipped while
        // hidden or unanchored.
        if ((container != null) && isShowing()) {
            if (offsetX == -1) positionAt(anchorPoint, anchorSize);
            else showAtRect(anchorPoint, anchorOffset, offsetX, offsetY);
        }
    }

    protected Component findFocusTarget() {
        Component parent = getParentContainer();
        while (parent != null) {
            if (parent instanceof ClientPanel) return parent;
            if (parent.isFocusTraversable()) return parent;
            // ContainerPanel parents are followed through getContainer rather than the AWT parent,
            // so a popup's search continues from its anchor container.
            if (parent instanceof ContainerPanel) {
                parent = ((ContainerPanel) parent).getContainer();
            } else {
                parent = parent.getParent();
            }
        }
        return null;
    }

    public boolean canTakeFocus() {
        return isFocusTraversable();
    }

    public void onFocusChange(Component focusComp) {
        offsetX = -1;
        offsetY = -1;
        Component target = null;
        // With no component given, the focus manager's current owner is used.
        if (focusComp == null) focusComp = getFocusManager().getFocusOwner();

        if (!locked) {
            // Focus on the popup itself, or any focus while detached, is redirected to the nearest
            // focus-capable ancestor of the anchor.
            if (detached || (focusComp == this)) target = findFocusTarget();
            else target = focusComp;
        }

        if (!canTakeFocus() || (target == null) || (target == this)) {
            setVisible(false);
        } else if (isVisible() && !(getFocusManager().containsFocus(target, null))) {
            setVisible(false);
            getFocusManager().transferFocus(target, null);
        }
    }

    public void attachToLayer() {
        if (owner != null) {
            LayerManager manager = owner.getLayerManager();
            // If the layer manager is itself a Layer container not yet holding the popup, the
            // popup is moved into it from any other parent.
            if ((manager instanceof Layer) && !((Container) manager).isAncestorOf(this)) {
                Container parent = getParent();
                if ((parent != null) && (parent != manager)) parent.remove(this);
                ((Layer) manager).add(this, null, 0);
            }
            manager.addToLayer(this, LayerManager.POPUP_LAYER, 0);
        }
    }

    public void detachFromLayer() {
        if (owner != null) owner.getLayerManager().removeFromLayer(this);
    }

    private Point computePosition(Rectangle position, int linkAlignment) {

        Point p = new Point(0, 0);

        if (position == null) return p;

        // Re-resolves the owner from the current container; the owner must be non-null below, so
        // the anchor must sit inside a Workspace.
        setParentContainer(getParentContainer());

        Rectangle screenRect = owner.getLayerManager().getBounds();

        int sW = screenRect.width;
        int sH = screenRect.height;

        // Subtracting the layer's screen location converts screen coordinates into layer
        // coordinates.
        Point screenOffset = owner.getLayerManager().getLocationOnScreen();

        Point offset = new Point(position.x, position.y);
        Dimension size = new Dimension(position.width, position.height);

        // The popup is placed in the layer before its preferred size is read.
        attachToLayer();

        Dimension d = getPreferredSize();
        // alignments 0 and 8 open below the anchor, all others to its right
        if ((linkAlignment == 0) || (linkAlignment == 8)) {
            p.x = offset.x - screenOffset.x;
            p.y = offset.y - screenOffset.y + size.height;
        } else {
            p.x = offset.x - screenOffset.x + size.width;
            p.y = offset.y - screenOffset.y;
        }

        if (linkAlignment == 8) p.y += 20;

        // E.g. layer width 800, p.x 700 and popup width 200 overflow to 900, so the popup moves to
        // the anchor's left edge minus its width.
        if ((linkAlignment == 5) && ((p.x + d.width) > sW)) {
            p.x = offset.x - d.width - screenOffset.x;
        }

        // Below-opening popups that run past the bottom flip above the anchor.
        if (((linkAlignment == 0) || (linkAlignment == 8)) && ((p.y + d.height) > sH)) {
            p.y = offset.y - d.height - screenOffset.y;
        }

        // Right and bottom are clamped before left and top, so a popup larger than the layer sits
        // at 0, e.g. width 400 in a 300-wide layer gives -100, then 0.
        if ((p.x + d.width) > sW) p.x = sW - d.width;
        if (p.x < 0) p.x = 0;
        if ((p.y + d.height) > sH) p.y = sH - d.height;
        if (p.y < 0) p.y = 0;

        // Subclass hook for final changes after clamping.
        adjustPosition(p, d, sW, sH);

        return p;
    }

    protected void adjustPosition(Point p, Dimension d, int sW, int sH) {
    }

    private Point computePositionAt(Point p, Dimension size, int linkAlignment) {
        // A rectangle with the anchor's full size, so opening below adds its height and opening
        // right adds its width.
        Rectangle r = new Rectangle(p.x, p.y, size.width, size.height);
        return computePosition(r, linkAlignment);
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
    }
}
