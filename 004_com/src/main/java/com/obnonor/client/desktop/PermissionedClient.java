/*
 * Starts the desktop client. It parses "-name value" command-line pairs into a shared static
 * table, builds the client panel and session, and sets up logging, cookies and the network
 * service. It then installs the application and starts the panel inside an AWT frame. A second
 * path, used by createStudioClient and the array-only constructor, builds a panel with no frame or
 * work directory and serves requests from the classpath through the nested Studio classes. The
 * frame constructor relies on a fixed order: the application is installed while the network
 * service fetches remotely, and only then is local-first retrieval switched on.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.netservice.DesktopNetServiceImpl;
import com.obnonor.client.desktop.netservice.DesktopRequestServiceImpl;
import com.obnonor.client.desktop.netservice.strategies.RetrievalPolicy;
import com.obnonor.client.desktop.netservice.strategies.RetrievalStrategyRegistryImpl;
import com.obnonor.client.netservice.impl.NetServiceInfo;
import com.obnonor.client.standalone.Configuration;
import com.obnonor.client.standalone.Splash;
import com.obnonor.common.log.ConsoleLogConsumer;
import com.obnonor.common.log.FileLogConsumer;
import com.obnonor.util.LogProvider;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserFactory;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.util.Hashtable;

public class PermissionedClient extends WindowAdapter {

	private  ClientPanel _clientPanel;
	private InstalledApplication _installedApplication;
	/**
	 * Parameter names, without their leading dash, mapped to their values. The table is static, so
	 * every instance shares it and it is filled only once per JVM.
	 */
	private static Hashtable _params = new Hashtable();
	private static final String RES_APPLICATION_IS_OFFLINE = "applicationIsOffline";

	private static final String ERR_CANT_LAUNCH_APP = "cantLaunchApp";

	private static final String ERR_CANT_MISSING_PARAM = "cantLaunchDueToMissingParam";
	private static final String MSG_CANT_MISSING_PARAM = "msgCantLaunchDueToMissingParam";

	private static final String MSG_OBNONOR_USAGE = "msgObnonorSampleUsage";
	private static final String MSG_PARAMS_START_WITH_DASH = "paramsStartWithDash";
	public static final int DESKTOP_CLIENT_EXCEPTION_TYPE = 319;

	public static void main(String[] args) {
		initParameters(args);

		Frame f = new Frame();
		f.setLayout(new BorderLayout());
		PermissionedClient d = new PermissionedClient(args, f);
		f.show(); 
		// Closing the window runs windowClosing, which ends the JVM.
		f.addWindowListener(d);
	}

	private static void showSplashScreen(Frame f, Hashtable params) {
		String splash = (String)params.get("splash");
		// Default minimum display time, replaced only by a positive interval parsed from
		// -splashTime.
		long minimumTime = 500;
		try {
			String splashTime = (String)params.get("splashTime");
			if (splashTime != null) {
				Long timeLong = Configuration.parseInterval(splashTime);
				if (timeLong != null && timeLong.longValue() > 0) {
					minimumTime = timeLong.longValue();
				}
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		if (splash != null) {
			if (splash.startsWith("classpath://")) {
				splash = splash.substring("classpath://".length() -1);
			}
			new Splash(f, splash, minimumTime);
		}
	}


	private static boolean validateParameters() {
		if (_params.get("server") == null || _params.get("appcontext") == null) {
			String offline = (String)_params.get("offlineMode");
			if (offline != null && "clientOnly".equalsIgnoreCase(offline)) {
				Logs.getDefaultLog().log((short) 2, ResourceDictionary.getMessage(RES_APPLICATION_IS_OFFLINE, PermissionedClient.class));
			} else {
				String initPage = (String)_params.get("initialPage");
				if (initPage != null && !initPage.toLowerCase().startsWith("classpath://")) {
					Logs.getDefaultLog().log((short) 2, ResourceDictionary.getMessage(ERR_CANT_LAUNCH_APP, PermissionedClient.class));
					printUsage();
					throw new RuntimeException("Parameter values are incorrect.");
				}
			}
			if (_params.get("initialPage") == null) {
				Logs.getDefaultLog().log((short) 2, ResourceDictionary.getMessage(ERR_CANT_MISSING_PARAM, PermissionedClient.class));
				printUsage();
				throw new RuntimeException(ResourceDictionary.getMessage(MSG_CANT_MISSING_PARAM, PermissionedClient.class));
			}
		}
		return true;
	}

	private static void initParameters(String[] args) {
		// Skipped when the table already holds values, so later argument arrays are ignored.
		if (_params.isEmpty()) {
			for (int i = 0; i < args.length; i += 2) {
				String name = args[i];
				if (!name.startsWith("-")) {
					System.out.println("\r\nCan't launch the program due to invalid parameter strings: " + name + "\r\n");
					printUsage();
					throw new RuntimeException(ResourceDictionary.getMessage(MSG_PARAMS_START_WITH_DASH, PermissionedClient.class));
				}
				name = name.substring(1);
				String value = args[i + 1];
				_params.put(name, value);
			}
		}
	}

	private static void printUsage() {
		System.out.println(ResourceDictionary.getMessage(PermissionedClient.MSG_OBNONOR_USAGE, PermissionedClient.class));
		System.out.println("\tjava -classpath ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -server http://server:port -initialPage java-index.xal -appcontext /MyApp\r\n");
		System.out.println("\r\n\tor\r\n\r\n\tjava -classpath YourApp.jar;ObnonorImages.jar;ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -initialPage classpath://java-index.xal -offlineMode clientOnly\r\n\r\n");
	}

	/**
	 * Builds a client with no frame, no work directory and no file log, loading its content from
	 * the classpath.
	 */
	public static PermissionedClient createStudioClient(Hashtable startParams){
		PermissionedClient p = new PermissionedClient();
		p.initializeStudioClient(startParams);
		return p;
	}

	/**
	 * Creates a Studio client from command-line style parameters.
	 * @param args System parameters
	 */
	public PermissionedClient(String[] args){
		initParameters(args);
		initializeStudioClient(_params);
	}

	/**
	 * The panel is initialised before the installed application gets an empty class loader. The
	 * network service then reads through StudioDesktopNetServiceImpl with a LOCAL retrieval
	 * policy. Exceptions are printed and leave the client partly built.
	 */
	private void initializeStudioClient(Hashtable params) {
		//1. Create the client panel for GAXL clients.
		_clientPanel = ClientPanel.instance(null, params);
		createLog(null, null);

		try {
			//2. Connect the Client panel to the session.
			DesktopClientSessionImpl session = new DesktopClientSessionImpl();
			_clientPanel.setClientSession(session);
			_clientPanel.init(true);

			_installedApplication = new InstalledApplication((ClientSessionImpl)_clientPanel.getClientSession());
			_installedApplication.createEmptyClassLoader();
			NetServiceInfo netServiceInfo = _clientPanel.getNetServiceInfo();
			DesktopNetServiceImpl desktopNetService = new StudioDesktopNetServiceImpl(netServiceInfo, new RetrievalStrategyRegistryImpl(session));
			_clientPanel.initNetService(true, desktopNetService);
			desktopNetService.setDefaultRetrievalPolicy(RetrievalPolicy.LOCAL);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private PermissionedClient() {}

	/**
	 * Full desktop startup. Any exception raised after the panel is added to the frame is printed,
	 * and the frame is left as far as setup got.
	 */
	public PermissionedClient(String[] args, Frame f) {
		initParameters(args);

		//1. Create the client panel for GAXL clients.
		_clientPanel = ClientPanel.instance(null, _params);
		f.add(_clientPanel, BorderLayout.CENTER);

		String workDir = (String)_params.get("workdir");

		try {
			//2. Connect the Client panel to the session.
			DesktopClientSessionImpl session = new DesktopClientSessionImpl();
			createLog(workDir, session.getLogProvider());

			//3. Create the installed application.
			_installedApplication = new InstalledApplication(session, workDir);
			_installedApplication.initializeParams(_params);	

			//4. Set up the session
			session.initialize();
			session.setPrintService(session.getPermissionedPrintService());
			// User data lives in <workdir>/Data, which is created if it does not exist.
			File dataDir = new File(workDir + File.separator + "Data" + File.separator);
			dataDir.mkdirs();
			session.setApplicationDirectory(dataDir);

			_clientPanel.setClientSession(session);
			Logs.getDefaultLog().log((short) 2, "Before starting client panel params:\n" + _params);
			Logs.getDefaultLog().log((short) 2, "User area:" + dataDir.toString());

			if (!validateParameters()) {
				return;
			}
			// Parameters are checked before initRequiredParams and the splash screen, so bad
			// arguments stop startup early.
			_clientPanel.initRequiredParams(false);

			showSplashScreen(f, _params);

			// Defaults, used whenever the matching width, height, x or y panel parameter is absent
			// or is not an integer.
			int w = 600;
			int h = 400;
			int x = 50;
			int y = 50;
			try {
				w = Integer.parseInt(_clientPanel.getParameter("width"));
			} catch (Exception e) {}
			try {
				h = Integer.parseInt(_clientPanel.getParameter("height"));
			} catch (Exception e) {}
			try {
				x = Integer.parseInt(_clientPanel.getParameter("x"));
			} catch (Exception e) {}
			try {
				y = Integer.parseInt(_clientPanel.getParameter("y"));
			} catch (Exception e) {}

			f.setSize(w, h);
			f.setLocation(x, y);

			String maximized = _clientPanel.getParameter(XmlTokens.MAXIMIZED);
			if ("true".equals(maximized)) {
				maximizeFrame(f);
			}

			//3. Create the cookie manager.
			DiskCache cookieCache = new DiskCache(new File(workDir + File.separator + "Cookies"));
			// Cookies persist on disk under <workdir>/Cookies and reach requests through the
			// NetServiceInfo that the panel uses.
			DesktopCookieManager cookieManager = new DesktopCookieManager(cookieCache, session);

			//4. Create the Net service and connect to the client panel then return.
			NetServiceInfo netServiceInfo = _clientPanel.getNetServiceInfo();
			netServiceInfo.setCookieManager(cookieManager);
			DesktopNetServiceImpl desktopNetService = new DesktopNetServiceImpl(netServiceInfo, new RetrievalStrategyRegistryImpl(session));
			_clientPanel.initNetService(false, desktopNetService);
			// Retrieval is remote-only during install, so the application files come from the
			// server. After install, local copies are tried first.
			desktopNetService.setDefaultRetrievalPolicy(RetrievalPolicy.REMOTE);

			_installedApplication.install(_params);
			desktopNetService.setDefaultRetrievalPolicy(RetrievalPolicy.LOCAL_THEN_REMOTE);

			//6. Set the window title.
			String windowTitle = (String)_params.get("window-title");
			if (windowTitle != null ) {
				f.setTitle(windowTitle);
			}

			//8. Initialize the optional parameters.
			_clientPanel.initOptionalParams();
			_clientPanel.invalidate();
			f.validate();

			// Started last, after the optional parameters and the frame layout have been applied.
			_clientPanel.start(); 

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public InstalledApplication getInstalledApplication() {
		return _installedApplication;
	}

	private static void maximizeFrame(Frame f) {
		// On JVM 1.4 or later, setExtendedState(MAXIMIZED_BOTH) is called through reflection.
		// Otherwise the frame is moved to the origin and sized to the whole screen.
		if (PlatformInfo.isJvm14() || PlatformInfo.isJvm15Plus()) {
			// use reflection
			try {
				Method setExtendedState = f.getClass().getMethod("setExtendedState", new Class[] {int.class});
				Field maximizedBoth = f.getClass().getField("MAXIMIZED_BOTH");
				setExtendedState.invoke(f, new Object[] {maximizedBoth.get(f)});
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			//maximize it manually
			Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			f.setLocation(0,0);
			f.setSize(d);
		}
	}

	/**
	 * Given a directory, it writes to <dir>/Logs/log-<current millis>.txt, and file and console
	 * consumers are added only when a provider is passed. Without a directory no file log is made.
	 * The four channel levels and the start message are set in both cases.
	 */
	private void createLog(String applicationDirectory, LogProvider p) {
		if (applicationDirectory != null) {
			//create the file name
			Element fileName = ParserFactory.getParser().createEmptyDocument().createElement("filename");
			File logDirectory = new File(applicationDirectory + File.separator +
					"Logs" + File.separator); 
			logDirectory.mkdirs();
			File logFile = new File(logDirectory, "log-" + System.currentTimeMillis() + ".txt");
			fileName.appendChild(logFile.getAbsolutePath());

			Element root = ParserFactory.getParser().createEmptyDocument().createElement("root");
			root.appendChild(fileName);
			
			try {
				FileLogConsumer logConsumer = new FileLogConsumer(root);
				if (p != null) {
					p.addLogConsumer(logConsumer);
					p.addLogConsumer(ConsoleLogConsumer.getInstance());
				}
			} catch (Exception e) {
				e.printStackTrace();
			} 
		}
		Logs.getDefaultLog().setLevel((short) 1);
		Logs.getClassloaderLog().setLevel((short) 1);
		Logs.getInstallLog().setLevel((short) 1);
		Logs.getCookieLog().setLevel((short) 1);

		Logs.getDefaultLog().log((short) 2, "Starting application:" + applicationDirectory);
	}

	public ClientPanel getClientPanel() {
		return _clientPanel;
	}

	/**
	 * Destroys the panel, disposes the frame and exits the JVM with status 0.
	 */
	public void windowClosing(WindowEvent e) {
		_clientPanel.destroy();
		((Frame)e.getSource()).dispose();
		System.exit(0);
	}

	public static class StudioDesktopRequestServiceImpl extends DesktopRequestServiceImpl {
		public StudioDesktopRequestServiceImpl(NetServiceInfo netServiceInfo) {
			super(netServiceInfo);
		}
		public String createFullyQualifiedUrlAsString(String baseUrl, String contextPath, String url , boolean keepContextPath ) throws MalformedURLException {
			return "classpath://" + url;
		}
	}
	/**
	 * Passes false to the parent constructor and supplies the classpath-only request service
	 * through the createDesktopRequestServiceImpl hook.
	 */
	public static class StudioDesktopNetServiceImpl extends DesktopNetServiceImpl {
		public StudioDesktopNetServiceImpl(NetServiceInfo info, RetrievalStrategyRegistryImpl  retrievalStrategyRegistry) {
			super(info, retrievalStrategyRegistry, false);
		}	
		protected DesktopRequestServiceImpl createDesktopRequestServiceImpl(NetServiceInfo info) {
			return new StudioDesktopRequestServiceImpl(info);
		}
	}
}
