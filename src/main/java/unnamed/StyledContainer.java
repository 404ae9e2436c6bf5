/*
 * A lightweight AWT container that adds a styled widget model on top of the platform component.
 * The model covers font, background, border and cursor values inherited through StyledContainer
 * parents, a bit mask of interaction states reported to listeners later through the context's
 * update queue, and its own focus and activation tracking in place of AWT focus. The constructor
 * registers each instance with the client context's services and makes it a listener of its own
 * mouse, key and focus events. addChildWidget then routes a child's input here, where
 * forwardMouseEvent and forwardKeyEvent re-issue it in this container's coordinates. reshape keeps
 * the size in layoutBounds, which getX, getWidth and repaint read back; painting runs background,
 * border, overlay and lightweight children in that order, optionally into an offscreen image.
 * Static helpers draw beveled borders, fill rounded backgrounds, adjust colors and enable
 * antialiasing through reflection, which is skipped on 1.1 runtimes.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.ClientContext;
import com.obnonor.util.PlatformInfo;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.peer.LightweightPeer;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class StyledContainer extends Container implements MouseListener, MouseMotionListener, KeyListener, Paintable, ActiveFocusListener {
    private PropertyChangeSupport propertyChangeSupport;
    /**
     * Explicit preferred width; -1 means unset, and getPreferredSize only honours values above
     * zero, so zero also falls through to the layout.
     */
    protected int prefWidth = -1;
    protected int prefHeight = -1;
    /**
     * Cached result of getPreferredSize, reused only while the container is valid.
     */
    protected Dimension preferredSize = null;
    /**
     * Tab order: an explicit index other than -1 wins over the default index in getTabIndex.
     */
    private int explicitTabIndex = -1;
    private int defaultTabIndex = -1;
    /**
     * Either a Color, a ColorGradient, StyleRule.LOCK or null; null and LOCK both defer to the
     * parent in getBackground.
     */
    private Object backgroundValue;
    private Color foregroundColor;
    /**
     * Bounds last applied through reshape; getX, getY, getWidth, getHeight, repaint and painting
     * read this instead of the AWT bounds.
     */
    protected Rectangle layoutBounds = new Rectangle(0, 0, 0, 0);
    private String tooltipText;
    protected ElementEditor popupMenu;
    /**
     * The primary-button press that may start a drag; it is set once per press and cleared on
     * release or by prepare.
     */
    protected MouseEvent pressEvent = null;
    private boolean dragArmed = false;
    private boolean dropTargetEnabled = false;
    private boolean busy = false;
    /**
     * Interaction state bits sent to StateListeners: 2 while the primary button is down, 4 while
     * the pointer is inside, 8 while disabled, 16 from setHoverState, 32 while active, 64 from
     * setSelectedState.
     */
    private int stateFlags = 1;
    /**
     * Listeners for stateFlags changes; addStateListener skips duplicates.
     */
    private Vector stateListeners = new Vector(1);
    protected boolean focusable = false;
    private boolean printing;
    private Cursor cursorValue;
    /**
     * Font overrides: a null name or -1 size inherits the parent's value. The int style fields are
     * tri-state, with -1 inheriting, 0 forcing off and 1 forcing on.
     */
    protected String fontName = null;
    protected int fontSize = -1;
    protected int fontUnderlined = -1;
    protected int fontBold = -1;
    protected int fontStrikeThrough = -1;
    protected int fontItalic = -1;
    private Image backgroundImage = null;
    /**
     * Both disabled flags are read by the add methods to decide whether a listener also goes into
     * the AWT chain; the Vectors below always keep the full list so the chain can be rebuilt.
     */
    private boolean mouseListenersDisabled = false;
    private boolean motionListenersDisabled = false;
    private AttributeDefaults boxModel;
    protected ElementEditor contextMenu;
    private Vector mouseListeners = new Vector();
    private Vector activeFocusListeners = new Vector();
    private Vector mouseMotionListeners = new Vector();
    private Vector dragListeners = new Vector();
    private Vector contextMenuListeners = new Vector();
    private DropTargetHandler dropTarget = null;
    /**
     * Set when requestFocus arrives before a peer exists; addNotify replays the request once the
     * peer is created.
     */
    protected boolean focusPending = false;
    private boolean active = false;
    /**
     * Children registered through addChildWidget, created on first use; forwardMouseEvent and
     * forwardKeyEvent accept events only from these sources.
     */
    private Vector childWidgets = null;
    private ClientContext appContext = null;
    private Object[] bundle;
    private String bundleName;
    private Locale locale;
    private String localeName;
    /**
     * True while addNotify refreshes the font, so applyFont does not walk children or schedule
     * refresh and repaint during that step.
     */
    protected boolean adding;
    /**
     * When true, reshape runs even if the bounds are unchanged; reshape resets it to false
     * afterwards.
     */
    protected boolean reshaping;
    protected int lastKeyCode = -1;
    protected StyledContainer parentWidget = null;
    /**
     * Reflection handle for processComponentStateEventProxy, shared by all instances and looked up
     * on the first scheduled state event.
     */
    private static Method stateEventMethod = null;
    private boolean stateEventsSuppressed = false;
    /**
     * The FocusHandler listeners are tracked separately so the add methods can keep them
     * registered after every other listener.
     */
    private MouseListener primaryMouseListener;
    private KeyListener primaryKeyListener;
    private Color fillColor = null;
    private Font fontObject;
    private Image offscreenImage = null;
    /**
     * Reflection cache for setFocusTraversalKeysEnabled; focusKeysInitialized makes the lookup
     * happen once per process, and the handle stays null when the method does not exist.
     */
    private static Method focusKeysMethod = null;
    private static boolean focusKeysInitialized = false;
    /**
     * Cleared permanently the first time antialiasing setup or invocation fails, after which
     * enableAntialiasing returns false at once.
     */
    private static boolean antialiasSupported = true;
    private static Method setRenderingHintMethod;
    private static Object keyAntialiasingHint;
    private static Object antialiasOnValue;
    private static Object antialiasOffValue;
    static Class objectClass;

    /**
     * The context must be stored first, because getMainService and getEventManager read it in the
     * next two lines.
     */
    public StyledContainer(ClientContext context) {
        this.appContext = context;
        this.getMainService().registerComponent(this);
        this.getEventManager().addListeners(this);
        context.getEventRouter().registerTarget(this);
        // The container listens to its own events so the same handlers also see events forwarded
        // from children; the handlers tell the two apart by comparing the event source with this.
        this.addMouseListener(this);
        this.addActiveFocusListener(this);
        this.addKeyListener(this);
        this.addMouseMotionListener(this);
        this.propertyChangeSupport = new PropertyChangeSupport(this);
        // Runs after the listeners are attached; on runtimes that have
        // setFocusTraversalKeysEnabled it is called with false.
        this.initFocusTraversalKeys();
        // The box model receives this container; insets, corner radii and border painting are all
        // read from it later.
        this.boxModel = new AttributeDefaults(this);
        // A null cursor goes through the platform-specific branches of setCursor, which may
        // install the default cursor.
        this.setCursor(null);
        this.reshaping = false;
        this.adding = false;
    }

    public ClientContext getContext() {
        return this.appContext;
    }

    public ServiceClient getMainService() {
        return this.appContext.getServiceClient();
    }

    public FocusHandler getEventManager() {
        return this.appContext.getPanelHost();
    }

    public void setParentWidget(StyledContainer parent) {
        this.parentWidget = parent;
    }

    public StyledContainer getParentWidget() {
        return this.parentWidget;
    }

    /**
     * Wires a child so its input reaches this container. This container becomes a mouse and motion
     * listener of the child. The child's own key listener is removed and added back after this
     * container's, so both stay registered with this one first. The event manager's listeners are
     * taken off the child. The child is also registered with the service client and event router,
     * then remembered in childWidgets, where the forward methods look for it.
     */
    public void addChildWidget(StyledContainer child) {
        child.addMouseListener(this);
        child.addMouseMotionListener(this);
        child.removeKeyListener(child);
        child.addKeyListener(this);
        child.addKeyListener(child);
        this.getEventManager().removeListeners(child);
        this.getContext().getServiceClient().registerChildComponent(child);
        this.getContext().getEventRouter().registerChildTarget(child);
        if (this.childWidgets == null) {
            this.childWidgets = new Vector();
        }
        this.childWidgets.addElement(child);
    }

    /**
     * Undoes only the listener wiring and the childWidgets entry; the service and router
     * registrations from addChildWidget are left in place.
     */
    public void removeChildWidget(StyledContainer child) {
        child.removeMouseListener(this);
        child.removeMouseMotionListener(this);
        child.removeKeyListener(this);
        if (this.childWidgets != null) {
            this.childWidgets.removeElement(child);
        }
    }

    public void addPropertyListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.addPropertyChangeListener(listener);
    }

    public void removePropertyListener(PropertyChangeListener listener) {
        this.propertyChangeSupport.removePropertyChangeListener(listener);
    }

    /**
     * PropertyChangeSupport sends no event when old and new values are equal and non-null.
     */
    protected void firePropertyChangeEvent(String name, Object oldValue, Object newValue) {
        this.propertyChangeSupport.firePropertyChange(name, oldValue, newValue);
    }

    /**
     * Duplicate registrations are ignored, so a listener is called once per state event.
     */
    public void addStateListener(StateListener listener) {
        if (this.stateListeners.contains(listener)) {
            return;
        }
        this.stateListeners.addElement(listener);
    }

    public void removeStateListener(StateListener listener) {
        this.stateListeners.removeElement(listener);
    }

    /**
     * While suppressed, flag changes still update stateFlags but schedule no event.
     */
    public void setStateEventsSuppressed(boolean suppressed) {
        this.stateEventsSuppressed = suppressed;
    }

    /**
     * Defers notification through the update queue instead of calling listeners directly.
     * Listeners therefore read getStateFlags at delivery time, so several quick changes may be
     * seen as their final combined value. A failed reflection lookup is only printed, and the
     * queue is still called with the cached handle.
     */
    protected void scheduleStateEvent() {
        if (this.stateEventsSuppressed) {
            return;
        }
        try {
            if (stateEventMethod == null) {
                // The handle is looked up on the runtime class and then cached statically, so
                // later instances of other subclasses reuse the first lookup.
                stateEventMethod = this.getClass().getMethod("processComponentStateEventProxy", null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.getContext().getUpdateQueue().invokeLater(this, stateEventMethod, null);
    }

    /**
     * Public so the update queue can call it by reflection; each listener receives this container
     * and the current flags.
     */
    public void processComponentStateEventProxy() {
        if (this.stateListeners == null) {
            return;
        }
        for (int index = 0; index < this.stateListeners.size(); ++index) {
            ((StateListener)this.stateListeners.elementAt(index)).stateChanged(this, this.getStateFlags());
        }
    }

    /**
     * Adds under the Vector's monitor so the contains check and the add form one step; repeats are
     * ignored.
     */
    public void addDragListener(DragDropListener listener) {
        Vector vector = this.dragListeners;
        synchronized (vector) {
            if (this.dragListeners.contains(listener)) {
                return;
            }
            this.dragListeners.addElement(listener);
        }
    }

    public void removeDragListener(DragDropListener listener) {
        Vector vector = this.dragListeners;
        synchronized (vector) {
            this.dragListeners.removeElement(listener);
        }
    }

    /**
     * Returns the live drag listener Vector itself, so callers see later additions and removals.
     */
    public Vector getItems() {
        return this.dragListeners;
    }

    /**
     * Offers an external drag entering at point to every listener. No listener is skipped once one
     * accepts, and the result is true if at least one returned true. An empty list gives false.
     */
    protected boolean fireExternalDragEnter(Point point, DropTargetDragEvent event) {
        if (this.dragListeners == null) {
            return false;
        }
        boolean result = false;
        for (int index = 0; index < this.dragListeners.size(); ++index) {
            if (!((DragDropListener)this.dragListeners.elementAt(index)).onExternalDragEnter(this, point.x, point.y, event)) continue;
            result = true;
        }
        return result;
    }

    /**
     * Every registered listener receives the drop at the given point; none of them can stop the
     * others.
     */
    protected void fireExternalDrop(Point point, DropTargetDropEvent event) {
        if (this.dragListeners == null) {
            return;
        }
        for (int index = 0; index < this.dragListeners.size(); ++index) {
            ((DragDropListener)this.dragListeners.elementAt(index)).onExternalDrop(this, point.x, point.y, event);
        }
    }

    public void addContextMenuListener(ContextMenuListener listener) {
        Vector vector = this.contextMenuListeners;
        synchronized (vector) {
            if (this.contextMenuListeners.contains(listener)) {
                return;
            }
            this.contextMenuListeners.addElement(listener);
        }
    }

    public void removeContextMenuListener(ContextMenuListener listener) {
        Vector vector = this.contextMenuListeners;
        synchronized (vector) {
            this.contextMenuListeners.removeElement(listener);
        }
    }

    /**
     * Listeners run before showContextMenu looks at the menu, so they can fill or change it first.
     */
    protected void fireContextMenu(ElementEditor menu) {
        for (int index = 0; index < this.contextMenuListeners.size(); ++index) {
            ((ContextMenuListener)this.contextMenuListeners.elementAt(index)).onContextMenu(this, menu);
        }
    }

    public void addActiveFocusListener(ActiveFocusListener listener) {
        if (this.activeFocusListeners.contains(listener)) {
            return;
        }
        this.activeFocusListeners.addElement(listener);
    }

    public void removeActiveFocusListener(ActiveFocusListener listener) {
        this.activeFocusListeners.removeElement(listener);
    }

    /**
     * The event id selects the callback: FOCUS_GAINED calls activeFocusGained on each listener,
     * and any other id calls activeFocusLost.
     */
    public void fireActiveFocusChange(ActiveFocusEvent event) {
        for (int index = 0; index < this.activeFocusListeners.size(); ++index) {
            if (event.getID() == FocusEvent.FOCUS_GAINED) {
                ((ActiveFocusListener)this.activeFocusListeners.elementAt(index)).activeFocusGained(event);
                continue;
            }
            ((ActiveFocusListener)this.activeFocusListeners.elementAt(index)).activeFocusLost(event);
        }
    }

    /**
     * Same dispatch as fireActiveFocusChange, but for the active state: FOCUS_GAINED calls
     * activeGained and anything else calls activeLost.
     */
    protected void fireActiveChange(ActiveFocusEvent event) {
        for (int index = 0; index < this.activeFocusListeners.size(); ++index) {
            if (event.getID() == FocusEvent.FOCUS_GAINED) {
                ((ActiveFocusListener)this.activeFocusListeners.elementAt(index)).activeGained(event);
                continue;
            }
            ((ActiveFocusListener)this.activeFocusListeners.elementAt(index)).activeLost(event);
        }
    }

    /**
     * A veto: listeners are asked in order, and the first one that returns false stops the loop
     * and makes the result false. An empty list gives true.
     */
    protected boolean fireBeforeActiveFocusLost(ActiveFocusEvent event) {
        for (int index = 0; index < this.activeFocusListeners.size(); ++index) {
            if (((ActiveFocusListener)this.activeFocusListeners.elementAt(index)).beforeActiveFocusLost(event)) continue;
            return false;
        }
        return true;
    }

    /**
     * The Vector always records the listener, but it joins the AWT chain only while motion
     * listeners are not disabled; setMotionListenersEnabled later rebuilds the chain from the
     * Vector.
     */
    public void addMouseMotionListener(MouseMotionListener listener) {
        Vector vector = this.mouseMotionListeners;
        synchronized (vector) {
            if (!this.mouseMotionListeners.contains(listener)) {
                this.mouseMotionListeners.addElement(listener);
            }
            if (!this.motionListenersDisabled) {
                super.addMouseMotionListener(listener);
            }
        }
    }

    public void removeMouseMotionListener(MouseMotionListener listener) {
        Vector vector = this.mouseMotionListeners;
        synchronized (vector) {
            this.mouseMotionListeners.removeElement(listener);
            super.removeMouseMotionListener(listener);
        }
    }

    /**
     * Duplicates are skipped, so the Vector and the AWT chain each hold a listener at most once
     * through this path.
     */
    private void addMouseListenerInternal(MouseListener listener) {
        if (this.mouseListeners.contains(listener)) {
            return;
        }
        this.mouseListeners.addElement(listener);
        if (!this.mouseListenersDisabled) {
            super.addMouseListener(listener);
        }
    }

    private void removeMouseListenerInternal(MouseListener listener) {
        this.mouseListeners.removeElement(listener);
        super.removeMouseListener(listener);
    }

    /**
     * Keeps a FocusHandler listener registered after all others. Adding an ordinary listener while
     * a primary exists first removes the primary, adds the new one, then adds the primary back.
     * Adding a FocusHandler only records it as the primary, and a later FocusHandler replaces the
     * reference.
     */
    public void addMouseListener(MouseListener listener) {
        Vector vector = this.mouseListeners;
        synchronized (vector) {
            boolean isPrimary = listener instanceof FocusHandler;
            boolean firePrimary = this.primaryMouseListener != null && !isPrimary;
            if (firePrimary) {
                this.removeMouseListenerInternal(this.primaryMouseListener);
            }
            this.addMouseListenerInternal(listener);
            if (firePrimary) {
                this.addMouseListenerInternal(this.primaryMouseListener);
            }
            if (isPrimary) {
                this.primaryMouseListener = listener;
            }
        }
    }

    public void removeMouseListener(MouseListener listener) {
        Vector vector = this.mouseListeners;
        synchronized (vector) {
            if (listener instanceof FocusHandler) {
                this.primaryMouseListener = null;
            }
            this.removeMouseListenerInternal(listener);
        }
    }

    /**
     * Same ordering rule as addMouseListener, applied directly to the AWT key chain: an existing
     * FocusHandler is taken off and re-added after the new listener.
     */
    public void addKeyListener(KeyListener listener) {
        Vector vector = this.mouseListeners;
        synchronized (vector) {
            boolean isPrimary = listener instanceof FocusHandler;
            boolean firePrimary = this.primaryKeyListener != null && !isPrimary;
            if (firePrimary) {
                super.removeKeyListener(this.primaryKeyListener);
            }
            super.addKeyListener(listener);
            if (firePrimary) {
                super.addKeyListener(this.primaryKeyListener);
            }
            if (isPrimary) {
                this.primaryKeyListener = listener;
            }
        }
    }

    /**
     * Removing a FocusHandler forgets the primary, so the next ordinary add does not move it.
     */
    public void removeKeyListener(KeyListener listener) {
        if (listener instanceof FocusHandler) {
            this.primaryKeyListener = null;
        }
        super.removeKeyListener(listener);
    }

    public DragOutline hitTest(int x, int y) {
        return null;
    }

    /**
     * A ContainerAware layout receives a back-reference to this container after the AWT layout is
     * installed.
     */
    public void setLayout(LayoutManager manager) {
        super.setLayout(manager);
        if (manager instanceof ContainerAware) {
            ((ContainerAware)manager).setContainer(this);
        }
    }

    public void setFillColor(Color color) {
        this.fillColor = color;
    }

    /**
     * Walks up through StyledContainer parents until one has a fill color set; it gives null when
     * the chain ends at another kind of container or at the top.
     */
    public Color getEffectiveFillColor() {
        if (this.fillColor != null) {
            return this.fillColor;
        }
        Container parent = this.getParentContainer();
        if (parent instanceof StyledContainer) {
            return ((StyledContainer)parent).getEffectiveFillColor();
        }
        return null;
    }

    public void setBackgroundImage(Image image) {
        this.backgroundImage = image;
        this.repaint();
    }

    public Image getBackgroundImage() {
        return this.backgroundImage;
    }

    public void setPopupMenu(ElementEditor menu) {
        this.popupMenu = menu;
    }

    public ElementEditor getPopupMenu() {
        return this.popupMenu;
    }

    public void setTooltipText(String text) {
        this.tooltipText = text;
    }

    public String getTooltipText() {
        return this.tooltipText;
    }

    public void setFocusable(boolean focusable) {
        this.focusable = focusable;
    }

    /**
     * All three focus queries reduce to the focusable flag combined with isEnabled, which also
     * checks the parent chain.
     */
    public boolean canTraverseFocus() {
        return this.isFocusTraversable();
    }

    public boolean isFocusTraversable() {
        return this.focusable && this.isEnabled();
    }

    public boolean isFocusable() {
        return this.isFocusTraversable();
    }

    public void setDefaultTabIndex(int index) {
        this.defaultTabIndex = index;
    }

    public void setExplicitTabIndex(int index) {
        this.explicitTabIndex = index;
    }

    /**
     * Example: default 5 and explicit -1 gives 5; setting the explicit index to 2 then gives 2.
     */
    public int getTabIndex() {
        if (this.explicitTabIndex != -1) {
            return this.explicitTabIndex;
        }
        return this.defaultTabIndex;
    }

    public boolean isBlocked() {
        return StyledContainer.isBlockedByModal(this);
    }

    /**
     * Blocked when the window holds a modal dialog that does not contain the component. The check
     * then repeats on the window's StyledContainer parent, so a block at an outer level also applies
     * here.
     */
    public static boolean isBlockedByModal(Component component) {
        ChildPeer peer = StyledContainer.findWindow(component);
        if (peer == null) {
            return false;
        }
        PopupDialog dialog = peer.getModalDialog();
        if (dialog != null && !StyledContainer.isAncestor(dialog, component)) {
            return true;
        }
        Container parent = peer.getParent();
        if (parent != null && parent instanceof StyledContainer) {
            return ((StyledContainer)parent).isBlocked();
        }
        return false;
    }

    protected Component getFocusTarget() {
        return this;
    }

    /**
     * The same checks as requestFocusWithEvent, without acting on them. It is false when not
     * traversable or when blocked by a modal. When the style-engine dialog exists, it is true only
     * for descendants of that dialog; with no such dialog it is true.
     */
    public boolean canReceiveFocus() {
        if (!this.isFocusTraversable()) {
            return false;
        }
        if (!this.isBlocked()) {
            MessageDialog dialog = this.getContext().getStyleEngine();
            boolean isDescendant = StyledContainer.isAncestor(dialog, this);
            if (dialog != null) {
                if (isDescendant) {
                    return true;
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public final void requestFocus() {
        this.requestFocusWithEvent(null);
    }

    /**
     * Without a peer, the request is only remembered in focusPending. With a peer, focus goes
     * through the manager, and only to a descendant of the style-engine dialog when that dialog is
     * present. Ancestors' pending flags are then cleared up to the first non-StyledContainer parent.
     */
    public void requestFocusWithEvent(InputEvent event) {
        FocusHandler manager;
        boolean isDescendant;
        MessageDialog dialog;
        Component parent;
        // A peer is needed before the manager can move focus; without one, focusPending is set at
        // the end and addNotify replays the request.
        if (this.getPeer() != null) {
            this.focusPending = false;
            if (!this.isFocusTraversable()) {
                return;
            }
            manager = this.getEventManager();
            if (!this.isBlocked()) {
                dialog = this.getContext().getStyleEngine();
                isDescendant = StyledContainer.isAncestor(dialog, this);
                if (dialog != null) {
                    if (isDescendant) {
                        manager.requestFocusAndNotify(this, event);
                        // On 1.2 and later, platform focus is also requested so keyboard input
                        // reaches this component; this happens only in the dialog branch.
                        if (PlatformInfo.isJvm12Plus()) {
                            super.requestFocus();
                        }
                    }
                } else {
                    manager.requestFocusAndNotify(this, event);
                }
            }
            // Stops at the first ancestor that is not a StyledContainer, so only the contiguous
            // styled chain is cleared.
            for (parent = this.getParent(); parent != null; parent = parent.getParent()) {
                if (!(parent instanceof StyledContainer)) {
                    return;
                }
                ((StyledContainer)parent).focusPending = false;
            }
            return;
        }
        this.focusPending = true;
    }

    public void setDragArmed(boolean dragArmed) {
        this.dragArmed = dragArmed;
    }

    public boolean isDragArmed() {
        return this.dragArmed;
    }

    /**
     * Only stores the flag; nothing in this container reads it except isBusy.
     */
    public void setBusy(boolean busy) {
        if (this.busy == busy) {
            return;
        }
        this.busy = busy;
    }

    /**
     * Drop handling exists only on 1.2 and later runtimes. Enabling creates a DropTargetHandler
     * for this container. Disabling drops the handler and clears the AWT drop target. Repeating
     * the current value does nothing.
     */
    public void setDropTargetEnabled(boolean enabled) {
        if (this.dropTargetEnabled == enabled) {
            return;
        }
        this.dropTargetEnabled = enabled;
        if (enabled) {
            if (PlatformInfo.isJvm12Plus()) {
                this.dropTarget = new DropTargetHandler(this);
            }
        } else if (PlatformInfo.isJvm12Plus()) {
            this.dropTarget = null;
            this.setDropTarget(null);
        }
    }

    public boolean isBusy() {
        return this.busy;
    }

    public AttributeDefaults getBoxModel() {
        return this.boxModel;
    }

    /**
     * Insets come from the box model, so layouts see the styled padding and border widths;
     * getInsets delegates here.
     */
    public Insets insets() {
        return this.getBoxModel().getInsets();
    }

    public Insets getInsets() {
        return this.insets();
    }

    public Color getForegroundColor() {
        return this.foregroundColor;
    }

    /**
     * Acts only on a real change, comparing with equals and treating null specially. Example: red
     * to an equal red returns at once, while red to null stores null. The font refresh uses false,
     * so no new Font is built, but state flags and children are refreshed.
     */
    public void setForeground(Color color) {
        if (color == null && this.foregroundColor != null || color != null && !color.equals(this.foregroundColor)) {
            this.foregroundColor = color;
            super.setForeground(color);
            this.refreshFont(false);
            this.repaint();
        }
    }

    /**
     * Size, bold, italic and name rebuild the Font through refreshFont(true), because they change
     * the Font object itself.
     */
    public void setFontSize(int size) {
        if (this.fontSize != size) {
            this.fontSize = size;
            this.refreshFont(true);
        }
    }

    public void setFontBold(int bold) {
        if (this.fontBold != bold) {
            this.fontBold = bold;
            this.refreshFont(true);
        }
    }

    /**
     * Strike-through does not change the Font object, so only a repaint is needed.
     */
    public void setFontStrikeThrough(int strikeThrough) {
        if (this.fontStrikeThrough != strikeThrough) {
            this.fontStrikeThrough = strikeThrough;
            this.repaint();
        }
    }

    public void setFontItalic(int italic) {
        if (this.fontItalic != italic) {
            this.fontItalic = italic;
            this.refreshFont(true);
        }
    }

    /**
     * Underline also leaves the Font unchanged; refreshFont(false) still refreshes children and
     * repaints.
     */
    public void setFontUnderlined(int underlined) {
        if (this.fontUnderlined != underlined) {
            this.fontUnderlined = underlined;
            this.refreshFont(false);
        }
    }

    /**
     * No equality check, unlike the other font setters: every call rebuilds the font.
     */
    public void setFontName(String name) {
        this.fontName = name;
        this.refreshFont(true);
    }

    /**
     * A change under a CardLayout parent skips the revalidate and repaint requests; that parent's
     * layout shows and hides its cards itself.
     */
    public void setVisible(boolean visible) {
        if (visible == this.isVisible()) {
            return;
        }
        super.setVisible(visible);
        if (this.getParent() != null && this.getParent().getLayout() instanceof CardLayout) {
            return;
        }
        this.requestRefresh();
        this.repaint();
    }

    public void setContextMenu(ElementEditor menu) {
        this.contextMenu = menu;
    }

    public ElementEditor getContextMenu() {
        return this.contextMenu;
    }

    /**
     * On the MS 1.1 VM, children without their own cursor are reset when this cursor is set. A
     * null cursor re-reads the inherited value under a StyledContainer parent, and uses the default
     * cursor otherwise.
     */
    public void setCursor(Cursor cursor) {
        this.cursorValue = cursor;
        if (PlatformInfo.isJvm11NS() && cursor == null) {
            super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        } else if (PlatformInfo.isJvm11MS()) {
            if (cursor != null) {
                super.setCursor(cursor);
                for (int index = 0; index < this.getComponentCount(); ++index) {
                    Object component = this.getComponent(index);
                    if (!(component instanceof StyledContainer)) continue;
                    StyledContainer child = (StyledContainer)component;
                    if (child.cursorValue != null) continue;
                    child.setCursor(null);
                }
                return;
            }
            if (this.getParent() instanceof StyledContainer) {
                super.setCursor(null);
                super.setCursor(this.getCursor());
            } else {
                super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        } else {
            super.setCursor(cursor);
        }
    }

    /**
     * On 1.1 runtimes a missing cursor falls back to the AWT parent's cursor, which may itself be
     * a StyledContainer doing the same lookup. Elsewhere null is returned as is.
     */
    public Cursor getCursor() {
        Cursor cursor = super.getCursor();
        if (cursor != null) {
            return cursor;
        }
        if (PlatformInfo.isJvm11()) {
            Component parent = this.getParent();
            if (parent != null) {
                return parent.getCursor();
            }
        }
        return cursor;
    }

    /**
     * Empty on purpose to the extent the code shows: calls that would install platform focus
     * traversal keys have no effect here.
     */
    public void setFocusTraversalKeys(int n, Set keys) {
    }

    public void setMouseEventsEnabled(boolean enabled) {
        this.setMouseListenersEnabled(enabled);
        this.setMotionListenersEnabled(enabled);
    }

    public void setMouseListenersEnabled(boolean enabled) {
        if (this.mouseListenersDisabled == enabled) {
            return;
        }
        Vector vector = this.mouseListeners;
        synchronized (vector) {
            this.mouseListenersDisabled = enabled;
            if (enabled) {
                this.disableEvents(16L);
                for (int index = 0; index < this.mouseListeners.size(); ++index) {
                    super.removeMouseListener((MouseListener)this.mouseListeners.elementAt(index));
                }
            } else {
                this.enableEvents(16L);
                for (int index = 0; index < this.mouseListeners.size(); ++index) {
                    super.addMouseListener((MouseListener)this.mouseListeners.elementAt(index));
                }
            }
        }
    }

    public void setMotionListenersEnabled(boolean enabled) {
        if (this.motionListenersDisabled == enabled) {
            return;
        }
        Vector vector = this.mouseMotionListeners;
        synchronized (vector) {
            this.motionListenersDisabled = enabled;
            if (enabled) {
                this.disableEvents(32L);
                for (int index = 0; index < this.mouseMotionListeners.size(); ++index) {
                    super.removeMouseMotionListener((MouseMotionListener)this.mouseMotionListeners.elementAt(index));
                }
            } else {
                this.enableEvents(32L);
                for (int index = 0; index < this.mouseMotionListeners.size(); ++index) {
                    super.addMouseMotionListener((MouseMotionListener)this.mouseMotionListeners.elementAt(index));
                }
            }
        }
    }

    /**
     * Compares by identity and gives -1 for null or for a component that is not a direct child.
     */
    public int indexOfChild(Component component) {
        if (component == null) {
            return -1;
        }
        for (int index = 0; index < this.getComponentCount(); ++index) {
            if (this.getComponent(index) != component) continue;
            return index;
        }
        return -1;
    }

    /**
     * Schedules a state event only when the mask really changes. Example: flags 1 plus 4 gives 5
     * and schedules; adding 4 again leaves 5, so nothing is scheduled.
     */
    protected void addStateFlags(int flags) {
        int oldFlags = this.stateFlags;
        this.stateFlags |= flags;
        if (oldFlags == this.stateFlags) {
            return;
        }
        this.scheduleStateEvent();
    }

    /**
     * Clears with the complement. Example: 7 minus 2 gives 5 and schedules; clearing 2 again
     * changes nothing.
     */
    protected void clearStateFlags(int flags) {
        int oldFlags = this.stateFlags;
        this.stateFlags &= ~flags;
        if (oldFlags == this.stateFlags) {
            return;
        }
        this.scheduleStateEvent();
    }

    protected int getStateFlags() {
        return this.stateFlags;
    }

    public void setHoverState(boolean state) {
        if (state) {
            this.addStateFlags(16);
        } else {
            this.clearStateFlags(16);
        }
    }

    public void setSelectedState(boolean state) {
        if (state) {
            this.addStateFlags(64);
        } else {
            this.clearStateFlags(64);
        }
    }

    public void mouseMoved(MouseEvent event) {
        this.forwardMouseEvent(event);
    }

    /**
     * Gives the first child of the nearest focusable LayeredPanel at or above this container, or
     * null when there is none; mouseDragged and mouseReleased use it as the drag in progress.
     */
    public DragOutline getDragHandler() {
        if (this.findScrollAncestor() == null) {
            return null;
        }
        return this.findScrollAncestor().getFirstChild();
    }

    /**
     * Only drags on this container itself start or move an outline. With a recorded press and no
     * drag in progress, an outline is created at the press point and started from the press event,
     * then moved to the current point. With a drag in progress, only its position is updated. The
     * event is then passed to forwardMouseEvent, which ignores events whose source is this
     * container.
     */
    public void mouseDragged(MouseEvent event) {
        DragOutline handler = this.getDragHandler();
        if (event.getSource() == this) {
            if (this.pressEvent != null && handler == null) {
                DragOutline outline = DragOutline.createForDrag(this, this.pressEvent.getPoint(), -1);
                outline.startDrag(this.pressEvent);
                outline.updateLocation(event.getPoint().x, event.getPoint().y);
            } else if (handler != null) {
                handler.updateLocation(event.getPoint().x, event.getPoint().y);
            }
        }
        this.forwardMouseEvent(event);
    }

    /**
     * Only events from this container itself set the inside bit 4; events from children arrive
     * here too, because this container listens to them.
     */
    public void mouseEntered(MouseEvent event) {
        if (!this.isEnabled()) {
            return;
        }
        if (event.getSource() == this) {
            this.addStateFlags(4);
        }
    }

    public void mouseExited(MouseEvent event) {
        if (!this.isEnabled()) {
            return;
        }
        if (event.getSource() == this) {
            this.clearStateFlags(4);
        }
    }

    /**
     * A consumed event is not forwarded, so a child that handled a click keeps it from being
     * re-issued here.
     */
    public void mouseClicked(MouseEvent event) {
        if (!this.isEnabled()) {
            return;
        }
        if (event.isConsumed()) {
            return;
        }
        this.forwardMouseEvent(event);
    }

    /**
     * For a press on this container: a primary button sets bit 2, a popup trigger opens the
     * context menu, and a drag-armed, showing container records the first press for mouseDragged.
     * Events from children only go on to forwardMouseEvent.
     */
    public void mousePressed(MouseEvent event) {
        if (!this.isEnabled()) {
            return;
        }
        if (event.isConsumed()) {
            return;
        }
        if (event.getSource() == this) {
            if (StyledContainer.isPrimaryButton(event)) {
                this.addStateFlags(2);
            }
            if (event.isPopupTrigger()) {
                this.showContextMenu(event.getPoint());
            }
            if (this.isDragArmed() && 
                    StyledContainer.isPrimaryButton(event) && 
                    this.isShowing() && 
                    this.pressEvent == null) {
                this.pressEvent = event;
            }
        }
        this.forwardMouseEvent(event);
    }

    public void mouseReleased(MouseEvent event) {
        if (!this.isEnabled()) {
            return;
        }
        if (event.isConsumed()) {
            return;
        }
        // The bounds are moved to the origin so the check works in local coordinates. Example:
        // size 100x20 and a release at (120, 5) is outside, so bit 4 is cleared; a release at (50,
        // 5) sets it.
        if (event.getSource() == this) {
            Rectangle bounds = this.getBounds();
            bounds.y = 0;
            bounds.x = 0;
            this.clearStateFlags(2);
            if (bounds.contains(event.getPoint())) {
                this.addStateFlags(4);
            } else {
                this.clearStateFlags(4);
            }
            if (event.isPopupTrigger()) {
                this.showContextMenu(event.getPoint());
            }
            // Any drag in progress is finished and the press record is cleared, so the next press
            // can arm a new drag.
            DragOutline handler = this.getDragHandler();
            if (handler != null) {
                handler.finishDrag(event);
            }
            this.pressEvent = null;
        }
        this.forwardMouseEvent(event);
    }

    public void keyPressed(KeyEvent event) {
        if (event.isConsumed()) {
            return;
        }
        this.forwardKeyEvent(event);
    }

    /**
     * Drops a recorded press so the next drag does not start from it.
     */
    public void prepare() {
        this.pressEvent = null;
    }

    public void keyTyped(KeyEvent event) {
        this.forwardKeyEvent(event);
    }

    public void keyReleased(KeyEvent event) {
        this.forwardKeyEvent(event);
    }

    /**
     * Re-issues a key event from a registered child as if it came from this container, keeping id,
     * time, modifiers, code and character. If this container's processing consumes the copy, the
     * child's original is consumed too.
     */
    protected void forwardKeyEvent(KeyEvent event) {
        if (this.childWidgets == null) {
            return;
        }
        if (!this.childWidgets.contains(event.getSource())) {
            return;
        }
        KeyEvent forwardedEvent = new KeyEvent(this, event.getID(), event.getWhen(), event.getModifiers(), event.getKeyCode(), event.getKeyChar());
        this.processKeyEvent(forwardedEvent);
        if (forwardedEvent.isConsumed()) {
            event.consume();
        }
    }

    /**
     * Re-issues a child's mouse event with this container as the source. Enter and exit are
     * skipped, because those belong to the component under the pointer. Events from this container
     * itself or from unregistered sources are ignored. A consumed original produces a consumed
     * copy, so handlers that check isConsumed skip it.
     */
    protected void forwardMouseEvent(MouseEvent event) {
        if (event.getID() == MouseEvent.MOUSE_ENTERED || event.getID() == MouseEvent.MOUSE_EXITED) {
            return;
        }
        Component source = (Component)event.getSource();
        if (source == this) {
            return;
        }
        if (this.childWidgets == null) {
            return;
        }
        if (!this.childWidgets.contains(source)) {
            return;
        }
        // Adds each component's x and y on the way up until the parent is this container. Example:
        // a click at (3, 4) in a child at (10, 20) inside a panel at (5, 5) gives (18, 29).
        Point point = new Point(event.getX(), event.getY());
        Component current = source;
        while (true) {
            Rectangle bounds = current.getBounds();
            point.x += bounds.x;
            point.y += bounds.y;
            current = current.getParent();
            if (current == this) break;
        }
        MouseEvent forwardedEvent = new MouseEvent(this, event.getID(), event.getWhen(), event.getModifiers(), point.x, point.y, event.getClickCount(), event.isPopupTrigger());
        if (event.isConsumed()) {
            forwardedEvent.consume();
        }
        // Button events go through processMouseEvent and moves or drags through
        // processMouseMotionEvent, matching the AWT listener type each id belongs to.
        if (event.getID() == MouseEvent.MOUSE_CLICKED || event.getID() == MouseEvent.MOUSE_PRESSED || event.getID() == MouseEvent.MOUSE_RELEASED) {
            this.processMouseEvent(forwardedEvent);
        } else {
            this.processMouseMotionEvent(forwardedEvent);
        }
    }

    /**
     * Ids 1004 and 1005 are the AWT FOCUS_GAINED and FOCUS_LOST values, which fireActiveChange
     * uses to choose activeGained or activeLost. Setting the same value twice sends nothing.
     */
    public void setActive(boolean active, Component component, InputEvent event) {
        if (this.active == active) {
            return;
        }
        this.active = active;
        if (this.active) {
            this.fireActiveChange(new ActiveFocusEvent(this, 1004, component, event));
        } else {
            this.fireActiveChange(new ActiveFocusEvent(this, 1005, component, event));
        }
    }

    /**
     * This container is one of its own active-focus listeners; only its own events toggle bit 32
     * and repaint it.
     */
    public void activeGained(ActiveFocusEvent event) {
        if (event.getSource() == this) {
            this.addStateFlags(32);
            this.repaint();
        }
    }

    public void activeLost(ActiveFocusEvent event) {
        if (event.getSource() == this) {
            this.clearStateFlags(32);
            this.repaint();
        }
    }

    public void activeFocusLost(ActiveFocusEvent event) {
    }

    /**
     * Tells every ComponentBase ancestor, not only the nearest, that this child took focus;
     * nothing is sent while this container is not valid.
     */
    public void activeFocusGained(ActiveFocusEvent event) {
        Component parent = this.getParent();
        while (parent != null) {
            if (parent instanceof ComponentBase && this.isValid()) {
                ((ComponentBase)parent).onChildFocused(this);
            }
            parent = parent.getParent();
        }
    }

    public boolean beforeActiveFocusLost(ActiveFocusEvent event) {
        return true;
    }

    public boolean isActive() {
        return this.active;
    }

    /**
     * Opening needs the event manager to agree to move focus to the menu. If it refuses, the menu
     * stays closed. Closing does not ask.
     */
    public void setContextMenuVisible(boolean visible) {
        ElementEditor menu = this.getContextMenu();
        if (menu == null) {
            return;
        }
        if (visible) {
            if (this.getEventManager().changeFocus(menu, false, null)) {
                menu.setInvoker(this);
                menu.alignTo(this);
                menu.open();
                menu.requestFocus();
            }
        } else {
            menu.close();
        }
    }

    /**
     * Listeners are fired before the menu is read, so one of them may fill it. An empty or missing
     * menu is not shown, and the menu opens at the given point in this container's coordinates.
     */
    protected void showContextMenu(Point point) {
        this.fireContextMenu(this.getContextMenu());
        ElementEditor menu = this.getContextMenu();
        if (menu != null && menu.hasItems()) {
            if (this.getEventManager().changeFocus(menu, false, null)) {
                menu.setInvoker(this);
                menu.openAt(this, point.x, point.y);
                menu.requestFocus();
            }
        }
    }

    /**
     * The adding flag limits refreshFont to this container's own font and state, without touching
     * children or repainting, while the peer is still missing. On the MS 1.1 VM the stored cursor
     * is applied again. A focus request that arrived earlier is replayed once super.addNotify has
     * created the peer.
     */
    public void addNotify() {
        this.adding = true;
        this.refreshFont(true);
        if (PlatformInfo.isJvm11MS()) {
            this.setCursor(this.cursorValue);
        }
        this.adding = false;
        super.addNotify();
        if (this.focusPending) {
            this.requestFocus();
        }
    }

    public boolean allowsMouseFocus() {
        return false;
    }

    /**
     * A disabled container first asks the event manager to move focus elsewhere. It is then marked
     * with bit 8 and loses the pressed, inside and active bits; an enabled one loses bit 8.
     */
    protected void refreshFont(boolean notifyChildren) {
        Font font;
        if (!this.isEnabled()) {
            this.getEventManager().refocus(this);
        }
        font = null;
        if (this.isEnabled()) {
            this.clearStateFlags(8);
        } else {
            this.addStateFlags(8);
            this.clearStateFlags(2);
            this.clearStateFlags(4);
            this.clearStateFlags(32);
        }
        // A new Font is built only when asked and the parent has a font. Each null or -1 field
        // takes the parent's value. Example: parent Dialog 12 bold, fontBold 0 and fontItalic -1
        // gives Dialog 12 plain, while fontBold 1 and fontSize 14 gives Dialog 14 bold.
        if (notifyChildren && this.getParent() != null && (font = this.getParent().getFont()) != null) {
            String family = font.getName();
            int size = font.getSize();
            String name = this.fontName == null ? family : this.fontName;
            int fontSize = this.fontSize == -1 ? size : this.fontSize;
            int style = 0;
            if (this.fontBold == -1) {
                style |= font.getStyle() & 1;
            } else if (this.fontBold == 1) {
                style |= 1;
            }
            if (this.fontItalic == -1) {
                style |= font.getStyle() & 2;
            } else if (this.fontItalic == 1) {
                style |= 2;
            }
            font = StyleRule.getFont(name, style, fontSize);
        }
        // With a null font, applyFont keeps the current font but still refreshes children and
        // requests layout and repaint.
        this.applyFont(font);
    }

    /**
     * Children are refreshed under the AWT tree lock. They rebuild their own Font only when this
     * call received a new one, so a font change travels down the whole styled subtree while a
     * plain state refresh does not.
     */
    private void applyFont(Font font) {
        if (font != null) {
            this.setFontObject(font);
        }
        if (this.adding) {
            return;
        }
        Object lock = this.getTreeLock();
        synchronized (lock) {
            for (int index = 0; index < this.getComponentCount(); ++index) {
                Component child = this.getComponent(index);
                if (!(child instanceof StyledContainer)) continue;
                ((StyledContainer)child).refreshFont(font != null);
            }
        }
        this.requestRefresh();
        this.repaint();
    }

    /**
     * An own font wins; otherwise the AWT parent's font is used, and with no parent the result is
     * null.
     */
    public Font getFont() {
        if (this.fontObject != null) {
            return this.fontObject;
        }
        if (this.getParent() == null) {
            return null;
        }
        return this.getParent().getFont();
    }

    public void setFontObject(Font font) {
        this.fontObject = font;
    }

    public void setFont(Font font) {
        this.applyFont(font);
    }

    private StyledContainer getParentPanel() {
        Container parent = this.getParent();
        if (parent instanceof StyledContainer) {
            return (StyledContainer)parent;
        }
        return null;
    }

    /**
     * Fallback chain: explicit name, then the effective font's name, then "SansSerif" when no font
     * can be found.
     */
    public String getFontName() {
        if (this.fontName != null) {
            return this.fontName;
        }
        Font font = this.getFont();
        if (font != null) {
            return font.getName();
        }
        return "SansSerif";
    }

    /**
     * Fallback chain: explicit size, then the effective font's size, then 10 when no font can be
     * found.
     */
    public int getFontSize() {
        if (this.fontSize != -1) {
            return this.fontSize;
        }
        Font font = this.getFont();
        if (font != null) {
            return font.getSize();
        }
        return 10;
    }

    public int getFontBold() {
        return this.fontBold;
    }

    public int getFontItalic() {
        return this.fontItalic;
    }

    public int getFontUnderlined() {
        return this.fontUnderlined;
    }

    /**
     * Inherits the whole style mask from the nearest StyledContainer parent, then for each attribute 1
     * sets the bit, 0 clears it and -1 keeps the inherited value. Bit 0x4000 marks underline and
     * 0x2000 marks strikethrough. Example: parent 1, fontUnderlined 1, fontBold 0 gives 0x4000.
     */
    public int computeFontStyle() {
        StyledContainer parentPanel;
        int style = 0;
        // Recursion runs up to the top StyledContainer, so each level's overrides apply on top of
        // its parent's result.
        StyledContainer textEditor = parentPanel = this.getParentPanel();
        if (null != textEditor) {
            style = textEditor.computeFontStyle();
        }
        if (this.fontBold == 1) {
            style |= 1;
        } else if (this.fontBold == 0) {
            // -2, -3, -16385 and -8193 are the complements of 1, 2, 0x4000 and 0x2000, so each
            // clears just its own bit.
            style &= -2;
        }
        if (this.fontItalic == 1) {
            style |= 2;
        } else if (this.fontItalic == 0) {
            style &= -3;
        }
        if (this.fontUnderlined == 1) {
            style |= 0x4000;
        } else if (this.fontUnderlined == 0) {
            style &= -16385;
        }
        if (this.fontStrikeThrough == 1) {
            style |= 0x2000;
        } else if (this.fontStrikeThrough == 0) {
            style &= -8193;
        }
        return style;
    }

    /**
     * The first explicit value found on the way up wins; -1 means no container in the chain set
     * one.
     */
    private int resolveStrikeThrough() {
        if (this.fontStrikeThrough != -1) {
            return this.fontStrikeThrough;
        }
        StyledContainer parentPanel = this.getParentPanel();
        if (parentPanel != null) {
            return parentPanel.resolveStrikeThrough();
        }
        return -1;
    }

    /**
     * An explicit strike-through value anywhere up the chain decides the result. Without one, the
     * result compares the font size with the context's pending limit.
     */
    public boolean isSmallText() {
        int strikeThrough = this.resolveStrikeThrough();
        if (strikeThrough != -1) {
            return strikeThrough == 1;
        }
        if (this.getFontSize() > this.getContext().getPendingLimit()) {
            return true;
        }
        return false;
    }

    /**
     * The font refresh runs after the change so state bit 8 and the other state bits follow the
     * new enabled state.
     */
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        this.refreshFont(false);
    }

    /**
     * Recurses through parents, so a disabled ancestor at any level makes this container report
     * disabled.
     */
    public boolean isEnabled() {
        Component parent = this.getParent();
        if (parent != null && !parent.isEnabled()) {
            return false;
        }
        return super.isEnabled();
    }

    /**
     * Clearing the cached Locale makes the next getResolvedLocale parse the new name.
     */
    public void setLocaleName(String name) {
        this.localeName = name;
        this.locale = null;
    }

    /**
     * The parsed locale is cached until the name changes. With no name, the lookup defers to the
     * nearest StyledContainer parent.
     */
    public Locale getResolvedLocale() {
        Locale locale;
        if (this.localeName != null) {
            if (this.locale != null) {
                return this.locale;
            }
            this.locale = locale = LocaleSupport.parseLocale(this.localeName);
            return locale;
        }
        StyledContainer parentPanel = this.getParentPanel();
        if (parentPanel == null) {
            return null;
        }
        return parentPanel.getResolvedLocale();
    }

    public void setBundleName(String name) {
        this.bundleName = name;
        this.bundle = null;
    }

    /**
     * The parsed bundle is cached until setBundleName changes the name. Without a name the lookup
     * goes to the nearest StyledContainer parent, and null comes back when there is none.
     */
    public Object getBundle() {
        Object[] objectArray;
        if (this.bundleName != null) {
            if (this.bundle != null) {
                return this.bundle;
            }
            this.bundle = objectArray = LocaleSupport.parseSubsets(this.bundleName);
            return objectArray;
        }
        StyledContainer parentPanel = this.getParentPanel();
        if (parentPanel == null) {
            return null;
        }
        return parentPanel.getBundle();
    }

    public String formatLabel(Object object) {
        return "";
    }

    /**
     * Skips the repaint for the same object or an equal one. Example: new Color(1,2,3) replacing
     * an equal Color does nothing.
     */
    public void setBackgroundValue(Object value) {
        if (this.backgroundValue == value) {
            return;
        }
        if (this.backgroundValue != null && value != null && value.equals(this.backgroundValue)) {
            return;
        }
        this.backgroundValue = value;
        this.repaint();
    }

    public Object getBackgroundValue() {
        return this.backgroundValue;
    }

    /**
     * Walks StyledContainer parents for the first set value. At a non-styled parent it uses that
     * parent's AWT background, and at the top it gives null.
     */
    public Object getEffectiveBackground() {
        if (this.backgroundValue != null) {
            return this.backgroundValue;
        }
        if (this.getParent() == null) {
            return null;
        }
        if (this.getParent() instanceof StyledContainer) {
            return ((StyledContainer)this.getParent()).getEffectiveBackground();
        }
        return this.getParent().getBackground();
    }

    /**
     * The AWT background is a plain Color: LOCK and null take the parent's, and a gradient is
     * reduced to its first color.
     */
    public Color getBackground() {
        if (this.backgroundValue == StyleRule.LOCK || this.backgroundValue == null) {
            return this.getParent() == null ? null : this.getParent().getBackground();
        }
        if (this.backgroundValue instanceof ColorGradient) {
            return ((ColorGradient)this.backgroundValue).firstColor();
        }
        return (Color)this.backgroundValue;
    }

    /**
     * A 20 ms delay is passed, so nearby requests can be merged when no view controller takes
     * over.
     */
    public void repaintRectangle(Rectangle rectangle) {
        this.repaint(20L, rectangle.x, rectangle.y, rectangle.width, rectangle.height);
    }

    /**
     * Covers the whole area from layoutBounds; Component.repaint with four ints passes on to the
     * five-argument repaint overridden below.
     */
    public void repaint() {
        this.repaint(0, 0, this.layoutBounds.width, this.layoutBounds.height);
    }

    /**
     * Translates the area into each ancestor's space and clamps it on the way up. Example:
     * layoutBounds (10, 20, 50, 30) and an area of (-5, 3, 80, 10) gives (10, 23, 50, 10) for the
     * parent.
     */
    public void repaintAncestors(long delay, int x, int y, int width, int height) {
        Component ancestor = this.getParent();
        if (ancestor != null) {
            int adjustedX = this.layoutBounds.x + (x < 0 ? 0 : x);
            int adjustedY = this.layoutBounds.y + (y < 0 ? 0 : y);
            int adjustedWidth = width > this.layoutBounds.width ? this.layoutBounds.width : width;
            int adjustedHeight = height > this.layoutBounds.height ? this.layoutBounds.height : height;
            if (ancestor instanceof StyledContainer) {
                ((StyledContainer)ancestor).repaintAncestors(delay, adjustedX, adjustedY, adjustedWidth, adjustedHeight);
            } else {
                ancestor.repaint(delay, adjustedX, adjustedY, adjustedWidth, adjustedHeight);
            }
        }
    }

    /**
     * With a view controller the request goes there instead of AWT, and the delay is ignored.
     */
    public void repaint(long delay, int x, int y, int width, int height) {
        RepaintManager controller = this.getContext().getViewController();
        if (controller == null) {
            super.repaint(delay, x, y, width, height);
        } else {
            controller.requestRepaint(this, x, y, width, height);
        }
    }

    /**
     * The buffer is reused while it is at least as large as the component and recreated when it is
     * too small. A zero width or height gives null, which makes paintWithBuffer skip painting.
     */
    private Image getOffscreenImage() {
        Dimension dimension = this.getSize();
        if (dimension.height == 0 || dimension.width == 0) {
            return null;
        }
        if (this.offscreenImage == null || this.offscreenImage.getWidth(null) < dimension.width || this.offscreenImage.getHeight(null) < dimension.height) {
            this.offscreenImage = this.createImage(dimension.width, dimension.height);
            System.gc();
        }
        return this.offscreenImage;
    }

    /**
     * Nothing is drawn while printing. The fill follows the box model's corner radii, and LOCK or
     * null backgrounds are not filled.
     */
    protected void paintBackground2(Graphics graphics) {
        if (this.isPrinting()) {
            return;
        }
        Object background = this.getEffectiveBackground();
        if (background != null && background != StyleRule.LOCK) {
            StyledContainer.paintBackgroundFill(graphics, 0, 0, this.layoutBounds.width, this.layoutBounds.height, this.getBoxModel().getCornerRadii(), background);
        }
        Image image = this.getBackgroundImage();
        if (image != null) {
            int x = 0;
            int y = 0;
            int width = this.layoutBounds.width;
            int height = this.layoutBounds.height;
            int imageWidth = image.getWidth(this);
            int imageHeight = image.getHeight(this);
            // A non-positive size means the image is not loaded yet; imageUpdate repaints once the
            // width or height is known. Tiles start at the origin. Example: a 16x16 image on a
            // 40x20 area draws at x 0, 16, 32 and y 0, 16, six times in all.
            if (imageHeight > 0 && imageWidth > 0) {
                for (int xIndex = x; xIndex < width; xIndex += imageWidth) {
                    for (int yIndex = y; yIndex < height; yIndex += imageHeight) {
                        graphics.drawImage(image, xIndex, yIndex, this);
                    }
                }
            }
        }
    }

    /**
     * Opaque unless the effective background is LOCK, so a missing background also counts as
     * opaque.
     */
    public boolean isOpaque() {
        return this.getEffectiveBackground() != StyleRule.LOCK;
    }

    /**
     * Returns this container or the nearest ancestor that is a LayeredPanel whose canFocus is
     * true; ancestors that are LayeredPanels but fail canFocus are passed over.
     */
    public LayeredPanel findScrollAncestor() {
        if (this instanceof LayeredPanel && ((LayeredPanel)this).canFocus()) {
            return (LayeredPanel)this;
        }
        for (Component parent = this.getParent(); parent != null; parent = parent.getParent()) {
            if (!(parent instanceof LayeredPanel) || !((LayeredPanel)parent).canFocus()) continue;
            return (LayeredPanel)parent;
        }
        return null;
    }

    /**
     * Blocked while the display service shows its glass pane, unless this container lies inside
     * the style-engine dialog.
     */
    public boolean isBlockedByDialog() {
        if (!((DisplayServiceImpl)this.getContext().getSession().getDisplayService()).isGlassPaneShown()) {
            return false;
        }
        return !StyledContainer.isAncestor(this.getContext().getStyleEngine(), this);
    }

    protected void processMouseEvent(MouseEvent event) {
        MouseEvent forwardedEvent;
        // While blocked, only exit events pass, so hover state can still end. Releases also pass,
        // but unless they are popup triggers they are moved to (-1, -1), so mouseReleased sees
        // them outside and clears bits 2 and 4.
        if (this.isBlocked() || this.isBlockedByDialog()) {
            if (event.getID() == MouseEvent.MOUSE_EXITED) {
                super.processMouseEvent(event);
            } else if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                forwardedEvent = event;
                if (!event.isPopupTrigger()) {
                    forwardedEvent = new MouseEvent(this, event.getID(), event.getWhen(), event.getModifiers(), -1, -1, event.getClickCount(), event.isPopupTrigger());
                }
                super.processMouseEvent(forwardedEvent);
            }
            return;
        }
        // Ids 500 to 502 are the AWT clicked, pressed and released events; they are dropped when
        // disabled, while enter and exit still reach the listeners.
        switch ((int)event.getID()) {
            case 500: 
            case 501: 
            case 502: {
                if (this.isEnabled()) break;
                return;
            }
        }
        super.processMouseEvent(event);
    }

    /**
     * The AWT focus-traversal and focus-query methods below are inert: the event manager and the
     * active flag track focus instead.
     */
    public void transferFocus() {
    }

    public Container getFocusCycleRootAncestor() {
        return null;
    }

    public boolean isFocusCycleRoot(Container container) {
        return false;
    }

    public void nextFocus() {
    }

    public boolean hasFocus() {
        return false;
    }

    public boolean isFocusOwner() {
        return false;
    }

    public void transferFocusBackward() {
    }

    public void transferFocusUpCycle() {
    }

    public void redispatchKeyEvent(KeyEvent event) {
        this.processKeyEvent(event);
    }

    /**
     * Blocked containers ignore keys entirely. Key presses go to the document manager after the
     * listeners, whether or not they consumed the event.
     */
    protected void processKeyEvent(KeyEvent event) {
        if (this.isBlocked() || this.isBlockedByDialog()) {
            return;
        }
        super.processKeyEvent(event);
        if (event.getID() == KeyEvent.KEY_PRESSED) {
            this.getContext().getDocumentManager().handleKeyPressed(event);
        }
    }

    protected void recordKeyCode(KeyEvent event) {
        this.lastKeyCode = event.getKeyCode();
    }

    /**
     * True only for a space key whose code differs from the last one recorded by recordKeyCode.
     * Example: with lastKeyCode -1 a space gives true, and with 32 recorded it gives false. Either
     * way the record is reset to -1.
     */
    protected boolean isSpaceKeyActivation(KeyEvent event) {
        int keyCode = event.getKeyCode();
        boolean result = this.lastKeyCode != keyCode && keyCode == KeyEvent.VK_SPACE;
        this.lastKeyCode = -1;
        return result;
    }

    /**
     * Blocked containers get no motion events. Moves still pass when disabled, but drags need the
     * container enabled.
     */
    protected void processMouseMotionEvent(MouseEvent event) {
        if (this.isBlocked()) {
            return;
        }
        if (event.getID() == MouseEvent.MOUSE_MOVED || this.isEnabled()) {
            super.processMouseMotionEvent(event);
        }
    }

    public ChildPeer getWindowAncestor() {
        return StyledContainer.findWindow(this);
    }

    /**
     * Follows getParentContainer for StyledContainer ancestors. Returns null when no ChildPeer is
     * reached.
     */
    public static ChildPeer findWindow(Component component) {
        if (component instanceof ChildPeer) {
            return (ChildPeer)component;
        }
        Component parent = component.getParent();
        while (parent != null) {
            if (parent instanceof ChildPeer) {
                return (ChildPeer)parent;
            }
            if (parent instanceof StyledContainer) {
                parent = ((StyledContainer)parent).getParentContainer();
                continue;
            }
            parent = parent.getParent();
        }
        return null;
    }

    public Container getParentContainer() {
        return this.getParent();
    }

    public Container getOwnerContainer() {
        return this.getParentContainer();
    }

    /**
     * Styled components answer with getParentContainer, so subclasses can report a different
     * logical parent; other components use the AWT parent, and null gives null.
     */
    public static Container getContainerOf(Component component) {
        if (component == null) {
            return null;
        }
        if (component instanceof StyledContainer) {
            return ((StyledContainer)component).getParentContainer();
        }
        return component.getParent();
    }

    public boolean isAncestorOf2(Component component) {
        return StyledContainer.isAncestor(this, component);
    }

    /**
     * Uses getParentContainer for StyledContainer nodes so subclasses can redirect the logical parent.
     * A null container or component always gives false.
     */
    public static boolean isAncestor(Container container, Component component) {
        // Recurses up one parent per call until it meets the container or runs out of parents.
        if (container == null || component == null) {
            return false;
        }
        if (container == component) {
            return true;
        }
        Container parent = component.getParent();
        if (component instanceof StyledContainer) {
            parent = ((StyledContainer)component).getParentContainer();
        }
        return StyledContainer.isAncestor(container, parent);
    }

    protected void paintStyle(Graphics graphics) {
        this.getBoxModel().paintBorder(graphics);
    }

    protected void paintOverlay(Graphics graphics) {
    }

    public void update(Graphics graphics) {
        this.paint(graphics);
    }

    /**
     * Buffering is off here, so paint draws straight onto the given Graphics unless a subclass
     * returns true.
     */
    public boolean useBuffering() {
        return false;
    }

    public void setPrinting(boolean printing) {
        this.printing = printing;
    }

    public boolean isPrinting() {
        return this.printing;
    }

    /**
     * Empty sizes are skipped. Painting is clipped to the intersection of the old clip and this
     * container's own area. With buffering, drawing goes to the offscreen image under the same
     * clip and is copied to the screen at the origin. The old clip is restored at the end, and any
     * exception is printed so one failed paint does not escape the paint call.
     */
    void paintWithBuffer(Graphics graphics, boolean enableBuffering) {
        if (this.getWidth() <= 0 || this.getHeight() <= 0) {
            return;
        }
        Graphics offscreenGraphics = graphics;
        Rectangle previousClip = offscreenGraphics.getClipBounds();
        Rectangle visibleBounds = new Rectangle(0, 0, this.layoutBounds.width, this.layoutBounds.height);
        if (previousClip != null) {
            visibleBounds = visibleBounds.intersection(previousClip);
        }
        offscreenGraphics.setClip(visibleBounds.x, visibleBounds.y, visibleBounds.width, visibleBounds.height);
        Image offscreenImage = null;
        if (enableBuffering) {
            offscreenImage = this.getOffscreenImage();
            if (offscreenImage == null) {
                return;
            }
            offscreenGraphics = offscreenImage.getGraphics();
            offscreenGraphics.setClip(visibleBounds.x, visibleBounds.y, visibleBounds.width, visibleBounds.height);
        }
        offscreenGraphics.setFont(this.getFont());
        try {
            this.paintBackground2(offscreenGraphics);
            this.paintStyle(offscreenGraphics);
            this.paintOverlay(offscreenGraphics);
            this.paintLightweightChildren(offscreenGraphics);
            if (enableBuffering) {
                graphics.drawImage(offscreenImage, 0, 0, this);
                offscreenGraphics.dispose();
            }
            if (previousClip != null) {
                graphics.setClip(previousClip.x, previousClip.y, previousClip.width, previousClip.height);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the offsets of this container and each ancestor below the top one, which is the
     * ancestor whose parent is a ClientPanel. That ancestor is then painted, shifted so this
     * container's area lines up with the origin. Example: this at (5, 5) inside a panel at (10, 0)
     * whose parent is a ClientPanel paints the panel shifted by (-5, -5).
     */
    public void paintBackground(Graphics graphics) {
        int offsetY;
        int offsetX = offsetY = 0;
        Component current = this;
        while (true) {
            Rectangle bounds = current.getBounds();
            if (current.getParent() instanceof ClientPanel) break;
            current = current.getParent();
            offsetX += bounds.x;
            offsetY += bounds.y;
        }
        graphics.translate(- offsetX, - offsetY);
        current.paint(graphics);
        graphics.translate(offsetX, offsetY);
    }

    /**
     * The printing flag skips the background and is passed to styled children, so only borders,
     * overlays and content are drawn.
     */
    public void paintForeground(Graphics graphics) {
        this.setPrinting(true);
        this.paint(graphics);
        this.setPrinting(false);
    }

    public void paint(Graphics graphics) {
        this.paintWithBuffer(graphics, this.useBuffering());
    }

    /**
     * Children are painted last to first so lower indexes end up on top. Each is clipped to the
     * intersection with the current clip, and the clip is restored after each child. The printing
     * flag is passed to each StyledContainer child only for the duration of its paint.
     */
    protected void paintLightweightChildren(Graphics graphics) {
        Object lock = this.getTreeLock();
        synchronized (lock) {
            Rectangle visibleBounds = graphics.getClipBounds();
            for (int index = this.getComponentCount() - 1; index >= 0; --index) {
                Component child = this.getComponent(index);
                if (!(child.getPeer() instanceof LightweightPeer) || !child.isVisible()) continue;
                Rectangle bounds = child.getBounds();
                Rectangle childBounds = child.getBounds();
                if (visibleBounds != null && !visibleBounds.intersects(bounds)) continue;
                if (visibleBounds != null) {
                    childBounds = visibleBounds.intersection(childBounds);
                }
                graphics.setClip(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
                graphics.translate(bounds.x, bounds.y);
                if (this.isPrinting() && child instanceof StyledContainer) {
                    ((StyledContainer)child).setPrinting(true);
                }
                child.paint(graphics);
                if (this.isPrinting() && child instanceof StyledContainer) {
                    ((StyledContainer)child).setPrinting(false);
                }
                graphics.translate(-bounds.x, -bounds.y);
                if (visibleBounds == null) continue;
                graphics.setClip(visibleBounds.x, visibleBounds.y, visibleBounds.width, visibleBounds.height);
            }
        }
    }

    /**
     * The same clip and translate steps as paintLightweightChildren for a single child, without
     * the visibility, peer or printing handling.
     */
    protected void paintChild(Graphics graphics, Component child) {
        Rectangle clip = graphics.getClipBounds();
        Rectangle bounds = child.getBounds();
        Rectangle childBounds = child.getBounds();
        if (clip != null && !clip.intersects(bounds)) {
            return;
        }
        if (clip != null) {
            childBounds = clip.intersection(childBounds);
        }
        graphics.setClip(childBounds.x, childBounds.y, childBounds.width, childBounds.height);
        graphics.translate(bounds.x, bounds.y);
        child.paint(graphics);
        graphics.translate(-bounds.x, -bounds.y);
        if (clip != null) {
            graphics.setClip(clip.x, clip.y, clip.width, clip.height);
        }
    }

    /**
     * Adding or removing a child asks the view controller for layout and repaints the container.
     */
    protected void addImpl(Component component, Object constraints, int index) {
        super.addImpl(component, constraints, index);
        this.requestRefresh();
        this.repaint();
    }

    public void remove(int index) {
        super.remove(index);
        this.requestRefresh();
        this.repaint();
    }

    /**
     * Does nothing without a view controller; otherwise the controller is asked to revalidate this
     * container.
     */
    public void requestRefresh() {
        RepaintManager controller = this.getContext().getViewController();
        if (controller == null) {
            return;
        }
        controller.requestRevalidate(this);
    }

    /**
     * Equal bounds are ignored unless the reshaping flag forces the call. The parent repaints the
     * old area after the move, so the uncovered area is redrawn; this only happens while showing.
     */
    public void reshape(int x, int y, int width, int height) {
        if (!this.reshaping && this.layoutBounds.x == x && this.layoutBounds.y == y && this.layoutBounds.width == width && this.layoutBounds.height == height) {
            return;
        }
        Rectangle oldBounds = this.getBounds();
        this.layoutBounds.setBounds(x, y, width, height);
        super.reshape(x, y, width, height);
        this.reshaping = false;
        if (this.isShowing()) {
            Component parent = this.getParent();
            if (parent != null) {
                parent.repaint(oldBounds.x, oldBounds.y, oldBounds.width, oldBounds.height);
            }
        }
    }

    public int getWidth() {
        return this.layoutBounds.width;
    }

    public int getHeight() {
        return this.layoutBounds.height;
    }

    public int getX() {
        return this.layoutBounds.x;
    }

    public int getY() {
        return this.layoutBounds.y;
    }

    /**
     * force and hint are not used; the result is the plain preferred size.
     */
    public Dimension computePreferredSize(boolean force, int hint) {
        return this.getPreferredSize();
    }

    /**
     * Explicit sizes above zero are used as they are. If both are set the layout is not asked.
     * Otherwise a LayoutSizer receives the partly filled dimension, and other layouts use the AWT
     * preferred size. Example: prefWidth 200, prefHeight -1 and a layout answer of 150x40 gives
     * 200x40.
     */
    public Dimension getPreferredSize() {
        Dimension size;
        if (this.preferredSize != null && this.isValid()) {
            return this.preferredSize;
        }
        this.preferredSize = new Dimension(0, 0);
        if (this.prefWidth > 0) {
            this.preferredSize.width = this.prefWidth;
        }
        if (this.prefHeight > 0) {
            this.preferredSize.height = this.prefHeight;
        }
        if (this.prefHeight > 0 && this.prefWidth > 0) {
            return this.preferredSize;
        }
        size = new Dimension(0, 0);
        LayoutManager layout = this.getLayout();
        if (layout != null) {
            if (layout instanceof LayoutSizer) {
                size = ((LayoutSizer)layout).computeSize(this, this.preferredSize);
            } else {
                size = super.getPreferredSize();
            }
        }
        if (this.preferredSize.width <= 0) {
            this.preferredSize.width = size.width;
        }
        if (this.preferredSize.height <= 0) {
            this.preferredSize.height = size.height;
        }
        this.preferredSize = this.adjustPreferredSize(this.preferredSize);
        return this.preferredSize;
    }

    public Dimension superPreferredSize() {
        return super.getPreferredSize();
    }

    public boolean isAutoRefresh() {
        return true;
    }

    /**
     * Besides storing the width, the current size is changed at once to that width; a revalidate
     * is requested if auto refresh is on.
     */
    public void setPrefWidth(int width) {
        this.prefWidth = width;
        this.setSize(this.prefWidth, this.getSize().height);
        if (this.isAutoRefresh()) {
            this.requestRefresh();
        }
    }

    public final int getPrefWidth() {
        return this.prefWidth;
    }

    public void setPrefHeight(int height) {
        this.prefHeight = height;
        this.setSize(this.getSize().width, this.prefHeight);
        if (this.isAutoRefresh()) {
            this.requestRefresh();
        }
    }

    public boolean hasPrefWidth() {
        return this.prefWidth != -1;
    }

    public boolean hasPrefHeight() {
        return this.prefHeight != -1;
    }

    protected Dimension adjustPreferredSize(Dimension dimension) {
        return dimension;
    }

    /**
     * Bits 1 and 2 are the ImageObserver WIDTH and HEIGHT flags. When an image's size becomes
     * known, layout and repaint are requested before the AWT default handling.
     */
    public boolean imageUpdate(Image image, int infoFlags, int x, int y, int width, int height) {
        if ((infoFlags & 1) > 0 || (infoFlags & 2) > 0) {
            this.requestRefresh();
            this.repaint();
        }
        return super.imageUpdate(image, infoFlags, x, y, width, height);
    }

    /**
     * True for button 1, and also when no button 2 or 3 bit is set.
     */
    public static boolean isPrimaryButton(InputEvent event) {
        return (event.getModifiers() & InputEvent.BUTTON1_MASK) != 0
            || (event.getModifiers() & (InputEvent.BUTTON2_MASK | InputEvent.BUTTON3_MASK)) == 0;
    }

    /**
     * Turns platform focus traversal keys off by reflection where the method exists. On runtimes
     * without it the lookup fails quietly and the cached handle stays null.
     */
    private void initFocusTraversalKeys() {
        if (!focusKeysInitialized) {
            try {
                focusKeysMethod = this.getClass().getMethod("setFocusTraversalKeysEnabled", Boolean.TYPE);
            } catch (Exception exception) {
            }
            focusKeysInitialized = true;
        }
        try {
            if (focusKeysMethod != null) {
                focusKeysMethod.invoke(this, new Boolean(false));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws one beveled edge from (x1, y1) to (x2, y2) as width parallel lines. Each line steps
     * inward by the deltas chosen from the edge's direction. Top and left edges are the ones with
     * topOrLeft 1; the others get the opposite shading. Diagonal edges use 2 * width - 1 lines
     * with single-axis steps. Zero width, a null style or "none" draws nothing.
     */
    public static void drawBorder(Graphics graphics, int x1, int y1, int x2, int y2, int width, String style) {
        if (width == 0 || style == null || style.equals("none")) {
            return;
        }
        Color unaffectedColor = graphics.getColor();
        float changeAmount = 60.0f;
        float unchangedAmount = 80.0f;
        float blackAmount = 40.0f;
        // 1 for the top and left edges, 0 for the bottom and right edges
        int topOrLeft = 1;
        int dx1 = 1;
        int dy1 = 1;
        int dx2 = 1;
        int dy2 = 1;
        // Example: a top edge from (0, 0) to (10, 0) with width 2 draws (0, 0)-(10, 0), then (1,
        // 1)-(9, 1), because each line moves down one pixel and shrinks one pixel at each end.
        if (y1 == y2 && x1 < x2) {
            dx2 = -1;
        } else if (y1 < y2 && x1 < x2) {
            dy1 = 0;
            dy2 = 1;
            dx1 = -1;
            dx2 = 0;
            width = width * 2 - 1;
        } else if (x1 == x2 && y1 > y2) {
            dy1 = -1;
        } else if (x1 < x2 && y1 > y2) {
            dy1 = 1;
            dy2 = 0;
            dx1 = 0;
            dx2 = 1;
            width = width * 2 - 1;
        } else {
            topOrLeft = 0;
            if (y1 == y2 && x1 > x2) {
                dy2 = -1;
                dy1 = -1;
                dx1 = -1;
            } else if (y1 > y2 && x1 > x2) {
                dy1 = 0;
                dy2 = -1;
                dx1 = 1;
                dx2 = 0;
                width = width * 2 - 1;
            } else if (x1 == x2 && y1 < y2) {
                dy2 = -1;
                dx2 = -1;
                dx1 = -1;
            } else {
                dy1 = -1;
                dy2 = 0;
                dx1 = 0;
                dx2 = -1;
                width = width * 2 - 1;
            }
        }
        // position runs from 0 at the outer line to 1 at the inner line. A single line keeps
        // position 1 and remaining 1.
        float position = 1.0f;
        for (int i = 0; i < width; ++i) {
            if (width > 1) {
                position = (float)i / (float)(width - 1);
            }
            float remaining = 1.0f - position;
            if (width == 1) {
                remaining = 1.0f;
            }
            // Top and left shading: outset lightens by 60 * position, so width 3 gives +0, +30,
            // +60. Inset darkens by 40 + 80 * remaining, giving -120, -80, -40. Ridge lightens the
            // outer line and darkens the inner one, and groove lightens only the inner line.
            if (topOrLeft != 0) {
                if (style.equals("outset")) {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(changeAmount * position), (int)(changeAmount * position), (int)(changeAmount * position)));
                } else if (style.equals("inset")) {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- blackAmount - unchangedAmount * remaining), (int)(- blackAmount - unchangedAmount * remaining), (int)(- blackAmount - unchangedAmount * remaining)));
                } else if (style.equals("ridge")) {
                    if (i == width - 1) {
                        graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- changeAmount), (int)(- changeAmount), (int)(- changeAmount)));
                    } else if (i == 0) {
                        graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)changeAmount, (int)changeAmount, (int)changeAmount));
                    } else {
                        graphics.setColor(unaffectedColor);
                    }
                } else if (style.equals("groove")) {
                    if (i == width - 1) {
                        graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)changeAmount, (int)changeAmount, (int)changeAmount));
                    } else {
                        graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- changeAmount), (int)(- changeAmount), (int)(- changeAmount)));
                    }
                }
            } else if (style.equals("outset")) {
                graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- blackAmount - unchangedAmount * remaining), (int)(- blackAmount - unchangedAmount * remaining), (int)(- blackAmount - unchangedAmount * remaining)));
            } else if (style.equals("inset")) {
                graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(changeAmount * remaining), (int)(changeAmount * remaining), (int)(changeAmount * remaining)));
            } else if (style.equals("ridge")) {
                if (i == width - 1) {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)changeAmount, (int)changeAmount, (int)changeAmount));
                } else if (i == 0) {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- changeAmount), (int)(- changeAmount), (int)(- changeAmount)));
                } else {
                    graphics.setColor(unaffectedColor);
                }
            } else if (style.equals("groove")) {
                if (i == 0) {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)changeAmount, (int)changeAmount, (int)changeAmount));
                } else {
                    graphics.setColor(StyledContainer.adjustColor(unaffectedColor, (int)(- changeAmount), (int)(- changeAmount), (int)(- changeAmount)));
                }
            }
            int startX = x1;
            int endX = x2;
            int startY = y1;
            int endY = y2;
            // Endpoints are swapped so the line always runs toward larger coordinates; the next
            // line then moves the original endpoints by the deltas.
            if (x1 > x2 || y1 > y2) {
                startX = x2;
                endX = x1;
                startY = y2;
                endY = y1;
            }
            graphics.drawLine(startX, startY, endX, endY);
            x1 += dx1;
            x2 += dx2;
            y1 += dy1;
            y2 += dy2;
        }
    }

    /**
     * Only prepares the reflection handles and reports whether antialiasing can be set; it does
     * not change the Graphics. The handles are looked up once and cached in statics, and 1.1
     * runtimes or any failure disable the feature for good.
     */
    public static boolean enableAntialiasing(Graphics graphics) {
        if (!antialiasSupported) {
            return false;
        }
        try {
            if (setRenderingHintMethod == null) {
                if (PlatformInfo.isJvm11()) {
                    antialiasSupported = false;
                    return false;
                }
                Class<?> keyClass = Class.forName("java.awt.RenderingHints$Key");
                Class<?> graphicsClass = graphics.getClass();
                // Climbs from the runtime class to Graphics2D. A Graphics that is not a Graphics2D
                // reaches the top of the hierarchy, and the resulting exception falls into the
                // catch and disables antialiasing.
                do {
                    graphicsClass = graphicsClass.getSuperclass();
                } while (!graphicsClass.getName().equals("java.awt.Graphics2D"));
                setRenderingHintMethod = graphicsClass.getMethod("setRenderingHint", keyClass, objectClass == null ? StyledContainer.objectClass = StyledContainer.loadClass("java.lang.Object") : objectClass);
                Class<?> hintsClass = Class.forName("java.awt.RenderingHints");
                keyAntialiasingHint = hintsClass.getField("KEY_ANTIALIASING").get(hintsClass);
                antialiasOnValue = hintsClass.getField("VALUE_ANTIALIAS_ON").get(hintsClass);
                antialiasOffValue = hintsClass.getField("VALUE_ANTIALIAS_OFF").get(hintsClass);
            }
        }
        catch (Exception exception) {
            antialiasSupported = false;
            return false;
        }
        return true;
    }

    /**
     * Sets the antialiasing rendering hint on or off; if the call fails, the feature is turned off
     * for every later call.
     */
    public static void setAntialiasing(Graphics graphics, boolean enable) {
        if (!StyledContainer.enableAntialiasing(graphics)) {
            return;
        }
        try {
            setRenderingHintMethod.invoke(graphics, keyAntialiasingHint, enable ? antialiasOnValue : antialiasOffValue);
        } catch (Exception exception) {
            antialiasSupported = false;
        }
    }

    /**
     * Each channel is shifted and clamped to 0..255. Example: (200, 100, 10) with +60 on each
     * gives (255, 160, 70).
     */
    public static Color adjustColor(Color color, int red, int green, int blue) {
        int newRed = Math.max(Math.min(255, color.getRed() + red), 0);
        int newGreen = Math.max(Math.min(255, color.getGreen() + green), 0);
        int newBlue = Math.max(Math.min(255, color.getBlue() + blue), 0);
        return new Color(newRed, newGreen, newBlue);
    }

    /**
     * Gradients paint themselves with the four radii. A Color with all radii zero fills the
     * rectangle, while non-zero radii give an eight-point polygon whose corners are cut by the
     * radii at the StyleRule indexes. Example: 100x50 with every radius 5 gives (5,0), (94,0),
     * (99,5), (99,44), (94,49), (5,49), (0,44), (0,5). Other fill types and null draw nothing.
     */
    public static void paintBackgroundFill(Graphics graphics, int x, int y, int width, int height, int[] radii, Object fill) {
        if (graphics == null) {
            return;
        }
        Object background = fill;
        if (background != null) {
            if (background instanceof ColorGradient) {
                ((ColorGradient)background).paintGradient(graphics, x, y, width, height, radii[0], radii[1], radii[2], radii[3]);
            } else if (background instanceof Color) {
                if (radii[0] == 0 && radii[1] == 0 && radii[2] == 0 && radii[3] == 0) {
                    graphics.setColor((Color)background);
                    graphics.fillRect(x, y, width, height);
                } else {
                    graphics.setColor((Color)background);
                    // The polygon is drawn from the origin and ignores x and y, and it is both
                    // filled and outlined so its edge pixels are covered.
                    int[] xPoints = new int[8];
                    int[] yPoints = new int[8];
                    xPoints[0] = radii[StyleRule.BOLD_ITALIC];
                    xPoints[1] = width - radii[StyleRule.PLAIN] - 1;
                    xPoints[2] = width - 1;
                    xPoints[3] = width - 1;
                    xPoints[4] = width - 1 - radii[StyleRule.BOLD];
                    xPoints[5] = radii[StyleRule.ITALIC];
                    xPoints[6] = 0;
                    xPoints[7] = 0;
                    yPoints[0] = 0;
                    yPoints[1] = 0;
                    yPoints[2] = radii[StyleRule.PLAIN];
                    yPoints[3] = height - 1 - radii[StyleRule.BOLD];
                    yPoints[4] = height - 1;
                    yPoints[5] = height - 1;
                    yPoints[6] = height - radii[StyleRule.ITALIC] - 1;
                    yPoints[7] = radii[StyleRule.BOLD_ITALIC];
                    graphics.fillPolygon(xPoints, yPoints, 8);
                    graphics.drawPolygon(xPoints, yPoints, 8);
                }
            }
        }
    }

    /**
     * Hidden children and TextInputField children both give null, so callers can skip them with
     * one check.
     */
    public static final Component getVisibleChild(Container container, int index) {
        Component component = container.getComponent(index);
        if (component instanceof TextInputField) {
            return null;
        }
        if (!component.isVisible()) {
            return null;
        }
        return component;
    }

    /**
     * Lookup helper for the cached Object class; a missing class becomes a NoClassDefFoundError
     * carrying the original message.
     */
    static Class loadClass(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
