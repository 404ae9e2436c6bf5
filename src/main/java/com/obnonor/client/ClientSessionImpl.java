package com.obnonor.client;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.client.displayservice.FocusService;
import com.obnonor.client.form.FormRequestContainerImpl;
import com.obnonor.client.form.FormRequestService;
import com.obnonor.client.macro.MacroContainer;
import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoArgumentParser;
import com.obnonor.client.mco.McoContainer;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.client.printservice.PrintService;
import com.obnonor.client.soundservice.SoundService;
import com.obnonor.client.stylesheet.StylesheetSet;
import com.obnonor.client.tags.PluginRegistry;
import com.obnonor.client.tags.PluginRegistryImpl;
import com.obnonor.client.tags.UiContentHandler;
import com.obnonor.client.typeconversionservice.TypeConversionService;
import com.obnonor.client.webservices.WebServiceBroker;
import com.obnonor.client.webservices.WebServiceBrokerImpl;
import com.obnonor.client.xml.DocumentHandler;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.protocol.util.ReliableMessageReceiver;
import com.obnonor.protocol.util.ReliableMessageBucket;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Utils;
import com.obnonor.xml.Document;
import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.EmptyDocumentException;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;
import com.obnonor.xml.ParserListener;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import com.obnonor.client.net.impl.HttpMessageImpl;
import com.obnonor.client.displayservice.impl.DisplayServiceImpl;
import com.obnonor.client.xml.DocumentContainer;
import com.obnonor.xml.ExtendedParser;
import com.obnonor.client.displayservice.impl.FocusServiceImpl;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.component.xImage;
import com.obnonor.client.mco.BeanLoader;
import com.obnonor.client.util.ThreadHelper;
import unnamed.NetClassLoader;
import com.obnonor.client.printservice.impl.PrintServiceImpl;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.xpathservice.XPathServiceImpl;
import com.obnonor.client.systemservice.impl.SystemServiceImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import unnamed.TypeConverter;
import com.obnonor.client.net.impl.UrlPathUtil;

/**
 * Central client object. It owns the containers, services and per-thread URI stacks, and it runs
 * parsing, exception dispatch and the session lifecycle. The constructor builds the containers,
 * and initialize() must run before any service getter returns non-null values.
 */
public class ClientSessionImpl implements ClientSession {
    private String applicationContextPath;
    private String sessionId;
    private ClientInfo clientInfo;

    private DocumentHandler documentHandler;
    private DocumentContainer documentContainer;


    private McoContainer mcoContainer;
    private McoContainer systemContainer;

    private NetService netService;
    private WebServiceBroker webServiceBroker;

    private EventHandler eventHandler;
    private SoundService soundService;
    private DisplayService displayService;
    private FocusService focusService;
    private TypeConversionService typeConversionService;

    private Vector exceptionHandlers = new Vector();

    private PrintService printService;
    private ClientPanel clientPanel;
    private BeanLoader classLoader;
    private JavascriptService javascriptService;

    private SessionConfig sessionConfig;
    private ServerCommunicator sessionMonitor;
    private XIncludeResolver parserListener;

    private ReliableMessageBucket reliableMessageBucket;
    private ReliableMessageReceiver pushConnection;

    private ApplicationContext uiManager;
    private UiUpdateQueue uiUpdateQueue;

    private String sessionKey;
    private boolean allowTimeoutDialog = true;

    private Hashtable containers = new Hashtable();
    private Hashtable uriStackByThread = new Hashtable();

    private McoArgumentParser argumentParser;

    // 1 means client-only mode
    private int offlineMode = 0;

    private PluginRegistryImpl pluginRegistry;
    private boolean sessionTimedOut = false;
    private long lastTimeoutMillis = 0L;
    private Hashtable imageCache = new Hashtable();

    private StylesheetSet styleSheetCache = new StylesheetSet();

    /**
     * Creates a new instance of ClientSessionImpl
     */
    public ClientSessionImpl() {
        mcoContainer = new McoContainer(this);
        systemContainer = new McoContainer(this);
        documentContainer = new DocumentContainer(this);

        // Registering the containers under these names is what lets getContainer and
        // getMacroContainer find them later. getMacroContainer depends on the "macro" key.
        containers.put("document", documentContainer);
        containers.put("mco", mcoContainer);
        containers.put("macro", new MacroContainer(this));
        containers.put(FormRequestService.FORM_REQUEST_CONTAINER_NAME, new FormRequestContainerImpl(this));

        pluginRegistry = new PluginRegistryImpl(this);

        // The instance is not kept here. Its constructor is called only for its effect on this
        // session.
        new XPathServiceImpl(this);

        argumentParser = new McoArgumentParser(this);
    }

    public McoArgumentParser getMcoArgumentParser() {
        return argumentParser;
    }

    /**
     * Adds a new Container with a given name into the session.
     *
     * @param name
     * @param container
     */
    public void addContainer(String name, Container container) {
        containers.put(name, container);
    }

    /**
     * Returns a Container with a given name from the session.
     *
     * @param name
     * @return
     */
    public Container getContainer(String name) {
        return (Container) containers.get(name);
    }

    /**
     * Returns the registry of plugins and plugin descriptions.
     *
     * @return
     */
    public PluginRegistry getPluginRegistry() {
        return pluginRegistry;
    }

    /**
     * Sets an instance of the ClientPanel which provides runtime information
     * about the render context.
     *
     * @param panel
     */
    public void setClientPanel(ClientPanel panel) {
        clientPanel = panel;
    }

    /**
     * Initializes an instance.
     */
    public void initialize() {
        // The update queue comes from the UI manager, so it only exists after this call.
        // processResponse fails if it runs before initialize().
        uiManager = new ApplicationContext(clientPanel, this);
        uiUpdateQueue = uiManager.getUiUpdateQueue();

        // A loader set earlier through setBeanLoader is kept and not replaced.
        if (classLoader == null) {
            classLoader = new NetClassLoader(this, getClass().getClassLoader());
        }

        systemContainer.addMco("RepaintManager", uiManager.getRepaintManager());
        systemContainer.addMco("UpdateQueue", uiUpdateQueue);

        eventHandler = new EventHandler(this);
        systemContainer.addMco("EventHandler", eventHandler);

        documentHandler = new DocumentHandler(this);
        webServiceBroker = new WebServiceBrokerImpl(this);

        displayService = new DisplayServiceImpl(this);
        typeConversionService = new TypeConverter(this);

        systemContainer.addMco("DisplayService", displayService);
        systemContainer.addMco("TypeConversionService", typeConversionService);

        focusService = new FocusServiceImpl(this);
        systemContainer.addMco("FocusService", focusService);
        systemContainer.addMco("SystemService", new SystemServiceImpl(this));

        // A print service set earlier is kept. Otherwise a default one is created and registered
        // in the system container.
        if (printService == null) {
            setPrintService(new PrintServiceImpl(this));
        }

        sessionMonitor = new ServerCommunicator(this, null);
        parserListener = new XIncludeResolver(this);

        // The console handler is added first, so handleException tries it last. Handlers added
        // later take precedence over it.
        addExceptionHandler(new ConsoleExceptionHandler());
        systemContainer.addMco("ClientSession", this);

        // Without a panel, offline mode stays 0 and no log file is set up.
        if (clientPanel != null) {
            // switch to client-only mode if requested by the panel
            if ("clientOnly".equalsIgnoreCase(clientPanel.getParameter("offlineMode"))) {
                // The value 1 is what loadXImage checks to skip server URL resolution and to load
                // images only through the class loader.
                offlineMode = 1;
            }

            // pass a configured log file on to the desktop logger
            String logFile = getParameter("logFile");
            if (logFile != null) {
                // signalLog only acts on a desktop client, and only while the LogToFile class
                // has not failed to load.
                signalLog("logFile=" + logFile);
            }
        }
    }

    public void setPrintService(PrintService service) {
        printService = service;
        // The system container needs initialize() to have run or the constructor to have built it.
        // It is built in the constructor, so this works before initialize().
        systemContainer.addMco("PrintService", printService);
    }

    public int getLoadingMode() {
        return offlineMode;
    }

    /**
     * Sets an instance of the BeanLoader which enables to load classes
     * from various sources.
     *
     * @param loader
     */
    public void setBeanLoader(BeanLoader loader) {
        classLoader = loader;
    }

    public ApplicationContext getApplicationContext() {
        return uiManager;
    }

    public UiUpdateQueue getUiUpdateQueue() {
        return uiUpdateQueue;
    }

    public ServerCommunicator getServerCommunicator() {
        return sessionMonitor;
    }

    public UiContentHandler getUiContentHandler() {
        return documentHandler.getUiContentHandler();
    }

    /**
     * Returns the system Container of the session which stores services.
     *
     * @return
     */
    public Container getSystemContainer() {
		return systemContainer;
	}

    /**
     * Returns the instance of the BeanLoader which gives access to the
     * various ClassLoaders.
     *
     * @return
     */
    public BeanLoader getBeanLoader() {
        return classLoader;
    }

    /**
     * Adds a new ExceptionHandler to the list of handlers.
     *
     * @param handler
     */
    public void addExceptionHandler(ExceptionHandler handler) {
        handler.setSession(this);
        exceptionHandlers.addElement(handler);
    }

    /**
     * Dispatches an exception to registered ExceptionHandlers.
     *
     * @param exceptionType
     * @param serviceName
     * @param exception
     */
    public void handleException(int exceptionType, String serviceName, Exception exception) {
        // Handlers named in panel parameters are loaded lazily on the first dispatch. After that
        // they sit above the console handler in priority.
        if (!exceptionHandlersRegistered) {
            loadExceptionHandlers();
            exceptionHandlersRegistered = true;
        }

        // walk the handler vector in reverse order, i.e. first the last
        // registered will be tried to handle the exception. if it can't handle
        // it, the next one in the list will get a try and so on.
        int size = exceptionHandlers.size();
        // The walk goes from the newest handler to the oldest. Returning false from
        // handleException ends dispatch, and returning true passes the exception on to the next
        // older handler. A handler that throws is skipped.
        for (int i = size - 1; i >= 0; --i) {
        	ExceptionHandler handler = (ExceptionHandler) exceptionHandlers.elementAt(i);
            try {
                // Each handler gets a fresh context holding the same exception type, service name
                // and exception.
                if (!handler.handleException(new ExceptionContext(exceptionType, serviceName, exception))) {
                    return;
                }
            } catch (Exception ex) {
                continue;
            }
        }
    }

    public void handleException(int exceptionType, Exception exception) {
        handleException(exceptionType, null, exception);
    }

    /**
     * Returns an instance of the EventHandler.
     *
     * @return
     */
    public EventHandler getEventHandler() {
        return eventHandler;
    }

    /**
     * Sets an instance of the NetService which performs all communication with
     * the server.
     *
     * @param netService
     */
    public void setNetService(NetService netService) {
        this.netService = netService;
        systemContainer.addMco("NetService", this.netService);
    }

    /**
     * Sets an instance of the JavascriptService
     *
     * @param javascriptService the instance of the JavascriptService
     */
    public void setJavascriptService(JavascriptService javascriptService) {
        this.javascriptService = javascriptService;
        systemContainer.addMco("JavascriptService", javascriptService);
    }

    /**
     * Returns an instance of the JavascriptService
     *
     * @return the JavascriptService
     */
    public JavascriptService getJavascriptService() {
        return javascriptService;
    }

    /**
     * Sets the application context path the client resides (e.g. &quot;/app/main&quot;.
     *
     * @param contextPath the context path of the application
     */
    public void setContextPath(String contextPath) {
        applicationContextPath = contextPath;
    }

    /**
     * Sets the session ID this client instance is serving.
     *
     * @param sessionId
     */
    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    /**
     * Sets the ClientInfo instance this session is running on.
     *
     * @param clientInfo
     */
    public void setClientInfo(ClientInfo clientInfo) {
        this.clientInfo = clientInfo;
    }

    /**
     * Returns the application context path.
     *
     * @return the context path
     */
    public String getApplicationContextPath() {
        return applicationContextPath;
    }

    /**
     * @return the soundService
     */
    public SoundService getSoundService() {
        return soundService;
    }

    /**
     * @param soundService the soundService to set
     */
    public void setSoundService ( SoundService soundService ) {
        this.soundService = soundService;
        systemContainer.addMco("SoundService", soundService);
    }

    public SessionConfig getSessionConfig() {
        if (sessionConfig == null)
            sessionConfig = new SessionConfig();
        return sessionConfig;
    }

    public void setSessionConfig(SessionConfig cfg) {
        sessionConfig = cfg;
        applySessionConfig();
    }

    /**
     * This runs from setSessionConfig, so documentHandler must already exist, which means
     * initialize() came first. Failures after the server-DOM flag are printed and do not stop the
     * caller.
     */
    private void applySessionConfig() {
        documentHandler.setServerDomEnabled(sessionConfig.isServerUiDocumentEnabled());

        try {
            // ---  message caching aka reliable messaging
            if (sessionConfig.isReliableMessagingEnabled()) {
                long ttl = sessionConfig.getMessageTimeToLive();
                long taskFreq = sessionConfig.getCacheCleanupTaskPeriod();

                // The bucket is created only when reliable messaging is enabled. Callers such as
                // destroy and handleSessionFailedover must allow for it being null.
                reliableMessageBucket = new ReliableMessageBucket(ttl, taskFreq);
                ((NetServiceImpl) getNetService()).setReliableMessagingEnabled(true);
            }

            // --- push connection
            if (getSessionConfig().isPushConnectionEnabledAtStartup()) {
                new ThreadHelper(getNetService(), "openPushConnection", null);
            }

            // --- polling
            if (sessionConfig.isPollingEnabledAtStartup()) {
                long poll = sessionConfig.getPollingInterval();
                // A polling interval of zero or less leaves polling off even when it is enabled at
                // startup.
                if (poll > 0) {
                    ((NetServiceImpl) getNetService()).doPollingThread(true, sessionConfig.getPollingInterval());
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Timeout dialogs are disabled first, so that tearing down the network cannot pop one up.
     */
    public void destroy() {
        // clean up any services that need an explicit close
        setAllowTimeoutDialog(false);

        // The bucket exists only if reliable messaging was configured.
        if (getBucket() != null) {
            getBucket().stopCleanupThread();
        }

        if (pushConnection != null) {
            pushConnection.deinit();
        }

        // the session is only terminated explicitly if it has not timed out
        if (!sessionTimedOut) {
            ((NetServiceImpl) getNetService()).exitSession(sessionKey);
        }

        // The system container goes first, then the MCO container. Services are destroyed before
        // application MCOs.
        getSystemContainer().destroy();
        getMcoContainer().destroy();

    }

    /**
     * Returns the session ID of this client instance.
     *
     * @return
     */
    public String getSessionId() {
        return sessionId;
    }

    /**
     * Returns a ClientInfo instance this client is running on.
     *
     * @return
     */
    public ClientInfo getClientInfo() {
        return clientInfo;
    }

    /**
     * Returns the DocumentProvider for this client instance.
     *
     * @return
     */
    public DocumentProvider getDocumentProvider() {
        return documentHandler;
    }

    /**
     * Returns the DocumentRegistry for this client instance.
     *
     * @return
     */
    public DocumentRegistry getDocumentRegistry() {
        return documentHandler;
    }

    /**
     * Returns the McoContainer this client instance uses to store Mco's in.
     *
     * @return
     */
    public McoContainer getMcoContainer() {
        return mcoContainer;
    }

    /**
     * Returns a MacroContainer this client instance uses to store service
     * macros in.
     *
     * @return
     */
    public MacroContainer getMacroContainer() {
        return (MacroContainer) getContainer("macro");
    }

    /**
     * Returns the instance of the NetService used to perform all communication
     * with the server.
     *
     * @return
     */
    public NetService getNetService() {
        return netService;
    }

    /**
     * Returns an instance of the WebServiceBroker.
     *
     * @return
     */
    public WebServiceBroker getWebServiceBroker() {
        return webServiceBroker;
    }

    /**
     * Returns an instance of the DisplayService.
     *
     * @return
     */
    public DisplayService getDisplayService() {
        return displayService;
    }

    /**
     * Returns an instance of the FocusService.
     *
     * @return
     */
    public FocusService getFocusService() {
        return focusService;
    }

    /**
     * Returns an instance of the TypeConversionService.
     *
     * @return
     */
    public TypeConversionService getTypeConversionService() {
        return typeConversionService;
    }

    public PrintService getPrintService() {
        return printService;
    }

    /**
     * This tries to load a named image. It first checks its image map if that
     * image has already been loaded. If it hasn't been loaded it is loaded
     * from the classpath or the network.
     *
     * @param name The name of the image to load.
     * @return The xImage which stores the image and information about it.
     */
    public xImage loadXImage(String name) {
        // The holder is created before the checks. An exception caught below still returns it,
        // with a tag but no image.
        xImage imgHolder = new xImage();

        try {
            // A null or blank name gives null, not a holder.
            if ((name == null) || name.trim().equals("")) {
                return null;
            }

            if (!name.startsWith("classpath://")) {
                if (getLoadingMode() != 1) {
                    name = getNetService().createFullyQualifiedUrl(name).toString();
                }
            }

            imgHolder.src = name;
            Image img = null;
            URL url = null;
           	// Class-path names, and every name in offline mode, load through the class loader and
           	// are cached by name. A failed load is not cached, so it is retried next time.
           	if (name.startsWith("classpath://") || 
           		(getLoadingMode() == 1)) {

               	img = (Image) imageCache.get(name);
                if (img == null) {
                    img = HttpEngineUtil.getResourceAsImage(getBeanLoader().getClassLoader(),
                                               NetServiceImpl.getClasspathUri(name));
					if (img != null) {
						imageCache.put(name, img);
					}
                }
           	}
            else {
                // images on the same server are loaded directly by URL
                if (getNetService().getServerUrl() != null &&
                    	name.toLowerCase().startsWith((getNetService().getServerUrl().getProtocol() + "://" +
                                       				   getNetService().getServerUrl().getHost()).toLowerCase()))
                {
                    url = new URL(name);
                    img = Toolkit.getDefaultToolkit().getImage(url);
                }
                else if (UrlPathUtil.isFullyFormattedUrl(name)) {
                	img = (Image) imageCache.get(name);
					if (img == null) {
	                    HttpResponse res = getNetService().retrieve(name);
						if (res != null) {
                            byte[] content = res.getContent();

							// Only a non-empty response body makes an image. An empty or missing
							// body falls through to the null return.
							if ((content != null) && (content.length > 0)) {
								img = Toolkit.getDefaultToolkit().createImage(content);
								if (img != null) {
									imageCache.put(name, img);
								}
							}
                        }
					}
                } else {
                    // This is caught by the handler below, so the caller gets a holder without an
                    // image instead of an exception.
                    throw new IllegalArgumentException("invalid src name: " + name);
                }
            }

            if (img != null) {
                imgHolder.setBackingImage(img);
            }
            else {
                return null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return imgHolder;
    }

    public StylesheetSet getStylesheetSet() {
        return styleSheetCache;
    }

    public void processTwoPartResponse(HttpMultipartResponse batch, Boolean isDisconnect) throws InvocationTargetException {
        if (batch != null) {
            // A batch with two or more responses dispatches index 1 first and then index 0. Only
            // index 0 has the batch URI set on it. Responses beyond index 1 are not dispatched. A
            // single-response batch is dispatched whole.
            if (batch.getPartCount() >= 2) {
                for (int i = 1; i >= 0; --i) {
                    if (i == 0) {
                        HttpResponse responseForUi = batch.getPart(i);
                        if (responseForUi != null) {
                            ((HttpMessageImpl) responseForUi).setUri(batch.getUri());
                            processResponse(responseForUi, isDisconnect);
                        }
                    } else {
                        processResponse(batch.getPart(i), isDisconnect);
                    }
                }
            } else {
                processResponse(batch, isDisconnect);
            }
        }
    }

    public void processResponseInUIUpdateThread(HttpResponse response) throws ParserException {
        parseResponse(response);
    }

    /**
     * Executes parseResponse() in the UI update thread, synchronously if
     * sync is true.
     *
     * @param res
     * @param sync should call be processed synchronous
     *
     */
    public void processResponse(HttpResponse res, Boolean sync) throws InvocationTargetException {
        try {
            // The method is found by name through reflection, so renaming
            // processResponseInUIUpdateThread breaks every dispatch. Lookup failures are only
            // printed; a failure inside the call reaches the caller.
            Method meth = ClientSessionImpl.class.getMethod("processResponseInUIUpdateThread",
                    new Class[] {HttpResponse.class});
            // A null sync value throws NullPointerException here.
            if (sync.booleanValue()) {
                getUiUpdateQueue().invokeAndWait(this, meth, new Object[] {res});
            }
            else {
                getUiUpdateQueue().invokeLater(this, meth, new Object[]{res});
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses a document read from a Reader using the given document prefix.
     *
     * @param reader         the reader
     * @param deactivateSynchronization
     * @param prefix
     * @return the document, or null if it is empty
     */
    public Document parseContent(Reader reader, boolean deactivateSynchronization, String prefix)
            throws ParserException {

        try {
            Vector listeners = new Vector(2);
            listeners.addElement(parserListener);
            // The shortcut helper is added only when synchronization stays active. It turns
            // synchronization off around each included fragment.
            if (!deactivateSynchronization) {
                listeners.addElement(new SyntaxShortcutHelper());
            }
            return ((ExtendedParser) ParserFactory.getParser())
                    .parseXmlWithProcessing(reader, getDocumentRegistry(), prefix, listeners);
        }
        catch (EmptyDocumentException ex) {
            // An empty document is reported as null, not as an error.
            return null;
        }
    }

    public Document parseResponse(HttpResponse res, Reader reader, boolean deactivateSynchronization) throws ParserException {
        Document doc = null;
        // Synchronization stays off for the whole parse. The finally block restores it even when
        // parsing throws.
        ThreadBasedSynchronizer.pushSynchronizationState(false);

        try {
            String prefix = res.getHeader("X-Document-Prefix");
            String uri = res.getUri();
            // The response URI is pushed so that nested work on this thread can peek at it. It is
            // popped only after a successful parse. If parsing throws, it stays on this thread's
            // stack.
            if (uri != null) {
                addUrlContext(Thread.currentThread(), uri);
            }

            doc = parseContent(reader, deactivateSynchronization, prefix);
            if (uri != null) {
                removeUrlContext(Thread.currentThread());
            }
        } finally {
            ThreadBasedSynchronizer.popSynchronizationState(false);
        }

        return doc;
    }

    public Document parseResponse(HttpResponse res) throws ParserException {
        try {
            InputStream is = ((HttpMessageImpl) res).getInputStream();
            if (is == null) return null;

            // Responses are always decoded as UTF-8. A missing stream means null with no error.
            return parseResponse(res, new InputStreamReader(is, "UTF8"), false);
        }
        catch (UnsupportedEncodingException e) {
            // PARSER_EXCEPTION is passed through to the handlers and to the console log.
            handleException(ExceptionContext.PARSER_EXCEPTION, e);
        }

        return null;
    }

    private boolean exceptionHandlersRegistered = false;

    /**
     * Returns the ClientPanel instance used by the client.
     *
     * @return the instance
     */
	public ClientPanel getClientPanel () {
		return clientPanel;
	}
    
    /**
     * Returns the value of a clientPanel parameter if a ClientPanel is set
     * for that client.
     *
     * @param name the name of the parameter
     * @return its value
     */
	public String getParameter(String name) {
		if (clientPanel == null) {
			return null;
		}
		else {
			return clientPanel.getParameter(name);
		}
	}

    /**
     * Registers all defined ExceptionHandlers.
     */
    public void loadExceptionHandlers() {
        // The flag is set at the start, so a later dispatch will not reload the handlers even if
        // loading fails partway.
        exceptionHandlersRegistered = true;
        int i = 0;

        try {
            // Parameters are read in order from exception-handler-0 until the first missing index.
            // A gap ends the scan. A load failure stops all later handlers as well.
            while (true) {
                String key = "exception-handler-" + i;
                String value = clientPanel.getParameter(key);
                if (value == null) {
                    break;
                }

                ExceptionHandler eh = (ExceptionHandler) getBeanLoader().loadBean(value);
                addExceptionHandler(eh);

                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Retrieves a document and returns it as a byte array.
     *
     * @param url the URL of the document to retrieve
     * @return the byte array
     */
    public byte[] loadFile(String url) throws NetServiceException {
        HttpResponse res = null;
        res = getNetService().retrieve(url);

        // A null response from the net service throws NullPointerException here.
        return res.getContent();
    }


    /**
     * Loads style sheets defined in the ClientPanel parameter list.
     */
    public void loadStyleSheets() {
        String defaultStylesheet = clientPanel.getParameter("default-style-sheet");

        // A missing or blank parameter falls back to the stylesheet on the class path.
        if ((defaultStylesheet == null) || (defaultStylesheet.trim().length() == 0)) {
            defaultStylesheet = "classpath://defaultstylesheet.txt";
        }

        try {
            getDisplayService().loadStyleSheet(defaultStylesheet);
        } catch (Exception e) {
            handleException(ExceptionContext.STYLE_SHEET_LOADING_ERROR, e);
        }

        int i = 0;
        // Extra stylesheets are read from style-sheet-0 onward until the first missing index. A
        // failed load is reported under service 2 and the loop moves on.
        while (true) {
            String key = "style-sheet-" + i;
            String stylesheet = clientPanel.getParameter(key);
            if (stylesheet == null) {
                return;
            }
            try {
                getDisplayService().loadStyleSheet(stylesheet);
            } catch (Exception e) {
                handleException(ExceptionContext.STYLE_SHEET_LOADING_ERROR, e);
            }
            i++;
        }
    }

    /**
     * Loads the default tag mappings for the client.
     */
    public void loadDefaultTagMappingFile() {
        byte[] tagMappings = null;
        try {
            tagMappings = loadFile("classpath://defaultTagMappings.txt");
            // The .xml file is tried only when the .txt lookup gives null bytes. An exception from
            // the first lookup skips the fallback.
            if (tagMappings == null)
                tagMappings = loadFile("classpath://defaultTagMappings.xml");

            pluginRegistry.addPluginDescription(new String(tagMappings, "UTF8"), null);
        } catch (Exception e) {
            handleException(ExceptionContext.TAG_MAPPING_LOADING_ERROR, e);
        }
    }

    /**
     * Loads tag maps defined in the ClientPanel parameter list.
     */
    public void loadTagMappingFiles() {
        int i = 0;
        // Tag maps are read from tag-map-file-0 until the first missing index. Each failure is
        // reported under service 3 without stopping the loop.
        while (true) {
            String key = "tag-map-file-" + i;
            String val = clientPanel.getParameter(key);

            if (val == null) {
                return;
            }

            byte[] tagMappings = null;
            try {
                tagMappings = loadFile(val);
                pluginRegistry.addPluginDescription(new String(tagMappings, "UTF8"), null);
            } catch (Exception e) {
                handleException(ExceptionContext.TAG_MAPPING_LOADING_ERROR, e);
            }

            i++;
        }
    }

    /**
     * Loads plugins defined in the ClientPanel parameter list.
     */
    public void loadPluginXmlFiles() {
        int i = 0;

        // Plugin names are read from plugin-key-0 until the first missing index. loadPlugin
        // reports its own errors, so one bad plugin does not stop the rest.
        while (true) {
            String key = "plugin-key-" + i;
            String val = clientPanel.getParameter(key);

            if (val == null) {
                return;
            }
            else {
                loadPlugin(val);
                i++;
            }
        }
    }

    /**
     * Loads a specific plugin by its name.
     *
     * @param pluginName the name of the plugin
     */
    public void loadPlugin(String pluginName) {
        byte[] pluginDescriptor = null;
        try {
            String descriptorUrl = "classpath://" + pluginName + "/plugin.xml";
            pluginDescriptor = loadFile(descriptorUrl);
            pluginRegistry.addPluginDescription(new String(pluginDescriptor, "UTF8"), pluginName);
        } catch (Exception ex) {
            handleException(ExceptionContext.TAG_MAPPING_LOADING_ERROR, ex);
        }
    }

    /**
     * Starts a new session using a given session number as the unique
     * identifier for the client and related session.
     *
     * @param sessionNumber the unique number for the session
     * @throws NetServiceException
     */
    public void requestStartPage(String sessionNumber)
            throws NetServiceException {
        // The timeout flag is cleared so that destroy will terminate this new session and the
        // next timeout can show a dialog.
        sessionTimedOut = false;
        sessionKey = sessionNumber;
        ((NetServiceImpl) getNetService()).createSession(sessionNumber);
    }

    public void handleSessionRejected() {
        try {
            processResponse(getNetService().retrieve("Obnonor/errorDialogs/sessionRejected.xml"), new Boolean(false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isSessionTimeout() {
        return sessionTimedOut;
    }

    public void handleSessionTimeout() {
        if (!allowTimeoutDialog) {
            return;
        }

        // show the dialog at most once within two seconds
        if (sessionTimedOut && (System.currentTimeMillis() - lastTimeoutMillis) <= 2000) {
            return;
        }

        try {
            //show session timeout dialog
            processResponse(getNetService().retrieve("Obnonor/errorDialogs/sessionTimeout.xml"), new Boolean(false));

            // The flag and the time are set only after the dialog has been dispatched. If
            // retrieval fails, neither is updated.
            sessionTimedOut = true;
            lastTimeoutMillis = System.currentTimeMillis();
            // stop active push/poll requests if session is dead
            ((NetServiceImpl) getNetService()).forceStopPolling();
            getNetService().closePushConnection();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counters and message stores are reset before resubscribing, so the reconnected session
     * starts from fresh sequence numbers.
     */
    public void handleSessionFailedover() {
        // reinit sessionMonitor sequencing #s
        getServerCommunicator().resetSequenceNumber();
        if (reliableMessageBucket != null) {
            reliableMessageBucket.clear();
        }
        if (pushConnection != null) {
            pushConnection.reset();
        }

        try {
            ((NetServiceImpl) getNetService()).resubscribe();
            ((NetServiceImpl) getNetService()).reOpenPushConnectionIfNeeded();
        } catch (NetServiceException e) {
            e.printStackTrace();
        }
    }

    public ReliableMessageBucket getBucket() {
        return reliableMessageBucket;
    }

    public ReliableMessageReceiver getReceiver() {
        // Created lazily. The destroy and handleSessionFailedover paths only touch it if something has already
        // requested it.
        if (pushConnection == null) {
            pushConnection = new ReliableMessageReceiver(this);
        }
        return pushConnection;
    }

    /**
     * pushes a new "current servlet resource context" onto the per-thread stack.
     * @param t thread
     * @param uri
     */
    public synchronized void addUrlContext(Thread t, String uri) {
        Object o = uriStackByThread.get(t);
        Vector stack;

        // This is a per-thread stack with the newest entry at the end. A thread's first push
        // creates its stack.
        if (o == null) {
            stack = new Vector();
            stack.insertElementAt(uri, 0);
        }
        else {
            stack = (Vector) o;
            stack.insertElementAt(uri, stack.size());
        }

        uriStackByThread.put(t, stack);
    }

    /**
     * pops the latest servlet resource context from the per-thread stack
     * @param t thread 
     */
    public synchronized void removeUrlContext(Thread t) {
        Object o = uriStackByThread.get(t);

        if (o == null) {
            return;
        }

        Vector stack = (Vector) o;
        // Popping the last entry removes the thread's key, so finished threads leave no entry.
        // Popping with no stack does nothing.
        if (stack.size() == 1) {
            uriStackByThread.remove(t);
        }
        else {
            stack.removeElementAt(stack.size() - 1);
        }
    }

    /**
     * returns the last uri without removing it
     * @param t thread
     * @return
     */
    public synchronized String getUrlContext(Thread t) {
        Object o = uriStackByThread.get(t);

        // A thread with no pushed URI gets null.
        if (o == null) {
            return null;
        }

        Vector stack = (Vector) o;
        return (String) stack.lastElement();
    }
        
    public void restart() {
        clientPanel.restart();
    }

    public void setAllowTimeoutDialog(boolean onOff) {
        allowTimeoutDialog = onOff;
    }

    static boolean logToFileUnavailable;
    public void signalLog(Object logDoc) {
        // After one failed load, LogToFile is never tried again in this JVM, because the flag is
        // static.
        if (Utils.isRunningOnDesktopClient() && 
        !logToFileUnavailable) {            
            try {
                Class c = Class.forName("com.obnonor.client.desktop.LogToFile");
                //init log file
                c.newInstance().equals(logDoc);
            } catch (Exception ex) {
                logToFileUnavailable = true;
            }
        }        
    }

    public void flushLog() {
        signalLog(getDocumentRegistry().getUiDocument());
    }
}
