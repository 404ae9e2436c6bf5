/*
 * Holds the configuration and shared objects that the network services read while talking to the
 * server: the server URL, parameter map, session, response processor, invoker, HTTP client and
 * several behaviour flags. The constructor builds the HTTP client from the cookie manager, the
 * session's user agent and the proxy parameters, then parses the server string into a URL. After
 * that it sets up cookie persistence, reads two boolean parameters and seeds cookies from the
 * "cookie" parameter. configPersistCookie and initCookies read fields set earlier in the
 * constructor, so the order of those steps matters. Most other members are plain accessors; a few
 * derive values such as the Nexel URL or classpath resource URIs.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.ClassLoaderProvider;
import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.Invoker;
import com.obnonor.client.net.ResponseProcessor;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.util.ParameterMap;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.NxSession;
import com.obnonor.util.GenerateKey;
import com.obnonor.util.LogProvider;
import com.obnonor.xml.DocumentRegistry;

import java.applet.Applet;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/*
 * A grouping of objects that make up the "information" state of the NetSession.
 * This information is used by other services (as well as the NetSession itself)
 * to manage the state of client-server interaction.
 */
public class NetServiceInfo implements ParameterMap
{
    public static final String CONTENT_TYPE     = "Content-Type";

    // mode constants for loading
    public static final String CLASSPATH_SCHEME     = "classpath://";
    /**
     * Loading modes stored in _loadingMode; within this class only LOAD_FROM_CLASSPATH_ONLY
     * changes a result, in shouldGetFromClasspath.
     */
    public static final int LOAD_FROM_WHEREVER_THEY_TOLD_US = 0;
    public static final int LOAD_FROM_CLASSPATH_ONLY        = 1;
    public static final int LOAD_FROM_CLASSPATH_FIRST       = 2;

    // the network class loader
    private ClassLoaderProvider _classLoaderProvider;
    private int _loadingMode = LOAD_FROM_WHEREVER_THEY_TOLD_US;

    private URL _serverUrl;             // stores the URL of the server
    private ParameterMap _parameterMap;
    private Applet _applet;
    /**
     * Replaced by a new client instance each time setCookieManager is called.
     */
    private HttpClient _httpUtil = null;

    private NetServiceListener _defaultListener;

    private boolean _enableRequestMethodCompatible = false;
    private ResponseProcessor _responseProcessor;
    private boolean _allowTimeoutDialog = true;
    private boolean _isAppletClient = false;
    private Invoker _invoker;
    private NxSession _session;
    private SessionConfigurationListener _sessionConfigListener;
    private Nagger _nagger;
    private LogProvider _logProvider;

    /**
     * Either this flag or _openPushConnectionAsSingletonRequest being true makes
     * shouldUseSingletonPushRequest return true.
     */
    private boolean _synchProtocolConstructAndRequest = false;
    private boolean _sendSessionIdAsHeader = false;

    private boolean _openPushConnectionAsSingletonRequest = true;

    private BrowserHandler _browserHandler = null;

    public NetServiceInfo(
            ParameterMap parameterMap,
            String server,
            Applet applet,
            ClassLoaderProvider classLoaderProvider,
            NetServiceListener defaultListener,
            ResponseProcessor responseProcessor,
            Invoker invoker,
            CookieManager cookieManager,
            NxSession session,
            SessionConfigurationListener sessionConfigurationListener,
            BrowserHandler browserHandler,
            Nagger nagger,
            LogProvider logProvider,
            boolean synchronizePrototocolConstructionWithRequest,
            boolean openPushConnectionAsSingletonRequest)
    throws MalformedURLException
    {
        // Built before any field is assigned, so it reads the arguments directly; a null session
        // or parameterMap throws NullPointerException here.
        _httpUtil = HttpFactory.newClientInstance(
        		cookieManager,
        		session.getClientInfo().getUserAgent(),
        		parameterMap.getParameter("http.proxyUser"),
        		parameterMap.getParameter("http.proxyPassword"),
        		parameterMap.getParameter("https.proxyUser"),
        		parameterMap.getParameter("https.proxyPassword"));

        // A null server leaves _serverUrl null, which skips persisted-cookie setup and cookie
        // seeding and makes getNexelUrl throw; a malformed string throws MalformedURLException out
        // of the constructor.
        if (server != null)
        {
            _serverUrl = new URL(server);
        }

        // These assignments must come before configPersistCookie and initCookies, which read
        // _parameterMap, _applet, _serverUrl and _session.
        _parameterMap = parameterMap;
        _applet = applet;

        _classLoaderProvider = classLoaderProvider;

        _defaultListener = defaultListener;
        _responseProcessor = responseProcessor;
        _invoker = invoker;
        _session = session;
        _sessionConfigListener = sessionConfigurationListener;
        _nagger = nagger;
        _logProvider = logProvider;
        _synchProtocolConstructAndRequest = synchronizePrototocolConstructionWithRequest;
        _openPushConnectionAsSingletonRequest = openPushConnectionAsSingletonRequest;
        _browserHandler = browserHandler;

        //
        // Configure persisted cookies
        //
        configPersistCookie(cookieManager);

        // Only a case-insensitive "true" enables the flag; any other value or a missing parameter
        // leaves it false.
        String httpRequestMethodCompatible =
            getParameter("enableHttpRequestMethodCompatible");
        if (httpRequestMethodCompatible != null &&
            httpRequestMethodCompatible.equalsIgnoreCase("true"))
        {
            _enableRequestMethodCompatible = true;
        }

        // Same rule as above: "TRUE" sets _sendSessionIdAsHeader, while "yes" or an absent
        // parameter does not.
        String sendSessionIdAsHeader =
            getParameter("use-http-request-header-for-session-id");
        if (sendSessionIdAsHeader != null &&
            sendSessionIdAsHeader.equalsIgnoreCase("true"))
        {
            _sendSessionIdAsHeader = true;
        }

        // Runs last because initCookies adds cookies through getHttpClient() and needs _serverUrl
        // and _session already set.
        String cookies = getParameter("cookie");
    	initCookies(cookies);
    }

    /**
     * Sets up the cookie store's encryption and URL only when there is no applet, a server URL
     * exists, appcontext is present and persist-cookie equals exactly "true", which is
     * case-sensitive, unlike the flags read in the constructor.
     */
    private void configPersistCookie( CookieManager cm )
    {
        String appcontext = _parameterMap.getParameter("appcontext");
        String strPersistCookie = _parameterMap.getParameter("persist-cookie");

        boolean persistCookie = false;
        if ( "true".equals(strPersistCookie) )
        {
            persistCookie = true;
        }

        if ( _applet == null && _serverUrl != null && appcontext != null &&
        	persistCookie )
        {
            // generate-key names a GenerateKey class that is loaded by reflection and created
            // through its no-argument constructor; if loading, creation or the cast throws, the
            // stack trace is printed and generateKey stays null, and that null is what goes to
            // setCookieStoreCrypt.
            String strExternalKey = _parameterMap.getParameter("generate-key");
            GenerateKey generateKey = null;
            if ( strExternalKey != null )
            {
                try
                {
                    Class klass = Class.forName(strExternalKey);
                    if ( klass != null )
                    {
                        generateKey = (GenerateKey)klass.newInstance();
                    }
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            String mode = _parameterMap.getParameter("crypt-mode");
            cm.setCookieStoreCrypt(mode, generateKey);

            // The store URL is the server URL text, then appcontext, then a slash: a server URL S
            // with appcontext "/app" gives S + "/app/".
            cm.setServerUrl(
                _serverUrl.toString() +
                _parameterMap.getParameter("appcontext") + "/" );
        }
    }

    public boolean shouldSendSessionIdAsHeader()
    {
        return _sendSessionIdAsHeader;
    }

    public boolean shouldSynchronizeProtocolConstructionWithRequest()
    {
        return _synchProtocolConstructAndRequest;
    }

    public LogProvider getLogProvider()
    {
        return _logProvider;
    }
    
    /**
     * Rebuilds the HTTP client around the new cookie manager, using the same user agent and proxy
     * parameters as the constructor.
     */
    public void setCookieManager(CookieManager cookieManager)
    {
		_httpUtil = HttpFactory.newClientInstance(
				cookieManager,
				_session.getClientInfo().getUserAgent(),
        		_parameterMap.getParameter("http.proxyUser"),
        		_parameterMap.getParameter("http.proxyPassword"),
        		_parameterMap.getParameter("https.proxyUser"),
        		_parameterMap.getParameter("https.proxyPassword"));
    }
    
    public NxSession getSession()
    {
		return _session;
    }
    
    public Nagger getNagger()
    {
		return _nagger;
    }

    public DocumentRegistry getDocumentRegistry()
    {
        return _session.getDocumentRegistry();
    }

    public SessionConfigurationListener getSessionConfigurationListener()
    {
        return _sessionConfigListener;
    }

    public ClientInfo getClientInfo()
    {
        return _session.getClientInfo();
    }

    public Invoker getInvoker()
    {
        return _invoker;
    }

    /**
     * @param allow Sets the state whether Timeout dialog should be displayed or not.
     */
    public void setAllowTimeoutDialog(boolean allow)
    {
        _allowTimeoutDialog = allow;
    }

    /**
     * Marks whether the subsession is running as an applet client,
     * independent of whether an instance of Applet is available.
     */
    public void setAppletClient(boolean isAppletClient)
    {
        _isAppletClient = isAppletClient;
    }

    public boolean isAppletClient()
    {
        return _isAppletClient;
    }

    public boolean isTimeoutDialogAllowed()
    {
        return _allowTimeoutDialog;
    }

    public ResponseProcessor getResponseProcessor()
    {
        return _responseProcessor;
    }

    public boolean getHttpRequestMethodCompatible()
    {
        return _enableRequestMethodCompatible;
    }

    public final Applet getApplet()
    {
        return _applet;
    }

    public final String getParameter(String key)
    {
        return _parameterMap.getParameter(key);
    }

    /**
     * Asks the ClassLoaderProvider given at construction on every call rather than keeping a
     * loader of its own.
     */
    public final ClassLoader getNetworkClassLoader()
    {
        return _classLoaderProvider.getClassLoader();
    }

    /**
     * Set the loading mode of the NetClassLoader
     */
    public final void setLoadingMode(int loadingMode)
    {
        // No check is made that the value is one of the LOAD_ constants; an unknown value behaves
        // like LOAD_FROM_WHEREVER_THEY_TOLD_US in shouldGetFromClasspath.
        _loadingMode = loadingMode;
    }

    /**
     * Return the current loading mode
     */
    public final int getLoadingMode()
    {
        return _loadingMode;
    }

    public final URL getServerUrl()
    {
        return _serverUrl;
    }

    public final String getNexelUrl()
    {
        // Joins the server URL, the session's context path and "/Nexel"; throws
        // NullPointerException when no server was given.
        return UrlPathUtil.constructUrl(getServerUrl().toString(), getContextPath(), "/Nexel");
    }

    public final String getContextPath()
    {
        return _session.getApplicationContextPath();
    }

    public final boolean getGzipEnabled()
    {
        // Reads and writes a static HttpEngineUtil setting rather than a field of this object.
        return HttpEngineUtil.getUseGzip();
    }

    public final void setGzipEnabled(boolean useGzip)
    {
         HttpEngineUtil.setUseGzip(useGzip);
    }

    public final HttpClient getHttpClient()
    {
        return _httpUtil;
    }

    /**
     * Adds the ';'-separated cookies to the cookie manager for the
     * server application path.
     *
     * @param    cookies             a  String
     *
     */
    private void initCookies( String cookies )
    {
        // Null or empty input adds nothing.
        if (cookies == null || cookies.length() == 0) return;

        // Without a server URL there is no path to attach cookies to, so it prints a note and
        // returns.
        if (_serverUrl == null)
        {
            System.out.println( "--->no server app path<---" );
            return;
        }

        String serverPath =
        	UrlPathUtil.concat(
        		 _serverUrl.toString(), _session.getApplicationContextPath());
        System.out.println( "server + app path--->" + serverPath );

        // Each ';'-separated token is trimmed and added on its own: "a=1; b=2" adds "a=1" and
        // "b=2" under the same path, flagged false.
        StringTokenizer st = new StringTokenizer(cookies, ";");

        // the cookie path must end with "/"
        if (!serverPath.endsWith("/"))
        {
            serverPath = serverPath + "/";
        }
        while (st.hasMoreTokens())
        {
        	HttpEngineUtil.addCookie(
        		getHttpClient().getCookieManager(),
        		serverPath, st.nextToken().trim(),
        		false);
        }
    }

    public NetServiceListener getDefaultNetServiceListener() {
        return _defaultListener;
    }


    //
    // Determines whether or not we should be loading this resource as a
    // classpath resource
    //
    public boolean shouldGetFromClasspath(String uri) {
        if (getLoadingMode() == LOAD_FROM_CLASSPATH_ONLY ||
               uri.toLowerCase().startsWith(CLASSPATH_SCHEME)) {
            return true;
        }
        return false;
    }

    //
    // Strips the classpath scheme and ensures a leading slash
    //
    public static String getClasspathUri(String uri) {
        if (uri.toLowerCase().startsWith(CLASSPATH_SCHEME)) {
            uri = uri.substring(CLASSPATH_SCHEME.length());
        }
        // Make sure we have a leading slash
        if (!uri.startsWith("/") && !uri.startsWith("\\")) {
            uri = "/" + uri;
        }
        return uri;
    }


    public boolean shouldUseSingletonPushRequest()
    {
    	// Synchronizing protocol construction with requests forces singleton push requests even
    	// when the singleton flag itself is false.
    	return (	_openPushConnectionAsSingletonRequest ||
    			_synchProtocolConstructAndRequest);
    }
    
    public void openBrowser(String url, String target) {
        // Does nothing when no BrowserHandler was supplied.
        if (_browserHandler != null)
            _browserHandler.openBrowser(url, target);
    }
    
    public void openBrowser(
        String url,
        String target,
        int x,
        int y,
        int width,
        int height) {
        // Same null check as the two-argument form; position and size pass through unchanged.
        if (_browserHandler != null)
            _browserHandler.openBrowser(url, target, x, y, width, height); 
    }
}
