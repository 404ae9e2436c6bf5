/*
 * Launches the client as a standalone AWT application. Command-line pairs become a static
 * name/value table, are checked, and are handed to a ClientPanel hosted in a Frame. main parses
 * and validates first, then opens an optional splash and builds the DesktopClient, which creates,
 * initializes and starts the panel. Only after that does it size, place and show the frame from
 * the panel's own parameters. Closing the frame disposes it, destroys the panel and exits the JVM.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.ResourceDictionary;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

/**
 * Allows to run a Obnonor client application as a desktop app.
 */
public class DesktopClient extends WindowAdapter {

	/**
	 * Created in the constructor, then read by main for frame geometry and by windowClosing to
	 * destroy the panel.
	 */
	private ClientPanel _clientPanel;

	/**
	 * Static table filled from the command line, with names stored without their leading dash;
	 * shared by validation, the splash and the panel.
	 */
	private static Hashtable _params = new Hashtable();

	private static final String RES_APPLICATION_IS_OFFLINE = "applicationIsOffline";

	private static final String ERR_CANT_LAUNCH_APP = "cantLaunchApp";

	private static final String ERR_CANT_MISSING_PARAM = "cantLaunchDueToMissingParam";

	private static final String MSG_CANT_MISSING_PARAM = "msgCantLaunchDueToMissingParam";

	private static final String MSG_OBNONOR_USAGE = "msgObnonorSampleUsage";

	private static final String MSG_PARAMS_START_WITH_DASH = "paramsStartWithDash";

	/**
	 * Function main.
	 * 
	 * @param args
	 *            Array of String.
	 */
	public static void main(final String[] args) {

		initParameters(args);

		if (!validateParameters(args)) {
			return;
		}

		final Frame f = new Frame();

		// show splash
		showSplashScreen(f, _params);

		f.setLayout(new BorderLayout());

		// The splash window is already visible here, so panel init and start run while it is up.
		final DesktopClient d = new DesktopClient(args, f);

		// Defaults for when the panel has no such parameter or its value isn't an integer. Each
		// parse failure is swallowed separately, so width=800 with a bad height gives 800x400.
		int w = 600;
		int h = 400;
		int x = 50;
		int y = 50;

		try {
			w = Integer.parseInt(d.getClientPanel().getParameter("width"));
		} catch (final Exception e) {
		}
		try {
			h = Integer.parseInt(d.getClientPanel().getParameter("height"));
		} catch (final Exception e) {
		}
		try {
			x = Integer.parseInt(d.getClientPanel().getParameter("x"));
		} catch (final Exception e) {
		}
		try {
			y = Integer.parseInt(d.getClientPanel().getParameter("y"));
		} catch (final Exception e) {
		}
		f.setSize(w, h);
		f.setLocation(x, y);

		final String maximized = d.getClientPanel().getParameter(
				XmlTokens.MAXIMIZED);

		// Maximizing runs after setSize and setLocation, so on the older-JVM path it replaces them
		// with the full screen size.
		if ("true".equals(maximized)) {
			maximizeFrame(f);
		}

		f.show();

		f.addWindowListener(d);

	}

	private static void maximizeFrame(final Frame f) {
		// Before Java 1.4 the frame is stretched over the screen by hand. From 1.4 on,
		// setExtendedState and MAXIMIZED_BOTH are looked up by reflection, and a failure is only
		// printed, leaving the size set in main.
		if (!PlatformInfo.isJvm14() && !PlatformInfo.isJvm15Plus()) {
			final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
			f.setLocation(0, 0);
			f.setSize(d);
		} else {
			try {
				final Method setExtendedState = f.getClass().getMethod(
						"setExtendedState", int.class);
				final Field maximizedBoth = f.getClass().getField(
						"MAXIMIZED_BOTH");
				setExtendedState.invoke(f, maximizedBoth.get(f));

			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	private static void showSplashScreen(final Frame f, final Hashtable params) {
		String splash = (String) params.get("splash");
		// minimum time to show the splash. (can be expressed in seconds,
		// minutes, etc. see Configuration.parseInterval().)
		long minimumTime = 500;
		// Only a positive parsed interval replaces the 500 ms default: "2 sec" gives 2000, while
		// "-4000" or text without leading digits keeps 500. A digit run too long for a long throws
		// NumberFormatException, which is printed here.
		try {
			final String splashTime = (String) params.get("splashTime");
			if (splashTime != null) {
				final Long timeLong = Configuration.parseInterval(splashTime);
				if ((timeLong != null) && (timeLong.longValue() > 0)) {
					minimumTime = timeLong.longValue();
				}
			}
		} catch (final NumberFormatException e) {

			e.printStackTrace();
		}
		if (splash != null) {
			if (splash.startsWith("classpath://")) {
				splash = splash.substring(("classpath://".length()) - 1);
			}
			new Splash(f, splash, minimumTime);
		}
	}

	private static boolean validateParameters(final String[] args) {
		if ((_params.get("server") == null)
				|| (_params.get("appcontext") == null)) {
			final String offline = (String) _params.get("offlineMode");
			if ((offline != null) && "clientOnly".equalsIgnoreCase(offline)) {
				System.out.println(ResourceDictionary.getMessage(
						RES_APPLICATION_IS_OFFLINE,
						DesktopClient.class));
			} else {
				final String initPage = (String) _params.get("initialPage");
				if ((initPage != null)
						&& !(initPage.toLowerCase().startsWith("classpath://"))) {
					System.out
							.println(ResourceDictionary.getMessage(
									ERR_CANT_LAUNCH_APP,
									DesktopClient.class));
					printUsage();
					throw new RuntimeException("Parameter values are incorrect.");
				}
			}
			if (_params.get("initialPage") == null) {
				System.out.println(ResourceDictionary.getMessage(
						ERR_CANT_MISSING_PARAM, DesktopClient.class));
				printUsage();
				throw new RuntimeException(ResourceDictionary.getMessage(
						MSG_CANT_MISSING_PARAM, DesktopClient.class));
			}
		}
		return true;
	}

	private static void initParameters(final String[] args) {
		// Runs only while the table is empty, so the constructor's second call keeps what main
		// parsed.
		if (_params.isEmpty()) {
			for (int i = 0; i < args.length; i += 2) {
				String name = args[i];
				if (!name.startsWith("-")) {
					System.out.println("\r\n"
							+ "Can't launch the program due to invalid parameter strings: "
							+ name + "\r\n");
					printUsage();
					throw new RuntimeException(ResourceDictionary.getMessage(
							MSG_PARAMS_START_WITH_DASH,
							DesktopClient.class));
				}
				name = name.substring(1);
				final String value = args[i + 1];
				_params.put(name, value);
			}
		}
	}

	private static void printUsage() {
		System.out.println(ResourceDictionary.getMessage(MSG_OBNONOR_USAGE,
				DesktopClient.class));
		System.out
				.println("\tjava -classpath ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -server http://server:port -initialPage index.nxml -appcontext /MyApp\r\n");
		System.out
				.println("\r\n\tor\r\n\r\n\tjava -classpath YourApp.jar;ObnonorImages.jar;ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -initialPage classpath://index.nxml -offlineMode clientOnly\r\n\r\n");
	}

	/**
	 * Constructor for DesktopClient.
	 * 
	 * @param args
	 *            Array of String.
	 * @param f
	 *            Frame.
	 */
	public DesktopClient(final String[] args, final Frame f) {
		initParameters(args);

		// The panel receives the shared table, then is added, initialized, laid out and started in
		// that order, before main reads its parameters.
		_clientPanel = ClientPanel.instance(null, _params);
		f.add(_clientPanel, BorderLayout.CENTER);
		_clientPanel.init();
		_clientPanel.invalidate();
		f.validate();
		_clientPanel.start();
	}

	/**
	 * Method getClientPanel.
	 * 
	 * @return ClientPanel
	 */
	public ClientPanel getClientPanel() {
		return _clientPanel;
	}

	/**
	 * Method windowClosing.
	 * 
	 * @param e
	 *            WindowEvent.
	 * 
	 * @see java.awt.event.WindowAdapter#windowClosing(WindowEvent)
	 */
	public void windowClosing(final WindowEvent e) {
		((Frame) e.getSource()).dispose();
		// Runs after the frame is disposed; the JVM then exits with status 0.
		_clientPanel.destroy();
		System.exit(0);
	}

}
