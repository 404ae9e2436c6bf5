/*
 * Base lightweight AWT container for the client's components: it keeps its own bounds, paints
 * background, border, content and lightweight children itself, and routes repaint and revalidate
 * requests through the application's RepaintManager when one exists. Font, colour, background,
 * cursor, input locale and charsets are inherited from parent panels unless set locally, and a
 * Style.STYLE_* bitmask reflects mouse, focus, selection and enabled state, with listeners told
 * later on the UI update queue. Focus requests go through the FocusManager and are refused outside
 * a modal dialog or blocking dialog. Mouse and key listeners are tracked so the FocusManager stays
 * last in each chain, child panels can be registered as event delegates whose events are
 * re-dispatched here, and internal and external drag and drop is supported. The constructor
 * dereferences the ApplicationContext at once, so a non-null context is required.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.displayservice.impl.DisplayServiceImpl;
import com.obnonor.client.richtext.ImeManager;
import com.obnonor.client.richtext.RichTextControl;
import com.obnonor.client.richtext.TextFieldForIme;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.util.PlatformInfo;

import java.awt.AWTEvent;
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
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.ImageObserver;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.Set;
import java.util.Vector;

public class NPanel extends Container implements
			MouseListener, MouseMotionListener, 
			KeyListener, NDragDroppable, ActiveListener, javax.accessibility.Accessible
{
	/**
	 * Backs the add11, remove11 and fire11 property change methods; it is created in the
	 * constructor.
	 */
	private PropertyChangeSupport _propertyChangeSupport;

	//layout data
	protected int _prefWidth = -1;
	/**
	 * Set in pixels by setPreferredHeight or from a relative height in
	 * resolveRelativePreferredSize; only a value above 0 overrides the layout's height in
	 * getPreferredSize, so -1 and 0 both leave it to the layout.
	 */
	protected int _prefHeight = -1;
	/**
	 * Cached result of getPreferredSize, reused only while isValid() is true; invalidate() forces
	 * a fresh computation.
	 */
	protected Dimension _preferredSize = null;
	/**
	 * An explicit tab order here wins over _internalTabOrder in getTabOrder; -1 means not set.
	 */
	private int _tabOrder = -1;
	private int _internalTabOrder = -1;

	
	//colors - pattern can be color or gradient
	//null means that parent color is used
	private Object _backgroundPattern;
	private Color _foreground;
	
	//bounds & size
	protected Rectangle _bounds = new Rectangle(0, 0,0,0);
	//tool tip	
	private String _tooltipText;
	protected NPopup _tooltipPopup;

	/** Start position of drag, if active */
	protected MouseEvent _dragStartEvent = null;
	
	private boolean _isDraggable = false;
	private boolean _isExternallyDroppable = false;
	private boolean _isDroppable = false;

	/** Style state flags */
	private int _styleState = 1;

	private Vector _componentStateListeners = new Vector(1);
	
	/* control can be focused if this is true.
	 * it also means it accepts 'tab' focus
	 */
	protected boolean _isFocusable = false;

	/**
	 * While true, paintBackground paints nothing, and paintChildren sets the same flag on NPanel
	 * children for the duration of their paint.
	 */
	private boolean _renderTransparent;

	/**
	 * The cursor exactly as passed to setCursor, null included; addNotify reapplies it on JVM 1.1
	 * MS so the inherited cursor is resolved once a parent exists.
	 */
	private Cursor _localCursor;
		
	// font properties
	protected String _fontName		= null;
	/**
	 * Font overrides use TRUE, FALSE and NOT_SET (1, 0, -1); NOT_SET takes the value from the
	 * parent's font in changeStyle and getFontStyle.
	 */
	protected int 	_fontSize   	= -1;
	protected int	_fontUnderline  = -1;
	protected int	_fontBold 	 	= -1;
	protected int   _fontAntiAlias  = -1;
	protected int	_fontItalic 	= -1;
	
	private Image _backgroundImage = null;
	
	public static final int TRUE = 1;
	public static final int FALSE = 0;
	public static final int NOT_SET = -1;
	
	/**
	 * When set, listeners stay recorded in _mouseListeners but are detached from the AWT chain, so
	 * setIgnoreMouseEvents(false) can reattach them.
	 */
	private boolean _ignoreMouseEvents = false;
	private boolean _ignoreMouseMotionEvents = false;

	private NBorder _border;
	protected NPopup _contextPopup;

	/**
	 * Own record of the mouse listeners in the order they sit in the AWT chain; duplicates are
	 * refused by intAddMouseListener.
	 */
	private Vector _mouseListeners = new Vector();
	private Vector _activeListeners = new Vector();
	private Vector _mouseMotionListeners = new Vector();
	private Vector _dragListeners = new Vector();
	private Vector _contextMenuListeners = new Vector();
	
	/**
	 * Holds the PanelDropListener whose constructor installs the AWT DropTarget on this panel.
	 */
	private PanelDropListener _dropListener = null;
    /**
     * Set when requestFocus is called before the panel is displayable; addNotify repeats the
     * request once the peer exists.
     */
    protected boolean _wantsFocus = false;
	private boolean _isActive = false;
	/**
	 * Child panels registered with addEventDelegate; their mouse and key events are re-dispatched
	 * with this panel as source. Created lazily, so null means none were ever added.
	 */
	private Vector _eventDelegates = null;
	
	private ApplicationContext _appContext = null;
	
	public static final int TAB_ORDER_NO_TAB = -99;
	
	/**
	 * Parsed form of _inputCharsetsSpec, filled lazily by getInputCharsets and cleared whenever
	 * the spec is set.
	 */
	private Object [] _inputCharsets;
	private String _inputCharsetsSpec;
	private Locale _inputLocale;
	private String _inputLocaleSpec;

	/**
	 * True when addNotify is being executed - used by changeStyle(...) to know
	 * when not to revalidate.
	 */
	protected boolean _performingAddNotify;
	/** flag used to know when reshape should always recalc bounds */
	protected boolean _forceRecalcBounds;
	/**
	 * Key code recorded by setPressedKeyCode on a key press and reset to -1 by each isImeSpace
	 * call.
	 */
	protected int _pressedKeyCode = -1;
	
	/** Allow passing focus to entire parent NPanel */
	protected NPanel _focusParent = null;
	
	// cached reflective lookup of processComponentStateEventProxy
	private static Method _processComponentStateEventProxy = null;

	/**
	 * When true, processComponentStateEvent queues nothing, so state listeners miss changes until
	 * it is cleared.
	 */
	private boolean _ignoreComponentStateEvents = false;

	/**
	 * The FocusManager registered as a mouse listener, if any; addMouseListener re-adds it after
	 * every other listener so it is always last.
	 */
	private MouseListener _focManAsMouseListener; 
	private KeyListener _focManAsKeyListener; 

	private Color _foregroundDisabled = null;
	
	/**
	 * This panel's own font; when null, getFont returns the parent's font.
	 */
	private Font _font;
	/**
	 * Offscreen image used by paint when getUseBuffer() is true; it is only replaced when it is
	 * smaller than the panel.
	 */
	private Image _buffer = null;
	
	/**
	 * Cached reflective lookup shared by every instance; the flag below makes the lookup happen
	 * once even when the method is absent.
	 */
	private static Method _setFocusTraversalKeysEnabled = null;
	private static boolean _lookedForFocusTraversalKeysEnabled = false;

	/**
	 * Once false, canAntiAlias refuses for all later calls; it turns false on JVM 1.1 or after any
	 * reflection failure.
	 */
	private static boolean s_canAntiAlias = true;
	private static Method s_setRenderingHintMethod;
	private static Object s_aaKey;
	private static Object s_aaOn;
	private static Object s_aaOff;
	
	/**
	 * Registers with the popup, focus and global event managers of the context and listens to its
	 * own mouse, active, key and motion events, so the overridden handlers below run for events on
	 * this panel. _appContext must be assigned first because getPopupManager and getFocusManager
	 * read it.
	 */
	public NPanel( ApplicationContext context )
	{
		_appContext = context;
		
		getPopupManager().register(this);
		getFocusManager().register(this);
		context.getGlobalEventListener().register(this);

		addMouseListener(this);
		addActiveListener(this);
		addKeyListener(this);
		
		addMouseMotionListener(this);
	
		_propertyChangeSupport = new PropertyChangeSupport(this);
		// Turns off AWT focus traversal keys where supported, so Tab and Shift+Tab reach the key
		// listeners instead of being consumed by AWT.
		disable14FocusTraversal();
		_border = new NBorder( this ); 
		
		// Goes through the platform-specific setCursor logic so a null cursor becomes the default
		// or inherited cursor.
		setCursor(null);
		
		_forceRecalcBounds = false;
		_performingAddNotify = false;
	}
	
	public ApplicationContext getApplicationContext() {
		return _appContext;
	}

	public PopupManager getPopupManager() {
		return _appContext.getPopupManager();
	}

	public FocusManager getFocusManager() {
		return _appContext.getFocusManager();
	}

	public void setFocusParent(NPanel c) {
		_focusParent = c;
	}
	
	public NPanel getFocusParent() {
		return _focusParent;
	}
	
	/**
	 * Makes c forward its events here: this panel joins c's mouse, motion and key chains, and c is
	 * dropped from the focus, popup and global event managers so they no longer treat it as a
	 * separate panel.
	 */
	public void addEventDelegate(NPanel c) {
		c.addMouseListener(this);  // needed to handle mouse enter/exit events
		c.addMouseMotionListener(this);
		// Removing c's own key listener and adding it back after this one puts this panel ahead of
		// c in c's key chain, while addKeyListener still moves any FocusManager to the end.
		c.removeKeyListener(c); // make sure the delegate stops listening for keys
		c.addKeyListener(this);  // all keys pressed on child are delivered to parent.
		c.addKeyListener(c);  // Start listening to methods of this class
		
		// If NFrame, we need to remove it from focus manager, popup manager,
		// and component state events. Otherwise, FocusManagger will
		// try to give focus to a frame in the about:blank page, etc.
		getFocusManager().unregister(c);
		getApplicationContext().getPopupManager().unregister(c);
		getApplicationContext().getGlobalEventListener().unregister(c);
		if (_eventDelegates == null) {
			_eventDelegates = new Vector();
		}
		_eventDelegates.addElement(c);
	}
	
	/**
	 * Undoes only the listener links and the delegate entry; c keeps listening to its own keys and
	 * is not registered again with the managers.
	 */
	public void removeEventDelegate(NPanel c) {
		c.removeMouseListener(this);
		c.removeMouseMotionListener(this);
		c.removeKeyListener(this);
		if (_eventDelegates != null) {
			_eventDelegates.removeElement(c);
		}
	}

	/**
	 * Looks up ScriptObjectManager reflectively and calls its static createScriptObject(Object)
	 * with this panel; any exception along the way, including a missing class, yields null.
	 */
	public Object getScriptObject() {
		Object objReturn = null;
		try {
			Class scriptObjectManager = 
				Class.forName("com.obnonor.client.scriptobject.ScriptObjectManager");
			if (scriptObjectManager != null) {
				Method m = scriptObjectManager.getMethod("createScriptObject", 
						objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass);
				if (m != null) {
					objReturn = m.invoke(null, this);
				}
			}
		} catch (Exception ex) {
		}
		return objReturn;
	}

	public void add11PropertyChangeListener( PropertyChangeListener l ) {
		_propertyChangeSupport.addPropertyChangeListener( l );
	}
	
	public void remove11PropertyChangeListener( PropertyChangeListener l ) {
		_propertyChangeSupport.removePropertyChangeListener( l );
	}

	protected void fire11PropertyChange( String propertyName, Object oldValue, Object newValue ) {
		_propertyChangeSupport.firePropertyChange( propertyName, oldValue, newValue );
	}

	
	/**
	 * Duplicates are ignored, so a listener added twice is notified once and removed by a single
	 * call.
	 */
	public void addComponentStateListener(ComponentStateListener l) {
		if( _componentStateListeners.contains( l ) )
			return;
		_componentStateListeners.addElement( l );
	}
	
	public void removeComponentStateListener(ComponentStateListener l) {
		_componentStateListeners.removeElement( l );
	}

	
	public void setIgnoreComponentStateEvents( boolean b ) {
		_ignoreComponentStateEvents = b;
	}
	
	/**
	 * Notification is deferred: processComponentStateEventProxy is invoked later on the UI update
	 * queue. Several changes before the queue runs each queue a call, and each call reports the
	 * mask current at run time, not the mask at the time of the change.
	 */
	protected void processComponentStateEvent() {
		if( _ignoreComponentStateEvents )
			return;
			
		try {
			// The Method is cached in a static field on the first call and then reused for every
			// panel.
			if (_processComponentStateEventProxy == null) {
				_processComponentStateEventProxy = getClass().getMethod("processComponentStateEventProxy",null);
			} 
		} catch( Exception e ) {
			e.printStackTrace();
		}
		getApplicationContext().getUiUpdateQueue().invokeLater( this, _processComponentStateEventProxy, null );
	}

	/**
	 * Calls each state listener in registration order with this panel and the current style mask.
	 */
	public void processComponentStateEventProxy() {
		if (_componentStateListeners == null)
			return;
		for (int i = 0; i < _componentStateListeners.size(); i++) {
			((ComponentStateListener)_componentStateListeners.elementAt(i)).stateChanged( this, getStyleState() );
		}
	}	
	
	public void addDragDropListener(NDragListener l) 
	{
		synchronized(_dragListeners)
		{
			if( _dragListeners.contains( l ) )
				return;
			_dragListeners.addElement( l );
		}
	}
	
	public void removeDragDropListener(NDragListener l) 
	{
		synchronized(_dragListeners)
		{
			_dragListeners.removeElement( l );
		}
	}
	
	public Vector getDragDropListeners() 
	{
		return _dragListeners;
	}
	
	/**
	 * Every drag listener is asked, even after one accepts; the drag is accepted when at least one
	 * returns true, e.g. answers false, true, false give true.
	 */
	protected boolean processExternalDragEnter(Point location, DropTargetDragEvent dropEvent) 
	{
		if( _dragListeners == null )
			return false;
		
		boolean accept = false;
		for (int i = 0; i < _dragListeners.size(); i++) 
		{
			boolean wasAccepted = 
				((NDragListener)_dragListeners.elementAt(i)).onExternalDragEnter( this, location.x, location.y, dropEvent );
			if (wasAccepted)
				accept = true;
		}	
		return accept;	
	}

	/**
	 * Every drag listener receives the drop with the location in this panel's coordinates.
	 */
	protected void processExternalDrop(Point location, DropTargetDropEvent dropEvent) {
		if (_dragListeners == null)
			return;

		for (int i = 0; i < _dragListeners.size(); i++) {
			((NDragListener)_dragListeners.elementAt(i)).onExternalDrop( this, location.x, location.y, dropEvent);			
		}
	}
	
	public void addContextMenuListener( NContextMenuListener l ) {
		synchronized( _contextMenuListeners ) {
			if( _contextMenuListeners.contains( l ) )
				return;
			_contextMenuListeners.addElement( l );
		}
	}
	
	public void removeContextMenuListener( NContextMenuListener l ) {
		synchronized( _contextMenuListeners ) {
			_contextMenuListeners.removeElement( l );
		}
	}
	
	/**
	 * Listeners run before showContextPopup reads the popup again, so they can set, swap or clear
	 * it.
	 */
	protected void processOnContextMenu( NPopup p ) 
	{
		for (int i = 0; i < _contextMenuListeners.size(); i++) {
			((NContextMenuListener)_contextMenuListeners.elementAt(i)).onContextMenu(this, p);
		}	
	}

	public void addActiveListener(ActiveListener l)
	{
		if( _activeListeners.contains( l ) )
			return;
		_activeListeners.addElement( l );
	}

	public void removeActiveListener(ActiveListener l)
	{
		_activeListeners.removeElement( l );
	}
	

	/**
	 * A FOCUS_GAINED event calls activeFocusGained on each active listener; any other event id
	 * calls activeFocusLost.
	 */
	public void processActiveFocusEvent( NFocusEvent e ) 
	{
		for (int i = 0; i < _activeListeners.size(); i++) 
			if( e.getID() == FocusEvent.FOCUS_GAINED )
				((ActiveListener)_activeListeners.elementAt(i)).activeFocusGained( e );
			else
				((ActiveListener)_activeListeners.elementAt(i)).activeFocusLost( e );
	}


	protected void processActiveEvent( NFocusEvent e ) 
	{
		for (int i = 0; i < _activeListeners.size(); i++) 
			if( e.getID() == FocusEvent.FOCUS_GAINED )
				((ActiveListener)_activeListeners.elementAt(i)).activeGained( e );
			else
				((ActiveListener)_activeListeners.elementAt(i)).activeLost( e );
	}
	
	/**
	 * Acts as a veto: the first listener returning false stops the loop and later listeners are
	 * not asked.
	 */
	protected boolean processBeforeActiveFocusLost( NFocusEvent e ) 
	{
		for (int i = 0; i < _activeListeners.size(); i++) 
			if( !((ActiveListener)_activeListeners.elementAt(i)).beforeActiveFocusLost( e ) )
				return false;
		return true;
	}
	
	/**
	 * The listener is always recorded, but it joins the AWT chain only while motion events are not
	 * ignored; setIgnoreMouseMotionEvents attaches recorded listeners later.
	 */
	public void addMouseMotionListener(MouseMotionListener l) {
		synchronized (_mouseMotionListeners) {
			if( !_mouseMotionListeners.contains( l ) ) {
				_mouseMotionListeners.addElement( l );
			}
			if( !_ignoreMouseMotionEvents ) {
				super.addMouseMotionListener( l );
			}
		}
	}
	
	public void removeMouseMotionListener( MouseMotionListener l ) {
		synchronized (_mouseMotionListeners) {
			_mouseMotionListeners.removeElement( l );
			super.removeMouseMotionListener( l );
		}
	}
	
	private void intAddMouseListener(MouseListener l) {
		if( _mouseListeners.contains( l ) )
			return;
		_mouseListeners.addElement( l );
		if( !_ignoreMouseEvents ) {
			super.addMouseListener( l );
		}
	}
	
	private void intRemoveMouseListener( MouseListener l ) {
		_mouseListeners.removeElement( l );
		super.removeMouseListener( l );
	}
	
	/**
	 * Example: with the FocusManager FM registered and chain [A, FM], adding B removes FM, adds B
	 * and re-adds FM, giving [A, B, FM]. Adding the FocusManager itself just appends it and
	 * remembers it.
	 */
	public void addMouseListener(MouseListener l) {
		synchronized (_mouseListeners) {
			
			//to make sure that all mouseClicks get jumbled with the
			//mousePress, Drag and Release events, we need to be the NFocusManager 
			//as the last guy in the chain...
			boolean isFocMan = l instanceof FocusManager;   
			boolean reorder = _focManAsMouseListener != null && !isFocMan;

			if( reorder ) {
				intRemoveMouseListener( _focManAsMouseListener );
			}
			intAddMouseListener( l );
			if( reorder ) {
				intAddMouseListener( _focManAsMouseListener );
			}
			if( isFocMan ) {
				_focManAsMouseListener = l;
			}
		}
	}
	
	public void removeMouseListener( MouseListener l ) {
		synchronized (_mouseListeners) {
			if( l instanceof FocusManager ) {
				_focManAsMouseListener = null;
			}
			intRemoveMouseListener( l );
		}
	}
	
	/**
	 * Key listeners are not kept in a vector, so unlike mouse listeners there is no duplicate
	 * check here.
	 */
	public void addKeyListener(KeyListener l) {
		synchronized (_mouseListeners) { //reuse the lock
			//to make sure that all keyTyped get jumbled with the
			//keyPress and keyRelease events, we need to be the NFocusManager 
			//as the last guy in the chain...
			boolean isFocMan = l instanceof FocusManager;   
			boolean reorder = _focManAsKeyListener != null && !isFocMan;

			if( reorder ) {
				super.removeKeyListener( _focManAsKeyListener );
			}
			super.addKeyListener( l );
			if( reorder ) {
				super.addKeyListener( _focManAsKeyListener );
			}
			if( isFocMan ) {
				_focManAsKeyListener = l;
			}
		}
	}
	
	public void removeKeyListener( KeyListener l ) {
		if( l instanceof FocusManager ) {
			_focManAsKeyListener = null;
		}
		super.removeKeyListener( l );
	}
	/**
	 * No point of this panel offers a drop outline here, so null is returned for any coordinates.
	 */
	public NDragOutline getDropTarget(int x, int y)
	{
		return null;
	}

	public void setLayout(LayoutManager m) 
	{
		super.setLayout(m);
		// An NLayout is given a back-reference to this container when installed.
		if( m instanceof NLayout )	((NLayout)m).setContainer( this );
	}
	
	public void setForegroundDisabled(Color c) {
		_foregroundDisabled = c;
	}
	
	/**
	 * Walks logical parents until one has a disabled foreground set; null when none in the chain
	 * does.
	 */
	public Color getForegroundDisabled() {
		if (_foregroundDisabled != null) return _foregroundDisabled;
		Component c = getLogicalParent();
		if (c instanceof NPanel) {
			return ((NPanel)c).getForegroundDisabled();
		}
		return null; 
	}
	
	public void setBackgroundImage( Image i ) 
	{
		_backgroundImage = i;
		repaint();		
	}
	public Image getBackgroundImage() 
	{
		return _backgroundImage;
	}

	public void setTooltipPopup(NPopup p)
	{
		_tooltipPopup = p;
	}

	public NPopup getTooltipPopup()
	{
		return _tooltipPopup;
	}

	public void setTooltipText(String text)
	{
		_tooltipText = text;
	}

	public String getTooltipText()
	{
		return _tooltipText;
	}

	public void setFocusable(boolean b) {
		_isFocusable = b;
	}

	public boolean canBeTabbedTo() {
		return isFocusTraversable();
	}
	
	/**
	 * Requires the focusable flag set by setFocusable and isEnabled(), which also fails when any
	 * parent is disabled.
	 */
	public boolean isFocusTraversable() {
		return _isFocusable && isEnabled();
	}
	
	public boolean isFocusable() {
		return isFocusTraversable();
	}
	
	public void setTabOrderInternal(int order) {
		_internalTabOrder = order;
	}

	public void setTabOrder(int order) {
		_tabOrder = order;
	}
	
	/**
	 * An explicit tab order wins; e.g. _tabOrder -1 and _internalTabOrder 3 give 3, while
	 * _tabOrder 5 gives 5.
	 */
	public int getTabOrder() {
		if (_tabOrder != -1) {
			return _tabOrder;
		}
		return _internalTabOrder;
	}
	public boolean isOutsideModalDialog() {
		return isOutsideModalDialog(this);
	}
	/**
	 * Finds the nearest desktop pane through logical parents. If it shows a modal dialog and c is
	 * not logically inside it, c is outside; otherwise the check repeats for the desktop's parent
	 * panel, so nested desktops are tested outward. No desktop pane means false.
	 */
	public static boolean isOutsideModalDialog(Component c) {
		NDesktopPane r = getDesktopPane(c);
		if (r == null) {
			return false;
		}
		NDialog modalDialog = r.getModalDialog();
		if (modalDialog != null &&
				!isLogicalAncestorOf(modalDialog, c)) {
			return true;
		}
		// check desktop's parents
		Container container = r.getParent();
		if (container != null && container instanceof NPanel) {
			return ((NPanel)container).isOutsideModalDialog();
		}
		return false;
	}
	protected Component getFocusDelegate() {
		return this;
	}
	/**
	 * Makes the same decision as requestFocus without acting: focusable, not outside a modal
	 * dialog, and, when a blocking dialog exists, logically inside it.
	 */
	public boolean canGetFocus() {
		if (!isFocusTraversable()) {
			return false;
		}
		if (!isOutsideModalDialog()) {
			NBlockingDialog blockingDialog = getApplicationContext().getBlockingDialog();
			boolean isBlockingDialogAncestor = isLogicalAncestorOf(blockingDialog, this);
			if (blockingDialog != null) {
				if (isBlockingDialogAncestor) {
					return true;
				}
				return false;
			}
			return true;
		}
		return false;
	}
	final public void requestFocus() {
		requestFocus((InputEvent) null);
	}
	/**
	 * Nothing happens for a panel that is not focus-traversable or lies outside a modal dialog;
	 * with a blocking dialog present, only panels inside it reach the FocusManager.
	 */
	public void requestFocus(InputEvent rootCause) {
		if (isDisplayable()) {
			_wantsFocus = false;
		} else {
			// no peer yet, focus is requested again from addNotify
			_wantsFocus = true;
			return;
		}
		if (!isFocusTraversable()) {
			return;
		}
		FocusManager focusManager = getFocusManager();
		
		if (!isOutsideModalDialog()) {
			NBlockingDialog blockingDialog = getApplicationContext().getBlockingDialog();
			boolean isBlockingDialogAncestor = isLogicalAncestorOf(blockingDialog, this);
			if (blockingDialog != null) {
				if (isBlockingDialogAncestor) {
					focusManager.requestFocus( this, rootCause );
					// On JVM 1.2 and later, panels inside a blocking dialog also ask AWT for real
					// keyboard focus.
					if (PlatformInfo.isJvm12Plus()) {
						super.requestFocus();
					}
				}
			} else {
				focusManager.requestFocus( this, rootCause );
			}
		}
		// Clears pending focus requests on NPanel ancestors up to the first non-NPanel, so their
		// addNotify does not replay an older request over this one.
		Container parent = getParent();
		while (parent != null) {
			if (parent instanceof NPanel) {
				((NPanel)parent)._wantsFocus = false;
				parent = parent.getParent();
			} else {
				break;
			}
		}
	}
	
	public void setDraggable(boolean b)
	{
		_isDraggable = b;
	}

	public boolean isDraggable()
	{
		return _isDraggable;
	}
	public void setDroppable(boolean b)
	{
		if( _isDroppable == b )
			return;
		_isDroppable = b;
	}

	/**
	 * On JVM 1.2 and later, enabling creates a PanelDropListener, whose constructor installs the
	 * DropTarget, and disabling removes it; on older JVMs only the flag changes.
	 */
	public void setExternallyDroppable(boolean b)
	{
		if( _isExternallyDroppable == b )
			return;
		_isExternallyDroppable = b;
		
		if( b )
		{
			if( PlatformInfo.isJvm12Plus() )
			{
				_dropListener = new PanelDropListener( this );
			}
		}
		else
		{
			if( PlatformInfo.isJvm12Plus() )
			{
				_dropListener = null;
				setDropTarget( null );
			}
		}
	}
	
	public boolean isExternallyDroppable()
	{
		return _isExternallyDroppable;
	}
	
	public boolean isDroppable()
	{
		return _isDroppable;
	}

	public NBorder getBorder() {
		return _border;
	}
	
	/**
	 * Insets come from the NBorder created in the constructor, so layouts reserve the border's
	 * space.
	 */
	public Insets insets() {
		return getBorder().getInsets();
	}
	
	public Insets getInsets() {
		return insets();
	}
	
	public Color getForegroundAsSet() {
		return _foreground;
	}
	
	/**
	 * The test treats null correctly on both sides; only a real change updates AWT, restyles
	 * without a font rebuild and repaints.
	 */
	public void setForeground(Color c) {
		if( (c == null && _foreground != null) ||
			(c != null && !c.equals(_foreground)) ) {
			_foreground = c;
			super.setForeground(c);
			changeStyle(false);
			repaint();
		}
	}
	
	/**
	 * Font size, bold and italic are part of the AWT font, so they rebuild it through
	 * changeStyle(true).
	 */
	public void setFontSize( int size ) {
		if( _fontSize == size )
			return;
		_fontSize = size;
		changeStyle( true );
	}
	
	public void setFontBold( int i ) {
		if( _fontBold == i )
			return;
		_fontBold = i;
		changeStyle( true );
	}
	
	/**
	 * Anti-aliasing is read at paint time through getFontAntiAlias, so a repaint is enough.
	 */
	public void setFontAntiAlias( int i ) {
		if( _fontAntiAlias == i )
			return;
		_fontAntiAlias = i;
		repaint();
	}
	
	public void setFontItalic( int i ) {
		if( _fontItalic == i )
			return;
		_fontItalic = i;
		changeStyle( true );
	}
	/**
	 * Underline is not part of the AWT Font, so no font rebuild is needed.
	 */
	public void setFontUnderline( int i ) {
		if(  _fontUnderline == i )
			return;
		_fontUnderline = i;
		changeStyle( false );
	}
	
	/**
	 * There is no equality check here, so even the same name restyles and relayouts the subtree.
	 */
	public void setFontName( String fontName ) {
		_fontName = fontName;
		changeStyle( true );
	}
	
	public void setVisible(boolean b) {
		if( b == isVisible() )
			return;
		
		super.setVisible(b);
		
		/*
		 * When we juggle panels into different cards, we should avoid
		 * having to do a full layout. CardLayout will do a revalidate()
		 * at the correct time..
		 * 
		 */
		if (getParent() != null && getParent().getLayout() instanceof CardLayout) {
			return;
		}
		revalidate();
		repaint();
	}			
	
	public void setContextPopup(NPopup popup) {
		_contextPopup = popup;
	}
	
	public NPopup getContextPopup() {
		return _contextPopup;
	}

	/**
	 * Three platform paths. JVM 1.1 NS maps null to the default cursor. JVM 1.1 MS applies a set
	 * cursor and pushes inheritance to NPanel children without their own cursor, and resolves null
	 * to the parent's cursor or the default at the top. Every other JVM passes the cursor straight
	 * to AWT.
	 */
	public void setCursor(Cursor c) {
		_localCursor = c;
		if (PlatformInfo.isJvm11NS() && c == null) {
			super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else if (PlatformInfo.isJvm11MS()) {
			if (c != null) {
				super.setCursor(c);
				for (int i = 0; i < getComponentCount(); i++) {
					Component child = getComponent(i);
					if (child instanceof NPanel) {
						NPanel childPanel = (NPanel)child;
						if (childPanel._localCursor == null) {
							childPanel.setCursor(null);
						}
					}
				}
			} else {
				Container parent = getParent();
				if (parent instanceof NPanel) { 
					super.setCursor(null);  // set cursor to null, should get parent's cursor...
					Cursor parentCursor = getCursor();
					super.setCursor(parentCursor); // set cursor to parent's.
				} else {
					super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
				}
			}
		} else {
			super.setCursor(c);
		}
	}
	
	/**
	 * On JVM 1.1 a null cursor is resolved by asking the parent, which for NPanel parents
	 * continues up the chain.
	 */
	public Cursor getCursor() {
		Cursor c = super.getCursor();
		if (c != null) {
			return c;
		} else if (PlatformInfo.isJvm11()) {
			Container parent = getParent();
			if (parent != null) {
				return parent.getCursor();
			}
		}
		return c;
	}
	
	/**
	 * Every call is ignored, so AWT focus traversal keys can never be installed on this panel.
	 */
	public void setFocusTraversalKeys(int id, Set keystrokes) {
		return;
	}
	
	public void setIgnoreEvents( boolean b ) {
		setIgnoreMouseEvents(b);
		setIgnoreMouseMotionEvents(b);
	}
	
	/**
	 * Disables the AWT mouse event mask and detaches every recorded listener; re-enabling
	 * reattaches them in recorded order.
	 */
	public void setIgnoreMouseEvents( boolean b ) {
		if( _ignoreMouseEvents == b )
			return;
			
		synchronized( _mouseListeners ) {
			_ignoreMouseEvents = b;
			if( b ) {
				disableEvents( AWTEvent.MOUSE_EVENT_MASK );
				for( int i=0; i < _mouseListeners.size(); i++ ) {
					super.removeMouseListener( (MouseListener)_mouseListeners.elementAt(i) );
				}
			} else {
				enableEvents( AWTEvent.MOUSE_EVENT_MASK );
				for( int i=0; i < _mouseListeners.size(); i++ ) {
					super.addMouseListener( (MouseListener)_mouseListeners.elementAt(i) );
				}
			}
		}
	}
	
	public void setIgnoreMouseMotionEvents( boolean b ) {
		if( _ignoreMouseMotionEvents == b )
			return;
			
		synchronized( _mouseMotionListeners ) {
			_ignoreMouseMotionEvents = b;
			if( b ) {
				disableEvents( AWTEvent.MOUSE_MOTION_EVENT_MASK );
				for( int i=0; i < _mouseMotionListeners.size(); i++ ) {
					super.removeMouseMotionListener( (MouseMotionListener)_mouseMotionListeners.elementAt(i) );
				}
			} else {
				enableEvents( AWTEvent.MOUSE_MOTION_EVENT_MASK );
				for( int i=0; i < _mouseMotionListeners.size(); i++ ) {
					super.addMouseMotionListener( (MouseMotionListener)_mouseMotionListeners.elementAt(i) );
				}
			}
		}
	}
	
	/**
	 * Compares by identity; null or a component that is not a direct child gives -1.
	 */
	public int getChildIndex(Component c) {
		if (c == null) {
			return -1;
		}
		for (int i = 0; i < getComponentCount(); i++) {
			if (getComponent(i) == c) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Bits are ORed in and listeners are queued only if the mask changed; e.g. 0b0001 | 0b0100
	 * gives 0b0101 and fires, while adding 0b0100 again leaves the mask unchanged and fires
	 * nothing.
	 */
	protected void addStyleState( int i ) {
		int oldState = _styleState;
		_styleState |= i;
		if (oldState == _styleState) {
			return;
		}
		processComponentStateEvent();
	}
	
	protected void removeStyleState( int i ) {
		int oldState = _styleState;
		_styleState &= ~i;
		if (oldState == _styleState) {
			return;
		}
		processComponentStateEvent();
	}

	/**
	 * The mask starts at 1 and changes through addStyleState, removeStyleState and setStyleState.
	 */
	public int getStyleState() {
		return _styleState;
	}
	
	public void setSelectedState( boolean b ) {
		if( b ) addStyleState( Style.STYLE_SELECTED );
		else removeStyleState( Style.STYLE_SELECTED );
	}

	public void setHighlightedState( boolean b ) {
		if( b ) addStyleState( Style.STYLE_HIGHLIGHTED );
		else removeStyleState( Style.STYLE_HIGHLIGHTED );		
	}

	public void mouseMoved(MouseEvent e ) 
	{
		// delegate event to next level
		delegateMouseEvent(e);
	}

	/** Retrives the drag outline that this panel is responsible for 
	 * 
	 * @return the drag outline
	 */
	public NDragOutline getCurrentDragOutline()
	{
		if (getDragPane() == null) return null;
		return getDragPane().getDragOutline();
	}
	
	/**
	 * Track location of mouse while it is being dragged
	 */
	public void mouseDragged(MouseEvent e ) 
	{
		NDragOutline dragOutline = getCurrentDragOutline();

		if( e.getSource() == this )
		{
			if( _dragStartEvent != null && dragOutline == null )
			{
				dragOutline = NDragOutline.createDragOutline(this, _dragStartEvent.getPoint(), -1);
				dragOutline.startDrag( _dragStartEvent );
				dragOutline.setRelativeLocation( e.getPoint().x, e.getPoint().y );
			}
			else
			if( dragOutline != null )
			{
				dragOutline.setRelativeLocation( e.getPoint().x, e.getPoint().y );
			}
		}

		// delegate event to next level
		delegateMouseEvent(e);
	}

	/**
	 * Disabled panels do not gain the mouse-over state, and delegate events do not change it.
	 */
	public void mouseEntered(MouseEvent e )
	{
		if( !isEnabled() )
			return;

		if( e.getSource() == this )
		{	
			addStyleState( Style.STYLE_MOUSEOVER ); // mouse over
		}
	}

	public void mouseExited(MouseEvent e ) 
	{
		if( !isEnabled() )
			return;
		
		if( e.getSource() == this )
		{	
			removeStyleState( Style.STYLE_MOUSEOVER ); // mouse over
		}
	}

	public void mouseClicked(MouseEvent e )
	{
		if( !isEnabled() || e.isConsumed() == true ) {
			return;
		}
				
		delegateMouseEvent(e);
	}

	/**
	 * Only the first press of a drag is kept as its start; it is cleared on release or by
	 * draggingCancelled.
	 */
	public void mousePressed(MouseEvent e ) 
	{
		if( !isEnabled() || e.isConsumed() == true ) {
			return;
		}
			
		if( e.getSource() == this )
		{	
			if( isLeftMouseButton(e) )
			{
				addStyleState( Style.STYLE_MOUSEDOWN ); // pressed
			}
			if( e.isPopupTrigger() )
			{
				showContextPopup( e.getPoint() );
			}
			if( isDraggable() && isLeftMouseButton(e) && isShowing() )
			{
				if( _dragStartEvent == null )
				{
					_dragStartEvent = e;
				}
			}
		}

		// delegate event to next level
		delegateMouseEvent(e);
	}

	
	public void mouseReleased(MouseEvent e ) 
	{
		if( !isEnabled() || e.isConsumed() == true ) {
			return;
		}

		if( e.getSource() == this )
		{
			// The bounds are moved to the origin so the test uses this panel's own coordinates;
			// e.g. bounds (50,20,100,30) become (0,0,100,30), and a release at (120,10) clears the
			// mouse-over state.
			Rectangle bounds = getBounds();
			bounds.y = 0;
			bounds.x = 0;
			
			removeStyleState( Style.STYLE_MOUSEDOWN );

			if( bounds.contains( e.getPoint() )) {
				addStyleState( Style.STYLE_MOUSEOVER );
			}
			else {
				removeStyleState( Style.STYLE_MOUSEOVER );
			}
			
			if( e.isPopupTrigger() )
			{
				showContextPopup( e.getPoint() );
			}
			// Any outline in progress is finished by the release, after which a new press may
			// start another drag.
			NDragOutline dragOutline = getCurrentDragOutline();
			if( dragOutline != null )
				dragOutline.endDrag(e);
			
			_dragStartEvent = null;
		}

		// delegate event to next level
		delegateMouseEvent(e);
	}

	public void keyPressed( KeyEvent e ) 
	{
		if( e.isConsumed() == true )
			return;
		delegateKeyEvent(e);
	}

	public void draggingCancelled()
	{
		_dragStartEvent = null;
	}

	public void keyTyped( KeyEvent e ) 
	{
		delegateKeyEvent(e);
	}

	public void keyReleased( KeyEvent e ) 
	{
		delegateKeyEvent(e);
	}

	/**
	 * Only events whose source is a registered delegate are handled. A copy with this panel as
	 * source runs through processKeyEvent, so this panel's key listeners and the shortcut manager
	 * see it, and consuming the copy consumes the original.
	 */
	protected void delegateKeyEvent(KeyEvent e) {			
		if (_eventDelegates == null) {
			return;
		}
		if (!_eventDelegates.contains(e.getSource())) {
			return;
		}
		KeyEvent fakeEvent = new KeyEvent(this, e.getID(), e.getWhen(), e.getModifiers(), e.getKeyCode(), e.getKeyChar()); 
		processKeyEvent (fakeEvent);
		if (fakeEvent.isConsumed()) {
			e.consume();
		}
	}
	
	/**
	 * The delegate must be a descendant of this panel, since the coordinate walk stops only on
	 * reaching this.
	 */
	protected void delegateMouseEvent ( MouseEvent e ) {
		// enter and exit events are not delegated
		if (e.getID() == MouseEvent.MOUSE_ENTERED || e.getID() == MouseEvent.MOUSE_EXITED) {
			return;
		}
		
		Component c = (Component)e.getSource();
		if (c == this) {
			return;
		}
		if( _eventDelegates != null && _eventDelegates.contains(e.getSource())) {
			Component parent = c;
			Point p = new Point(e.getX(), e.getY());
			// Adds each container's offset from the source up to this panel; e.g. an event at
			// (3,4) in a child at (10,5) inside a container at (20,30) lands at (33,39).
			do {
				Rectangle bounds = parent.getBounds();
				p.x += bounds.x;
				p.y+=bounds.y;
				parent = parent.getParent();
			} while (parent != this);
			MouseEvent fakeEvent = new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(),
				p.x,p.y, e.getClickCount(), e.isPopupTrigger());
			if (e.isConsumed()) {
				fakeEvent.consume();
			}
			// Press, release and click go through the mouse path; moves and drags go through the
			// motion path, since enter and exit returned earlier.
			if (e.getID() == MouseEvent.MOUSE_PRESSED || e.getID() == MouseEvent.MOUSE_RELEASED || e.getID() == MouseEvent.MOUSE_CLICKED) {
				processMouseEvent(fakeEvent);
			} else {
				processMouseMotionEvent(fakeEvent);
			}
		}
	}
	/**
	 * A repeated call with the same state does nothing; a change tells every active listener, this
	 * panel included.
	 */
	public void setActive(boolean b, Component opposite, InputEvent rootCause)
	{
		if( _isActive == b )
			return;
		_isActive = b;
		if( b )
		{
			processActiveEvent( new NFocusEvent( this, FocusEvent.FOCUS_GAINED, opposite, rootCause ) );
		}
		else
		{
			processActiveEvent( new NFocusEvent( this, FocusEvent.FOCUS_LOST, opposite, rootCause ) );
		}	
	}
	
	public void activeGained(NFocusEvent e) 
	{
		if( e.getSource() == this )
		{	
			addStyleState( Style.STYLE_FOCUSED ); // active
			repaint();
		}
	}

	public void activeLost(NFocusEvent e)
	{
		if( e.getSource() == this )
		{
			removeStyleState( Style.STYLE_FOCUSED );
			repaint();
		}
	}
	public void activeFocusLost(NFocusEvent e) {
	}

	/**
	 * Each NScrollPane ancestor scrolls this panel into view, but only once the panel has been
	 * laid out (isValid).
	 */
	public void activeFocusGained(NFocusEvent e) 
	{
		Container c = getParent();

		while( c != null )
		{
			if( c instanceof NScrollPane && isValid())
			{
				((NScrollPane)c).scrollToDescendant( this );
			}
			c = c.getParent();
		}
	}
	
	public boolean beforeActiveFocusLost(NFocusEvent e)
	{
		return true;
	}
	
	public boolean isActive()
	{
		return _isActive;
	}

	/**
	 * The popup is shown only if the FocusManager agrees to make it active.
	 */
	public void showPopup( boolean b )
	{
		NPopup popup = getContextPopup();
		if( popup == null )
			return;	

		if( b )
		{
			boolean bActive = getFocusManager().setActive(popup, false, null);
			if( bActive )
			{
				popup.setReference(this);
				popup.setInvoker( this );
				popup.showPopup();
				popup.requestFocus();
			}
		}
		else
		{
			popup.hidePopup();
		}
	}

	/**
	 * The popup is read again after the context menu listeners run, and only a popup marked as
	 * context popup is shown at point p.
	 */
	protected void showContextPopup(Point p)
	{
		NPopup popup = getContextPopup();
		processOnContextMenu( popup );
		popup = getContextPopup();
		if( popup == null || !popup.isContextPopup() )
			return;	

		boolean bActive = getFocusManager().setActive(popup, false, null);
		if( bActive )
		{
			popup.setReference(this);
			popup.showPopup(this, p.x, p.y);
			popup.requestFocus();
		}
	}

	/**
	 * The flag keeps changeStyle from restyling children, revalidating and repainting during this
	 * step, while the font is still taken from the new parent. A focus request deferred by
	 * requestFocus is retried once the peer exists.
	 */
	public void addNotify() {
		_performingAddNotify = true;
		changeStyle( true );
		if (PlatformInfo.isJvm11MS()) {
			setCursor(_localCursor);
		}
		_performingAddNotify = false;
		super.addNotify();
		if (_wantsFocus) {
			requestFocus();
		}
	}
	
	public boolean capturesFocus() {
		return false;
	}
	
	/**
	 * Recomputes enabled-related state bits and, when fontChange is true and a parent exists,
	 * rebuilds the font from the parent's font with the local overrides.
	 */
	protected void changeStyle( boolean fontChange ) 
	{
		// A disabled panel withdraws any pending focus request.
		if(!isEnabled() ){
			getFocusManager().unrequestFocus(this);
		}

		Font font = null;
		if( isEnabled() ) 
		{
			removeStyleState( Style.STYLE_DISABLED ); // disabled
		} 
		else 
		{
			// Disabling also clears pressed, mouse-over and focused bits so a later enable starts
			// clean.
			addStyleState( Style.STYLE_DISABLED );
			removeStyleState( Style.STYLE_MOUSEDOWN );
			removeStyleState( Style.STYLE_MOUSEOVER );
			removeStyleState( Style.STYLE_FOCUSED );
		}
	
		if( fontChange && getParent() != null ) {
			font = getParent().getFont();
		}
			
		if( font != null )
		{
			String fontName = font.getName();
			int fontSize = font.getSize();

			// Example: parent font Dialog 12 bold, _fontSize 14, _fontBold -1, _fontItalic 0 give
			// name Dialog, bold kept from the parent, italic off, size 14.
			String newFontName = _fontName == null ? fontName : _fontName;
			int newFontSize = _fontSize == -1 ? fontSize : _fontSize;
			
			int boldFlag = 0;
			if (_fontBold == -1) {
				boldFlag = font.getStyle() & Font.BOLD;
			} else if (_fontBold == 1) {
				boldFlag = Font.BOLD;
			}
			int italicFlag = 0;
			if (_fontItalic == -1) {
				italicFlag = font.getStyle() & Font.ITALIC;
			} else if (_fontItalic == 1) {
				italicFlag = Font.ITALIC;
			}
			
			int styleFlags = boldFlag | italicFlag;
				
			font = Style.getFont(newFontName, styleFlags, newFontSize);
		}

		changeStyle( font );
	}
	
	/**
	 * Children are restyled under the tree lock and rebuild their font only when this call set
	 * one; then this panel is relaid out and repainted. The recursion reaches the whole NPanel
	 * subtree.
	 */
	private void changeStyle(Font f) {
		if (f != null) {
			setAwtFont(f);
		}
		if (!_performingAddNotify) {
			synchronized(getTreeLock()) {
				for(int i=0; i<getComponentCount(); i++) {
					Component c = getComponent(i);
					if (c instanceof NPanel) {
						((NPanel)c).changeStyle( f != null );
					}
				}				
			}
			revalidate();
			repaint();
		}
	}

	/**
	 * Walks up parents until one has a font; a panel with no font anywhere above it returns null.
	 */
	public Font getFont() {
		if (_font != null) {
			return _font;
		} else {
			if (getParent() == null) {
				return null;
			} else {
				return getParent().getFont();
			}
		}
	}
	
	public void setAwtFont( Font f ) {
		_font = f;
	}
	
	/**
	 * Unlike setAwtFont, this also restyles NPanel children and relayouts.
	 */
	public void setFont(Font f) {
		changeStyle(f);
	}
	
	private NPanel getParentNPanel() {
		Container parent = getParent();
		if (parent instanceof NPanel) {
			return (NPanel)parent; 
		} else {
			return null;
		}
	}	
	/**
	 * Falls back to "SansSerif" when neither a local name nor any inherited font exists;
	 * getFontSize falls back to 10 the same way.
	 */
	public String getFontName() {
		if( _fontName != null ) {
			return _fontName;
		} 
		Font font = getFont();
		if( font != null ) {
			return font.getName();
		} 
		return "SansSerif";
	}
	
	public int getFontSize() {
		if( _fontSize != -1) {
			return _fontSize;
		}
		Font font = getFont();
		if( font != null ) {
			return font.getSize();
		} 
		return 10;
	}
	
	public int getFontBold() {
		return _fontBold;
	}
	
	public int getFontItalic() {
		return _fontItalic;
	}
	
	public int getFontUnderline() {
		return _fontUnderline;
	}

	/**
	 * Starts from the parent chain's style and applies each local flag: 1 sets its bit, 0 clears
	 * it, -1 keeps the inherited bit. E.g. a parent with BOLD and a child with _fontBold 0 and
	 * _fontItalic 1 give ITALIC only.
	 */
	public int getFontStyle()
	{
		int style = 0;
		
		NPanel parent = getParentNPanel();
		if(null != parent)
		{
			style = parent.getFontStyle();
		}
		
		if ( _fontBold == 1 )
			style |= Font.BOLD;
		else if ( _fontBold == 0 )
			style &= ~Font.BOLD;
		
		if ( _fontItalic == 1 )
			style |= Font.ITALIC;
		else if ( _fontItalic == 0 )
			style &= ~Font.ITALIC;

		// underline flag
		if ( _fontUnderline == 1 )
			style |= RichTextControl.UNDERLINE;
		else if ( _fontUnderline == 0 )
			style &= ~RichTextControl.UNDERLINE;
		
		// anti-alias flag
		if( _fontAntiAlias == 1 )
			style |= RichTextControl.ANTI_ALIAS;
		else if ( _fontAntiAlias == 0 )
			style &= ~RichTextControl.ANTI_ALIAS;
		
		return style;
	}
	
	/**
	 * The nearest explicit anti-alias setting up the NPanel chain, or -1 when none is set.
	 */
	private int getFontAntiAliasAsSet() {
		if (_fontAntiAlias != -1) {
			return _fontAntiAlias;
		}
		NPanel parent = getParentNPanel();
		if (parent != null) {
			return parent.getFontAntiAliasAsSet();
		}
		return -1;
	}
	
	/**
	 * An explicit setting wins; otherwise the size must be strictly above the context threshold,
	 * e.g. threshold 12 gives false at size 12 and true at 13.
	 */
	public boolean getFontAntiAlias() {
		
		int aaSet = getFontAntiAliasAsSet();
		if (aaSet != -1) {
			return aaSet == 1;
		}
		if( getFontSize() > getApplicationContext().getFontSizeToAntiAlias() )
			return true;
		
		return false;
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled( b );
		changeStyle( false );
	}
	
	/* override to take into account parent
	 */
	public boolean isEnabled()
	{
		Container parent = getParent();
		
		if( parent != null )
		{
			if( !parent.isEnabled() ) return false;
		}
		return super.isEnabled();
	}

	public void setInputLocale(String inputLocaleSpec) {
		_inputLocaleSpec = inputLocaleSpec;
		_inputLocale = null;
	}

	/**
	 * Without a local spec the parent's locale is used. A local spec is parsed once and cached
	 * while the result is non-null; setInputLocale clears the cache.
	 */
	public Locale getInputLocale() {
		if (_inputLocaleSpec == null) {
			NPanel parent = getParentNPanel();
			return parent == null ? null : parent.getInputLocale();
		} else {
			if (_inputLocale != null) {
				return _inputLocale;
			}
			return _inputLocale = ImeManager.parseInputLocale(_inputLocaleSpec);
		}
	}
	
	public void setInputCharsets(String inputCharsetsSpec) {
		_inputCharsetsSpec = inputCharsetsSpec;
		_inputCharsets = null;
	}
	
	/**
	 * Same inheritance and lazy caching as getInputLocale, using ImeManager.parseInputCharsets.
	 */
	public Object getInputCharsets() {
		if (_inputCharsetsSpec == null) {
			NPanel parent = getParentNPanel();
			return parent == null ? null : parent.getInputCharsets();
		} else {
			if (_inputCharsets != null) {
				return _inputCharsets;
			}
			return _inputCharsets = ImeManager.parseInputCharsets(_inputCharsetsSpec);
		}
	}
	
	public String getSubComponent(Object subComponent) {
		return "";
	}

	/**
	 * Skips repaint for the same object or an equal pattern; null and any other change repaint.
	 */
	public void setBackgroundPattern(Object o) {
		if (_backgroundPattern == o) {
			return;
		}
		//
		// determine if the new object is different from the old object
		//
		if (_backgroundPattern != null && o!=null && o.equals(_backgroundPattern)) {
			return;
		}

		_backgroundPattern = o;
		repaint();
	}
	
	public Object getBackgroundPatternAsSet() {
		return _backgroundPattern;
	}	    
	
	/**
	 * The local pattern is a Color, an NGradient or Style.TRANSPARENT_COLOR; null inherits. The
	 * walk follows NPanel parents, and a non-NPanel parent supplies its AWT background colour.
	 */
	public Object getBackgroundPattern() {
		if( _backgroundPattern != null ) return _backgroundPattern; 
		if( getParent() == null ) return null;
		if( getParent() instanceof NPanel ) {
			return ((NPanel)getParent()).getBackgroundPattern();
		}
		return getParent().getBackground();
		
	}

	public Color getBackground() {

		// Transparent and unset both defer to the parent's background; a gradient reports its
		// first colour.
		if (( _backgroundPattern == Style.TRANSPARENT_COLOR ) ||
			( _backgroundPattern == null )) 
		{
			return getParent() == null ? null : getParent().getBackground();
		}

		if ( _backgroundPattern instanceof NGradient ) 
		{
			return ((NGradient)_backgroundPattern).getFirstColor();
		}
		return (Color)_backgroundPattern;
	}
	
	/*
	 * Provide new style repaint into pluggable repaint manager.
	 */
	public void repaint( Rectangle r ) 
	{
		repaint( 20L, r.x, r.y, r.width, r.height ); 
	}
	
	/**
	 * Repaints the whole panel in its own coordinates using the tracked bounds.
	 */
	public void repaint() {
	    
		repaint(0, 0, _bounds.width, _bounds.height);
	}

	/*
	 * Transfers incoming x,y,width,height to parent 
	 * coordinates systems.  Also clips against current bounds.
	 */
	public void awtRepaint(long time, int x, int y, int w, int h)
	{
		Container parent = getParent();

		if( parent != null )
		{
			int px = _bounds.x + ( x < 0 ? 0 : x );
			int py = _bounds.y + ( y < 0 ? 0 : y );
			int pwidth = w > _bounds.width ? _bounds.width : w;
			int pheight = h > _bounds.height ? _bounds.height : h;
			if( parent instanceof NPanel )
			{
				((NPanel)parent).awtRepaint( time, px, py, pwidth, pheight );
			}
			else
			{
				parent.repaint( time, px, py, pwidth, pheight );
			}
		}
	}

	/**
	 * With no RepaintManager in the context, the request falls back to AWT.
	 */
	public void repaint(long time, int x, int y, int w, int h) {
		RepaintManager r = getApplicationContext().getRepaintManager();
		if( r == null ) {
			super.repaint(time, x, y, w, h);
		} else {
			r.repaint( this, x, y, w, h );
		}
	}
	/**
	 * A zero-size panel has no buffer. An existing image is reused while it is at least as large;
	 * otherwise a new one of the current size is created and a garbage collection is requested.
	 */
	private Image getBuffer() {
		Dimension s = getSize();
		if (s.height == 0 || s.width == 0) {
			return null;
		}
		if (_buffer == null || _buffer.getWidth(null) < s.width || 
				_buffer.getHeight(null) < s.height) {
			_buffer = createImage(s.width, s.height);
			System.gc();
		}
		return _buffer;
	}
	/**
	 * Paints the pattern clipped to the border's corners, then tiles the background image from
	 * (0,0) by its size. An image whose size is not yet known is skipped; imageUpdate revalidates
	 * and repaints when the size arrives.
	 */
	protected void paintBackground(Graphics g) {
		if( shouldRenderTransparent() ) return;
		Object backgroundPattern = getBackgroundPattern();
		
		if (backgroundPattern != null && backgroundPattern != Style.TRANSPARENT_COLOR) {
			paintRect( g, 0, 0, _bounds.width, _bounds.height, getBorder().getCorners(), backgroundPattern );
		}

		Image backgroundImage = getBackgroundImage();
		if( backgroundImage != null )
		{
			int fromX = 0, fromY = 0;
			int toX = _bounds.width;
			int toY = _bounds.height;

			int width = backgroundImage.getWidth( this );
			int height = backgroundImage.getHeight( this );
			if( height > 0 && width > 0 )
			{
				for( int x = fromX; x < toX; x += width )
				{
					for( int y = fromY; y < toY; y += height )
					{
						g.drawImage( backgroundImage, x, y, this );
					}
				}
			}
		}
	}
	
	public boolean isOpaque() {
		return getBackgroundPattern() != Style.TRANSPARENT_COLOR;
	}
	
	/** Get the drag pane owning this component
	 * 
	 * @return the drag pane. Returns null if no drag pane owns this component
	 */
	public NDialogPane getDragPane()
	{
		if( this instanceof NDialogPane )
		{
			NDialogPane p = (NDialogPane)this;
			if( p.isDragRoot() ) return p;
		}
		Container parent = getParent();

		while( parent != null )
		{
			if( parent instanceof NDialogPane )
			{
				NDialogPane dialogPane = (NDialogPane)parent;
				if( dialogPane.isDragRoot() ) return dialogPane;
			}
			parent = parent.getParent();
		}
		return null;
	}

	/**
	 * True while the glass pane shows and this panel is not inside the blocking dialog; with no
	 * blocking dialog, every panel counts as under it.
	 */
	public boolean isUnderGlassPane() {
		if (!((DisplayServiceImpl)getApplicationContext().getSession().getDisplayService()).isGlassPaneShowing()) {
			return false;
		}
		NBlockingDialog blockingDialog = getApplicationContext().getBlockingDialog();
		return !isLogicalAncestorOf(blockingDialog, this);
	}

	protected void processMouseEvent(MouseEvent e) {
		// Outside a modal dialog or under the glass pane only exits and releases get through. A
		// release that is not a popup trigger is moved to (-1,-1), so listeners still see the
		// button go up but any in-bounds test, as in mouseReleased, fails.
		if ((isOutsideModalDialog() || isUnderGlassPane()) && e.getID() != MouseEvent.MOUSE_EXITED) {
			if (e.getID() == MouseEvent.MOUSE_RELEASED) {
				// only a release gets through; unless it is a popup trigger
				// it is moved off the component
				MouseEvent e2 = e;
				if (!e.isPopupTrigger()) {
					e2 = new MouseEvent(this, e.getID(),  e.getWhen(), e.getModifiers(), -1, -1, e.getClickCount(), e.isPopupTrigger());
				}
				super.processMouseEvent(e2);
			}
			return;
		}
		
		// The cases fall through, so a disabled panel drops press, release and click, while other
		// mouse events still reach the listeners.
		switch(e.getID()) {
			case MouseEvent.MOUSE_PRESSED:
				
			case MouseEvent.MOUSE_RELEASED:
				
			case MouseEvent.MOUSE_CLICKED:
				if( !isEnabled() ) {
					return;
				}
				break;
		}
		
		super.processMouseEvent(e);
	}

	/**
	 * The AWT focus traversal and focus queries here do nothing or report no focus; focus goes
	 * through requestFocus, the FocusManager and setActive.
	 */
	public void transferFocus() 
	{
	}

	public Container getFocusCycleRootAncestor() 
	{
		return null;
	}

	public boolean isFocusCycleRoot(Container container )
	{
		return false;
	}

	public void nextFocus()
	{
	}
	
	public boolean hasFocus()
	{
		return false;
	}
	
	public boolean isFocusOwner() 
	{
		return false;
	}
	
	public void transferFocusBackward() 
	{
	}

	public void transferFocusUpCycle() 
	{
	}
	
	public void processKeyEventPublic(KeyEvent keyEvent) 
	{
		processKeyEvent( keyEvent );
	}
		
	
	/**
	 * Keys are dropped while blocked by a modal dialog or glass pane; otherwise key presses also
	 * go to the shortcut manager after the listeners.
	 */
	protected void processKeyEvent(KeyEvent e) {
		if (isOutsideModalDialog() || isUnderGlassPane()) {
			return;
		}
		super.processKeyEvent(e);
		if( e.getID() == KeyEvent.KEY_PRESSED )
        	getApplicationContext().getShortcutManager().keyPressed( e );
	}

	protected void setPressedKeyCode(KeyEvent keyPressEvent) {
		_pressedKeyCode = keyPressEvent.getKeyCode();
	}

	/**
	 * True when a space release follows a recorded press of another key or no recorded press; e.g.
	 * recorded VK_A then a VK_SPACE release gives true. Each call resets the recorded code.
	 */
	protected boolean isImeSpace(KeyEvent keyReleaseEvent) {
		int code = keyReleaseEvent.getKeyCode();
		boolean ret = _pressedKeyCode != code && code == KeyEvent.VK_SPACE;
		_pressedKeyCode = -1;
		return ret;
	}

	/**
	 * Only the modal check applies here; moves pass even when disabled, while drags need an
	 * enabled panel.
	 */
	protected void processMouseMotionEvent(MouseEvent e) {
		
		if (isOutsideModalDialog()) {
			return;
		}
		if (e.getID() == MouseEvent.MOUSE_MOVED || isEnabled()) {
			super.processMouseMotionEvent(e);
		}
	}

	public NDesktopPane getDesktopPane() {
		return getDesktopPane(this);
	}
	/**
	 * Follows logical parents for NPanels and plain parents otherwise; c itself counts, and null
	 * means no desktop pane above.
	 */
	public static NDesktopPane getDesktopPane(Component c) {
		if (c instanceof NDesktopPane) {
			return (NDesktopPane)c;
		}
		Container parent = c.getParent();
		while (parent != null) {
			if (parent instanceof NDesktopPane) {
				return (NDesktopPane)parent;
			}
			if ((parent instanceof NPanel)) {
				parent = ((NPanel)parent).getLogicalParent();
			} else {
				parent = parent.getParent();
			}
		}
		return null;
	}

	public Container getLogicalParent() {
		return getParent();
	}
	
	public Container getLogicalFocusParent() {
		return getLogicalParent();
	}
	public static Container getLogicalParent(Component c) {
		if (c == null) {
			return null;
		}
		if (c instanceof NPanel) {
			return ((NPanel)c).getLogicalParent();
		} else {
			return c.getParent();
		}
	}
	
	public boolean isLogicalAncestorOf(Component c) {
		return isLogicalAncestorOf(this, c);
	}

	/**
	 * A component counts as its own ancestor; the walk uses logical parents for NPanels and stops
	 * with false on reaching null.
	 */
	public static boolean isLogicalAncestorOf(Container ancestor, Component c) {
		if (ancestor == null || c == null) {
			return false;
		}
		if (ancestor == c) {
			return true;
		} else {
			Component parent = c.getParent();
			if (c instanceof NPanel) {
				parent = ((NPanel)c).getLogicalParent();
			}
			return isLogicalAncestorOf(ancestor, parent);
		}
	}
	protected void paintBorder( Graphics g ) {
		getBorder().paint( g );
	}
	
	protected void paintComponent( Graphics g ) {}
	
	public void update(Graphics g) {
		paint(g);
	}
	
	public boolean getUseBuffer() {
		return false;
	}
	
	public void setRenderTransparent( boolean b ) {
		_renderTransparent = b;
	}
	
	public boolean shouldRenderTransparent() {
		return _renderTransparent;
	}
	
	/**
	 * Nothing is drawn for a zero-size panel. Painting runs background, border, content, then
	 * children, each with the clip limited to this panel; with buffering the same steps draw
	 * offscreen and the image is copied to g at (0,0).
	 */
	void paint( Graphics g, boolean useBuffer )
	{
		
		if( getWidth() <= 0 || getHeight() <= 0 )
			return;
			
		Graphics paintingGraphics = g;

		/*
		 * Adjust clip to the size of this component, this should allow subclasses
		 * of this method to do whatever mucking with graphics is actually needed
		 * for painting logic without having to check bounds.
		 */
		Rectangle oldClip = paintingGraphics.getClipBounds();
		// Intersects the caller's clip with the panel's area, so subclasses can draw without
		// bounds checks.
		Rectangle newClip = new Rectangle(0,0,_bounds.width,_bounds.height);
		if( oldClip != null ) newClip = newClip.intersection(oldClip);
		paintingGraphics.setClip(newClip.x, newClip.y, newClip.width, newClip.height);

		Image im = null;
		if (useBuffer) {
			im = getBuffer();
			// Returns when no buffer can be made, e.g. for a zero-size panel.
			if (im == null) {
				return;
			}
			Graphics offscreen = im.getGraphics();
			offscreen.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
			paintingGraphics = offscreen;
		}

		paintingGraphics.setFont(getFont());
		try {
			paintBackground( paintingGraphics );
			paintBorder( paintingGraphics );
			paintComponent( paintingGraphics );
			paintChildren( paintingGraphics );
			
			if (useBuffer) {
				g.drawImage( im, 0, 0, this);
				paintingGraphics.dispose();
			}
			
			/* Set clip back to its original state.
			 */
			if( oldClip != null ) 
				g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);

		 } catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks up to the child of the ClientPanel while summing offsets, then paints that ancestor
	 * shifted back by the sum, so this panel's area lands at g's origin; e.g. offsets (10,5) and
	 * (20,30) shift by (-30,-35).
	 */
	public void paintDragOutlineFilled(Graphics g) {
		int x = 0;
		int y = 0;
		Component c = this;
		while (true) {
			Rectangle bounds = c.getBounds();
			if (c.getParent() instanceof ClientPanel) {
				g.translate(-x, -y);
				c.paint(g);
				g.translate(x, y);
				break;
			} else {
				c = c.getParent();
				x += bounds.x;
				y += bounds.y;
			}
		}
	}
	
	/**
	 * Paints without backgrounds for this panel and its NPanel children, then restores opaque
	 * painting.
	 */
	public void paintDragOutlineTransparent(Graphics g) {
		setRenderTransparent(true);
		paint(g);
		setRenderTransparent(false);
	}
	
	public void paint( Graphics g ) 
	{
		paint( g, getUseBuffer());
	}
	
	/**
	 * Children are painted from the last index to the first, so index 0 is drawn last and ends on
	 * top. Only visible lightweight children are painted here, and those outside the clip are
	 * skipped.
	 */
	protected void paintChildren( Graphics g )
	{
		synchronized( getTreeLock() )
		{
			Rectangle oldClip = null;
			oldClip = g.getClipBounds();
			for (int i = getComponentCount() - 1; i >=0; i--) {
				Component c = getComponent( i );
				if( !c.isLightweight() || !c.isVisible() ) continue;
				
				Rectangle bounds = c.getBounds();
				Rectangle newClip = c.getBounds();
			
				if( oldClip != null && !oldClip.intersects( bounds ) ) continue;
				if( oldClip != null ) newClip = oldClip.intersection(newClip);
				g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
				
				g.translate(bounds.x, bounds.y);
				
				if( shouldRenderTransparent() && c instanceof NPanel ) ((NPanel)c).setRenderTransparent( true );
				c.paint(g);
				
				if( shouldRenderTransparent() && c instanceof NPanel ) ((NPanel)c).setRenderTransparent( false );
				
				// Translation is undone with the child's bounds, not the clip, because the shift
				// used the bounds.
				g.translate(-bounds.x, -bounds.y); //bounds, not newClip
				
				if( oldClip != null ) g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);

			}
		} //synchronized
	}
	
	/**
	 * Paints a single child with the same clip and translate steps as paintChildren, whether or
	 * not it is lightweight or visible.
	 */
	protected void paintChild(Graphics g, Component c)
	{
		Rectangle oldClip = g.getClipBounds();
		Rectangle bounds = c.getBounds();
		Rectangle newClip = c.getBounds();
		
		if( oldClip != null && !oldClip.intersects(bounds) ) return;
					
		if( oldClip != null ) newClip = oldClip.intersection(newClip);
		g.setClip(newClip.x, newClip.y, newClip.width, newClip.height);
		
		g.translate(bounds.x, bounds.y);
		
		c.paint(g);
		
		g.translate(-bounds.x, -bounds.y);
		
		if( oldClip != null ) g.setClip(oldClip.x, oldClip.y, oldClip.width, oldClip.height);
	}
	
	/*
	 * Override to provide event when compoenent triggers layout/paint.
	 */
	protected void addImpl(Component comp, Object constraints, int index) 
	{
		// Adding a child triggers a relayout and repaint through the RepaintManager.
		super.addImpl(comp, constraints, index);
		revalidate();
		repaint();
	}


	public void remove(int i) {
		super.remove(i);
		revalidate();
		repaint();
	}

	
	/*
	 * Utility method.
	 */
	public void revalidate() 
	{
		RepaintManager r = getApplicationContext().getRepaintManager();
		if( r == null ) return;
		r.revalidate( this );
	}
	
	/*
	 * Override to process manual modification to bounds.
	 */
	public void reshape(	int x, int y, int w, int h )
	{
		// Identical bounds return early unless _forceRecalcBounds is set; the flag is cleared
		// after one forced pass.
		if (!_forceRecalcBounds) {
			// avoid double update
			if( _bounds.x == x && _bounds.y == y && _bounds.width == w && _bounds.height == h )
				
				return;
		}
		// The old bounds are captured before the update so the parent repaints the area the panel
		// left.
		Rectangle bounds = getBounds();

		_bounds.setBounds( x, y, w, h );
				
		super.reshape(x, y, w, h);	
		_forceRecalcBounds = false;
		if( isShowing() ) {
			Container parent = getParent();
			
			if( parent != null ) {
				parent.repaint(bounds.x, bounds.y, bounds.width, bounds.height);
			}
		}
		
	}	

	/**
	 * Position and size are read from the bounds kept by reshape, not from AWT.
	 */
	public int getWidth() {
		return _bounds.width; 
	}
	
	public int getHeight() {
		return _bounds.height; 
	}
	
	public int getX() {
		return _bounds.x;
	}

	public int getY() {
		return _bounds.y;
	}


	public Dimension getWidthBasedPreferredSize(boolean fromScroll, int width)
	{
		return getPreferredSize();
	}

	/**
	 * Relative sizes are resolved first; explicit widths and heights above 0 win, the layout fills
	 * the rest, and calculatePreferredSize may adjust the result. E.g. _prefWidth 200, _prefHeight
	 * -1 and layout 150x40 give 200x40.
	 */
	public Dimension getPreferredSize()
	{
		if( _preferredSize != null && isValid() )
		{
			return _preferredSize;
		}
		
		_preferredSize = new Dimension(0, 0);
		resolveRelativePreferredSize();
		
		if( _prefWidth > 0 )
		{
			_preferredSize.width = _prefWidth;
		}
		if( _prefHeight > 0 )
		{
			_preferredSize.height = _prefHeight;
		}
		
		// Both sizes set means the layout is not consulted and calculatePreferredSize is skipped.
		if( _prefHeight > 0 && _prefWidth > 0 )
		{
			return _preferredSize;	
		}

		Dimension layoutSize = new Dimension(0, 0);
		
		LayoutManager layout = getLayout();
		
		if( layout != null )
		{
			if( layout instanceof NConstrainableLayout ) 
			{
				// A constrainable layout receives the partly filled size so it can fit the free
				// dimension to the fixed one.
				layoutSize = ((NConstrainableLayout)layout).preferredLayoutSize(this, _preferredSize);
			} 
			else 
			{
				layoutSize = super.getPreferredSize();
			}
		}
		
		if( _preferredSize.width <= 0 ) _preferredSize.width = layoutSize.width;
		if( _preferredSize.height <= 0 ) _preferredSize.height = layoutSize.height;	
		
		_preferredSize = calculatePreferredSize(_preferredSize);
		return _preferredSize;	
	}

	public Dimension getAwtPreferredSize() {
		return super.getPreferredSize();
	}
	
	public boolean canSetSize() {
		return true;
	}
	
	/**
	 * The size is applied at once; a relayout follows only when canSetSize() allows it.
	 */
	public void setPreferredWidth(int i) {
		_prefWidth = i;
		setSize( _prefWidth, getSize().height );
		if( canSetSize() ) {
			revalidate();
		}
	}

	public final int getSetPreferredWidth() {
		return _prefWidth;
	}

	public void setPreferredHeight(int i) {
		_prefHeight = i;
		setSize( getSize().width, _prefHeight );
		if( canSetSize() ) {
			revalidate();
		}
	}
	
	public boolean isPreferredWidthSet(){
		return _prefWidth!=-1;
	}
	
	public boolean isPreferredHeightSet(){
		return  _prefHeight!=-1;
	}
		
	protected Dimension calculatePreferredSize(Dimension d)
	{
		return d;
	}	

	/**
	 * Width or height information arriving for an image may change the preferred size, so the
	 * panel is relaid out and repainted.
	 */
	public boolean imageUpdate( Image img, int flags, int x, int y, int w, int h) {
		if( (flags & ImageObserver.WIDTH) > 0 || (flags & ImageObserver.HEIGHT) > 0 ) {
			revalidate();
			repaint();
		}
		return super.imageUpdate( img, flags, x, y, w, h );
	}

	/**
	 * True for button 1, and also when neither button 2 nor 3 is flagged, so an event with no
	 * button bits counts as left.
	 */
	public static boolean isLeftMouseButton( InputEvent e )
	{
		return ((e.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) ||
			   ((e.getModifiers() & (MouseEvent.BUTTON2_MASK | MouseEvent.BUTTON3_MASK)) == 0);
	}
	
	/**
	 * Uses reflection so the constructor also runs on JVMs without setFocusTraversalKeysEnabled;
	 * the method is looked up once for all instances.
	 */
	private void disable14FocusTraversal() {
		if(!_lookedForFocusTraversalKeysEnabled) {
			try {
				_setFocusTraversalKeysEnabled = getClass().getMethod("setFocusTraversalKeysEnabled",new Class[] { Boolean.TYPE });
			} catch( Exception e ) {
			}
			_lookedForFocusTraversalKeysEnabled = true;
		}
		try {
			if(_setFocusTraversalKeysEnabled != null) {
				_setFocusTraversalKeysEnabled.invoke( this, new Object[] { new Boolean(false) } );
			}				
		} catch( Exception e ) {
			e.printStackTrace();
		}
	}

	/**
	 * Draws a border side as strokeWidth parallel lines stepped inward, shading each line by its
	 * position according to style. "none", width 0 or a null style draw nothing, and any other
	 * unknown style draws every line in the current colour.
	 */
	public static void drawBorderLine( Graphics g, int x, int y, int x1, int y1, int strokeWidth, String style ) {
		if( strokeWidth == 0 || style == null || style.equals("none") )
			return;
		
		Color clr = g.getColor();
		
		float brightenAmount = 60.0f;
		float darkenAmount = 80.0f;
		float darkenStep = 40.0f;
		
		boolean lightEdge = true;
		
		int xInc = 1, yInc = 1, x1Inc = 1, y1Inc = 1; 	//how to move around when drawing lines
		// The direction of the end points selects the side: top and left sides are light edges,
		// bottom and right sides are dark edges.
		if( y == y1 && x < x1  ) {				//horizontal, left to right
			x1Inc = -1;
		} else if( y < y1 && x < x1 ) {			//left side, top to bottom
			yInc = 0;
			y1Inc = 1;
			xInc = -1;
			x1Inc = 0;
			// The diagonal cases draw 2n-1 lines, stepping one end on one axis and the other end
			// on the other axis.
			strokeWidth = strokeWidth * 2 - 1;
		} else if( x == x1 && y > y1 ) {				//vertical, bottom to top
			yInc = -1;
		} else if( x < x1 && y > y1 ) {					//bottom side, left to right
			yInc = 1;
			y1Inc = 0;
			xInc = 0;
			x1Inc = 1;
			strokeWidth = strokeWidth * 2 - 1;
		} else {
			lightEdge = false;
			if( y == y1 && x > x1 ) {					//horizontal, right to left
				y1Inc = -1;
				yInc = -1;
				xInc = -1;
			} else if( y > y1 && x > x1 ) {					//right side, bottom to top
				yInc = 0;
				y1Inc = -1;
				xInc = 1;
				x1Inc = 0;
				strokeWidth = strokeWidth * 2 - 1;
			} else if( x == x1 && y < y1 ) {				//vertical, top to bottom
				y1Inc = -1;
				x1Inc = -1;
				xInc = -1;
			} else {								//top side, right to left
				yInc = -1;
				y1Inc = 0;
				xInc = 0;
				x1Inc = -1;
				strokeWidth = strokeWidth * 2 - 1;
			}
		}
		
		float ratio = 1.0f;
		// ratio runs from 0 to 1 across the lines; e.g. width 3 gives 0, 0.5 and 1, so an outset
		// light edge brightens by 0, 30 and 60.
		for(int i = 0; i < strokeWidth; i++) { 
			if( strokeWidth > 1 )
				ratio = i / (float)(strokeWidth - 1);
			float antiRatio = 1.0f - ratio;
			if( strokeWidth == 1 )
				antiRatio = 1.0f;
				
		 	if( lightEdge ) {	
			    if( style.equals("outset") ) {
			    	 g.setColor( adjustColor( clr, (int)(brightenAmount * ratio), (int)(brightenAmount * ratio), (int)(brightenAmount * ratio) ) );
				} else if( style.equals("inset") ) {
					 g.setColor( adjustColor( clr, (int)(-darkenStep - darkenAmount * antiRatio), (int)(-darkenStep - darkenAmount * antiRatio), (int)(-darkenStep - darkenAmount * antiRatio) ) );
				} else if( style.equals("ridge") ) {
					if( i == strokeWidth - 1 )
				    	 g.setColor( adjustColor( clr, (int)(-brightenAmount ), (int)(-brightenAmount ), (int)(-brightenAmount ) ) );
					else if( i == 0 )
				    	 g.setColor( adjustColor( clr, (int)brightenAmount  , (int)brightenAmount  , (int)brightenAmount  ) );
				    else
				    	g.setColor( clr );
				    
				} else if( style.equals("groove") ) {
					if( i == strokeWidth - 1 )
				    	 g.setColor( adjustColor( clr, (int)brightenAmount  , (int)brightenAmount  , (int)brightenAmount  ) );
					else
				    	 g.setColor( adjustColor( clr, (int)-brightenAmount , (int)-brightenAmount , (int)-brightenAmount ) );
				} 
			} else {
				if( style.equals("outset") ) {
			    	 g.setColor( adjustColor( clr, (int)(-darkenStep - darkenAmount * antiRatio), (int)(-darkenStep - darkenAmount * antiRatio), (int)(-darkenStep - darkenAmount * antiRatio) ) );
				} else if( style.equals("inset") ) {
					 g.setColor( adjustColor( clr, (int)(brightenAmount * antiRatio ), (int)(brightenAmount * antiRatio ), (int)(brightenAmount * antiRatio ) ) );
				} else if( style.equals("ridge") ) {
					if( i == strokeWidth - 1 )
				    	 g.setColor( adjustColor( clr, (int)brightenAmount, (int)brightenAmount, (int)brightenAmount ) );
					else if( i == 0 )
				    	 g.setColor( adjustColor( clr, (int)-brightenAmount, (int)-brightenAmount, (int)-brightenAmount ) );
				    else
				    	g.setColor( clr );
				    
				} else if( style.equals("groove") ) {
					if( i == 0 )
				    	 g.setColor( adjustColor( clr, (int)brightenAmount  , (int)brightenAmount  , (int)brightenAmount  ) );
					else
				    	 g.setColor( adjustColor( clr, (int)-brightenAmount , (int)-brightenAmount , (int)-brightenAmount ) );
				} 
			}
			int cX = x;
			int cX1 = x1;
			int cY = y;
			int cY1 = y1;
			// End points are swapped so drawLine always goes from the smaller to the larger
			// coordinates.
			if( x > x1 || y > y1 ) {
				cX = x1;
				cX1 = x;
				cY = y1;
				cY1 = y;
			}
			g.drawLine( cX, cY, cX1, cY1 );
			// Moves both end points one step for the next line.
			x += xInc; x1 += x1Inc; y += yInc; y1 += y1Inc; 
		} 
	}

	/**
	 * Resolves setRenderingHint and the anti-alias hint values by reflection once, so the class
	 * still loads on JVM 1.1. JVM 1.1 or any failure, including a g that is not a Graphics2D so
	 * the superclass walk hits null, turns anti-aliasing off for all later calls.
	 */
	public static boolean canAntiAlias(Graphics g) {
		if (!s_canAntiAlias) {
			return false;
		}
		try {
			if (s_setRenderingHintMethod == null) {
				if (PlatformInfo.isJvm11()) {
					s_canAntiAlias = false;
					return false;
				}
				Class renderingHintsKeyClass = Class.forName("java.awt.RenderingHints$Key");
				Class superClass = g.getClass();
				do {
					superClass = superClass.getSuperclass();
				} while (!superClass.getName().equals("java.awt.Graphics2D"));
				s_setRenderingHintMethod = superClass.getMethod("setRenderingHint", new Class[] {
					renderingHintsKeyClass, objectClass == null ? (objectClass = classForName("java.lang.Object")) : objectClass});
				Class renderingHintsClass = Class.forName("java.awt.RenderingHints");
				s_aaKey = renderingHintsClass.getField("KEY_ANTIALIASING").get(renderingHintsClass);  
				s_aaOn = renderingHintsClass.getField("VALUE_ANTIALIAS_ON").get(renderingHintsClass);
				s_aaOff = renderingHintsClass.getField("VALUE_ANTIALIAS_OFF").get(renderingHintsClass);
			}
		} catch (Exception e) {
			s_canAntiAlias = false;
			return false;
		}
		return true;
	}

	/**
	 * Does nothing once anti-aliasing is unavailable; a failed invoke also disables it for later
	 * calls.
	 */
	public static void setAntiAlias(Graphics g, boolean shouldAntiAlias) {
		if (!canAntiAlias(g)) {
			return;
		}
		try {
			s_setRenderingHintMethod.invoke(g, new Object[] {
				s_aaKey, shouldAntiAlias ? s_aaOn : s_aaOff});
		} catch (Exception e) {
			s_canAntiAlias = false;
		}
	}
	
	/**
	 * Each channel is shifted and clamped to 0..255; e.g. (250,10,100) shifted by 60 gives
	 * (255,70,160).
	 */
	public static Color adjustColor( Color c, int r, int g, int b ) {
		int newRed = c.getRed() + r;
		newRed = Math.min( 255, newRed );
		newRed = Math.max( newRed, 0 );
		
		int newGreen = c.getGreen() + g;
		newGreen = Math.min( 255, newGreen );
		newGreen = Math.max( newGreen, 0 );

		int newBlue = c.getBlue() + b;
		newBlue = Math.min( 255, newBlue );
		newBlue = Math.max( newBlue, 0 ); 
	
		return new Color( newRed, newGreen, newBlue );
	}


	/**
	 * With a non-null fill, realCorners must hold four entries. A gradient gets them by index 0 to
	 * 3; a Color with no corners is a plain fill, otherwise an octagon is filled and outlined.
	 */
	public static void paintRect( Graphics g, int x, int y, int w, int h, int[] realCorners, Object fill )
	{
		if( g == null )
			return;

		Object backgroundPattern = fill;
		if (backgroundPattern != null) {
			if (backgroundPattern instanceof NGradient) {
				((NGradient)backgroundPattern).fillRect( g, x, y, w, h, 
					realCorners[0], realCorners[1],
					realCorners[2], realCorners[3] );
			} else if ( backgroundPattern instanceof Color )  {
				if( realCorners[0] == 0 && 
					realCorners[1] == 0 &&
					realCorners[2] == 0 &&
					realCorners[3] == 0 ) {
					
					g.setColor( (Color)backgroundPattern );
					g.fillRect( x, y, w, h );
				} else {
					
					g.setColor( (Color)backgroundPattern );

					// Example: w 100, h 50 and every corner 5 give x 5,94,99,99,94,5,0,0 and y
					// 0,0,5,44,49,49,44,5; drawing the outline after the fill covers the last row
					// and column.
					int [] xPoints = new int[8], yPoints = new int[8];

					xPoints[0] = realCorners[ Style.left ];
					xPoints[1] = w - realCorners[ Style.top ] - 1;
					xPoints[2] = w - 1;
					xPoints[3] = w - 1;
					xPoints[4] = w - 1 - realCorners[ Style.right ];
					xPoints[5] = realCorners[ Style.bottom ];
					xPoints[6] = 0;
					xPoints[7] = 0;
					yPoints[0] = 0;
					yPoints[1] = 0;
					yPoints[2] = realCorners[ Style.top ];
					yPoints[3] = h - 1 - realCorners[ Style.right ];
					yPoints[4] = h - 1;
					yPoints[5] = h - 1 ;
					yPoints[6] = h - realCorners[ Style.bottom ] - 1;
					yPoints[7] = realCorners[ Style.left ];
					
					g.fillPolygon( xPoints, yPoints, 8 );
					g.drawPolygon( xPoints, yPoints, 8 );

				}
			}
		}				  
	}	
	

	/**
	 * Bridges AWT external drag and drop to the panel's drag listeners. This listener does not
	 * call acceptDrop or dropComplete itself; the drop event is passed to the drag listeners.
	 */
	public static class PanelDropListener implements DropTargetListener
	{
		private NPanel _component;
	
		public PanelDropListener( NPanel c )
		{
			_component = c;
			c.setDropTarget( new DropTarget( _component, this ));
		}
		
		/**
		 * Indicates that a dragged item has entered the client window.
		 * The drag is accepted if any drag listener of the component accepts it.
		 */
		public void dragEnter(DropTargetDragEvent dtde)
		{
			// Accepts with the offered action and shows a drop outline when any drag listener
			// accepts; otherwise rejects the drag.
			boolean accept = _component.processExternalDragEnter( dtde.getLocation(), dtde );
			if( accept )
			{
				dtde.acceptDrag( dtde.getDropAction() );
				NDragOutline.createDropOutline( _component );
			}
			else
			{
				dtde.rejectDrag();
			}				
		}
		
		public void dragExit(DropTargetEvent dte)
		{
			// Clearing the outline requires the panel to have a drag pane.
			_component.getDragPane().setDropOutline(null);
		}
		
		public void dragOver(DropTargetDragEvent dtde)
		{
		}
		
		public void drop(DropTargetDropEvent dtde)
		{
			// The outline is cleared before the listeners handle the drop.
			_component.getDragPane().setDropOutline(null);
			_component.processExternalDrop( dtde.getLocation(), dtde );
		}
		
		public void dropActionChanged(DropTargetDragEvent dtde)
		{
		}
	}
	/**
	 * Returns the child at ind unless it is a TextFieldForIme or hidden, in which case null.
	 */
	public static final Component getVisibleComponent(Container cont, int ind) {
		Component ret = cont.getComponent(ind);
		if (!(ret instanceof TextFieldForIme) && ret.isVisible()) {
			return ret;
		}
		return null;
	}
	static Class objectClass;

	/**
	 * A missing class becomes NoClassDefFoundError.
	 */
	static Class classForName(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	

	// Relative measures, text settings and flags set through the xal bridges.

	private float _relPrefWidth, _relPrefHeight;
	/**
	 * A unit of 0 means no relative size is set; units 1 and 2 are em and ex, any other unit is a
	 * fraction of the parent.
	 */
	private int _relPrefWidthUnit, _relPrefHeightUnit;
	private boolean _readOnly = false;
	private boolean _protected = false;
	/**
	 * Uses the same 1, 0, -1 convention as the font flags.
	 */
	private int _allowsVisualEditing = -1;

	/**
	 * Converts a relative measure to pixels: unit 1 = em (the font size), 2 = ex (half the font
	 * size), 3 = a fraction of the given parent extent.
	 */
	protected int toPixels(float value, int unit, int parentExtent) {
		// Example with font size 12: value 1.5 gives 18 for em and 9 for ex; with unit 3, value
		// 0.25 of a 400 pixel parent gives 100. Any unit other than 1 or 2 is treated as a
		// fraction.
		if (unit == 1) return Math.round(value * getFontSize());
		if (unit == 2) return Math.round(value * getFontSize() / 2f);
		return Math.round(value * parentExtent);
	}

	/**
	 * Converted immediately against the parent's current width, or 0 without a parent, so later
	 * parent resizes do not move the panel.
	 */
	public void setRelativeX(float value, int unit) {
		Container p = getParent();
		setLocation(toPixels(value, unit, p == null ? 0 : p.getWidth()), getBounds().y);
	}

	public void setRelativeY(float value, int unit) {
		Container p = getParent();
		setLocation(getBounds().x, toPixels(value, unit, p == null ? 0 : p.getHeight()));
	}

	/** A relative x or y is turned into pixels when set, so nothing is kept to clear. */
	public void clearRelativeX() {
	}

	public void clearRelativeY() {
	}

	/** The relative preferred size is resolved again each time the preferred size is computed. */
	public void setRelativePreferredWidth(float value, int unit) {
		_relPrefWidth = value;
		_relPrefWidthUnit = unit;
		invalidate();
	}

	public void setRelativePreferredHeight(float value, int unit) {
		_relPrefHeight = value;
		_relPrefHeightUnit = unit;
		invalidate();
	}

	public boolean isRelativePreferredWidthSet() {
		return _relPrefWidthUnit != 0;
	}

	/**
	 * Overwrites _prefWidth and _prefHeight on every preferred-size computation, so an explicit
	 * preferred size is replaced while a relative unit is set.
	 */
	private void resolveRelativePreferredSize() {
		Container p = getParent();
		if (_relPrefWidthUnit != 0)
			_prefWidth = toPixels(_relPrefWidth, _relPrefWidthUnit, p == null ? 0 : p.getWidth());
		if (_relPrefHeightUnit != 0)
			_prefHeight = toPixels(_relPrefHeight, _relPrefHeightUnit, p == null ? 0 : p.getHeight());
	}

	/** A font size relative to the parent's font size (em, ex or a fraction for percent). */
	public void setRelativeFontSize(float value, int unit) {
		Container p = getParent();
		int base = (p instanceof NPanel) ? ((NPanel) p).getFontSize() : getFontSize();
		setFontSize(Math.round(unit == 2 ? value * base / 2f : value * base));
	}

	/** 1 = bold, 0 = normal, -1 = inherited. */
	public void setFontWeight(int weight) {
		setFontBold(weight);
	}

	/**
	 * 0 = none, 1 = line-through, 2 = overline, 3 = underline, -1 = inherited. Only underline is
	 * drawn; the other decorations show as none.
	 */
	public void setTextDecoration(int decoration) {
		// Example: 3 sets underline (1), -1 inherits, and 0, 1 or 2 clear it (0).
		setFontUnderline(decoration == -1 ? -1 : (decoration == 3 ? 1 : 0));
	}

	/** Sets the style state without telling the state listeners; they call this themselves. */
	public void setStyleState(int state) {
		_styleState = state;
	}

	/** Re-adds this panel to its parent under a new layout constraint. */
	public void revalidateBorderPane(Object constraint) {
		readdWithConstraint(constraint);
	}

	public void revalidateGridLayout(Object constraint) {
		readdWithConstraint(constraint);
	}

	/**
	 * The panel is re-added at its old index so its place among siblings is kept, and the parent
	 * is validated at once to apply the new constraint.
	 */
	private void readdWithConstraint(Object constraint) {
		Container parent = getParent();
		if (parent == null)
			return;
		int index = 0;
		while (parent.getComponent(index) != this)
			index++;
		parent.remove(this);
		parent.add(this, constraint, index);
		parent.validate();
	}

	/** Drops the popups this panel refers to. */
	public void cleanup() {
		setContextPopup(null);
		setTooltipPopup(null);
	}

	/**
	 * getAccessibleContext creates the context on demand, so the name is dropped only when the
	 * factory returns null.
	 */
	public void setAccessibleName(String name) {
		if (getAccessibleContext() != null)
			getAccessibleContext().setAccessibleName(name);
	}

	public void setAccessibleDescription(String description) {
		if (getAccessibleContext() != null)
			getAccessibleContext().setAccessibleDescription(description);
	}

	public void setReadOnly(boolean readOnly) {
		_readOnly = readOnly;
	}

	public boolean isReadOnly() {
		return _readOnly;
	}

	public void setProtected(boolean isProtected) {
		_protected = isProtected;
	}

	public boolean isProtected() {
		return _protected;
	}

	/** 1 = allowed, 0 = not allowed, -1 = not set. */
	public void setAllowsVisualEditing(int allows) {
		_allowsVisualEditing = allows;
	}

	public int getAllowsVisualEditing() {
		return _allowsVisualEditing;
	}

	/**
	 * The context is created once from the accessibility factory and stored in the inherited
	 * accessibleContext field.
	 */
	public javax.accessibility.AccessibleContext getAccessibleContext() {
		if (accessibleContext == null)
			accessibleContext = com.obnonor.client.component.accessible.AccessibleNFactory.createAccessibleComponent(this);
		return accessibleContext;
	}
}
