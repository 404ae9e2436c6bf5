package com.obnonor.client;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.GlobalEventListener;
import com.obnonor.client.component.GrayFilter;
import com.obnonor.client.component.NBlockingDialog;
import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.PopupManager;
import com.obnonor.client.component.RepaintManager;
import com.obnonor.client.component.ShortcutManager;
import com.obnonor.client.richtext.ClipboardAccess;
import com.obnonor.client.richtext.ImeManager;
import com.obnonor.client.stylesheet.StyleCache;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Image;
import java.util.Hashtable;

/**
 * This class maintains state that is specific to the current application
 * instance. For standalone clients, there will be one instance of this class
 * per session instance (retrievable from the client session implementation),
 * however in applets, there may be many client session instances in the same
 * JVM (when the current webpage is included in different frames) which each
 * run in their own client session. In such a situation, some of the
 * ApplicationContext fields may be shared between different instances. For
 * example, each AppletSession which is part of the same "application"
 * (currently part of the same page) will share the same ApplicationContext.
 * This way, for example, each session can only have one active BlockingDialog.
 * <p>
 * Client session implementations are responsible for allocating
 * ApplicationContext instances.
 */
public class ApplicationContext {

	// Managers
	private GlobalEventListener _globalEventListener;
	private ShortcutManager _shortcutManager;
	private FocusManager _focusManager;
	private PopupManager _popupManager;
	private Hashtable _buttonGroups = new Hashtable();
	private RepaintManager _repaintManager;
	private ClipboardAccess _clipboardAccess;
	private UiUpdateQueue _queue;

	// Session
	private ClientSession _session;

	// Settings
	private int _fontSizeToAntiAlias = Integer.MAX_VALUE;
	private boolean _displayWaitCursorForMcoCalls = true;

	/**
	 * The only way to instantiate an ApplicationContext is via this
	 * constructor.
	 */
	public ApplicationContext(Component rootComponent, ClientSession c) {
		// The session is stored first so that the managers built below can reach it through this
		// context while they are being constructed.
		_session = c;

		// The shortcut, popup and global event managers receive this context, so every one of them
		// shares the same application-wide state.
		_shortcutManager = new ShortcutManager(this);
		_popupManager = new PopupManager(this, c);

		// The queue has to exist before the RepaintManager, which is given it at construction.
		_queue = new UiUpdateQueue();

		// FocusManager.instance receives the root only when it is a ClientPanel; any other root,
		// including null, is passed as null.
		_focusManager = FocusManager
				.instance(rootComponent instanceof ClientPanel ? (ClientPanel) rootComponent
						: null);
		_repaintManager = new RepaintManager(rootComponent, _queue);
		_clipboardAccess = new ClipboardAccess();
		_globalEventListener = new GlobalEventListener(this);
		_styleCache = new StyleCache(c);
		// The ImeManager is created only when there is a root component and the JVM is not
		// reported as 1.1. Otherwise it stays null, and getImeManager and unregisterImeManager
		// must cope with that.
		if (rootComponent != null && !PlatformInfo.isJvm11()) {
			_imeManager = new ImeManager(rootComponent);
		}
	}

	//
	// GRAY FILTERS
	//
	private Hashtable _disabledImages = new Hashtable();

	/**
	 * Workaround for ImageFilter performance problems when applied repeatedly
	 * to the same source image. If an image was already disabled, the
	 * cached disabled image will be returned. This method provides a clean way
	 * to expire a disabled image, such as when it is changed using the set
	 * method, since it is possible that the backing array storing the image has
	 * been changed. As such, the new image will have to be filtered.
	 * <p>
	 * ATTENTION: Right now, the cache will be wiped when it grows to f.ex. 100
	 * items, but this could be improved if there are performance problems (e.g.
	 * using a weak hash table).
	 */
	public Image createDisabledImage(Image image) {
		// Lookups use the source Image as the key, so each source image instance maps to its own
		// cached gray copy.
		Image disabledImage = (Image) _disabledImages.get(image);
		if (disabledImage != null) {
			return disabledImage;
		}

		disabledImage = GrayFilter.createDisabledImage(image);

		// A null filter result is returned but not cached, so the next call for that image runs
		// the filter again.
		if (disabledImage != null) {
			// Once the cache holds more than 100 entries it is emptied completely rather than
			// trimmed, so it never grows past 101 entries.
			if (_disabledImages.size() > 100) {
				_disabledImages.clear();
			}
			_disabledImages.put(image, disabledImage);
		}

		return disabledImage;
	}

	// IME MANAGER
	private ImeManager _imeManager;

	/**
	 * When needed, the component that owns the ImeManager may call this method
	 * to remove the ImeListener from any native component.
	 */
	public void unregisterImeManager() {
		// This is a no-op when no ImeManager was created, either because there was no root
		// component or because the JVM is 1.1.
		if (_imeManager != null) {
			_imeManager.unregister();
		}
	}

	/**
	 * @return the ShortcutManager instance that is shared between all
	 *         components within the containing application.
	 */
	public ShortcutManager getShortcutManager() {
		return _shortcutManager;
	}

	// BLOCKING DIALOG CURRENTLY ACTIVE
	private NBlockingDialog _blockingDialog;

	/**
	 * @return the currently active blocking dialog in the contianing
	 *         application.
	 */
	public NBlockingDialog getBlockingDialog() {
		return _blockingDialog;
	}

	/**
	 * Only one blocking dialog is tracked per context. Setting a new one replaces the old
	 * reference, and null clears it.
	 */
	public void setBlockingDialog(NBlockingDialog dialog) {
		_blockingDialog = dialog;
	}

	// FONT ANTIALIASING
	/**
	 * @return the font size above which to use antialiasing.
	 */
	public int getFontSizeToAntiAlias() {
		return _fontSizeToAntiAlias;
	}

	/**
	 * No range is enforced. The default of Integer.MAX_VALUE means no font size is above the
	 * threshold.
	 */
	public void setFontSizeToAntiAlias(int fontSize) {
		_fontSizeToAntiAlias = fontSize;
	}

	/**
	 * @return true when the mouse pointer has been set to WAIT state before
	 *         making an mco call; false means, no setting only a glasspane will
	 *         be used instead.
	 */
	public boolean displayWaitCursorForMcoCalls() {
		return _displayWaitCursorForMcoCalls;
	}

	/**
	 * @param display -
	 *            set it to true if you want to display wait cursor (default);
	 *            if false the pointer will not be set to WAIT.
	 */
	public void setDisplayWaitCursorForMcoCalls(boolean display) {
		_displayWaitCursorForMcoCalls = display;
	}

	/*
	 * Accessor methods to objects that are shared for the containing
	 * application.
	 */

	/**
	 * @return the clientsession related to this application context
	 */
	public ClientSession getSession() {
		return _session;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the GlobalEventListener instance for the containing application.
	 */
	public GlobalEventListener getGlobalEventListener() {
		return _globalEventListener;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the FocusManager instance for the containing application.
	 */
	public FocusManager getFocusManager() {
		return _focusManager;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the PopupManager instance for the containing application.
	 */
	public PopupManager getPopupManager() {
		return _popupManager;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the RepaintManager instance for the containing application.
	 */
	public RepaintManager getRepaintManager() {
		return _repaintManager;
	}

	/**
	 * Returns the clipboard access helper.
	 * 
	 * @return the ClipboardAccess instance for the containing application.
	 */
	public ClipboardAccess getClipboard() {
		return _clipboardAccess;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the UiUpdateQueue instance for the containing application.
	 */
	public UiUpdateQueue getUiUpdateQueue() {
		return _queue;
	}

	/**
	 * Should be treated as a singleton in the scope of the containing
	 * application.
	 * 
	 * @return the ImeManager instance for the containing application.
	 */
	public ImeManager getImeManager() {
		return _imeManager;
	}

	/**
	 * Get a reference to a named non-AWT ButtonGroup.
	 * 
	 * @return a reference to the ButtonGroup with the specified name. If
	 *         necessary, a new ButtonGroup will be created and associated with
	 *         the specified name.
	 */
	public NButtonGroup getButtonGroup(String groupName) {
		// The lookup and insert run inside one lock, so concurrent callers asking for the same
		// name receive the same group.
		synchronized (_buttonGroups) {
			NButtonGroup buttonGroup = (NButtonGroup) _buttonGroups
					.get(groupName);
			if (buttonGroup == null) {
				buttonGroup = new NButtonGroup();
				_buttonGroups.put(groupName, buttonGroup);
			}
			return buttonGroup;
		}
	}

	/**
	 * Removes a ButtonGroup from the application context.
	 */
	public void removeButtonGroup(String groupName) {
		// The remove happens outside the lock used by getButtonGroup and relies only on
		// Hashtable's own synchronization. A later getButtonGroup with the same name creates a
		// new, empty group.
		_buttonGroups.remove(groupName);
	}

    private StyleCache _styleCache;

    /**
     * Returns a reference to the style cache.
     */
    public StyleCache getStyleCache() {
        return _styleCache;
    }
}
