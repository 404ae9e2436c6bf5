/*
 * Starts the desktop client from command-line arguments, or sets up a client without a frame for a
 * studio host. Arguments are parsed once into the shared static _params table, which every later
 * step reads. The frame constructor sets up logging, the session, the installed application and
 * the data directory, then validates the parameters and sizes the frame. It wires one cookie
 * manager into the net services and, unless offlineMode is clientOnly, switches to the desktop net
 * service and installs the application before starting the panel. Closing the window destroys the
 * panel and ends the VM.
 */
package com.obnonor.client.desktop;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.cookieservice.impl.CookieServiceImpl;
import com.obnonor.client.desktop.netservice.DesktopNetServiceImpl;
import com.obnonor.client.desktop.netservice.RetrievalPolicy;
import com.obnonor.client.desktop.netservice.RetrievalStrategyRegistryImpl;
import com.obnonor.client.desktop.printservice.impl.DesktopPrintService;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.common.log.ConsoleLogConsumer;
import com.obnonor.common.log.FileLogConsumer;
import com.obnonor.common.log.Logger;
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
import java.io.FileNotFoundException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Hashtable;

public class PermissionedClient extends WindowAdapter {

    private ClientPanel _clientPanel;
    private InstalledApplication _installedApplication;
    /**
     * Shared by all instances, and filled only by the first initParameters call that finds it
     * empty.
     */
    private static Hashtable _params = new Hashtable();
    private static final String RES_APPLICATION_IS_OFFLINE = "applicationIsOffline";
    private static final String ERR_CANT_LAUNCH_APP = "cantLaunchApp";
    private static final String ERR_CANT_MISSING_PARAM = "cantLaunchDueToMissingParam";
    private static final String MSG_CANT_MISSING_PARAM = "msgCantLaunchDueToMissingParam";
    private static final String MSG_OBNONOR_USAGE = "msgObnonorSampleUsage";
    private static final String MSG_PARAMS_START_WITH_DASH = "paramsStartWithDash";
    public static final int DESKTOP_CLIENT_EXCEPTION_TYPE = 319;

    /**
     * initParameters runs again inside the constructor but does nothing there, because _params is
     * already filled.
     */
    public static void main(String[] args) {
        initParameters(args);

        Frame f = new Frame();
        f.setLayout(new BorderLayout());
        PermissionedClient d = new PermissionedClient(args, f);
        f.show();

        // The listener is added after show; windowClosing then ends the process.
        f.addWindowListener(d);
    }

    private static void showSplashScreen(Frame f, Hashtable params) {
        String splash = (String) params.get("splash");
        long minimumTime = 500L;
        try {
            String splashTime = (String) params.get("splashTime");
            if (splashTime != null) {
                Long timeLong = Configuration.parseInterval(splashTime);
                if (timeLong != null && timeLong.longValue() > 0) {
                    minimumTime = timeLong.longValue();
                }
            }
        } catch (java.lang.NumberFormatException e) {
            e.printStackTrace();
        }

        if (splash != null) {
            if (splash.startsWith("classpath://")) {
                splash = splash.substring("classpath://".length() - 1);
            }
            new Splash(f, splash, minimumTime);
        }
    }

    private static boolean validateParameters() {
        if (_params.get("server") != null && _params.get("appcontext") != null) {
        } else {
            String offline = (String) _params.get("offlineMode");
            if (offline != null && "clientOnly".equalsIgnoreCase(offline)) {
                Logs.getDefaultLog().info(ResourceDictionary.getMessage(RES_APPLICATION_IS_OFFLINE, PermissionedClient.class));
            } else {
                String initPage = (String) _params.get("initialPage");
                if (initPage == null || initPage.toLowerCase().startsWith("classpath://")) {
                } else {
                    Logs.getDefaultLog().info(ResourceDictionary.getMessage(ERR_CANT_LAUNCH_APP, PermissionedClient.class));
                    printUsage();
                    throw new RuntimeException("Parameter values are incorrect.");
                }
            }

            if (_params.get("initialPage") == null) {
                Logs.getDefaultLog().info(ResourceDictionary.getMessage(ERR_CANT_MISSING_PARAM, PermissionedClient.class));
                printUsage();
                throw new RuntimeException(ResourceDictionary.getMessage(MSG_CANT_MISSING_PARAM, PermissionedClient.class));
            }
        }

        return true;
    }

    private static void initParameters(String[] args) {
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
        System.out.println(ResourceDictionary.getMessage(MSG_OBNONOR_USAGE, PermissionedClient.class));

        System.out.println("\tjava -classpath ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -server http://server:port -initialPage index.nxml -appcontext /MyApp\r\n");
        System.out.println("\r\n\tor\r\n\r\n\tjava -classpath YourApp.jar;ObnonorImages.jar;ObnonorInstallClient.jar com.obnonor.client.desktop.DesktopClient -initialPage classpath://index.nxml -offlineMode clientOnly\r\n\r\n");
    }

    /**
     * Builds a client without a frame from parameters the caller supplies, so argument parsing is
     * skipped.
     */
    public static PermissionedClient createStudioClient(Hashtable startParams) {
        PermissionedClient p = new PermissionedClient();
        p.initializeStudioClient(startParams);
        return p;
    }

    public PermissionedClient(String[] args) {
        initParameters(args);
        initializeStudioClient(_params);
    }

    /**
     * Passing null to createLog sends logging to the console only. A failure while initializing
     * the panel or the class loader is printed and not rethrown, so the client is still returned.
     */
    private void initializeStudioClient(Hashtable params) {
        _clientPanel = ClientPanel.instance(null, params);
        createLog(null);

        try {
            _clientPanel.init();
            _installedApplication = new InstalledApplication((ClientSessionImpl) _clientPanel.getClientSession());
            _installedApplication.createEmptyClassLoader();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private PermissionedClient() {
    }

    /**
     * Works on the frame from main: the panel fills its centre, and the frame is sized, titled and
     * maximized here before main shows it.
     */
    public PermissionedClient(String[] args, Frame f) {
        initParameters(args);

        _clientPanel = ClientPanel.instance(null, _params);


        f.add(_clientPanel, "Center");

        // A missing workdir leaves workDir null, which createLog treats as "no log file".
        String workDir = (String) _params.get("workdir");

        createLog(workDir);

        // In client-only mode no server is talked to: the installed settings are not read, the
        // desktop net service does not take over and no install runs.
        boolean clientOnly = "clientOnly".equalsIgnoreCase((String) _params.get("offlineMode"));

        DesktopClientSessionImpl session = new DesktopClientSessionImpl();
        try {
            // This runs before validateParameters, so the checks see _params as initializeParams
            // leaves it.
            _installedApplication = new InstalledApplication(session, workDir);
            if (!clientOnly) {
                try {
                    _installedApplication.initializeParams(_params);
                } catch (FileNotFoundException e) {
                    // The first start in this working directory: nothing is installed yet, so the
                    // arguments stand until the install below.
                    Logs.getInstallLog().info("Nothing installed yet in " + workDir);
                }
            }

            session.setPrintService(new DesktopPrintService(session));

            // Example: a workdir of /home/u/app gives the user area /home/u/app/Data/, and mkdirs
            // creates it if it is absent.
            File dataDir = new File(workDir + File.separator + "Data" + File.separator);
            dataDir.mkdirs();
            session.setApplicationDirectory(dataDir);
            _clientPanel.setClientSession(session);

            Logs.getDefaultLog().info("Before starting client panel params:\n" + _params);
            Logs.getDefaultLog().info("User area:" + dataDir);
        } catch (Exception e) {
            e.printStackTrace();
            // A failure in this setup is printed and the constructor returns early, so the panel
            // is never started.
            return;
        }

        // Bad parameters throw out of the constructor, so main stops after the usage.
        validateParameters();
        try {
            // Required parameters are read first, because the frame geometry below comes from the
            // panel's parameters.
            _clientPanel.initRequiredParams();
            showSplashScreen(f, _params);

            // Defaults are 600 by 400 at 50,50. Each value is parsed on its own, so a missing
            // parameter (parseInt of null throws NumberFormatException) or a non-number keeps only
            // that one default.
            int w = 600;
            int h = 400;
            int x = 50;
            int y = 50;

            try {
                w = Integer.parseInt(_clientPanel.getParameter("width"));
            } catch (Exception e) {
            }
            try {
                h = Integer.parseInt(_clientPanel.getParameter("height"));
            } catch (Exception e) {
            }
            try {
                x = Integer.parseInt(_clientPanel.getParameter("x"));
            } catch (Exception e) {
            }
            try {
                y = Integer.parseInt(_clientPanel.getParameter("y"));
            } catch (Exception e) {
            }
            f.setSize(w, h);
            f.setLocation(x, y);


            // Only the exact string "true" maximizes. This runs after setSize and setLocation, so
            // the maximized state wins.
            String maximized = _clientPanel.getParameter(XmlTokens.MAXIMIZED);
            if ("true".equals(maximized)) {
                maximizeFrame(f);

            }



            // One cookie manager, backed by a disk cache under workDir/Cookies, is shared by the
            // applet net service, the CookieService in the system container and the desktop net
            // service below, so all of them see the same cookies.
            DiskCache cookieCache = new DiskCache(new File(workDir + File.separator + "Cookies"));
            DesktopCookieManager cookieManager = new DesktopCookieManager(cookieCache, session);
            NetServiceImpl appletNetService = (NetServiceImpl) session.getNetService();
            appletNetService.setCookieManager(cookieManager);
            CookieServiceImpl cookieService = new CookieServiceImpl();
            cookieService.setCookieManager(cookieManager);
            session.getSystemContainer().put("CookieService", cookieService);

            if (!clientOnly) {
                // The desktop net service reuses the server URL of the session's current net
                // service, then replaces it in the session.
                DesktopNetServiceImpl desktopNetService = new DesktopNetServiceImpl(new RetrievalStrategyRegistryImpl(session), appletNetService.getServerUrl().toExternalForm(), session, null, session.getClientPanel());
                desktopNetService.setCookieManager(cookieManager);
                session.setNetService(desktopNetService);

                // The install runs with REMOTE retrieval, so it fetches from the server.
                // Afterwards the policy becomes LOCAL_THEN_REMOTE, so local copies are tried
                // first.
                desktopNetService.setDefaultRetrievalPolicy(RetrievalPolicy.REMOTE);

                _installedApplication.install(_params);

                desktopNetService.setDefaultRetrievalPolicy(RetrievalPolicy.LOCAL_THEN_REMOTE);
            }

            String windowTitle = (String) _params.get("window-title");
            if (windowTitle != null) {
                f.setTitle(windowTitle);
            }
            // Optional parameters, layout and start come last, once the net service and the
            // install are in place.
            _clientPanel.initOptionalParams();
            _clientPanel.invalidate();
            f.validate();
            _clientPanel.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public InstalledApplication getInstalledApplication() {
        return _installedApplication;
    }

    private static void maximizeFrame(Frame f) {
        // setExtendedState is called by reflection; older VMs size the frame to the screen instead.
        if (PlatformInfo.isJvm14() || PlatformInfo.isJvm15Plus()) {
            try {
                // MAXIMIZED_BOTH is a static field, so get(f) reads the same value whatever
                // instance is passed.
                Method setExtendedState = f.getClass().getMethod("setExtendedState", new Class[]{int.class});
                Field maximizedBoth = f.getClass().getField("MAXIMIZED_BOTH");
                setExtendedState.invoke(f, new Object[]{maximizedBoth.get(f)});
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            f.setLocation(0, 0);
            f.setSize(d);
        }
    }

    /**
     * Given a directory, a FileLogConsumer writes to applicationDirectory/Logs/log-<current
     * millis>.txt, named through a root element that holds a filename element. If that consumer
     * cannot be created, the error is printed and logging goes on. The console consumer is always
     * added, and debug is turned on for all four logs.
     */
    private void createLog(String applicationDirectory) {
        if (applicationDirectory != null) {
            Element fileName = ParserFactory.getParser().createEmptyDocument().createElement("filename");
            File logDirectory = new File(applicationDirectory + File.separator + "Logs" + File.separator);
            logDirectory.mkdirs();
            File logFile = new File(logDirectory, "log-" + System.currentTimeMillis() + ".txt");
            fileName.appendChild(logFile.getAbsolutePath());

            Element root = ParserFactory.getParser().createEmptyDocument().createElement("root");
            root.appendChild(fileName);

            FileLogConsumer logConsumer;
            try {
                logConsumer = new FileLogConsumer(root);
                Logger.addLogConsumer(logConsumer);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Logger.addLogConsumer(ConsoleLogConsumer.getInstance());
        Logs.getDefaultLog().setDebug(true);
        Logs.getClassloaderLog().setDebug(true);
        Logs.getInstallLog().setDebug(true);
        Logs.getCookieLog().setDebug(true);
        Logs.getDefaultLog().info("Starting application:" + applicationDirectory);
    }

    public ClientPanel getClientPanel() {
        return _clientPanel;
    }

    /**
     * Destroys the panel before disposing of the frame, then exits with status 0.
     */
    public void windowClosing(WindowEvent e) {
        _clientPanel.destroy();
        ((Frame) e.getSource()).dispose();

        System.exit(0);
    }
}
