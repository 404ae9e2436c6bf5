/*
 * Hosts one scrolled view inside a Viewport, with optional row and column header viewports, two
 * scroll bars and two corner panels, all placed by ScrollLayout under string constraints. The
 * constructor builds these parts in a fixed order, puts the content into the viewport and
 * registers the pane with a ScrollBinding from the session's binding context. Mouse-wheel support
 * works through reflection. setWheelEnabled turns the wheel event mask on or off as the vertical
 * bar is shown, hidden, attached or detached, and processEvent turns each wheel event into a
 * ScrollWheelTask queued on the context dispatcher. Input and focus requests go on to the view
 * when it can take focus.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * basic scroll pane implementation
 *
 */
public class ScrollPane extends ContainerPanel implements ComponentListener {
    /**
     * Default step sizes; the constructor replaces both with its arguments.
     */
    private int horizontalIncrement = 20;
    private int verticalIncrement = 30;
    /**
     * When false, forwardInput drops mouse events that land inside a scroll bar instead of moving
     * focus to the view.
     */
    private boolean focusOnMouse = true;
    private boolean scrollEnabled = true;

    private ContainerPanel lowerRightCorner;
    private ContainerPanel upperRightCorner;
    private Viewport viewport;
    private Viewport rowHeader;
    protected Viewport columnHeader;
    private ViewportMetrics horizontalScrollBar;
    private ViewportMetrics verticalScrollBar;
    private ScrollBinding binding;
    private boolean pinned = false;
    /**
     * Static, so one reflection failure in any pane turns the wheel off for every pane in the JVM,
     * and a JVM older than 1.4 sets it false on the first call.
     */
    private static boolean wheelSupported = true;
    private boolean busy = false;
    /**
     * Records whether this pane last enabled the wheel mask, so addNotify and removeNotify only
     * toggle it when needed.
     */
    private boolean wheelEnabled = false;
    boolean layoutPending;

    // class caches for the reflection used on pre 1.4 platforms
    static Class awtEventClass;
    static Class mouseEventClass;

    public ScrollPane(ClientContext clientSession, Component content, int horizontalIncrement, int verticalIncrement) {
        super(clientSession);
        // Installed first: setLayout accepts only a ScrollLayout or null, and the add calls below
        // rely on its string constraints.
        setLayout(new ScrollLayout());
        // Wheel support is probed before any child exists; on a JVM without it, wheelSupported
        // stays false from here on.
        setWheelEnabled(true);
        setHorizontalIncrement(horizontalIncrement);
        setVerticalIncrement(verticalIncrement);
        // The viewport must exist before content is added, because addToViewport and addImpl send
        // unconstrained components to it.
        setViewport(createViewport());
        setVerticalScrollBar(createVerticalScrollBar());
        setHorizontalScrollBar(createHorizontalScrollBar());

        lowerRightCorner = new ContainerPanel(clientSession);
        upperRightCorner = new ContainerPanel(clientSession);

        add(lowerRightCorner, "LOWER_RIGHT_CORNER");
        add(upperRightCorner, "UPPER_RIGHT_CORNER");

        // Only the upper-right corner gets a border: gray on all sides, with width 1 on the fourth
        // side only.
        upperRightCorner.getBorder().setColors(new Color[]{Color.gray, Color.gray, Color.gray, Color.gray});
        upperRightCorner.getBorder().setWidths(new int[]{0, 0, 0, 1});

        if (null != content) {
            addToViewport(content);
        }

        // The cast requires the context's session to be a ClientSessionImpl; any other session
        // type fails here with a ClassCastException.
        binding = new ScrollBinding(((ClientSessionImpl) clientSession.getSession()).getBindingContext());
        binding.register(this);
    }

    public void setScrollEnabled(boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;
    }

    public boolean isScrollEnabled() {
        return this.scrollEnabled;
    }

    public void setBusy(boolean flag) {
        busy = flag;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Falls back to the pane itself when there is no view or the view cannot take focus.
     */
    protected Component getFocusTarget() {
        Component target = getViewport().getView();
        if (target != null && target.isFocusTraversable()) {
            return target;
        }

        return this;
    }

    public void forwardInput(InputEvent event) {
        if (isScrollbarEvent(event) && !isFocusOnMouse()) {
            // mouse events on the scrollbars move no focus unless focus follows the mouse
            return;
        }

        // A focus-traversable view takes the event: a ContainerPanel view passes it down its own
        // chain, and any other component just requests focus; otherwise the pane handles it as a
        // plain panel.
        Component focusTarget = getViewport().getView();
        if (focusTarget != null && focusTarget.isFocusTraversable()) {
            if (focusTarget instanceof ContainerPanel) {
                ((ContainerPanel) focusTarget).forwardInput(event);
            } else {
                focusTarget.requestFocus();
            }
        } else {
            super.forwardInput(event);
        }
    }

    /**
     * True only for mouse events whose source lies inside either scroll bar; key events always
     * give false.
     */
    protected boolean isScrollbarEvent(InputEvent event) {
        boolean scrollbarEvent = false;
        if (event instanceof MouseEvent) {
            Component source = (Component) event.getSource();
            Container hSB = getHorizontalScrollBar();
            Container vSB = getVerticalScrollBar();
            if (hSB.isAncestorOf(source) || vSB.isAncestorOf(source)) {
                scrollbarEvent = true;
            }
        }

        return scrollbarEvent;
    }

    /**
     * Any other manager is dropped without an error.
     */
    public void setLayout(LayoutManager mgr) {
        // we override this method so that no one can override the scrollpane layout
        if (mgr == null || mgr instanceof ScrollLayout) {
            super.setLayout(mgr);
        }
    }

    /**
     * Only records that a layout is wanted; nothing is laid out here.
     */
    public void requestLayout() {
        layoutPending = true;
    }

    public void setPinned(boolean state) {
        pinned = state;
    }

    public boolean isPinned() {
        return pinned;
    }

    public int getVerticalIncrement() {
        return verticalIncrement;
    }

    public int getHorizontalIncrement() {
        return horizontalIncrement;
    }

    public void setHorizontalIncrement(int horizontalIncrement) {
        this.horizontalIncrement = horizontalIncrement;
        invalidateLayout();
    }

    /**
     * Scrolls so that a component nested anywhere inside the view becomes visible. Its bounds are
     * moved into view coordinates by adding each ancestor's offset up to the view's direct child,
     * then shifted by the view position. Example: a field at (5,5) in a panel at (100,200) that
     * sits in the view, with view position (0,150), gives (105,55).
     */
    public void scrollToComponent(Component focusedComponent) {
        if (!isAncestorOf(focusedComponent)) {
            return;
        }

        Rectangle vRect = focusedComponent.getBounds();

        // The view itself needs no scrolling.
        if (focusedComponent == getViewport().getView()) {
            return;
        }

        while (focusedComponent.getParent() != getViewport().getView()) {
            focusedComponent = focusedComponent.getParent();
            // Reaching the top of the tree without meeting the view ends the walk with no scroll.
            if (focusedComponent == null) {
                return;
            }
            Rectangle r1 = focusedComponent.getBounds();
            vRect.x += r1.x;
            vRect.y += r1.y;
        }

        vRect.x -= getViewport().getViewPosition().x;
        vRect.y -= getViewport().getViewPosition().y;

        showRect(vRect);
    }


    /**
     * The same rectangle goes to the row and column headers so they stay aligned with the main
     * viewport.
     */
    public void showRect(Rectangle vRect) {
        getViewport().scrollRectToVisible(vRect);
        if (getRowHeader() != null) {
            getRowHeader().scrollRectToVisible(vRect);
        }
        if (getColumnHeader() != null) {
            getColumnHeader().scrollRectToVisible(vRect);
        }
    }


    public void setVerticalIncrement(int verticalIncrement) {
        this.verticalIncrement = verticalIncrement;
        Viewport newView = getViewport();
        invalidateLayout();
    }

    public boolean isFocusOnMouse() {
        return focusOnMouse;
    }

    public void setFocusOnMouse(boolean focusOnMouse) {
        this.focusOnMouse = focusOnMouse;
    }

    /**
     * Enables or disables AWT mouse-wheel events by reading AWTEvent.MOUSE_WHEEL_EVENT_MASK
     * reflectively. On a JVM before 1.4, or after any reflection failure, it only clears
     * wheelSupported and leaves the mask untouched.
     */
    private void setWheelEnabled(boolean enabled) {
        // uses reflection so that it works on pre 1.4 as well
        if (wheelSupported && PlatformInfo.isJvmPlus("1.4")) {
            try {
                wheelEnabled = enabled;

                Class cl = awtEventClass;
                if (awtEventClass == null) {
                    awtEventClass = cl = loadClass("java.awt.AWTEvent");
                }

                Field f = cl.getField("MOUSE_WHEEL_EVENT_MASK");

                cl = awtEventClass;
                if (awtEventClass == null) {
                    awtEventClass = cl = loadClass("java.awt.AWTEvent");
                }

                // The field is static, so the object passed to getLong is ignored.
                long mask = f.getLong(cl);
                if (enabled) {
                    enableEvents(mask);
                } else {
                    disableEvents(mask);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                wheelSupported = false;
            }
        } else {
            wheelSupported = false;
        }
    }

    /**
     * Recognises wheel events by comparing the event id with MouseEvent.MOUSE_WHEEL, read
     * reflectively; every event, wheel or not, still reaches super.processEvent at the end.
     */
    protected void processEvent(AWTEvent evt) {
        // supports the mouse wheel through reflection
        // so we can run with pre 1.4
        if (!wheelSupported) {
            super.processEvent(evt);
            return;
        }

        if (evt instanceof MouseEvent) {
            try {
                Class cls = mouseEventClass;
                if (mouseEventClass == null) {
                    mouseEventClass = cls = loadClass("java.awt.event.MouseEvent");
                }
                Field f = cls.getField("MOUSE_WHEEL");

                cls = mouseEventClass;
                if (mouseEventClass == null) {
                    mouseEventClass = cls = loadClass("java.awt.event.MouseEvent");
                }

                int eventId = f.getInt(cls);

                if (evt.getID() == eventId) {
                    if (getContext().isEnabledChecked() && (!getContext().isEnabledChecked() || !isEnabled())) {
                        // the wheel is ignored on a disabled pane when the context checks the enabled state
                    } else {
                        ContainerPanel focused = getFocusHandler().getFocusedPanel();
                        // The wheel scrolls this pane only when no panel has focus or when the
                        // focused panel owns this pane.
                        if (focused == null || focused.isOwnerOf(this)) {
                            Method m = evt.getClass().getMethod("getWheelRotation", null);
                            Integer clicks = (Integer) m.invoke(evt, null);

                            ViewportMetrics scrollBar = getVerticalScrollBar();
                            // Each wheel click moves four units: 3 clicks with a unit increment of
                            // 10 give 120, and an upward rotation gives a negative value.
                            int value = clicks.intValue() * 4 * scrollBar.getUnitIncrement();

                            Runnable r = new ScrollWheelTask(this, scrollBar, value);
                            // The scroll is queued on the dispatcher rather than run inside event
                            // processing.
                            getContext().getDispatcher().invokeLater(r);
                        }
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                wheelSupported = false;
            }
        }

        super.processEvent(evt);
    }

    public ViewportMetrics createHorizontalScrollBar() {
        return new ScrollBar(this, getContext(), 1);
    }

    public ViewportMetrics getHorizontalScrollBar() {
        return horizontalScrollBar;
    }

    private void setHorizontalScrollBar(ViewportMetrics horizontalScrollBar) {
        this.horizontalScrollBar = horizontalScrollBar;
        // Added under the constraint that places it. Unlike the vertical bar it gets no component
        // listener, so showing or hiding it does not affect the wheel.
        add(horizontalScrollBar, "HORIZONTAL_SCROLLBAR");
        invalidateLayout();
        repaint();
    }

    public ViewportMetrics createVerticalScrollBar() {
        return new ScrollBar(this, getContext(), 2);
    }


    public ViewportMetrics getVerticalScrollBar() {
        return verticalScrollBar;
    }

    public void setVerticalScrollBar(ViewportMetrics verticalScrollBar) {
        this.verticalScrollBar = verticalScrollBar;
        add(verticalScrollBar, "VERTICAL_SCROLLBAR");
        // The pane listens to this bar so that hiding or showing it turns the wheel off or on.
        verticalScrollBar.addComponentListener(this);
        invalidateLayout();
        repaint();
    }

    // comp listener (to control wheel functionality)
    public void componentHidden(ComponentEvent e) {
        if (e.getSource() == verticalScrollBar) {
            setWheelEnabled(false);
        }
    }

    public void componentShown(ComponentEvent e) {
        if (e.getSource() == verticalScrollBar) {
            setWheelEnabled(true);
        }

    }

    public void componentResized(ComponentEvent e) {
    }

    public void componentMoved(ComponentEvent e) {
    }

    protected Viewport createViewport() {
        return new Viewport(getContext());
    }

    public Viewport getViewport() {
        return viewport;
    }

    /**
     * A null viewport is stored without being added.
     */
    public void setViewport(Viewport viewport) {
        this.viewport = viewport;
        if (viewport != null) {
            add(viewport, "VIEWPORT");
        }
        invalidateLayout();
        repaint();
    }

    /**
     * Creates a viewport on demand, so content can be placed even after setViewport(null).
     */
    public void addToViewport(Component component) {
        if (getViewport() == null) {
            setViewport(createViewport());
        }

        getViewport().setView(component);
    }

    public Viewport getRowHeader() {
        return rowHeader;
    }

    /**
     * Passing null removes the previous header component from the pane.
     */
    public void setRowHeader(Viewport rowHeader) {
        Viewport old = getRowHeader();
        this.rowHeader = rowHeader;
        if (rowHeader != null) {
            add(rowHeader, "ROW_HEADER");
        } else if (old != null) {
            remove(old);
        }

        invalidateLayout();
        repaint();
    }

    public void addRowHeaderView(Component rowHeaderView) {
        if (getRowHeader() == null) {
            setRowHeader(createViewport());
        }
        getRowHeader().setView(rowHeaderView);
    }

    public Viewport getColumnHeader() {
        return columnHeader;
    }

    public void setColumnHeader(Viewport columnHeader) {
        Viewport old = getColumnHeader();
        this.columnHeader = columnHeader;
        if (columnHeader != null) {
            add(columnHeader, "COLUMN_HEADER");
        } else if (old != null) {
            remove(old);
        }

        invalidateLayout();
        repaint();
    }

    public void addColumnHeaderView(Component columnHeaderView) {
        if (getColumnHeader() == null) {
            setColumnHeader(createViewport());
        }
        getColumnHeader().setView(columnHeaderView);
    }


    /**
     * An add with no constraints does not create a child of the pane: the component becomes the
     * viewport's view, or is dropped when there is no viewport. Constrained adds go to the
     * container as usual, under the tree lock.
     */
    protected void addImpl(Component comp,
                           Object constraints,
                           int index) {

        synchronized (getTreeLock()) {
            if (constraints == null) {
                if (viewport != null) {
                    viewport.setView(comp);
                }
            } else {
                super.addImpl(comp, constraints, index);
            }
        }
    }

    // conditional scrollwheel notification
    public void addNotify() {
        // The wheel is turned back on at attach time only when the vertical bar exists and is
        // visible.
        if (!wheelEnabled && verticalScrollBar != null && verticalScrollBar.isVisible()) {
            setWheelEnabled(true);
        }

        super.addNotify();
    }

    public void removeNotify() {
        // Detaching turns the wheel mask off, so a removed pane gets no wheel events.
        if (wheelEnabled) {
            setWheelEnabled(false);
        }

        super.removeNotify();
    }

    /**
     * Passes the enabled state on to an EditHost view so its editing follows the pane.
     */
    public void setEnabledState(boolean enabled) {
        super.setEnabledState(enabled);
        if (getViewport() != null) {
            Component component = getViewport().getView();
            if (component instanceof EditHost) {
                ((EditHost) component).setEditEnabled(enabled);
            }
        }
    }

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, so it passes through callers'
     * catch (Exception) blocks.
     */
    static Class loadClass(String cls) {
        try {
            return Class.forName(cls);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }
}
