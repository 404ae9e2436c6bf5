/*
 * Hosts the client user interface in an AWT panel, optionally inside an applet, and starts up its
 * session. init reads parameters through getParameter (applet first, then the parameter table,
 * then short names) and builds the session, root pane and netServiceInfo before networking and
 * optional UI settings. start then attaches the root UI handler, starts the session's services and
 * loads the initial page. Key events reach processKeyEvent, which queues them, re-targets them to
 * the focus target or passes them to the keyboard manager. Host-frame activation captures and
 * restores focus according to the deactivation policy, and destroy undoes registration and shuts
 * the session down.
 */
package com.obnonor.client.applet;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.JavascriptService;
import com.obnonor.client.launcher.DefaultJvmDetector;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UrlUtils;
import com.obnonor.util.Utils;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.XmlSettings;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Panel;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Set;

import unnamed.DisplayServiceImpl;
import unnamed.EditorStrings;
import unnamed.JvmDetectorSupport;
import unnamed.ElementNode;
import unnamed.InnerComponent;
import unnamed.ExceptionDialog;
import unnamed.ListenerService;
import unnamed.ContainerPanel;
import unnamed.ParameterNames;
import unnamed.SoundPlayer;
import unnamed.Workspace;
import unnamed.NetServiceInfo;
import unnamed.Preloader;
import unnamed.ThemeConstants;
import unnamed.NetServiceFactory;
import unnamed.ScreenService;
import unnamed.EditRegistry;
import unnamed.ClientPanelCallback;
import unnamed.RootPane;
import unnamed.NetService;
import unnamed.SessionAdapter;

/**
 * Implements Runnable so run can put the panel into the applet once startup is done, KeyListener
 * so it can register for its own keys, and WindowListener so host-frame activation changes reach
 * it.
 */
public class ClientPanel extends Panel implements Runnable, KeyListener, ClientPanelCallback, WindowListener {

	//---------------------------------------------------------------------- Constants

	private static final long serialVersion = 1;
	/**
	 * Compared without case against the client-mode parameter; a match puts netServiceInfo into
	 * mode 1.
	 */
	private static final String clientOnlyParam = "clientOnly";
	/**
	 * The three values below are accepted, in any case, for window-deactivation-policy and map to
	 * the policy codes.
	 */
	private static final String disableCursorBlinkValue = "disable-cursor-blink";
	private static final String releaseFocusValue = "release-focus";
	private static final String noneValue = "none";

	/**
	 * Codes held in windowDeactivationPolicy; the default is policyReleaseFocus unless the
	 * parameter sets another.
	 */
	private static final int policyNone = 0;
	private static final int policyDisableCursorBlink = 1;
	private static final int policyReleaseFocus = 2;

	//---------------------------------------------------------------------- Private data

	// Window deactivation policy
	private int windowDeactivationPolicy = policyReleaseFocus;

	// Applet wrapping (optional)
	private Applet applet;
	/**
	 * Read from launch-configuration/initial-page, URL-decoded in initRequiredParams and handed to
	 * loadInitialPage by start; may be null.
	 */
	private String initialPage;

	// These parameters are used to bootstrap the entire system
	protected ClientSessionImpl session;
	/**
	 * Fallback table; getParameter reads it only when the applet gives no value.
	 */
	private Hashtable parameters;
	private UiRootHandler uiHandler;
	private ExceptionDialog exceptionDialog;
	private RootPane rootPane;
	private NetServiceInfo netServiceInfo;
	/**
	 * Cleared by init and set by the first update with a session, which registers the session's
	 * log provider for the painting thread once.
	 */
	private boolean initialized = false;
	/**
	 * Read by processKeyEvent on key presses; while false the key code passes through unchanged.
	 */
	private boolean remapKeys;
	/**
	 * Set by requestFocusFromBrowser and cleared by restoreFocus once focus has been released or
	 * restored.
	 */
	private boolean focusRequestedFromBrowser = false;

	// Host frame
	private Frame hostFrame = null;
	/**
	 * Component that held focus at the last deactivation; captureFocusComponent fills it and
	 * restoreFocus gives it back to the focus manager and clears it.
	 */
	private Component focusComponent = null;
	/**
	 * True between an activation and a deactivation of the host frame; restoreFocus checks it so a
	 * queued restore that is out of date does nothing.
	 */
	private boolean windowActive = false;
	// The Component to which focus should be given during a
	// KeyEvent.
	private ContainerPanel focusTarget;
	// lastKeyTarget and lastKeyEvent remember the last key event
	// passed on and the target it went to.
	ContainerPanel lastKeyTarget = null;
	/**
	 * With lastKeyTarget, lets processKeyEvent drop a typed event whose press went to a different
	 * target.
	 */
	KeyEvent lastKeyEvent = null;

	// Key events held back while key event queuing is on
	protected ArrayList keyEventQueue = null;
	/**
	 * Panel whose own queued key events are moved into keyEventQueue when queuing is turned on;
	 * forgotten after that.
	 */
	ContainerPanel queueKeyEventsListener;
	/**
	 * While false paint draws nothing; setAllowPaint repaints when it turns true again.
	 */
	private boolean allowPaint = true;

	/**
	 * A cached Class object for java.util.Set, used to look up
	 * setDefaultFocusTraversalKeys by reflection.
	 */
	static Class cachedSetClass;

	//---------------------------------------------------------------------- Constructor

	protected ClientPanel(Applet applet, Hashtable params) {
		this.applet = applet;
		setFont(ThemeConstants.createFont("SansSerif", Font.PLAIN, 11));
		setLayout(new BorderLayout());
		setForeground(Color.black);
		parameters = params;
		// TRUE (compared without case), 1, enabled or on turn the flag on; any other non-null
		// value turns it off, and a missing parameter leaves it untouched.
		String isShortSeed = getParameter("is-short-seed");
		if (isShortSeed != null) Utils.setIsShortSeed(EditorStrings.TRUE.equalsIgnoreCase(isShortSeed)
			|| "1".equals(isShortSeed)
			|| "enabled".equalsIgnoreCase(isShortSeed)
			|| "on".equalsIgnoreCase(isShortSeed));
		// The listener methods are empty; real key handling is done by the processKeyEvent
		// override.
		addKeyListener(this);
	}

	/**
	 * Used instead of the constructor: a 1.1 JVM gets this class, any other JVM gets the
	 * ModernClientPanel subclass.
	 */
	public static ClientPanel instance(Applet applet, Hashtable params) {
		if (PlatformInfo.isJvm11())
			return new ClientPanel(applet, params);
		else
			return new ModernClientPanel(applet, params);
	}

	//---------------------------------------------------------------------- Accessors

	public ClientSession getClientSession() {
		return session;
	}

	public RootPane getRootPane() {
		return rootPane;
	}

	/**
	 * The old pane is removed and the focus owner cleared so no component of the old tree stays
	 * focused; the new pane is added, laid out and given the stored exception dialog. The glass
	 * pane is shown at once when the display service reports it visible, so the new pane matches
	 * that state. Passing null only removes the old pane.
	 */
	void replaceRootPane(RootPane newRootPane) {
		if (rootPane != null)
			remove(rootPane);
		rootPane = newRootPane;
		if (rootPane != null && ((DisplayServiceImpl)session.getUiManager().getServiceContext().getDisplayService()).isGlassPaneVisible())
			rootPane.getGlassPane().setVisible(true);
		session.getUiManager().getFocusManager().setFocusOwner(null, null);
		if (rootPane != null) {
			add(rootPane, BorderLayout.CENTER);
			validate();
			if (exceptionDialog != null)
				rootPane.setExceptionDialog(exceptionDialog);
		}
	}

	/**
	 * Only stored here; replaceRootPane hands it to each later root pane.
	 */
	public void setExceptionDialog(ExceptionDialog exceptionDialog) {
		this.exceptionDialog = exceptionDialog;
	}

	//---------------------------------------------------------------------- Startup

	public void setClientSession(ClientSessionImpl session) {
		this.session = session;
	}

	public NetServiceInfo getNetServiceInfo() {
		return netServiceInfo;
	}

	/**
	 * Sets up the NetService of the session.  If cachedNetService is null,
	 * a new one is created from the net service info.
	 */
	public void initNetService(boolean clientOnly, NetService cachedNetService) {
		// Relies on netServiceInfo built by initRequiredParams, which is why init calls that
		// first. A creation failure is only printed, leaving cachedNetService null so the fallback
		// below runs.
		if (cachedNetService == null) {
			try {
				cachedNetService = NetServiceFactory.createNetService(netServiceInfo);
			} catch (Exception e) {
				e.printStackTrace();
				if (e instanceof InvocationTargetException) {
					System.err.println("Cause: ");
					((InvocationTargetException)e).getTargetException().printStackTrace();
				}
			}
		}
		if (cachedNetService != null) {
			session.setNetService(cachedNetService);
			session.setRequestService(cachedNetService.getRequestService());
			// In client-only mode just the request service comes from the net service; push and
			// session services stay unset.
			if (!clientOnly) {
				session.setPushService(cachedNetService.getPushService());
				session.setSessionService(cachedNetService.getSessionService());
			}
		} else {
			// With no net service at all, a bare request service is built from the same info; a
			// failure here is only printed.
			try {
				session.setRequestService(NetServiceFactory.createRequestService(netServiceInfo));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Builds the session when setClientSession gave none, and everything that must exist before
	 * networking starts: client info, services, root pane and netServiceInfo.
	 */
	public void initRequiredParams(boolean clientOnly) {
		// Runs first so the default traversal keys are cleared before any component is built.
		configureFocusTraversal();

		String userAgent = getParameter(ParameterNames.USER_AGENT);
		// Each read goes through getSystemProperty, so a denied read gives null instead of an
		// exception.
		String vendor = getSystemProperty( "java.vendor" );
		String vers = getSystemProperty( "java.version" );
		String browser = getSystemProperty( "browser"    );
		String osName = getSystemProperty( "os.name"    );
		String osVers = getSystemProperty( "os.version" );
		String osArch = getSystemProperty( "os.arch"    );
		String browserUserAgent = getParameter(ParameterNames.BROWSER_USER_AGENT);
		XmlSettings.configure(getParameter(ParameterNames.XML_CONFIGURATION));

		boolean https = false;
		String htURL;

		if (this.applet != null) {
			URL htUrl = this.applet.getDocumentBase();
			if (htUrl.getPort() != -1) {
				htURL = htUrl.getProtocol() + "://" + htUrl.getHost() + ":" + htUrl.getPort();
			} else {
				htURL = htUrl.getProtocol() + "://" + htUrl.getHost();
			}
			if ("https".equalsIgnoreCase(htUrl.getProtocol()))
				https = true;
		} else {
			htURL = getParameter(ParameterNames.SERVER_URL);
		}

		initialPage = getParameter("launch-configuration/initial-page");
		System.out.println("Start page:" + initialPage);

		if (initialPage != null) {
			initialPage = UrlUtils.decode(initialPage);
		}

		String htPageParam = getParameter(ParameterNames.LAUNCH_PAGE);

		// An empty Launch Page is taken as "/".
		if (htPageParam != null && htPageParam.length() == 0) {
			htPageParam = "/";
		}

        if (session == null)
        {
            session = new ClientSessionImpl();
        }
        
		// In an applet the detector support is created unless the browser user agent names
		// DefaultJvmDetector; in that case null is stored in the session.
		JvmDetectorSupport defaultJvmDetector = null;
		if (this.applet != null) {
			if (browserUserAgent == null) {
				defaultJvmDetector = new JvmDetectorSupport();
			} else if (browserUserAgent.indexOf("com.obnonor.client.launcher.DefaultJvmDetector") == -1) {
				defaultJvmDetector = new JvmDetectorSupport();
			}
			session.setJvmDetectorSupport(defaultJvmDetector);
		}

		// The panel is registered with the session before createServices, and the root pane is
		// made after it from the session's UI manager.
		session.setClientPanel(this);
		session.createServices();

		// Set before the root pane is created.
		Workspace.setLayeredPaneType(getParameter("layered-pane-type"));
		rootPane = RootPane.create(session.getUiManager());
		add(rootPane, BorderLayout.CENTER);

		Dimension screenSize = new Dimension(0, 0);
		try {
			screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		} catch (RuntimeException e) {
			// screen size not available; keep 0x0
		}

		ClientInfo info = new ClientInfo(userAgent, vers, vendor, osName,
							             browser, osVers, osArch,
										 browserUserAgent, screenSize,
										 Locale.getDefault(), https);
		session.setClientInfo(info);
		session.setLaunchPage(htPageParam);

		// Sound and JavaScript services are created only outside client-only mode; otherwise they
		// stay unset in the session.
		if(!clientOnly)
		{
	        Object obj = new SoundPlayer(applet, session);
			session.setSoundPlayer((SoundPlayer)obj);
		}

		if(!clientOnly) 
		{
			JavascriptService js = new JavascriptService(applet);
			session.setJavascriptService(js);
			session.getUiManager().getJavascriptManager().setService(js, info);
		}

		try {
			String debugStr = getParameter(ParameterNames.DEBUG);
			String showToolTipsStr = getParameter(ParameterNames.SHOW_TOOLTIPS);
			// Tooltips stay on unless the parameter is exactly false; debug is on only when it is
			// exactly true.
			boolean tooltipsEnabled = true;
			if (showToolTipsStr != null && showToolTipsStr.equals("false"))
				tooltipsEnabled = false;
			// The display service is passed cast to both ListenerService and ScreenService, so a
			// display service lacking either type throws here and netServiceInfo stays null; the
			// catch below only prints.
			netServiceInfo = new NetServiceInfo(
						this, htURL, applet, session,
						new SessionAdapter(session), session,
						session.getUiUpdateQueue(), new ElementNode(), session,
						session, (ListenerService)session.getDisplayService(),
						(ScreenService)session.getDisplayService(),
						session.getLogProvider(),
						"true".equals(debugStr),
						tooltipsEnabled);
			if ((clientOnlyParam.equalsIgnoreCase((String)getParameter(ParameterNames.CLIENT_MODE)))) {
				netServiceInfo.setMode(1);
			}
			// Only the exact value false turns the server off.
			if ("false".equals((String)getParameter(ParameterNames.SERVER_ENABLED)))
				netServiceInfo.setServerEnabled(false);
			netServiceInfo.setRunningInApplet(applet != null);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof InvocationTargetException) {
				System.err.println("Cause: ");
				((InvocationTargetException)e).getTargetException().printStackTrace();
			}
		}
	}

	/**
	 * Applies settings that have defaults elsewhere; most are wrapped so a bad or missing value
	 * leaves that setting as it was.
	 */
	public void initOptionalParams() {

		// Names map to codes debug 1, info 2, exception 3, error 4; any other name is ignored.
		String defLogLevel = getParameter("log-configuration@default-log-level");
		if (defLogLevel != null) {
			if (defLogLevel.equals("debug")) session.getLogProvider().setDefaultLogLevel((short) 1);
			else if (defLogLevel.equals("info")) session.getLogProvider().setDefaultLogLevel((short) 2);
			else if (defLogLevel.equals("error")) session.getLogProvider().setDefaultLogLevel((short) 4);
			else if (defLogLevel.equals("exception")) session.getLogProvider().setDefaultLogLevel((short) 3);
		}

		// Reads log-configuration/log0, log1 and so on up to the first missing index, so a gap
		// ends the scan. Each entry is split at its last equals sign: a.b=info sets logger a.b to
		// level 2. Entries without an equals sign or with an unknown level change nothing.
		for (int i = 0; ; i++) {
			try {
				String logParam = getParameter("log-configuration/log" + i);
				if (logParam == null) break;
				int equalsPos = logParam.lastIndexOf("=");
				if (equalsPos != -1) {
					String logname = logParam.substring(0, equalsPos);
					String logLevel = logParam.substring(equalsPos + 1);
					Log logger;
					logger = LogFactory.getLog(logname);
					if (logLevel.equals("debug")) logger.setLevel((short) 1);
					else if (logLevel.equals("info")) logger.setLevel((short) 2);
					else if (logLevel.equals("error")) logger.setLevel((short) 4);
					else if (logLevel.equals("exception")) logger.setLevel((short) 3);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// A non-numeric delay makes parseInt throw and the current delay is kept.
		String tooltipDelayString = getParameter("tooltip-delay");
		if (tooltipDelayString != null && tooltipDelayString.trim().length() > 0) {
			try {
				session.getUiManager().getTooltipManager().setTooltipDelay(Integer.parseInt(tooltipDelayString));
			} catch (Exception e) {
				// Ignore
			}
		}
		// Process window deactivation policy
		String value = getParameter("window-deactivation-policy");
		// Empty or missing keeps the current policy; an unknown value is reported and also keeps
		// it.
		if (value != null && value.length() > 0) {
			if (disableCursorBlinkValue.equalsIgnoreCase(value)) {
				windowDeactivationPolicy = policyDisableCursorBlink;
			} else if (noneValue.equalsIgnoreCase(value)) {
				windowDeactivationPolicy = policyNone;
			} else if (releaseFocusValue.equalsIgnoreCase(value)) {
				windowDeactivationPolicy = policyReleaseFocus;
			} else {
				System.err.println("Unknown window deactivation policy: " + value);
			}
		}
		// A missing or non-numeric interval makes parseInt throw, leaving the interval unchanged.
		value = getParameter(ParameterNames.UPDATE_INTERVAL);
		try {
			session.getUiManager().setUpdateInterval(Integer.parseInt(value));
		} catch (Exception e) {
			// Ignore
		}
		// new Boolean turns null or any string other than true (in any case) into false without
		// throwing, so here and in each Boolean setting below a missing parameter passes false to
		// the setter.
		value = getParameter(ParameterNames.DOUBLE_BUFFERING);
		try {
			session.getUiManager().setDoubleBuffering(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		// Quality strings are passed on unchecked when non-empty.
		value = getParameter("image-draw-policy/upscale-quality");
		if (value != null && value.length() > 0) {
			session.getUiManager().setUpscaleQuality(value);
		}
		value = getParameter("image-draw-policy/downscale-quality");
		if (value != null && value.length() > 0) {
			session.getUiManager().setDownscaleQuality(value);
		}
		value = getParameter(ParameterNames.ANTI_ALIASING);
		try {
			session.getUiManager().setAntiAliasing(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.NATIVE_DIALOGS);
		try {
			session.getUiManager().setNativeDialogs(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.FOCUS_ON_CLICK);
		try {
			session.getUiManager().setFocusOnClick(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.MODAL_GLASS_PANE);
		try {
			session.getUiManager().setModalGlassPane(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.KEYBOARD_NAVIGATION);
		try {
			session.getUiManager().setKeyboardNavigation(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.SCROLL_WHEEL);
		try {
			session.getUiManager().setScrollWheel(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.SMOOTH_SCROLLING);
		try {
			session.getUiManager().setSmoothScrolling(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.CARET_BLINK);
		try {
			session.getUiManager().setCaretBlink(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
		value = getParameter(ParameterNames.TEXT_ANTI_ALIASING);
		try {
			session.getUiManager().setTextAntiAliasing(new Boolean(value));
		} catch (Exception e) {
			// Ignore
		}
	}

	/**
	 * Full mode, with push, session, sound and JavaScript services.
	 */
	public void init() {
		init(false);
	}

	/**
	 * Order matters: initRequiredParams builds the session and netServiceInfo that initNetService
	 * uses, and initOptionalParams then configures the session's UI manager. The host frame is
	 * looked up afterwards and registered so its activation events reach this panel, and
	 * finishInit runs last.
	 */
	public void init(boolean clientOnly) {
		initialized = false;
		initRequiredParams(clientOnly);
		initNetService(clientOnly, null);
		initOptionalParams();
		session.getUiManager().getJavascriptManager().initialize();
		hostFrame = getHostFrame();
		if (hostFrame != null) {
			getHostFrame().addWindowListener(this);
		}
		session.finishInit();
	}

	public void showStatus(String msg) {
		// Outside an applet status text is dropped; a NullPointerException from the applet call is
		// ignored.
		if (this.applet != null) {
			try {
				this.applet.showStatus(msg);
			} catch (NullPointerException e) {}
		}
	}

	/**
	 * Looks in order at the applet parameter, the table under the full name, then the table under
	 * ParameterNames.getShortName; the first non-null wins, so an applet value hides the table,
	 * and null means none has it.
	 */
	public String getParameter(String name) {
		String ret = null;
		if (applet != null)
			ret = applet.getParameter(name);
		if (ret == null && parameters != null) {
			ret = (String) parameters.get(name);
			if (ret == null) {
				String shortName = ParameterNames.getShortName(name);
				if (shortName != null)
					ret = (String) parameters.get(shortName);
			}
		}
		return ret;
	}

	/**
	 * Returns null when the property is missing or its read throws, for example a
	 * SecurityException in a restricted applet.
	 */
	private String getSystemProperty(String prop) {
		try {
			return System.getProperty(prop);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Tears down and rebuilds in place: destroy shuts down and nulls the session, removeAll drops
	 * the old root pane, and init(false) then creates a fresh session because session is null.
	 * Layout and painting are refreshed before start loads the initial page again.
	 */
	public void restart() {
		destroy();
		removeAll();
		init(false);
		invalidate();
		validate();
		repaint();
		start();
	}

	/**
	 * Same setup as start, but calls startStudio(mode) in place of startApplication, skips
	 * preloading and loads no initial page.
	 */
	public void studioStart(int mode) {
		uiHandler = new UiRootHandler(this, session);
		session.getMcoContainer().addMco(null, uiHandler);
		Element rootElement = session.getDocumentRegistry().findDocument("ui").getRootElement();
		session.getUiContentHandler().setHandlerForElement(rootElement, uiHandler);
		rootElement.addStructureChangeListener(uiHandler);
		session.getUiDocumentManager().setRootHandler(uiHandler);
		uiHandler.setElement(rootElement);
		session.startEventHandling();
		session.startUiUpdates();
		session.startNetworking();
		session.startStudio(mode);		
		session.startMcoServices();
		session.startSynchronization();		
		session.getUiManager().getPanelRegistry().register(this);
		session.getUiManager().getFocusManager().addClient(this);
	}

	/**
	 * Attaches the root UI handler to the ui document's root element as MCO, content handler,
	 * structure listener and root handler, then starts the session's services in a fixed order and
	 * registers the panel.
	 */
	public void start() {
		uiHandler = new UiRootHandler(this, session);
		session.getMcoContainer().addMco(null, uiHandler);
		Element rootElement = session.getDocumentRegistry().findDocument("ui").getRootElement();
		session.getUiContentHandler().setHandlerForElement(rootElement, uiHandler);
		rootElement.addStructureChangeListener(uiHandler);
		session.getUiDocumentManager().setRootHandler(uiHandler);
		uiHandler.setElement(rootElement);
		if (session.getUiManager().isPreloadEnabled()) {
			Preloader.preload();
		}
		session.startEventHandling();
		session.startUiUpdates();
		session.startNetworking();
		session.startApplication();
		session.startMcoServices();
		session.startSynchronization();
		session.getUiManager().getPanelRegistry().register(this);
		session.getUiManager().getFocusManager().addClient(this);
		try {
			// A failure to load the page goes to the session's exception handling with code 17
			// instead of escaping start.
			session.loadInitialPage(initialPage);
		} catch (Exception e) {
			session.handleException(17, e);
		}
	}

	/**
	 * Requires the applet to be a DefaultJvmDetector; another applet type fails the cast.
	 */
	public void setDetectorMessage(String msg) {
		if (applet != null)
			((DefaultJvmDetector)((Object)applet)).setDisplayMessage(msg);
	}

	/**
	 * Clears the default focus traversal keys (JVM 1.4 and later) or disables
	 * the Swing focus manager (JVM 1.3), so that keys such as TAB reach the
	 * panel. Reflection is used so that this runs on older JVMs.
	 */
	private void configureFocusTraversal()
	{
		try {
			// On a JVM below 1.3 neither branch runs and the traversal keys keep their defaults.
			if (PlatformInfo.isJvmPlus("1.4")) {
				Class focusManagerClass = Class.forName("java.awt.KeyboardFocusManager");
				Object o = focusManagerClass.getMethod("getCurrentKeyboardFocusManager", null).invoke(null, null);
				// The Set class is loaded once and kept in cachedSetClass for later calls.
				Class[] parametersTypes = {Integer.TYPE , (cachedSetClass == null) ? (cachedSetClass = loadClass("java.util.Set")) : cachedSetClass};
				Class collectionsClass = Class.forName("java.util.Collections");
				Field c = collectionsClass.getField("EMPTY_SET");
				// 0 and 1 are the forward and backward traversal key ids
				Object[] arguments = {new Integer(0), c.get(collectionsClass)};
				Method m = focusManagerClass.getMethod("setDefaultFocusTraversalKeys", parametersTypes);
				m.invoke(o, arguments);
				arguments[0] = new Integer(1);
				m.invoke(o, arguments);
			} else if (PlatformInfo.isJvmPlus("1.3")) {
				Class c = Class.forName("javax.swing.FocusManager");
				Method m = c.getMethod("disableSwingFocusManager", null);
				m.invoke(null, null);
			}
		} catch (Exception e) {
			// ignore
		}
	}

	public void setFocusTraversalKeys(int id, java.util.Set s) {
		// Ignored: the panel keeps no focus traversal keys.
	}

	/**
	 * Swaps the detector applet's content for this panel: the detector is told startup finished,
	 * its children are removed, and the panel is sized to the applet and added in the centre. The
	 * add is bracketed by beforeChildAdded and onChildAdded with an event that has no source, an
	 * empty name and index -1. Outside an applet nothing happens.
	 */
	public void run() {
		if (applet != null) {
			((DefaultJvmDetector)((Object)applet)).finishedStartingClient(this);
			invalidate();
			applet.removeAll();
			applet.setLayout(new BorderLayout());
			setSize(applet.getSize());
			StructureChangeEvent ev = new StructureChangeEvent(null, "", -1);
			session.getUiContentHandler().beforeChildAdded(ev);
			applet.add(this, BorderLayout.CENTER);
			session.getUiContentHandler().onChildAdded(ev);
			validate();
			repaint();
			// On JVM 1.2 and later a ClientPanelClosure is started on its own thread.
			if (PlatformInfo.isJvm12Plus()) {
				new Thread(new ClientPanelClosure(this)).start();
			}
		}
	}
	
	protected void onStartHook() {
	}

	/**
	 * Makes tb the target of later key events; AWT focus is requested only when no modal dialog is
	 * open, but the target is set either way.
	 */
	public void requestFocusOn(ContainerPanel tb) {
		if (session.getUiManager().getModalDialog() == null) {
			requestFocus();
		}
		focusTarget = tb;
	}

	/**
	 * The three listener methods do nothing; key handling happens in processKeyEvent.
	 */
	public void keyPressed(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * While a queue exists every event is held in it and nothing else runs, including the consume
	 * step at the end.
	 */
	protected void processKeyEvent(KeyEvent e) {
		if (keyEventQueue != null)
		{
			keyEventQueue.add(e);
			return;
		}
		// With a focus target, each event is re-created with the target as source and given to its
		// processKey; otherwise AWT listener dispatch runs and presses and releases go to the
		// keyboard manager.
		if (focusTarget != null) {
			KeyEvent translatedEvent = null;
			int code = e.getKeyCode();
			char ch = (char)e.getKeyChar();
			// With remapping on, a press whose character is below 112 uses that character as key
			// code; 'a' (97) gives code 97.
			if (remapKeys && e.getID() == KeyEvent.KEY_PRESSED) {
				if (ch >= 112) {
				} else {
					code = ch;
				}
			}

			// A typed event that follows a press sent to another target
			// is dropped.
			if (lastKeyEvent != null && lastKeyEvent.getID() == KeyEvent.KEY_PRESSED &&
				e.getID() == KeyEvent.KEY_TYPED &&
				lastKeyTarget != null &&
				lastKeyTarget != focusTarget) {
				// Clearing the memory means only the first typed event after such a press is lost;
				// the next one is passed on.
				lastKeyEvent = null;
				lastKeyTarget = null;
			} else {
				lastKeyEvent = e;
				lastKeyTarget = focusTarget;

				translatedEvent = new KeyEvent(focusTarget, e.getID(), e.getWhen(),
										e.getModifiers(), code, (char) ch);

				focusTarget.processKey(translatedEvent);

				// Only an unconsumed press reaches the tooltip manager, so a key the target used
				// leaves tooltips alone.
				if (translatedEvent != null &&
					   !translatedEvent.isConsumed() &&
					   e.getID() == KeyEvent.KEY_PRESSED) {
					session.getUiManager().getTooltipManager().keyPressed(translatedEvent);
				}
			}
		} else {
			super.processKeyEvent(e);
			if (e.getID() == KeyEvent.KEY_PRESSED) {
				session.getUiManager().getKeyboardManager().keyPressed(e);
			} else if (e.getID() == KeyEvent.KEY_RELEASED) {
				session.getUiManager().getKeyboardManager().keyReleased(e);
			}
		}

		// F1 to F24 and any event with Alt held are marked consumed after handling, whichever
		// branch ran.
		if (KeyEvent.VK_F1 <= e.getKeyCode() &&  e.getKeyCode() <= KeyEvent.VK_F12 ||
			KeyEvent.VK_F13 <= e.getKeyCode() && e.getKeyCode() <= KeyEvent.VK_F24 ||
			0 < (KeyEvent.ALT_MASK & e.getModifiers()))
		{
			e.consume();
		}
	}

	/**
	 * Lets other code feed an event through the same path, queuing included.
	 */
	public void processKeyEventPublic(KeyEvent e) {
		processKeyEvent(e);
	}

	public ArrayList getKeyEventQueue() {
		return keyEventQueue;
	}

	public void setQueueKeyEventsListener(ContainerPanel tb) {
		queueKeyEventsListener = tb;
	}

	/**
	 * Turning queuing on creates the queue if needed, moves any events already held by
	 * queueKeyEventsListener into it in order and forgets that listener; turning it off replays
	 * the queue.
	 */
	public void setQueueKeyEvents(boolean on) {
		if (on) {
			if (keyEventQueue == null) {
				keyEventQueue = new java.util.ArrayList();
			}
			if (queueKeyEventsListener != null && queueKeyEventsListener.getQueuedKeyEvents() != null) {
				java.util.ArrayList q = queueKeyEventsListener.getQueuedKeyEvents();
				for (int i = 0; i < q.size(); i++) {
					KeyEvent ev = (KeyEvent) q.get(i);
					keyEventQueue.add(ev);
				}
				queueKeyEventsListener.clearQueuedKeyEvents();
			}
			queueKeyEventsListener = null;
		} else {
			flushKeyEventQueue();
		}
	}

	/**
	 * The field is nulled before replay so processKeyEvent handles each event instead of queuing
	 * it again; three queued events are handed on in their original order. Entries that are not
	 * KeyEvents are skipped.
	 */
	protected void flushKeyEventQueue() {
		if (keyEventQueue != null) {
			java.util.ArrayList events = keyEventQueue;
			keyEventQueue = null;
			int numEvents = events.size();
			KeyEvent e = null;
			Object obj = null;
			for (int i = 0; i < numEvents; i++) {
				obj = events.get(i);
				if (obj instanceof KeyEvent) {
					e = (KeyEvent) obj;
					processKeyEvent(e);
				}
			}
			events.clear();
			events = null;
			e = null;
		}
	}

	public void setCursor(Cursor c) {
		// On Netscape's 1.1 JVM a null cursor is replaced by the
		// default cursor
		if (PlatformInfo.isJvm11NS() && (c == null)) {
			super.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		} else {
			super.setCursor(c);
		}
	}

	/**
	 * Asks for focus as soon as the panel is attached, before super.addNotify runs.
	 */
	public void addNotify() {
		requestFocus();
		super.addNotify();
	}

	/**
	 * Both report true so the panel can take keyboard focus under old and newer AWT focus rules.
	 */
	public boolean isFocusTraversable() {
		return true;
	}

	public boolean isFocusable() {
	  return true;
	}

	/**
	 * Walks up from the parent, or from the applet when the panel has none, and returns the first
	 * Frame found, or null when no ancestor is a Frame.
	 */
	public Frame getHostFrame() {
		Component parent = getParent();
		if (getParent() == null) {
			parent = (Component) applet;
		}
		while (parent != null) {
			if (parent instanceof Frame) {
				return (Frame) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void stop() {}

	/**
	 * Detaches from the host frame, clears key routing, unregisters from the panel registry and
	 * focus manager, then shuts the session down, printing any failure so cleanup still finishes.
	 * Fields are nulled afterwards, which is why restart calls init before start.
	 */
	public void destroy() {
		if (hostFrame != null) {
			hostFrame.removeWindowListener(this);
			hostFrame = null;
		}
		focusTarget = null;
		lastKeyTarget = null;
		lastKeyEvent = null;
		session.getUiManager().getPanelRegistry().unregister(this);
		session.getUiManager().getFocusManager().removeClient(this);
		try {
			session.shutdown();
		} catch (Exception e) {
			e.printStackTrace();
		}
		session = null;
		uiHandler = null;
		exceptionDialog = null;
		rootPane = null;
	}

	public Applet getApplet() {
		return applet;
	}

	/**
	 * Drops the key target and its memory, so keys go to the keyboard manager until requestFocusOn
	 * sets a new target.
	 */
	public void notifyVisualEditorChange() {
		focusTarget = null;
		lastKeyTarget = null;
	}

	/**
	 * On a 1.1 JVM the painting thread is recorded as the update queue's dispatch thread on every
	 * update; the log provider is registered for that thread once per init.
	 */
	public void update(Graphics g) {
		if(session != null && PlatformInfo.isJvm11()){
			session.getUiUpdateQueue().setEventDispatchThread(Thread.currentThread());
		}
		if(session != null && !initialized) {
			LogFactory.addLogProvider(Thread.currentThread(), session.getLogProvider());
			initialized = true;
		}
		paint(g);
	}

	/**
	 * Turning painting back on repaints at once, since nothing was drawn while it was off; setting
	 * the same value again adds no repaint.
	 */
	public void setAllowPaint(boolean flag)
	{
		if(flag && !allowPaint)
		{
			repaint();
		}

		allowPaint = flag;
	}

	/**
	 * Draws only the root pane when there is one, else the default panel painting; nothing at all
	 * while painting is disallowed.
	 */
	public void paint(Graphics g)
	{
		if(allowPaint)
		{
			if (rootPane != null) {
				rootPane.paint(g);
			} else
			super.paint(g);
		}
	}
	
	/**
	 * Printing takes the same path, so it draws nothing while painting is disallowed.
	 */
	public void printAll(Graphics g)
	{
		paint(g);
	}

	/**
	 * activated tells which kind of window change is handled. On activation, if the window is
	 * still active, the captured component gets focus back under release-focus or after a browser
	 * request, only without a modal dialog, and is then forgotten. On deactivation, if still
	 * inactive, focus is cleared under the same conditions while the captured component is kept
	 * for the next activation.
	 */
	void restoreFocus(boolean activated) {
		if (activated) {
			if (!windowActive) return;
			if (focusComponent != null && (windowDeactivationPolicy == policyReleaseFocus || focusRequestedFromBrowser) &&
				session.getUiManager().getModalDialog() == null) {
				session.getUiManager().getFocusManager().setFocusOwner(focusComponent, null);
				focusComponent = null;
				focusRequestedFromBrowser = false;
			}
		} else {
			if (focusComponent != null && !windowActive) {
				// Explicitly release the component from the focus manager
				if (windowDeactivationPolicy == policyReleaseFocus || focusRequestedFromBrowser) {
					if (session.getUiManager().getModalDialog() == null) {
						session.getUiManager().getFocusManager().setFocusOwner(null, null);
					}
					focusRequestedFromBrowser = false;
				}
			}
		}
	}

	// WindowListener implementation

	public void windowActivated(WindowEvent e) {
		// Under policy none with no browser request nothing happens; under cursor-blink the caret
		// resumes; otherwise, if a component was captured, the glass pane is pushed and the
		// restore is deferred to the UI update queue.
		windowActive = true;
		if ((windowDeactivationPolicy == policyNone) &&
			!focusRequestedFromBrowser) {
			// nothing to do
		} else if (windowDeactivationPolicy == policyDisableCursorBlink) {
			EditRegistry.resumeCaretBlink();
		} else if (focusComponent == null) {
			// no focus to restore
		} else {
			session.getDisplayService().pushGlassPane();
			session.getUiUpdateQueue().invokeLater(new FocusRestoreTask(this, windowActive));
		}
	}

	public void windowDeactivated(WindowEvent e) {
		// The focus owner is captured first under every policy, so a later activation has
		// something to restore. Caret blink is suspended only without a modal dialog, and
		// release-focus queues the same deferred task with windowActive false.
		windowActive = false;
		captureFocusComponent();
		if (windowDeactivationPolicy == policyNone) {
			// nothing to do
		} else if (windowDeactivationPolicy == policyDisableCursorBlink) {
			if (session.getUiManager().getModalDialog() == null) {
				EditRegistry.suspendCaretBlink();
			}
		} else {
			session.getDisplayService().pushGlassPane();
			session.getUiUpdateQueue().invokeLater(new FocusRestoreTask(this, windowActive));
		}
	}

	/**
	 * Does nothing while a component is already captured, so repeated deactivations keep the first
	 * one until restoreFocus clears it.
	 */
	private void captureFocusComponent() {
		if (focusComponent == null) {
			// While a modal dialog is up, the current event decides which
			// component is kept, or whether none is kept at all
			boolean returnFinalComponent = false;
			if (session.getUiManager().getModalDialog() != null) {
				ClientEvent current = session.getEventHandler().getClientEvent();
				if (current != null) {
					String eventType = current.getParameter("event");
					if (EditorStrings.USE_FINAL_FOCUS_EVENT.equals(eventType)) {
						returnFinalComponent = true;
					} else if (EditorStrings.KEEP_FOCUS_EVENT.equals(eventType)) {
						return;
					}
				}
			}
			if (returnFinalComponent) {
				focusComponent = session.getUiManager().getFocusManager().getFinalFocusOwner();
			} else {
				focusComponent = session.getUiManager().getFocusManager().getFocusOwner();
			}
			// An inner component that passes focus on is replaced by its parent.
			if (focusComponent instanceof InnerComponent && ((InnerComponent) focusComponent).passesFocusToParent())
				focusComponent = focusComponent.getParent();
		}
	}

	/**
	 * The other window events need no handling.
	 */
	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {}

	public void windowIconified(WindowEvent e) {}

	public void windowDeiconified(WindowEvent e) {}

	public void windowOpened(WindowEvent e) {}

	/**
	 * Lets activation restore the captured focus even under policy none, and makes restoreFocus
	 * act as under release-focus; the flag is cleared once used.
	 */
	public void requestFocusFromBrowser() {
		focusRequestedFromBrowser = true;
	}

	//----------------------------------------------------------------------
	static Class loadClass(String name) {
		try {
			return Class.forName(name);
		} catch (ClassNotFoundException e) {
			throw new NoClassDefFoundError(e.getMessage());
		}
	}

}
