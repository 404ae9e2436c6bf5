/*
 * Carries every exchange between the client session and the server: page and resource fetches,
 * event handling, XInclude loading, session creation and exit, topic subscribe and publish, pings,
 * polling and the push connection. Most server calls go out as one multipart request built by
 * makeTwoPartRequest. Its first part is the protocol XML that constructProtocolRequest and
 * setCommandType build on the session's ServerCommunicator, and its second part is the caller's
 * own request. In the reply, part 0 is the user-facing content and part 1 carries server commands,
 * and ClientSessionImpl processes the reply. Classpath URLs and loading mode 1 skip the network
 * and read resources through the bean class loader. The asynchronous variants call the public
 * synchronous overloads by name on a ThreadHelper thread.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.ExceptionContext;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.HttpMultipartRequest;
import com.obnonor.client.net.HttpMultipartResponse;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpClientDebugInfo;
import com.obnonor.client.net.impl.HttpEngineBase;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.net.impl.HttpMessageImpl;
import com.obnonor.client.net.impl.UrlPathUtil;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetService;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.PushConnectionListener;
import com.obnonor.client.util.InvocationParameters;
import com.obnonor.client.util.ThreadHelper;
import com.obnonor.messaging.MessageListener;
import com.obnonor.protocol.util.ReliableMessageReceiver;
import com.obnonor.protocol.util.ServerCommunicator;
import com.obnonor.session.ClientInfo;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.PlatformInfo;
import com.obnonor.util.UidProvider;
import com.obnonor.util.UrlUtils;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.applet.Applet;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance serves one client session. It is also the reflective target of ThreadHelper for the
 * async calls, for polling and for reopening push. For that reason the public method names and
 * parameter types named in those calls ("retrieve", "retrieveAndProcess", "getXInclude",
 * "polling", "openPushConnection") must keep matching, or the mismatch only shows up at run time
 * as NoSuchMethodException.
 */
public class NetServiceImpl
	extends AbstractMco
	implements NetService {

	public static final String CONTENT_TYPE = "Content-Type";

	/**
	 * Null when the client runs outside a browser applet. openBrowser then launches an
	 * operating-system command, and the cookie manager is given no user agent.
	 */
	private Applet _applet;
	/**
	 * Base of every /Nexel request URL and of every fully qualified URL. It is set only when the
	 * constructor receives a non-null server URL; otherwise URL building passes a null base on to
	 * UrlPathUtil.
	 */
	private URL _serverUrl;
	private ClientSessionImpl _clientSession;
	/**
	 * Network calls clear this at entry and set it in a finally block, so after a successful call
	 * it is null and after a failure it holds the best error response found.
	 */
	private HttpResponse _lastErrorResponse;

	/**
	 * Maps each topic String to a Vector of MessageListener. subscribe and unsubscribeInternal
	 * read and update it while synchronized on the table itself.
	 */
	private Hashtable _topicToListenerMap = new Hashtable();

	/**
	 * Push connection timeout in milliseconds passed to the PushConnectionManager.
	 * setPushConnectionPingInterval may replace it with the panel's interval and then add the
	 * latency tolerance.
	 */
	private long _persistentConnectionPingInterval = 15000;
	/**
	 * When true, constructProtocolRequest adds acknowledgement and NAK commands from the session's
	 * ReliableMessageReceiver to every protocol part.
	 */
	private boolean _isReliableMessagingEnabled = false;
	/**
	 * Non-null only while polling is running; doPollingThread creates and clears it, and unload
	 * interrupts it.
	 */
	private ThreadHelper _pollingThread = null;
	/**
	 * Set after each completed /Nexel exchange in makeTwoPartRequest; getExtraSleepTime measures
	 * the polling delay from it.
	 */
	private long _lastNexelRequestTime = 0L;

	/**
	 * Becomes true only when createSession gets a non-empty session id. exitSession clears it, and
	 * closePushConnection sends a close request to the server only while it is true.
	 */
	private boolean _sessionIsAlive = false;
	/**
	 * The manager receives this service so it can call back into it when it opens and closes push
	 * connections.
	 */
	private PushConnectionManager _pushConnectionManager =
		new PushConnectionManager(this);

	/**
	 * Created on the first openPushConnection and reused for every later reopening.
	 */
	private MultipartResponseListenerImpl _multipartResponseListener;

	/**
	 * Holds the cookie manager that each fresh HttpClient is given before it sends.
	 */
	private HttpEngineBase _httpUtil = new HttpEngineBase();

	/**
	 * Set from allowPushInUnsupportedEnvs; when true, openPushConnection and closePushConnection
	 * skip the platform support check.
	 */
	private boolean _allowPushAlways = false;
	/**
	 * Defaults to true and changes only when the reversePollingEnabled parameter is exactly "true"
	 * or "false".
	 */
	private boolean _reversePollingEnabled = true;
	private final Log _log = LogFactory.getLog("NetService");
	/**
	 * Counter behind getNewPingId; each ping takes the current value and then increments it.
	 */
	private long _pingId = 0;

	/**
	 * Milliseconds that the create-session round trip took, measured around makeTwoPartRequest in
	 * createSession.
	 */
	private long _timeForCreateSessionRequest = 0;
	/**
	 * When false, the session id travels in the X-NXSESSIONID request header instead of relying on
	 * cookies.
	 */
	private boolean _useCookies = true;
	/**
	 * Session id returned by the server at session creation. It is sent as the X-NXSESSIONID
	 * header when cookies are disabled.
	 */
	private String _sessionId = null;

	/**
	 * Command codes that setCommandType switches on to choose the ServerCommunicator calls for the
	 * protocol part. Code 7 also routes the request to /Nexel/Push and streams the reply to a
	 * listener.
	 */
	public static final int COMMAND_GET_RESOURCE_TYPE = 1;
	public static final int COMMAND_HANDLE_EVENT_TYPE = 2;
	public static final int COMMAND_SUBSCRIBE_TYPE = 3;
	public static final int COMMAND_UNSUBSCRIBE_TYPE = 4;
	public static final int COMMAND_CREATE_SESSION_TYPE = 5;
	private static final int COMMAND_EXIT_SESSION_TYPE = 6;
	private static final int COMMAND_OPEN_PUSH_CONNECTION_TYPE = 7;
	private static final int COMMAND_CLOSE_PUSH_CONNECTION_TYPE = 8;
	public static final int COMMAND_PUBLISH_UTF8_STRING_TYPE = 9;
	public static final int COMMAND_PUBLISH_BYTE_ARRAY_TYPE = 10;
	public static final int COMMAND_PUBLISH_DOCUMENT_TYPE = 11;
	public static final int COMMAND_PUBLISH_ELEMENT_TYPE = 12;
	public static final int COMMAND_PUBLISH_SERIALIZABLE_TYPE = 13;
	public static final int COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE = 14;
	public static final int COMMAND_PING_TYPE = 15;
	private static final int COMMAND_PING_REPLY_TYPE = 16;
	private static final int COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE = 17;
	private static final int COMMAND_GET_XINCLUDE_TYPE = 18;
	public static final int COMMAND_CREATE_SESSION_WITHOUT_START_PAGE_TYPE =
		19;

	private static final String AFTER_PROCESS_TWO_PARTS =
		"afterProcessTwoParts";
	private static final String BEFORE_PROCESS_TWO_PARTS =
		"beforeProcessTwoParts";
	private static final String NET_SERVICE_ERROR = "netserviceError";
	private static final String ERROR_RESPONSE_IS = "errorResponseIs";

	public static final String CLASSPATH_SCHEME = "classpath://";

	/**
	 * Passed as the syncUiUpdate flag to ClientSessionImpl: TRUE waits for the UI update, and
	 * FALSE queues it for later.
	 */
	public static final Boolean INVOKE_WAIT = Boolean.TRUE;
	public static final Boolean INVOKE_LATER = Boolean.FALSE;

	public static final String OFFLINE_CLIENT_ONLY = "clientOnly";

	/**
	 * Remembered by createSession so that reloadApplication can rebuild the initPage URL.
	 */
	private String _startPage;
	private ClientPanel _panel;

	/**
	 * Reads its settings from applet parameters through the panel. Without a panel, every flag
	 * keeps its field default and no push ping interval is applied here.
	 */
	public NetServiceImpl(
		String serverUrl,
		ClientSessionImpl clientSession,
		Applet applet,
		ClientPanel panel)
		throws MalformedURLException {
		_clientSession = clientSession;
		_applet = applet;
		_panel = panel;

		// Reliable messaging and the server URL are set up only when a server URL is given; with a
		// null URL, _serverUrl stays null.
		if (serverUrl != null && serverUrl.length() >= 0) {
			setReliableMessagingEnabled(
				_clientSession.getSessionConfig().isReliableMessagingEnabled());
			_serverUrl = new URL(serverUrl);
		}

		if (_panel != null) {
			// Must run after _serverUrl is assigned, because initCookies builds the cookie root
			// from it.
			initCookies(_panel.getParameter("cookie"));

			String allowPush =
				_panel.getParameter("allowPushInUnsupportedEnvs");
			// Only the exact lowercase string "true" enables this; the request-method flag below,
			// by contrast, also accepts other letter cases.
			if ("true".equals(allowPush)) {
				_allowPushAlways = true;
			}

			String reversePollingEnabled =
				_panel.getParameter("reversePollingEnabled");
			if ("true".equals(reversePollingEnabled)) {
				_reversePollingEnabled = true;
			} else if ("false".equals(reversePollingEnabled)) {
				_reversePollingEnabled = false;
			}

			String httpCompatible =
				_panel.getParameter("enableHttpRequestMethodCompatible");
			// Turns on compatible mode: updateRequestMethod then keeps a caller's request method,
			// or uses POST when none is set, instead of guessing one.
			if ("true".equalsIgnoreCase(httpCompatible)) {
				_enableRequestMethodCompatible = true;
			}

			String useHttpRequestOverrideSetting =
				_panel.getParameter("use-http-request-header-for-session-id");
			// Switches session tracking from cookies to the X-NXSESSIONID header, which retrieve
			// and makeTwoPartRequest add once a session id is known.
			if ("true".equals(useHttpRequestOverrideSetting)) {
				_useCookies = false;
			}
			// Called last, once _panel is set, because it reads its two parameters from the panel.
			setPushConnectionPingInterval();
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#openBrowser(java.lang.String)
	 */
	public void openBrowser(String url) throws MalformedURLException {
		// The default window target is the context path with each '/' replaced by 'x'; for example
		// "/shop/app" gives "xshopxapp".
		openBrowser(url, _clientSession.getApplicationContextPath().replace(
			'/',
			'x'));
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#openBrowser(java.lang.String, java.lang.String)
	 */
	public void openBrowser(String url, String target)
		throws MalformedURLException {

		// The URL is resolved against the server and context path before the branch, so both the
		// desktop and the applet path open the same absolute address.
		URL fullUrl = createFullyQualifiedUrl(url);
		if (_applet == null) {
			try {
				String os = System.getProperty("os.name");
				// On Windows the URL is handed to the shell's URL handler through rundll32; on
				// other systems a browser executable is run. Launch failures are swallowed.
				if (os.toLowerCase().indexOf("win") != -1) {
					Runtime.getRuntime().exec(
						new String[] {
							"rundll32",
							"url.dll,FileProtocolHandler",
							fullUrl.toString()});
				} else {
					Runtime.getRuntime().exec(
						new String[] { "netscape", fullUrl.toString()});
				}
			} catch (Exception ex) {
				//ignore.
			}
		} else {
			// In an applet the browser opens the document in the named target window.
			_applet.getAppletContext().showDocument(fullUrl, target);
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrl(java.lang.String)
	 */
	public URL createFullyQualifiedUrl(String url)
		throws MalformedURLException {
		// With no server URL, a null base is passed and the context path is kept; UrlPathUtil
		// decides how to resolve the result.
		if (_serverUrl == null) {
			return createFullyQualifiedUrl(
				null,
				_clientSession.getApplicationContextPath(),
				url,
				true);
		} else {
			return createFullyQualifiedUrl(
				_serverUrl.toString(),
				_clientSession.getApplicationContextPath(),
				url,
				true);
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrl(java.lang.String, java.lang.String)
	 */
	public URL createFullyQualifiedUrl(String baseUrl, String url)
		throws MalformedURLException {

		return createFullyQualifiedUrl(
			baseUrl,
			_clientSession.getApplicationContextPath(),
			url,
			true);
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrl(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public URL createFullyQualifiedUrl(
		String baseUrl,
		String contextPath,
		String url,
		boolean keepContextPath)
		throws MalformedURLException {

		// Builds the string form first, so a malformed result surfaces as MalformedURLException
		// from the URL constructor.
		return new URL(
			createFullyQualifiedUrlAsString(
				baseUrl,
				contextPath,
				url,
				keepContextPath));
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrlAsString(java.lang.String)
	 */
	public String createFullyQualifiedUrlAsString(String url)
		throws MalformedURLException {
		if (_serverUrl == null) {
			return createFullyQualifiedUrlAsString(
				null,
				_clientSession.getApplicationContextPath(),
				url,
				true);
		} else {
			return createFullyQualifiedUrlAsString(
				_serverUrl.toString(),
				_clientSession.getApplicationContextPath(),
				url,
				true);
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrlAsString(java.lang.String, java.lang.String)
	 */
	public String createFullyQualifiedUrlAsString(String baseUrl, String url)
		throws MalformedURLException {

		return createFullyQualifiedUrlAsString(
			baseUrl,
			_clientSession.getApplicationContextPath(),
			url,
			true);
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createFullyQualifiedUrlAsString(java.lang.String, java.lang.String, java.lang.String, boolean)
	 */
	public String createFullyQualifiedUrlAsString(
		String baseUrl,
		String contextPath,
		String url,
		boolean keepContextPath)
		throws MalformedURLException {

		return UrlPathUtil.createFullyQualifiedUrl(
			baseUrl,
			contextPath,
			url,
			keepContextPath);
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#getServerUrl()
	 */
	public URL getServerUrl() {
		return _serverUrl;
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#createHttpRequest(java.lang.String)
	 */
	public HttpRequest createHttpRequest(String url) {
		// Every request built here starts as application/octet-stream. retrieve removes that
		// header again when the request has no content.
		HttpRequest request = HttpFactory.newRequestInstance();
		request.setHeader(CONTENT_TYPE, "application/octet-stream");
		request.setUri(url);
		return request;
	}

	/**
	 * @param request
	 * @return HttpResponse
	 * @throws NetServiceException
	 */
	public HttpResponse retrieveAndProcess(HttpRequest request)
		throws NetServiceException {
		// Fixes the HTTP method before the request is sent. In non-compatible mode the method is
		// guessed from the request itself.
		updateRequestMethod(request, getHttpRequestMethodCompatible());
		// An absolute URL on the configured server is turned into a path relative to server plus
		// context, because the protocol part and /Nexel expect application-relative URIs.
		if (UrlPathUtil.isFullyFormattedUrl(request.getUri())
			&& getServerUrl() != null) {
			request.setUri(
				UrlPathUtil.getRelativePageUrl(
					request.getUri(),
					UrlPathUtil.constructServerContext(
						getServerUrl().toString(),
						_clientSession.getApplicationContextPath())));
		}

		// The protocol part carries a handle-event command for the request URI;
		// protocolRequestIsNeeded makes it null for classpath URLs or loading mode 1.
		HttpRequest protocolRequest =
			constructProtocolRequest(request, _clientSession, COMMAND_HANDLE_EVENT_TYPE,
				null);
		return retrieveAndProcess(request, protocolRequest, INVOKE_WAIT);
	}

	/**
	 * For session internal usage only
	 */
	public HttpResponse retrieveAndProcess(
		HttpRequest request,
		HttpRequest protocolRequest,
		Boolean syncUiUpdate)
		throws NetServiceException {

		// The method is set again here because this overload is also reached directly and from
		// async threads.
		try {
			updateRequestMethod(request, getHttpRequestMethodCompatible());
			HttpResponse response =
				send(
					request,
					protocolRequest,
					COMMAND_HANDLE_EVENT_TYPE,
					syncUiUpdate);
			return response;
		} catch (Throwable t) {
			if (t instanceof NetServiceException) {
				throw (NetServiceException) t;
			} else {
				throw new NetServiceException(t);
			}
		}

	}

	/**
	 * @param request
	 * @param l NetServiceListener
	 */
	public void retrieveAndProcessAsynchronously(
		HttpRequest request,
		NetServiceListener l) {
		try {
			// A missing listener is replaced by DefaultNetServiceListenerImpl, so failures are
			// always reported somewhere.
			if (l == null) {
				l = new DefaultNetServiceListenerImpl(_clientSession);
			}

			try {
				updateRequestMethod(request, getHttpRequestMethodCompatible());
			} catch (NetServiceException ne) {
				// A request whose method cannot be set fails at once through the listener, and no
				// thread is started.
				if (l != null)
					l.requestFailed("retrieveAndProcessAsynchronously", ne);
				return;
			}

			if (UrlPathUtil.isFullyFormattedUrl(request.getUri())
				&& getServerUrl() != null) {
				request.setUri(
					UrlPathUtil.getRelativePageUrl(
						request.getUri(),
						UrlPathUtil.constructServerContext(
							getServerUrl().toString(),
							_clientSession.getApplicationContextPath())));
			}
			HttpRequest protocolRequest =
				constructProtocolRequest(
					request,
					_clientSession,
					COMMAND_HANDLE_EVENT_TYPE,
					null);
			// These argument classes must match the public retrieveAndProcess(HttpRequest,
			// HttpRequest, Boolean) overload exactly, because ThreadHelper looks the method up by
			// name and type.
			Object[] args = new Object[] { request, protocolRequest, INVOKE_WAIT };
			Class[] argTypes =
				{ HttpRequest.class, HttpRequest.class, Boolean.class };
			InvocationParameters extraParams = new InvocationParameters();
			extraParams.setParameterTypes(argTypes);

			NetServiceListenerAdaptor adaptor =
				new NetServiceListenerAdaptor(l, _clientSession);
			extraParams.setListener(adaptor);

			// The ThreadHelper runs the call on its own thread, and the adaptor passes its result
			// or exception to the listener.
			new ThreadHelper(this, "retrieveAndProcess", args, extraParams);

		} catch (NoSuchMethodException nsme) {
			if (l != null) {
				l.requestFailed(
					"retrieveAndProcessAsynchronously",
					new NetServiceException(nsme));
			}
		}
	}

	/**
	 * @param url String
	 * @return HttpResponse
	 * @throws NetServiceException
	 */
	public HttpResponse retrieveAndProcess(String url)
		throws NetServiceException {
		HttpRequest request = createHttpRequest(url);
		if (UrlPathUtil.isFullyFormattedUrl(request.getUri())
			&& getServerUrl() != null) {
			request.setUri(
				UrlPathUtil.getRelativePageUrl(
					request.getUri(),
					UrlPathUtil.constructServerContext(
						getServerUrl().toString(),
						_clientSession.getApplicationContextPath())));
		}
		HttpRequest protocolRequest =
			constructProtocolRequest(request, _clientSession, COMMAND_HANDLE_EVENT_TYPE,
				null);
		return retrieveAndProcess(url, protocolRequest, INVOKE_WAIT);
	}

	/**
	 * For session internal usage only
	 */
	public HttpResponse retrieveAndProcess(
		String url,
		HttpRequest protocolRequest,
		Boolean syncUiUpdate)
		throws NetServiceException {

		// A null or empty URL skips the classpath check, which would fail on null, and goes
		// through the normal two-part path.
		if (url == null || url.length() == 0) {
			return retrieveAndProcess(
				createHttpRequest(url),
				protocolRequest,
				syncUiUpdate);
		} else {
			// A classpath URL, or any URL in loading mode 1, is served from the bean class loader
			// without contacting the server. In that case the prepared protocol request is not
			// used.
			if (url.toLowerCase().startsWith(CLASSPATH_SCHEME)
				|| _clientSession.getLoadingMode() == 1) {
				return sendToClassPathUri(getClasspathUri(url), syncUiUpdate);
			} else {
				return retrieveAndProcess(
					createHttpRequest(url),
					protocolRequest,
					syncUiUpdate);
			}
		}
	}

	/**
	 * @param url String to appended after Server+Application Context
	 * @param l NetServiceListener
	 */
	public void retrieveAndProcessAsynchronously(
		String url,
		NetServiceListener l) {
		try {
			HttpRequest request = createHttpRequest(url);
			if (UrlPathUtil.isFullyFormattedUrl(request.getUri())
				&& getServerUrl() != null) {
				request.setUri(
					UrlPathUtil.getRelativePageUrl(
						request.getUri(),
						UrlPathUtil.constructServerContext(
							getServerUrl().toString(),
							_clientSession.getApplicationContextPath())));
			}
			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, COMMAND_HANDLE_EVENT_TYPE,
					null);

			// The URL string is passed on instead of the request, so the thread calls the String
			// overload, which makes its own classpath decision.
			Object[] args = new Object[] { url, protocolRequest, INVOKE_WAIT };
			InvocationParameters extraParams = new InvocationParameters();
			if (l == null) {
				l = new DefaultNetServiceListenerImpl(_clientSession);
			}
			NetServiceListenerAdaptor adaptor =
				new NetServiceListenerAdaptor(l, _clientSession);
			extraParams.setListener(adaptor);
			Class[] argTypes =
				{ String.class, HttpRequest.class, Boolean.class };
			extraParams.setParameterTypes(argTypes);

			new ThreadHelper(this, "retrieveAndProcess", args, extraParams);
		} catch (NoSuchMethodException nsme) {
			if (l != null) {
				l.requestFailed(
					"retrieveAndProcessAsynchronously",
					new NetServiceException(nsme));
			}
		}
	}

	/**
	 * Sends one two-part exchange and processes the whole reply through the session. If the reply
	 * has exactly two parts, the caller gets part 0, the user-facing content; otherwise it gets
	 * the multipart response itself. Null means the session had timed out.
	 */
	private HttpResponse send(
		HttpRequest request,
		HttpRequest protocolRequest,
		int type,
		Boolean synchUiUpdate)
		throws NetServiceException {
		// Cleared first so that a stale error from an earlier call is never reported for this one.
		_lastErrorResponse = null;
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpResponse errorResponse = null;

		HttpMultipartResponse twoPartResponse = null;

		try {
			twoPartResponse =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					type);
			if (twoPartResponse == null) {
				return null;
			} else {
				// Server commands are processed before the user response is returned. An
				// InvocationTargetException from the UI listeners lands in the first catch below.
				_clientSession.processTwoPartResponse(twoPartResponse, synchUiUpdate);
				if (twoPartResponse.getPartCount() == 2) {
					return twoPartResponse.getPart(0);
				} else {
					return twoPartResponse;
				}
			}
		} catch (InvocationTargetException e) {
			// A UI listener failure still has a reply available, so part 0, or the whole reply, is
			// attached as the error response.
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			throw new NetServiceException(e.getTargetException(),errorResponse);

		} catch (NetServiceException e) {
			// An exception that already carries an error response is rethrown as it is. Otherwise
			// the client's last HTTP error is attached, falling back to the partial two-part
			// reply, and the root cause is unwrapped when one exists.
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			// The URI is included in the exception only when the request has one, so the message
			// never names an empty address.
			if (request.getUri() == null || request.getUri().length() == 0) {
				throw new NetServiceException(
					e,
					errorResponse);
			} else {
				throw new NetServiceException(
					e,
					request.getUri(),
					errorResponse);
			}
		} finally {
			// Runs on success as well; errorResponse is still null then, which leaves
			// _lastErrorResponse cleared.
			_lastErrorResponse = errorResponse;
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#retrieve(java.lang.String)
	 */
	public HttpResponse retrieve(String url) throws NetServiceException {
		// Built from a throwaway request for the URL. For resource requests a protocol part exists
		// only when the URL is absolute and points to another host.
		HttpRequest protocolRequest =
			constructProtocolRequest(createHttpRequest(url), _clientSession, COMMAND_GET_RESOURCE_TYPE,
				null);
		return retrieve(url, protocolRequest, INVOKE_WAIT);
	}

	/**
	 * For session internal usage only
	 */
	public HttpResponse retrieve(
		String url,
		HttpRequest protocolRequest,
		Boolean syncUiUpdate)
		throws NetServiceException {

		// Unlike retrieveAndProcess, an empty URL is rejected here and never sent.
		if (url == null || url.length() == 0) {
			throw new IllegalArgumentException("invalid url parameter.");
		}
		if (url.toLowerCase().startsWith(CLASSPATH_SCHEME)
			|| _clientSession.getLoadingMode() == 1) {
			// Classpath and offline-mode resources are read from the bean class loader. The result
			// is returned without processing, and it is null when the resource is missing.
			HttpResponse response =
				HttpEngineUtil.getResourceAsHttpResponse(
					_clientSession.getBeanLoader().getClassLoader(),
					getClasspathUri(url));
			if (response != null && (response instanceof HttpResponseInternal)) {
				if (!url.toLowerCase().startsWith(CLASSPATH_SCHEME)) {
					url = "classpath:/" + getClasspathUri(url);
				}
				((HttpResponseInternal) response).setUri(url);
			}
			return response;
		} else {

			//the string passed in is treated as a URL string.
			try {
				HttpResponse response =
					retrieve(
						createHttpRequest(url),
						protocolRequest,
						syncUiUpdate);
				return response;
			} catch (Throwable t) {
				if (t instanceof NetServiceException) {
					throw (NetServiceException) t;
				} else {
					throw new NetServiceException(t);
				}
			}
		}
	}

	/**
	 * @param url String to appended after Server+Application Context
	 * @param l NetServiceListener
	 */
	public void retrieveAsynchronously(
		String url,
		NetServiceListener l) {
		try {
			HttpRequest protocolRequest =
				constructProtocolRequest(createHttpRequest(url), _clientSession, COMMAND_GET_RESOURCE_TYPE,
					null);
			// The argument types below must match retrieve(String, HttpRequest, Boolean) for the
			// reflective call to resolve.
			Object[] args = new Object[] { url, protocolRequest, INVOKE_WAIT };
			InvocationParameters extraParams = new InvocationParameters();
			if (l == null) {
				l = new DefaultNetServiceListenerImpl(_clientSession);
			}
			NetServiceListenerAdaptor adaptor =
				new NetServiceListenerAdaptor(l, _clientSession);
			extraParams.setListener(adaptor);
			Class[] argTypes =
				{ String.class, HttpRequest.class, Boolean.class };
			extraParams.setParameterTypes(argTypes);
			new ThreadHelper(this, "retrieve", args, extraParams);
		} catch (NoSuchMethodException nsme) {
			if (l != null) {
				l.requestFailed(
					"retrieveAsynchronously",
					new NetServiceException(nsme));
			}
		}
	}

	/**
	 * @param request
	 * @param l NetServiceListener
	 */
	public void retrieveAsynchronously(
		HttpRequest request,
		NetServiceListener l) {
		try {
			if (l == null) {
				l = new DefaultNetServiceListenerImpl(_clientSession);
			}

			try {
				updateRequestMethod(request, getHttpRequestMethodCompatible());
			} catch (NetServiceException ne) {
				if (l != null)
					l.requestFailed("retrieveAsynchronously", ne);
				return;
			}

			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, COMMAND_GET_RESOURCE_TYPE,
					null);

			Object[] args = new Object[] { request, protocolRequest, INVOKE_WAIT };
			InvocationParameters extraParams = new InvocationParameters();
			NetServiceListenerAdaptor adaptor =
				new NetServiceListenerAdaptor(l, _clientSession);
			extraParams.setListener(adaptor);
			Class[] argTypes =
				{ HttpRequest.class, HttpRequest.class, Boolean.class };
			extraParams.setParameterTypes(argTypes);
			// The thread runs retrieve(HttpRequest, HttpRequest, Boolean), which sets the request
			// method once more before sending.
			new ThreadHelper(this, "retrieve", args, extraParams);
		} catch (NoSuchMethodException nsme) {
			if (l != null) {
				l.requestFailed(
					"retrieveAsynchronously",
					new NetServiceException(nsme));
			}
		}
	}

	public HttpResponse retrieve(HttpRequest request)
		throws NetServiceException {
		updateRequestMethod(request, getHttpRequestMethodCompatible());
		HttpRequest protocolRequest =
			constructProtocolRequest(request, _clientSession, COMMAND_GET_RESOURCE_TYPE,
				null);
		return retrieve(request, protocolRequest, INVOKE_WAIT);
	}

	/**
	 * For session internal usage only
	 */
	public HttpResponse retrieve(
		HttpRequest request,
		HttpRequest protocolRequest,
		Boolean syncUiUpdate)
		throws NetServiceException {
		// Returns either the result of a two-part exchange with the server or a plain HTTP GET,
		// depending on where the URL points. A cookie manager and the session header are applied
		// on the direct path.
		updateRequestMethod(request, getHttpRequestMethodCompatible());
		String url = request.getUri();
		_lastErrorResponse = null;
		HttpResponse errorResponse = null;
		HttpMultipartResponse twoPartResponse = null;
		HttpClient httpClient = HttpFactory.newClientInstance();

		try {
			if (UrlPathUtil.isFullyFormattedUrl(url)
				&& getServerUrl() != null
				&& !url.toLowerCase().startsWith(
					(getServerUrl().getProtocol()
						+ "://"
						+ getServerUrl().getHost()).toLowerCase())) {
				//this is full url and not point to current server
				twoPartResponse =
					makeTwoPartRequest(
						request,
						protocolRequest,
						httpClient,
						_clientSession,
						COMMAND_GET_RESOURCE_TYPE); 
				if (twoPartResponse == null) {
					return null;
				} else {
					// The server command part is processed, and part 0 is marked HTTP 200 and
					// given the multipart URI, so callers see an ordinary successful response.
					if (twoPartResponse.getPartCount() > 1) {
						try {
							_clientSession.processResponse(
								twoPartResponse.getPart(1),
								syncUiUpdate);
						} catch (InvocationTargetException e) {
							//ui listener got exception, ignore it.
							e.printStackTrace();
						}
						((HttpResponseInternal) twoPartResponse.getPart(0))
							.setResponseCode(
							HttpURLConnection.HTTP_OK);
						( (HttpResponseInternal) twoPartResponse.getPart(0))
							.setUri(twoPartResponse.getUri());
						return twoPartResponse.getPart(0);
					} else {
						return twoPartResponse;
					}
				}
				
			} else {
				// Changes are applied to the object that clone() returns rather than to the
				// caller's request.
				HttpRequest realRequest = (HttpRequest) request.clone();
				// The user agent is passed only when running in an applet and the agent string
				// does not name the launcher's DefaultJvmDetector; otherwise null is passed.
				httpClient.setCookieManager(getCookieManager(),
					_applet != null &&
					_clientSession.getClientInfo()
									 .getUserAgent() != null &&
					_clientSession.getClientInfo()
									 .getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector")==-1
					? _clientSession.getClientInfo()
									 .getUserAgent() : null);
				URL fullUrl = createFullyQualifiedUrl(realRequest.getUri());
				realRequest.setUri(fullUrl.toString());
				// A Content-Type header on an empty body is removed, because createHttpRequest
				// always sets one.
				if(realRequest.getContent()==null || realRequest.getContent().length==0)
				{
					realRequest.setHeader(CONTENT_TYPE, null);
					//remove "Content-Type" header if there is no content.
				}
				// The header is added only once a session id is known; before createSession it is
				// absent.
				if(!_useCookies && _sessionId!=null)
				{
					realRequest.setHeader("X-NXSESSIONID", _sessionId);
				}
					
				// Non-two-part path: the response comes straight from the HTTP client, with no
				// server command processing.
				return httpClient.get(realRequest);
			}
		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			// The URI goes into the exception only when it is absolute, because relative URIs
			// would be confusing in the message.
			if (UrlPathUtil.isFullyFormattedUrl(request.getUri())) {
				throw new NetServiceException(
					e,
					request.getUri(),
					errorResponse);
			} else {
				throw new NetServiceException(
					e,
					errorResponse);
			}
		} finally {
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * This URL
	 * passes session headers in addition to the HTTP request URL to the receiver
	 * so the correct session can be used to fully process the server filter xinclude.
	 * @param id
	 * @param href
	 */
	public void getXIncludeAsynchronously(
		String id,
		String href,
		NetServiceListener l) {
		try {
			// The two String arguments must match getXInclude(String, String) for ThreadHelper's
			// lookup.
			Object[] args = new Object[] { id, href };
			InvocationParameters extraParams = new InvocationParameters();
			if (l == null) {
				l = new DefaultNetServiceListenerImpl(_clientSession);
			}
			NetServiceListenerAdaptor adaptor =
				new NetServiceListenerAdaptor(l, _clientSession);
			extraParams.setListener(adaptor);

			Class[] argTypes = { String.class, String.class };
			extraParams.setParameterTypes(argTypes);
			new ThreadHelper(this, "getXInclude", args, extraParams);
		} catch (NoSuchMethodException nsme) {
			if (l != null) {
				l.requestFailed(
					"getXIncludeAsynchronously",
					new NetServiceException(nsme));
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.obnonor.client.netservice.NetService#getXInclude(java.lang.String, java.lang.String)
	 */
	public HttpResponse getXInclude(String id, String href)
		throws MalformedURLException, NetServiceException {
		//first check if this url is to be found in classpath
		if (href != null
			&& href.length() > 0
			&& (href.toLowerCase().startsWith(CLASSPATH_SCHEME)
				|| _clientSession.getLoadingMode() == 1)) {
			// Classpath includes are read directly from the bean class loader, their URI is set to
			// the href as given, and nothing is processed.
			HttpResponse response =
				HttpEngineUtil.getResourceAsHttpResponse(
					_clientSession.getBeanLoader().getClassLoader(),
					getClasspathUri(href));
			if ((response != null)
				&& (response instanceof HttpResponseInternal)) {
				((HttpResponseInternal) response).setUri(href);
			}
			return response;
		} else {
			// Network path: the href is made relative to the application like other requests. The
			// relative URI and the include id form both the xinclude command and the arguments for
			// redirect resends.
			_lastErrorResponse = null;
			HttpRequest request = createHttpRequest(href);
			updateRequestMethod(request, getHttpRequestMethodCompatible());
			HttpResponse errorResponse = null;
			HttpMultipartResponse twoPartResponse = null;
			if (UrlPathUtil.isFullyFormattedUrl(request.getUri())
				&& getServerUrl() != null) {
				request.setUri(
					UrlPathUtil.getRelativePageUrl(
						request.getUri(),
						UrlPathUtil.constructServerContext(
							getServerUrl().toString(),
							_clientSession.getApplicationContextPath())));
			}
			HttpClient httpClient = HttpFactory.newClientInstance();
			try {
				// The protocol command carries the include id and the relative URI, so the server
				// can find the include within the session.
				HttpRequest protocolRequest =
					constructProtocolRequest(
						request,
						_clientSession,
						COMMAND_GET_XINCLUDE_TYPE,
						new String[] { id, request.getUri()});

				twoPartResponse =
					makeTwoPartRequest(
						request,
						protocolRequest,
						httpClient,
						_clientSession,
						COMMAND_GET_XINCLUDE_TYPE,
						new String[] { id, request.getUri()});

				// Server commands for an include are processed with INVOKE_LATER, and listener
				// failures are printed and ignored. Part 0 gets the multipart URI and is returned
				// as the include content.
				if (twoPartResponse == null) {
					return null;
				} else if (twoPartResponse.getPartCount() == 2) {
					try {
						_clientSession.processResponse(twoPartResponse.getPart(1), INVOKE_LATER);
					} catch (InvocationTargetException e) {
						//ui listener got exception, ignore it.
						e.printStackTrace();
					}
					( (HttpMessageImpl) twoPartResponse.getPart(0))
						.setUri(twoPartResponse.getUri());
					return twoPartResponse.getPart(0);
				} else {
					return twoPartResponse;
				}
			} catch (MalformedURLException malformedex) {
				//url cause by HttpUtil, can throw it direct.
				throw malformedex;
			} catch (NetServiceException e) {
				// Unlike the other calls, the rewrapped exception carries the href, so failures
				// name the include that was requested.
				if (e.getErrorResponse() != null) {
					errorResponse = e.getErrorResponse();
					throw e;
				} else {
					errorResponse = httpClient.getLastErrorResponse();
					if (errorResponse == null) {
						errorResponse = twoPartResponse;
					}
					if (e.getCausalThrowable() != null) {
						throw new NetServiceException(
							e.getCausalThrowable(),
							href,
							errorResponse);
					} else {
						throw new NetServiceException(
							e,
							href, 
							errorResponse);
					}
				}
			} catch (IOException e) {
				errorResponse = httpClient.getLastErrorResponse();
				if (href == null || href.length() == 0) {
					throw new NetServiceException(e);
				} else {
					throw new NetServiceException(
						e,
						href,
						errorResponse);

				}
			} finally {
				_lastErrorResponse = errorResponse;
			}
		}
	}

	public HttpResponse getLastErrorResponse() {
		return _lastErrorResponse;
	}

	/**
	 * open a push connection
	 */
	//MT-SAFE
	public synchronized void openPushConnection()
		throws ProtocolException, NetServiceException {

		// Synchronized so that concurrent reopen threads cannot start two connections. A timed-out
		// session is handed to the session's timeout handling, and nothing is opened.
		if (_clientSession.isSessionTimeout()) {
			_clientSession.handleSessionTimeout();
			return;
		}

		// Unless allowPushInUnsupportedEnvs was true, a platform that HttpEngineUtil reports as
		// unsupported is refused with ProtocolException for the two JVM cases PlatformInfo
		// detects. Any other unsupported platform falls through, and the open is still attempted.
		if ((!_allowPushAlways)
			&& !HttpEngineUtil.isPushConnectionSupported(getServerUrl())) {
			if (PlatformInfo.isJvm11NS()) {
				throw new ProtocolException(
					"Push connection is not supported with the Netscape JVM.");
			} else if (PlatformInfo.isJvm13()) {
				throw new ProtocolException(
					"Push connection is not supported with the 1.3 JVM and https.");
			}
		}

		// A connection that is alive or already starting is left alone, so repeated calls do not
		// stack connections.
		if (!_pushConnectionManager.isPushConnectionAlive()
			&& !_pushConnectionManager.isPushConnectionStarting()) {
			if (_multipartResponseListener == null) {
				_multipartResponseListener =
					new MultipartResponseListenerImpl(_clientSession);
			}
			_pushConnectionManager.openPushConnection(
				_multipartResponseListener,
				false);
		}

		// The monitor thread is started even when a connection already exists.
		// reOpenPushConnectionIfNeeded relies on it being alive.
		if (!_pushConnectionManager.isMonitorThreadAlive()) {
			_pushConnectionManager.startMonitorThread();
		}
	}

	/**
	 * Establish push connection with server
	 * @param listener The multipartResponseListener listening on push responses
	 * @see com.obnonor.client.net.MultipartResponseListener
	 */
	public void sendOpenPushConnection(MultipartResponseListener listener)
		throws FileNotFoundException, ConnectException, IOException,
			NetServiceException {

		// No URL is given, so the user part is an empty request; the open command routes to
		// /Nexel/Push, and the listener receives the streamed parts.
		doPushConnection(null, COMMAND_OPEN_PUSH_CONNECTION_TYPE, listener);
	}

	/**
	 * Close push connection with server
	 */
	public void sendClosePushConnection() throws NetServiceException {

		// The close command goes to /Nexel. doPushConnection processes its reply with
		// INVOKE_LATER.
		doPushConnection(null, COMMAND_CLOSE_PUSH_CONNECTION_TYPE, null);
	}

	/**
	 * Let server close push connection
	 */
	public void setClosePushConnection() {
		_pushConnectionManager.setClosePushConnection();
	}

	public void addPushConnectionListener(PushConnectionListener l) {
		_pushConnectionManager.addPushConnectionListener(l);
	}

	public boolean removePushConnectionListener(PushConnectionListener l) {
		return _pushConnectionManager.removePushConnectionListener(l);
	}

	/**
	 * close push connection
	 */
	public synchronized void closePushConnection() {
		// Mirrors the support check in openPushConnection: on an unsupported platform nothing was
		// opened, so nothing is closed.
		if ((!_allowPushAlways)
			&& !HttpEngineUtil.isPushConnectionSupported(getServerUrl())) {
			return;
		}
		try {
			// The server is asked to close only while the session is alive and the connection is
			// alive and not already closing. A failed request is printed, and the local cleanup
			// below still runs.
			if (_sessionIsAlive
				&& _pushConnectionManager.isPushConnectionAlive()
				&& !_pushConnectionManager.isPushConnectionClosing()) {
				sendClosePushConnection();
			}
		} catch (NetServiceException e) {
			e.printStackTrace();
		} finally {
			// Local close and monitor shutdown happen in the finally block, so the connection is
			// torn down even if the server request failed.
			if (_pushConnectionManager.isPushConnectionAlive()
				&& !_pushConnectionManager.isPushConnectionClosing()) {
				_pushConnectionManager.closeLocalPushConnection();
			}
			if (_pushConnectionManager.isMonitorThreadAlive()) {
				_pushConnectionManager.stopMonitorThread();
			}
		}
	}

	/**
	 * Performs one push open or close exchange. An open returns after setup, because
	 * makeTwoPartRequest streams parts to the listener and returns null. Every failure is wrapped
	 * with the netServicePushConnectionFailure key.
	 */
	public void doPushConnection(
		String url,
		int pushType,
		MultipartResponseListener listener)
		throws NetServiceException {

		_lastErrorResponse = null;
		HttpRequest request = createHttpRequest(url);
		HttpResponse errorResponse = null;
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpMultipartResponse twoPartResponse = null;
		try {
			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, pushType, null);
			Object[] args = new Object[] { listener };
			twoPartResponse =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					pushType,
					args);

			// Only a close reply is processed here, with INVOKE_LATER, because this thread is the
			// one closing the push connection and UI listeners should not run on it.
			if (pushType == COMMAND_CLOSE_PUSH_CONNECTION_TYPE
				&& twoPartResponse != null) {
				_clientSession.processTwoPartResponse(twoPartResponse,
				//this is close push request, will close Push connection in this thread.
				//invoke UI listener should be invoke later.
				INVOKE_LATER);
			}
		} catch (InvocationTargetException e) {
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			throw new NetServiceException(
				"netServicePushConnectionFailure",
				e.getTargetException(),
				errorResponse);

		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException("netServicePushConnectionFailure",
						e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException("netServicePushConnectionFailure",
						e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			if (request.getUri() == null || request.getUri().length() == 0) {
				throw new NetServiceException("netServicePushConnectionFailure",
					e,errorResponse);
			} else {
				throw new NetServiceException("netServicePushConnectionFailure",
					e,errorResponse);
			}
		} finally {
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * True only while the manager reports a live connection; a connection that is still starting
	 * counts as closed.
	 */
	public boolean isPushConnectionOpen() {
		return (
			_pushConnectionManager != null
				&& _pushConnectionManager.isPushConnectionAlive());
	}

	/**
	 * Subscribe a topic.
	 * @param topic String
	 * @param listener MessageListener
	 * @throws NetServiceException
	 */
	public void subscribe(String topic, MessageListener listener)
		throws NetServiceException {
		subscribe(topic, listener, false);
	}

	/**
	 * Subscribe a set of topics.
	 * @param topics String[]
	 * @param listener MessageListener
	 * @throws NetServiceException
	 */
	public void subscribe(String[] topics, MessageListener listener)
		throws NetServiceException {
		subscribe(topics, listener, false);
	}

	/**
	 * Subscribe a topic
	 * @param topic String
	 * @param listener MessageListener
	 * @param resubscribe
	 * @throws NetServiceException
	 */
	public void subscribe(String topic, MessageListener listener, boolean resubscribe)
		throws NetServiceException {
		subscribe(new String[] { topic }, listener, resubscribe);
	}

	/**
	 * Subscribe a set of topics.
	 * @param topics String[]
	 * @param listener MessageListener
	 * @param resubscribe
	 * @throws NetServiceException
	 */
	public void subscribe(
		String[] topics,
		MessageListener listener,
		boolean resubscribe)
		throws NetServiceException {
		// Each topic is checked before any server call, so one bad topic rejects the whole batch.
		// A null element in the array throws NullPointerException from indexOf.
		if ((topics == null)
			|| (topics.length == 0)
			|| (listener == null)) {
			throw new IllegalArgumentException(
				"Topic and MessageListener instance can't be null.");
		}

		//Disallow '*' in topic names.
		for (int i = 0; i < topics.length; i++) {
			String topic = topics[i];
			if (topic.indexOf("*") != -1) {
				throw new IllegalArgumentException(
					"Subscription topics cannot contain '*' ("
						+ topic
						+ ")");
			}
		}

		// Resubscribing only repeats the server command for topics that are already registered;
		// the listener table is left untouched, which is why resubscribe can pass a placeholder
		// listener.
		if (resubscribe) {
			scribeTopic(topics, COMMAND_SUBSCRIBE_TYPE);
		} else {
			// The server is subscribed first, while the table is locked. If that call throws, no
			// listener is recorded for any of the topics.
			synchronized (_topicToListenerMap) {
				if (topics != null && topics.length > 0) {
					scribeTopic(topics, COMMAND_SUBSCRIBE_TYPE);
					for (int j = 0; j < topics.length; j++) {
						String topic = topics[j];
						Vector currentListeners =
							(Vector) _topicToListenerMap.get(topic);
						if (currentListeners == null) {
							Vector listeners = new Vector();
							listeners.addElement(listener);
							_topicToListenerMap.put(topic, listeners);
						} else {
							// Adding the same listener twice to a topic is ignored, so each
							// listener is notified once per message.
							if (!currentListeners.contains(listener)) {
								currentListeners.addElement(listener);
							} else {
								/* already listening */
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Unsubscribe all listeners for a topic.
	 * @param topic String
	 * @throws NetServiceException
	 */
	public void unsubscribe(String topic) throws NetServiceException {
		if (null == topic) {
			throw new IllegalArgumentException("Topic can't be null.");
		}
		// The server unsubscribe is sent only for topics in the table, and the whole listener list
		// is dropped at once.
		Object listeners = _topicToListenerMap.get(topic);
		if (listeners != null) {
			scribeTopic(new String[] { topic }, COMMAND_UNSUBSCRIBE_TYPE);
			_topicToListenerMap.remove(topic);
		} else {
			//remove a topic which does not exist
			//ignore this request
		}
	}

	/**
	 * Unsubscribe a single listener if it exists.
	 * If it is the last listener in the list, unsubscribes the topic
	 * @param topic String
	 * @param listener MessageListener
	 * @throws NetServiceException
	 */
	public void unsubscribe(String topic, MessageListener listener)
		throws NetServiceException {
		unsubscribeInternal(topic, listener);
	}

	/**
	 * Unsubscribe a single listener if it exists.
	 * If it is the last listener in the list, unsubscribes the topic
	 * @param topic String
	 * @param listener MessageListener
	 * @throws NetServiceException
	 */
	private void unsubscribeInternal(String topic, MessageListener listener)
		throws NetServiceException {
		// Removes one listener from a topic. When the listener is the last one, the topic is
		// unsubscribed on the server instead of leaving an empty list behind.
		if ((null == topic) || (listener == null)) {
			throw new IllegalArgumentException(
				"Topic or MessageListener instance can't be null.");
		}

		synchronized (_topicToListenerMap) {
			Vector listeners = (Vector) _topicToListenerMap.get(topic);
			if ((listeners != null)
				&& (listeners.size() > 0)
				&& (listeners.contains(listener))) {
				// Removing the last listener sends the unsubscribe and removes the topic. If the
				// server call throws, the listener stays registered.
				if (listeners.size() == 1) {
					scribeTopic(new String[] { topic }, COMMAND_UNSUBSCRIBE_TYPE);
					_topicToListenerMap.remove(topic);
				} else {
					listeners.removeElement(listener);
				}
			}
		}
	}

	/**
	 * @param topics
	 * @param subType
	 * @throws NetServiceException
	 */
	public void scribeTopic(String[] topics, int subType)
		throws NetServiceException {
		// Sends one subscribe or unsubscribe command for a batch of topics. It uses an empty user
		// request, so only the protocol part carries meaning, and the server's reply is processed
		// with INVOKE_WAIT.
		_lastErrorResponse = null;
		HttpRequest request = createHttpRequest("");
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpResponse errorResponse = null;

		HttpMultipartResponse twoPartResponse = null;

		try {
			Object[] args = new Object[] { topics };
			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, subType, args);
			twoPartResponse =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					subType,
					args);

			// If makeTwoPartRequest returned null because the session timed out, that null is
			// passed on to processTwoPartResponse.
			_clientSession.processTwoPartResponse(twoPartResponse, INVOKE_WAIT);

		} catch (InvocationTargetException e) {
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			throw new NetServiceException(e.getTargetException(),errorResponse);

		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			if (request.getUri() == null || request.getUri().length() == 0) {
				throw new NetServiceException(e,errorResponse);
			} else {
				throw new NetServiceException(
					e,
					request.getUri(),
					errorResponse);
			}
		} finally {
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * Re-sends subscriptions for every topic with at least one listener in a single request.
	 * Topics with empty lists are only logged.
	 */
	public void resubscribe() throws NetServiceException {
		Vector topics = new Vector();
		MessageListener listenerPlaceHolder = null;

		for (Enumeration keys = _topicToListenerMap.keys();
			keys.hasMoreElements();
			) {
			String topic = (String) keys.nextElement();
			Vector listeners = (Vector) _topicToListenerMap.get(topic);
			if (listeners.size() > 0) {
				topics.addElement(topic);
				// Any listener from the table will do; subscribe requires a non-null one, and the
				// resubscribe path does not store it.
				listenerPlaceHolder = (MessageListener) listeners.elementAt(0);
			} else {
				_log.info(
					"The topic "
						+ topic
						+ " does not have any associated listeners.");
			}
		}
		if (topics.size() > 0) {
			String[] topicsArray = new String[topics.size()];
			topics.copyInto(topicsArray);
			subscribe(topicsArray, listenerPlaceHolder, true);
		}
	}

	/**
	 * Returns the live Vector from the table, or null for an unknown topic; changing it changes
	 * who receives messages.
	 */
	public Vector getMessageListener(String topic) {
		return (Vector) _topicToListenerMap.get(topic);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param content String
	 * @throws NetServiceException
	 */
	public void publish(String topic, String content)
		throws NetServiceException {
		publishMessage(topic, content, COMMAND_PUBLISH_UTF8_STRING_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param bytes byte[]
	 * @throws NetServiceException
	 */
	public void publish(String topic, byte[] bytes)
		throws NetServiceException {
		publishMessage(topic, bytes, COMMAND_PUBLISH_BYTE_ARRAY_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param document Document
	 * @throws NetServiceException
	 */
	public void publish(String topic, Document document)
		throws NetServiceException {
		publishMessage(topic, document, COMMAND_PUBLISH_DOCUMENT_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param element Element
	 * @throws NetServiceException
	 */
	public void publish(String topic, Element element)
		throws NetServiceException {
		publishMessage(topic, element, COMMAND_PUBLISH_ELEMENT_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param serializable Serializable
	 * @throws NetServiceException
	 */
	public void publish(String topic, Serializable serializable)
		throws NetServiceException {
		publishMessage(topic, serializable, COMMAND_PUBLISH_SERIALIZABLE_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param xmlSerializable XmlSerializable
	 * @throws NetServiceException
	 */
	public void publish(String topic, XmlSerializable xmlSerializable)
		throws NetServiceException {
		publishMessage(
			topic,
			xmlSerializable,
			COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE);
	}

	/**
	 * Publish message to a topic
	 * @param topic String
	 * @param content Object
	 * @param commandType int
	 * @throws NetServiceException
	 */
	public void publishMessage(String topic, Object content, int commandType)
		throws NetServiceException {
		// All six publish overloads end here. The command type tells setCommandType which cast to
		// apply to the content, so the type must match the content's class or the cast fails.
		if ((topic == null) || (content == null)) {
			throw new IllegalArgumentException(
				"Topic and content can't be null.");
		}

		_lastErrorResponse = null;
		HttpRequest request = createHttpRequest("");
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpResponse errorResponse = null;

		HttpMultipartResponse twoPartResponse = null;

		try {
			// Topic and content travel only in the protocol part; the user part is an empty
			// request.
			Object[] args = new Object[] { topic, content };
			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, commandType, args);
			twoPartResponse =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					commandType,
					args);

			_clientSession.processTwoPartResponse(twoPartResponse, INVOKE_WAIT);

		} catch (InvocationTargetException e) {
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			throw new NetServiceException(e.getTargetException(),errorResponse);

		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			if (request.getUri() == null || request.getUri().length() == 0) {
				throw new NetServiceException(e,errorResponse);
			} else {
				throw new NetServiceException(
					e,
					request.getUri(),
					errorResponse);
			}
		} finally {
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * Synchronizing with the server is a single ping carrying a fresh id, whose reply commands are
	 * processed while the caller waits.
	 */
	public void synchronize() throws NetServiceException {
		ping(getNewPingId(), COMMAND_PING_TYPE);
	}

	/**
	 * For session internal usage only
	 */
	public void polling() throws NetServiceException {

		// The entry point the polling ThreadHelper calls at each interval; doPollingThread names
		// it by string.
		synchronize();
	}

	public void reloadApplication() {
		try {
			// Rebuilds the startup URL as index.jsp?initPage=<start page> under the application
			// context and opens it in the current window.
			String initPageFullUri =
				createFullyQualifiedUrl(
					_serverUrl.toString(),
					_clientSession.getApplicationContextPath(),
					"index.jsp?initPage=" + _startPage,
					true).toString();
			openBrowser(initPageFullUri, "_self");
		} catch (MalformedURLException urlExp) {
			urlExp.printStackTrace();
		}
	}

	/**
	 * For session internal usage only
	 */
	public boolean ping() throws IOException, NetServiceException {
		// Always returns true when no exception is thrown; failures come out as exceptions.
		ping(getNewPingId(), COMMAND_PING_TYPE);
		return true;
	}

	/**
	 * For session internal usage only
	 */
	public void pingReply(String id) throws IOException, NetServiceException {
	}

	/**
	 * For session internal usage only
	 */
	public void createSession(String startPage) throws NetServiceException {
		// Creates the server session and loads the start page in one exchange. A classpath or
		// offline start page is only loaded locally, and no session id is obtained in that case.
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpRequest request = HttpFactory.newRequestInstance();
		updateRequestMethod(request, getHttpRequestMethodCompatible());
		HttpResponse errorResponse = null;
		HttpMultipartResponse twoPartResponse = null;

		// Stored before the branch, so reloadApplication and the error messages below can use it
		// even if creation fails.
		_startPage = startPage;
		try {
			if (_startPage.toLowerCase().startsWith(CLASSPATH_SCHEME)
				|| _clientSession.getLoadingMode() == 1) {
				sendToClassPathUri(getClasspathUri(_startPage), Boolean.FALSE);
			} else {
				// The create-session command carries the client info and a handle-event for the
				// start page, as setCommandType builds it.
				Object[] args =
					new Object[] { _clientSession.getClientInfo(), startPage };
				HttpRequest protocolRequest =
					constructProtocolRequest(
						request,
						_clientSession,
						COMMAND_CREATE_SESSION_TYPE,
						args);
				// Only the makeTwoPartRequest round trip is timed; parsing and processing are not
				// included.
				long beforeRequestStart = System.currentTimeMillis();
				twoPartResponse =
					makeTwoPartRequest(
						request,
						protocolRequest,
						httpClient,
						_clientSession,
						COMMAND_CREATE_SESSION_TYPE,
						args);
				_timeForCreateSessionRequest =
					System.currentTimeMillis() - beforeRequestStart;

				if (twoPartResponse != null) {
					Element rootEle = null;
					Document serverCommandList = null;
					// Part 1 is the server command XML. It is decoded as UTF-8 and parsed so the
					// session id can be read before the reply is processed.
					String s =
						new String(twoPartResponse.getPart(1).getContent(), "UTF8");
					try {
						serverCommandList =
							ParserFactory.getParser().parseXml(s);
						// The session id is read from the first child of the document's root
						// element.
						rootEle =
							(
								(Element) serverCommandList
									.getRootElement()
									.getChildAt(
									0));
						String sessionId = rootEle.getAttribute("sessionId");
						// The session counts as alive only when a non-empty id arrives. Without
						// one, exitSession and closePushConnection skip their server requests.
						if (sessionId != null && sessionId.length() > 0) {
							_clientSession.setSessionId(sessionId);
							_sessionId = sessionId;
							_sessionIsAlive = true;
						}
						// Processing happens after the id is stored, so commands in this reply
						// already see the new session.
						_clientSession.processTwoPartResponse(twoPartResponse, INVOKE_WAIT);
					} catch (ParserException parseFailure) {
						_clientSession.handleException(
							1,
							parseFailure);
					}
				}
			}
		} catch (InvocationTargetException itex) {
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			// A UI listener failure while processing the reply is reported through the session's
			// exception handling instead of being thrown, and the method returns normally.
			_clientSession.handleException(
				1,
				new InvocationTargetRuntimeException(
					"invocationTargetExceptionOccurred",
					itex.getMessage(),
					itex));
			return;

		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),
						_startPage, errorResponse);
				} else {
					throw new NetServiceException(e,
						_startPage, errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			String startPageUri = null;
			try {
				String initPageFullUri =
					createFullyQualifiedUrlAsString(
						_serverUrl.toString(),
						_clientSession.getApplicationContextPath(),
						startPage,
						true);
				startPageUri = getStartPageUri(initPageFullUri);
			} catch (MalformedURLException ex) {
				startPageUri = startPage;
			}
			throw new NetServiceException(
				e,
				_startPage, errorResponse);
		} finally {
			// Always queues a UI update for the client panel, whether creation succeeded, failed
			// or went the classpath way.
			_clientSession.getUiUpdateQueue().invokeLater(
				_clientSession.getClientPanel());
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * Sets the push connection timeout from persistent-connection-ping-interval
	 * plus persistent-connection-ping-latency-tolerance; 15 seconds by default.
	 */
	private void setPushConnectionPingInterval() {
		// Example: interval "20000" and latency "5000" give 25000. If the interval does not parse,
		// it stays at 15000 and the latency is still added, so "x" and "5000" give 20000.
		try {
			String interval = null;
			String latency = null;
			if (_panel != null) {
				interval =
					_panel.getParameter(
						"persistent-connection-ping-interval");
				latency =
					_panel.getParameter(
						"persistent-connection-ping-latency-tolerance");
			}
			//push timeout can be set by persistent-connection-ping-interval & persistent-connection-ping-latency-tolerance.
			if (interval != null && interval.length() > 0) {
				try {
					_persistentConnectionPingInterval =
						Long.parseLong(interval);
				} catch (NumberFormatException ex) {
					_log.info(
						ex.getMessage()
							+ " when detecting the persistent-connection-ping-interval");
				}
			}
			if (latency != null && latency.length() > 0) {
				try {
					_persistentConnectionPingInterval += Long.parseLong(latency);
				} catch (NumberFormatException ex) {
					_log.info(
						ex.getMessage()
							+ " when detecting the persistent-connection-ping-latency-tolerance");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Applied even when both parameters are missing, so the manager always receives the
		// current interval.
		_pushConnectionManager.setConnectionTimeOut(
			_persistentConnectionPingInterval);
	}

	/**
	 * Tells the server that the session ends, and also closes push on the server in the same
	 * command when a push connection is open. Failures are printed, not thrown.
	 */
	public void exitSession(String page) {
		try {
			if (_sessionIsAlive) {
				if (isPushConnectionOpen()) {
					HttpRequest protocolRequest =
						constructProtocolRequest(
							createHttpRequest(page),
							_clientSession,
							COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE,
							null);
					// INVOKE_LATER queues any UI work from the reply, so exiting does not wait for
					// the UI.
					send(
						createHttpRequest(page),
						protocolRequest,
						COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE,
						INVOKE_LATER);
				} else {
					HttpRequest protocolRequest =
						constructProtocolRequest(
							createHttpRequest(page),
							_clientSession,
							COMMAND_EXIT_SESSION_TYPE,
							null);
					send(
						createHttpRequest(page),
						protocolRequest,
						COMMAND_EXIT_SESSION_TYPE,
						INVOKE_LATER);
				}
			}
		} catch (NetServiceException e) {
			e.printStackTrace();
		} finally {
			// Cleared even after a failed request, so later push closes do not try to contact the
			// server.
			_sessionIsAlive = false;
		}
	}

	public synchronized long getLastNexelRequestTime() {
		return _lastNexelRequestTime;
	}

	public synchronized void setLastNexelRequestTime(long time) {
		_lastNexelRequestTime = time;
	}

	public void startPolling() {
		if (_clientSession.isSessionTimeout()) {
			_clientSession.handleSessionTimeout();
			return;
		}
		// Polling only starts with a positive configured interval; zero or less raises
		// IllegalArgumentException.
		if (_clientSession.getSessionConfig().getPollingInterval() > 0) {
			doPollingThread(true, _clientSession.getSessionConfig().getPollingInterval());
		} else {
			throw new IllegalArgumentException(
				"Can't start polling when the polling interval("
					+ _clientSession.getSessionConfig().getPollingInterval()
					+ ") is less than or equal to 0.");
		}
	}

	public void stopPolling() throws ProtocolException {
		// With reliable messaging, polling is the channel that carries acknowledgements, so
		// stopping it is refused; forceStopPolling bypasses this check.
		if (_clientSession.getSessionConfig().isReliableMessagingEnabled()) {
			throw new ProtocolException(
				"Polling is required when reliable messanging is enabled.");
		}
		doPollingThread(false, -1);
	}

	public void forceStopPolling() {
		doPollingThread(false, -1);
	}

	public void setReliableMessagingEnabled(boolean b) {
		_isReliableMessagingEnabled = b;
	}

	/**
	 * Stops polling and releases the push manager. Unlike forceStopPolling, it does not go through
	 * doPollingThread.
	 */
	public void unload() {
		if (_pollingThread != null) {
			_pollingThread.interrupt();
			_pollingThread = null;
		}
		if (_pushConnectionManager != null) {
			_pushConnectionManager.unload();
		}
	}

	/**
	 * Like the other command senders: an empty user request, a protocol part carrying the ping id,
	 * and reply commands processed with INVOKE_WAIT.
	 */
	private void ping(String pingid, int type) throws NetServiceException {
		_lastErrorResponse = null;
		HttpRequest request = createHttpRequest("");
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpMultipartResponse twoPartResponse = null;
		HttpResponse errorResponse = null;

		try {
			Object[] args = new Object[] { pingid };
			HttpRequest protocolRequest =
				constructProtocolRequest(request, _clientSession, type, args);
			twoPartResponse =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					type,
					args);
			_clientSession.processTwoPartResponse(twoPartResponse, INVOKE_WAIT);
		} catch (InvocationTargetException ite) {
			if (twoPartResponse != null) {
				if (twoPartResponse.getPartCount() == 2) {
					errorResponse = twoPartResponse.getPart(0);
				} else
					errorResponse = twoPartResponse;
			}
			throw new NetServiceException(ite.getTargetException(),errorResponse);
		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = twoPartResponse;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			if (request.getUri() == null || request.getUri().length() == 0) {
				throw new NetServiceException(e,errorResponse);
			} else {
				throw new NetServiceException(
					e,
					request.getUri(),
					errorResponse);
			}
		} finally {
			_lastErrorResponse = errorResponse;
		}
	}

	/**
	 * Ids go "0", "1", "2" and so on; the counter is not synchronized.
	 */
	protected String getNewPingId() {
		return Long.toString(_pingId++);
	}

	/**
	 * Convenience overload for commands that need no extra arguments; redirect resends then also
	 * build their protocol part with null arguments.
	 */
	private HttpMultipartResponse makeTwoPartRequest(
		HttpRequest userRequest,
		HttpRequest protocolRequest,
		HttpClient httpClient,
		ClientSessionImpl clientSession,
		int commandType)
		throws FileNotFoundException, ConnectException, IOException,
			NetServiceException {
		return makeTwoPartRequest(
			userRequest,
			protocolRequest,
			httpClient,
			clientSession,
			commandType,
			null);
	}

	private HttpMultipartResponse makeTwoPartRequest(
		HttpRequest userRequest,
		HttpRequest protocolRequest,
		HttpClient httpClient,
		ClientSessionImpl clientSession,
		int commandType,
		Object[] args)
		throws FileNotFoundException, ConnectException, IOException,
			NetServiceException {

		// Builds the multipart request, follows redirects and checks the reply shape. Null means
		// either that the session had timed out, which the session has been told about, or that
		// this was a push open, whose parts stream to the listener.
		if (clientSession.isSessionTimeout()) {
			clientSession.handleSessionTimeout();
			return null;
		}

		HttpMultipartRequest multipartRequest =
			HttpFactory.newMultipartRequestInstance();
		// The HttpClient is new for each call, so the cookie manager and user agent must be
		// attached before every send.
		httpClient.setCookieManager(getCookieManager(),
			_applet != null &&
			_clientSession.getClientInfo()
							 .getUserAgent() != null &&
			_clientSession.getClientInfo()
							 .getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector")==-1
			? _clientSession.getClientInfo()
							 .getUserAgent() : null);
		if (commandType == COMMAND_OPEN_PUSH_CONNECTION_TYPE) {
			multipartRequest.setUri(
				UrlPathUtil.constructUrl(
					getServerUrl().toString(),
					clientSession.getApplicationContextPath(),
					"/Nexel/Push"));
		} else {
			multipartRequest.setUri(
				UrlPathUtil.constructUrl(
					getServerUrl().toString(),
					clientSession.getApplicationContextPath(),
					"/Nexel"));
		}
		// A fresh id is used as the multipart boundary of each request, including every redirect
		// resend.
		multipartRequest.setHeader(
			"Content-Type",
			"multipart/mixed; boundary=" + UidProvider.createId());
		if(!_useCookies && _sessionId!=null)
		{
			multipartRequest.setHeader("X-NXSESSIONID", _sessionId);
		}
		// Part order is fixed: the protocol part first and the user request second. The server and
		// the part-1 lookup below depend on that order.
		multipartRequest.addPart(protocolRequest);
		HttpRequest userPart;
		userPart = userRequest;
		multipartRequest.addPart(userPart);

		HttpMultipartResponse r = null;

		//choose connection
		if (commandType == COMMAND_OPEN_PUSH_CONNECTION_TYPE) {
			// For a push open, args[0] must be the MultipartResponseListener given to
			// sendOpenPushConnection.
			r =
				httpClient.get(
					multipartRequest,
					(MultipartResponseListener) args[0]);
		} else {
			r = httpClient.get(multipartRequest, null);
		}

		// retry only ends the loop when a redirect reply has no location; the response itself is
		// what gets checked afterwards.
		boolean retry = true;
		int redirectTimes = 0;
		while (HttpEngineUtil.s_isRedirectMultipartResponse(r) && retry) {
			String location =
				HttpEngineUtil.s_getRedirectLocationFromMultipartResponse(r);
			//prepare for redirect request.
			if (location != null) {
				// The first five redirects are followed; a sixth redirect reply throws
				// netServiceRedirectCountLimit with the limit, the location and the original user
				// URI.
				if (++redirectTimes > MAX_REDIRECT_TIMES) {
					throw new NetServiceException(
						"netServiceRedirectCountLimit",
						new String[] {
							String.valueOf(MAX_REDIRECT_TIMES),
							location,
							userRequest.getUri()});
				} else {
					//build url and try it again.
					HttpMultipartRequest multipartRequestRedirect =
						HttpFactory.newMultipartRequestInstance();

					// The user request is cloned and pointed at the redirect location, which is
					// made application-relative just like the original request.
					HttpRequest userRequestRedirect =
						(HttpRequest) userRequest.clone();
					userRequestRedirect.setUri(location);
					if (UrlPathUtil.isFullyFormattedUrl(
						userRequestRedirect.getUri())
						&& getServerUrl() != null) {
						userRequestRedirect.setUri(
							UrlPathUtil.getRelativePageUrl(
								userRequestRedirect.getUri(),
								UrlPathUtil.constructServerContext(
									getServerUrl().toString(),
									_clientSession.getApplicationContextPath())));
					}
					// The protocol part is rebuilt for the new URI. With reliable messaging this
					// also repeats the acknowledgement and NAK commands.
					HttpRequest protocolRequestRedirect =
						constructProtocolRequest(
							userRequestRedirect,
							clientSession,
							commandType,
							args);

					httpClient.setCookieManager(getCookieManager(),
						_applet != null &&
						_clientSession.getClientInfo()
										 .getUserAgent() != null &&
						_clientSession.getClientInfo()
										 .getUserAgent().indexOf("com.obnonor.client.launcher.DefaultJvmDetector")==-1
						? _clientSession.getClientInfo()
										 .getUserAgent() : null);
					//send 2 parts

					if (commandType == COMMAND_OPEN_PUSH_CONNECTION_TYPE) {
						multipartRequestRedirect.setUri(
							UrlPathUtil.constructUrl(
								getServerUrl().toString(),
								clientSession.getApplicationContextPath(),
								"/Nexel/Push"));
					} else {
						multipartRequestRedirect.setUri(
							UrlPathUtil.constructUrl(
								getServerUrl().toString(),
								clientSession.getApplicationContextPath(),
								"/Nexel"));
					}
					multipartRequestRedirect.setHeader(
						"Content-Type",
						"multipart/mixed; boundary="
							+ UidProvider.createId());
					if(!_useCookies && _sessionId!=null)
					{
						multipartRequestRedirect.setHeader("X-NXSESSIONID", _sessionId);
					}
					multipartRequestRedirect.addPart(protocolRequestRedirect);
					userPart = userRequestRedirect;
					multipartRequestRedirect.addPart(userPart);

					// The last part of the redirect reply, which holds the server commands, is
					// processed with Boolean.FALSE before resending. UI listener failures there
					// are printed and ignored.
					if (r.getPartCount() > 1) {
						try {
							_clientSession.processResponse(
								r.getPart(r.getPartCount() - 1), Boolean.FALSE);
						} catch (InvocationTargetException e) {
							//ui listener got exception, ignore it.
							e.printStackTrace();
						}
					}
					r = null;
					//choose connection
					if (commandType == COMMAND_OPEN_PUSH_CONNECTION_TYPE) {
						r = httpClient.get(multipartRequestRedirect,
							(MultipartResponseListener) args[0]);
					} else {
						r = httpClient.get(multipartRequestRedirect, null);
					}
					// Each resend refreshes the request time that getExtraSleepTime measures from.
					setLastNexelRequestTime(System.currentTimeMillis());
				}
			} else {
				//no redirect location, stop retrying
				retry = false;
			}
		}

		//At this point, no redirect or open or close push connection request.
		//Two parts must be checked.
		if (commandType != COMMAND_OPEN_PUSH_CONNECTION_TYPE) {
			// Any reply other than a push open must have both parts; a single-part reply raises
			// netServiceExpectedTwoPartResponse with the user URI.
			if (r.getPartCount() < 2) {
				throw new NetServiceException(
					"netServiceExpectedTwoPartResponse",
					userRequest.getUri());
			} else {
				if (commandType == COMMAND_CREATE_SESSION_TYPE) {
					//for response header from create_session, the uri is the root.
					//this will allow us to load the init page when passivating.
					String initPageFullUri =
						createFullyQualifiedUrl(
							_serverUrl.toString(),
							_clientSession.getApplicationContextPath(),
							(String) args[1],
							true).toString();
					// Create-session replies get the start page URI derived from the
					// index.jsp?initPage URL, so the page can be reloaded later.
					String startPageUri = getStartPageUri(initPageFullUri);
					( (HttpResponseInternal) r).setUri(startPageUri);
					( (HttpResponseInternal) r.getPart(0)).setUri(startPageUri);
				} else {
					// The URI is taken from the first request's user part even after redirects, so
					// the reply is labelled with the address that was asked for.
					String originalUri = multipartRequest.getPart(1).getUri();
					if (originalUri != null && originalUri.length() > 0) {
						( (HttpResponseInternal) r).setUri(
							createFullyQualifiedUrl(originalUri).toString());
						((HttpResponseInternal) r.getPart(0)).setUri(
							createFullyQualifiedUrl(originalUri).toString());
					}
				}
				// Marks a completed exchange for the polling delay; it is not updated when this
				// method throws.
				setLastNexelRequestTime(System.currentTimeMillis());
				return r;
			}
		} else {
			// A push open ends here; its data arrives through the listener, not as a return value.
			return null;
		}
	}

	/**
	 * Builds the protocol part for a request or returns null when the command does not need one.
	 * With reliable messaging, pending acknowledgements and NAKs are queued on the shared
	 * ServerCommunicator before the command itself, so they go out in the same XML.
	 */
	protected HttpRequest constructProtocolRequest(
		HttpRequest request,
		ClientSessionImpl clientSession,
		int commandType,
		Object[] args) {

		if (!protocolRequestIsNeeded(request, commandType)) {
			return null;
		}

		ServerCommunicator serverCommunicator =
			clientSession.getServerCommunicator();

		if (_isReliableMessagingEnabled) {
			ReliableMessageReceiver receiver = clientSession.getReceiver();
			// Locked on the receiver, so its acknowledgement fields are read and updated together
			// with other users of the receiver.
			synchronized (receiver) {
				int lastAckIdSent = receiver.getLastAckIdSentToServer();
				int expectedMessageId = receiver.getExpectedMessageId();
				// Acknowledges everything before the next expected id. Example: last acked 3 and
				// expected 7 send an ack for 6 and record 6; with last acked 6 nothing is sent.
				if (lastAckIdSent < (expectedMessageId - 1)) {
					lastAckIdSent = expectedMessageId - 1;
					serverCommunicator.ackMessage(lastAckIdSent);
					receiver.setLastAckIdSentToServer(lastAckIdSent);
				}
			}

			// Each entry maps a range start to its end. A one-message range such as 5 to 5 gets a
			// single NAK, and 5 to 8 gets a range NAK.
			Hashtable nakRanges = receiver.getNakRanges();
			if (nakRanges != null) {
				Enumeration rangeStarts = nakRanges.keys();
				while (rangeStarts.hasMoreElements()) {
					Integer start = (Integer) rangeStarts.nextElement();
					Integer end = (Integer) nakRanges.get(start);
					if (start.intValue() == end.intValue()) {
						serverCommunicator.nakMessage(start);
					} else {
						serverCommunicator.nakMessages(start, end);
					}
				}
			}
		}

		// The command is queued after any ack and NAK commands, and constructProtocol then
		// serializes everything queued on the communicator.
		setCommandType(request, commandType, serverCommunicator, args);

		HttpRequest protocolPart = HttpFactory.newRequestInstance();
		try {
			// The protocol XML is sent as UTF-8; only if that charset were unsupported would the
			// platform default be used.
			protocolPart.setContent(
				serverCommunicator.constructProtocol().getBytes("UTF8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			protocolPart.setContent(
				serverCommunicator.constructProtocol().getBytes());
		}

		return protocolPart;
	}

	/**
	 * Only resource fetches and event handling can skip the protocol part; every other command
	 * always has one.
	 */
	protected boolean protocolRequestIsNeeded(
		HttpRequest request,
		int type) {
		// A resource on the current server, or a relative one, is fetched with a plain GET in
		// retrieve, so it needs no protocol part. Only an absolute URL on another host returns
		// true.
		if (type == COMMAND_GET_RESOURCE_TYPE) {
			//get_resource sends the protocol part only for a fully qualified url on another server.
			String uri = request.getUri();
			if (uri != null
				&& UrlPathUtil.isFullyFormattedUrl(uri)
				&& getServerUrl() != null
				&& !uri.toLowerCase().startsWith(
					(getServerUrl().getProtocol()
						+ "://"
						+ getServerUrl().getHost()).toLowerCase())) {
				return true;
			} else {
				return false;
			}
		} else if (type == COMMAND_HANDLE_EVENT_TYPE) {
			//classpath urls and offline loading need no protocol part.
			String uri = request.getUri();
			// Classpath URIs and loading mode 1 are answered locally, so no command is built; all
			// other events need one.
			if (uri != null
				&& (uri.toLowerCase().startsWith(CLASSPATH_SCHEME)
					|| _clientSession.getLoadingMode() == 1)) {
				return false;
			}
		}

		return true;
	}

	private String getStartPageUri(String uri) {
		if (uri == null || uri.length() == 0) {
			throw new IllegalArgumentException("");
		} else {
			uri = uri.trim();
			// The initPage search is case-insensitive, but the value is cut from the original URI,
			// so its case is kept.
			int questionIndex = uri.indexOf('?');
			int initPageIndex = uri.toLowerCase().indexOf("initpage=");

			if (questionIndex >= 0 && initPageIndex >= 0) {
				String startPageUri = uri.substring(0, questionIndex);
				int pos = startPageUri.lastIndexOf('/');
				// A backslash is accepted as the separator when there is no '/'. If neither
				// exists, the URI cannot be split and IllegalArgumentException is thrown.
				if (pos == -1)
					pos = startPageUri.lastIndexOf('\\');
				if (pos == -1)
					throw new IllegalArgumentException("");

				// Keeps everything up to and including the last separator, which is the directory
				// that the init page is relative to.
				startPageUri = startPageUri.substring(0, pos + 1);

				String initPage =
					uri.substring(initPageIndex + "initpage=".length());

				// Only the initPage value up to the next '&' is used, and it is URL-decoded before
				// being appended.
				int ampIndex = initPage.indexOf('&');
				if (ampIndex < 0) {
					startPageUri += UrlUtils.decode(initPage);
				} else {
					startPageUri
						+= UrlUtils.decode(initPage.substring(0, ampIndex));
				}

				return startPageUri;
			} else {
				return uri;
			}
		}
	}

	/**
	 * Translates a command code into calls on the ServerCommunicator. args must hold the types
	 * this switch casts to for each code, and codes not listed add nothing.
	 */
	private void setCommandType(
		HttpRequest request,
		int commandType,
		ServerCommunicator commandList,
		Object[] args) {

		switch (commandType) {
			case COMMAND_GET_RESOURCE_TYPE : {
				commandList.getResource(request.getUri());
				break;
			}

			case COMMAND_HANDLE_EVENT_TYPE : {
				commandList.handleEvent(request.getUri());
				break;
			}

			case COMMAND_SUBSCRIBE_TYPE : {
				String[] ts = (String[]) args[0];
				for (int i = 0; i < ts.length; i++) {
					commandList.subscribe(ts[i]);
				}
				break;
			}

			case COMMAND_UNSUBSCRIBE_TYPE : {
				String[] ts = (String[]) args[0];
				for (int i = 0; i < ts.length; i++) {
					commandList.unsubscribe(ts[i]);
				}
				break;
			}

			// Session creation and the start page's event go out in one protocol message, so the
			// first page arrives in the same reply.
			case COMMAND_CREATE_SESSION_TYPE : {
				commandList.createSession((ClientInfo) args[0]);
				commandList.handleEvent((String) args[1]);
				break;
			}

			case COMMAND_EXIT_SESSION_TYPE : {
				commandList.exitSession();
				break;
			}

			case COMMAND_OPEN_PUSH_CONNECTION_TYPE : {
				commandList.openPushConnection();
				break;
			}

			case COMMAND_CLOSE_PUSH_CONNECTION_TYPE : {
				commandList.closePushConnection();
				break;
			}

			case COMMAND_PUBLISH_UTF8_STRING_TYPE : {
				commandList.publishMessage((String) args[0], (String) args[1]);
				break;
			}

			case COMMAND_PUBLISH_BYTE_ARRAY_TYPE : {
				commandList.publishMessage((String) args[0], (byte[]) args[1]);
				break;
			}

			case COMMAND_PUBLISH_DOCUMENT_TYPE : {
				commandList.publishMessage(
					(String) args[0],
					(Document) args[1]);
				break;
			}

			case COMMAND_PUBLISH_ELEMENT_TYPE : {
				commandList.publishMessage((String) args[0], (Element) args[1]);
				break;
			}

			case COMMAND_PUBLISH_SERIALIZABLE_TYPE : {
				commandList.publishMessage(
					(String) args[0],
					(Serializable) args[1]);
				break;
			}

			case COMMAND_PUBLISH_XMLSERIALIZABLE_TYPE : {
				commandList.publishMessage(
					(String) args[0],
					(XmlSerializable) args[1]);
				break;
			}

			case COMMAND_PING_TYPE : {
				commandList.ping((String) args[0]);
				break;
			}

			case COMMAND_PING_REPLY_TYPE : {
				commandList.pingReply((String) args[0]);
				break;
			}

			// Closes push and then exits the session inside one protocol message, in that order.
			case COMMAND_CLOSE_PUSH_AND_EXIT_SESSION_TYPE : {
				commandList.closePushConnection();
				commandList.exitSession();
				break;
			}

			case COMMAND_GET_XINCLUDE_TYPE : {
				commandList.handleXinclude((String) args[0], (String) args[1]);
				break;
			}
			
			// Same as session creation but without the handle-event, so args needs only the
			// ClientInfo.
			case COMMAND_CREATE_SESSION_WITHOUT_START_PAGE_TYPE: {
				commandList.createSession((ClientInfo) args[0]);
				break;
			}
		}
	}

	private static void logAlways(String message) {
		HttpClientDebugInfo.logAlways(message);
	}

	private static void logAlways(String messageKey, String[] args) {
		HttpClientDebugInfo.logAlways(messageKey, HttpClientDebugInfo.class, args);
	}

	private static void debugLog(String messageKey) {
		HttpClientDebugInfo.debugLog(messageKey, HttpClientDebugInfo.class);
	}

	/**
	 * @param enable
	 * @param pollInterval
	 */
	public void doPollingThread(boolean enable, long pollInterval) {
		// Starting is ignored while a polling thread exists, so the interval of a running poller
		// cannot be changed this way. Stopping interrupts the thread and clears the field so
		// polling can be started again.
		if (enable) {
			if (_pollingThread == null) {
				try {
					InvocationParameters extraParams =
						new InvocationParameters();
					extraParams.setInterval(pollInterval);
					_pollingThread =
						new ThreadHelper(
							this,
							"polling",
							null,
							extraParams);
				} catch (NoSuchMethodException ex) {
					ex.printStackTrace();
				}
			}
		} else {
			if (_pollingThread != null) {
				_pollingThread.interrupt();
				_pollingThread = null;
			}
		}
	}

	///////////////////////////////////////////////////////////////////////////////////
	// Protected internal access
	///////////////////////////////////////////////////////////////////////////////////

	protected ClientSessionImpl getClientSession() {
		return _clientSession;
	}

	protected Applet getApplet() {
		return _applet;
	}

	/**
	 * Remaining wait before the next poll. Example: last request at 10000, interval 5000, now
	 * 12000 gives 3000; at 16000 it gives 0 rather than a negative value.
	 */
	public synchronized long getExtraSleepTime() {
		long sleepmore =
			(
				_lastNexelRequestTime
					+ _clientSession.getSessionConfig().getPollingInterval()
					- System.currentTimeMillis());
		if (sleepmore > 0) {
			return sleepmore;
		} else {
			return 0;
		}
	}

	/**
	 * The manager is stored on the shared HttpEngineBase with no user agent; each HttpClient
	 * receives it again through getCookieManager.
	 */
	public final void setCookieManager(CookieManager cookieManager) {
		_httpUtil.setCookieManager(cookieManager, null);
	}

	protected final CookieManager getCookieManager() {
		return _httpUtil.getCookieManager();
	}

	/**
	 * @param cookies
	 */
	private void initCookies(String cookies) {
		// Seeds the cookie manager from the applet's "cookie" parameter for the application root,
		// so the first server request already carries those cookies.
		if (cookies != null && cookies.length() != 0) {
			String urlRoot =
				UrlPathUtil.concat(
					_serverUrl.toString(),
					_clientSession.getApplicationContextPath());
			System.out.println("server + app path--->" + urlRoot);
			// Cookies are separated by ';' and each one is trimmed; for example "a=1; b=2" adds
			// "a=1" and "b=2".
			StringTokenizer st = new StringTokenizer(cookies, ";");
			// A trailing slash is added so that the cookies apply to every path under the
			// application root.
			if (!urlRoot.endsWith("/")) {
				urlRoot += "/";
			}

			while (st.hasMoreTokens()) {
				HttpEngineUtil.addCookie(
					getCookieManager(),
					urlRoot,
					st.nextToken().trim(),
					false);
			}
		}
	}

	public static String getClasspathUri(String uri) {
		String classpathUri = uri;
		if (uri.toLowerCase().startsWith(CLASSPATH_SCHEME)) {
			classpathUri = uri.substring(CLASSPATH_SCHEME.length());
		}
		if (!classpathUri.startsWith("/") && !classpathUri.startsWith("\\")) {
			classpathUri = "/" + classpathUri;
		}
		return classpathUri;
	}

	/**
	 * Reads a class-loader resource and processes it as the session's page response. A missing
	 * resource returns null without an error.
	 */
	private HttpResponse sendToClassPathUri(
		String url,
		Boolean syncUiUpdate)
		throws NetServiceException {
		HttpResponse response =
			HttpEngineUtil.getResourceAsHttpResponse(
				_clientSession.getBeanLoader().getClassLoader(),
				url);
		if (response != null) {
			if (response instanceof HttpResponseInternal) {
				if (url.startsWith("/") && url.length() > 1) {
					url = url.substring(1);
				}
				((HttpResponseInternal) response).setUri(CLASSPATH_SCHEME+url);
			}
			// Only a resource with content is processed, so an empty resource is returned without
			// UI updates.
			if (response.getContent() != null) {
				try {
					_clientSession.processResponse(response, syncUiUpdate);
				} catch (InvocationTargetException e) {
					// A UI listener failure is recorded as the last error and rethrown with the
					// classpath URI, so callers see which resource caused it.
					_lastErrorResponse = response;
					throw new NetServiceException(e.getTargetException(), CLASSPATH_SCHEME+url, response);
				}
			}
		}
		return response;
	}

	/**
	 * Reopens only while the monitor thread runs, meaning push was opened and not closed. The
	 * reopen runs openPushConnection on its own thread, so the caller is not blocked.
	 */
	public void reOpenPushConnectionIfNeeded() {
		if (_pushConnectionManager.isMonitorThreadAlive()) {
			//reopen on a separate thread.
			try {
				new ThreadHelper(this, "openPushConnection", null);
			} catch (NoSuchMethodException ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Gzip is a static HttpEngineUtil setting, so changing it here affects every client in the
	 * JVM, not only this service.
	 */
	public boolean getGzipEnabled() {
		return HttpEngineUtil.getUseGzip();
	}

	public void setGzipEnabled(boolean b) {
		HttpEngineUtil.setUseGzip(b);
	}

	public boolean getReversePollingEnabled() {
		return _reversePollingEnabled;
	}

	public boolean getHttpRequestMethodCompatible() {
		return _enableRequestMethodCompatible;
	}

	/**
	 * Decides the HTTP method of a request. Without compatible mode the method is guessed from the
	 * request; with it, an existing method is kept and a missing one becomes POST. A rejected
	 * method comes out as NetServiceException.
	 */
	private static void updateRequestMethod(
		HttpRequest request,
		boolean compatibleRequired)
		throws NetServiceException {
		try {
			if (!compatibleRequired) {
				request.setRequestMethod(
					HttpEngineUtil.s_guessRequestMethod(request));
			} else if (request.getRequestMethod() == null) {
				request.setRequestMethod("POST");
			} else {
				//leave the state as is.
				return;
			}
		} catch (IllegalArgumentException ex) {
			// The guesser or the setter can reject a request with IllegalArgumentException, which
			// is wrapped so the caller sees a NetServiceException.
			throw new NetServiceException(ex);
		}
	}

	/**
	 * Set in the constructor from enableHttpRequestMethodCompatible and read through
	 * getHttpRequestMethodCompatible.
	 */
	private boolean _enableRequestMethodCompatible = false;
	/**
	 * Number of redirects makeTwoPartRequest follows before it gives up.
	 */
	private static final int MAX_REDIRECT_TIMES = 5;

	/**
	 * Creates a server session with the client info only, with no start page and no handle-event.
	 * The session id is taken from the reply's command XML, just as in createSession.
	 */
	public void createSessionWithoutStartPage()
		throws NetServiceException {
		HttpClient httpClient = HttpFactory.newClientInstance();
		HttpRequest request = HttpFactory.newRequestInstance();

		updateRequestMethod(request, getHttpRequestMethodCompatible());

		HttpResponse errorResponse = null;
		HttpMultipartResponse response = null;
		try {
			Object[] args =
				new Object[] { _clientSession.getClientInfo() };
			HttpRequest protocolRequest =
				constructProtocolRequest(
					request,
					_clientSession,
					COMMAND_CREATE_SESSION_WITHOUT_START_PAGE_TYPE,
					args);

			// This command type is not a push open, so the reply must have two parts, and its URI
			// comes from the empty user request part.
			response =
				makeTwoPartRequest(
					request,
					protocolRequest,
					httpClient,
					_clientSession,
					COMMAND_CREATE_SESSION_WITHOUT_START_PAGE_TYPE,
					args);

			if (response != null) {
				try {
					// Part 1 holds the server command XML in UTF-8; the session id is the
					// sessionId attribute of the root's first child.
					String xml = new String(response.getPart(1).getContent(), "UTF8"); 
					Document serverCommandList = ParserFactory.getParser().parseXml(xml);
					Element rootEle =((Element) serverCommandList.getRootElement().getChildAt(0));
					String sessionId = rootEle.getAttribute("sessionId");
					if (sessionId != null && sessionId.length() > 0) {
						_sessionId = sessionId;
						_clientSession.setSessionId(sessionId);
					}
					// As in createSession both parts are processed (the server's commands, such as
					// the session configuration, then part 0); the session is not marked alive.
					_clientSession.processTwoPartResponse(response, INVOKE_WAIT);
				} catch (ParserException parseFailure) {
					_clientSession.handleException(ExceptionContext.PARSER_EXCEPTION, parseFailure);
				}
			}
		} catch (InvocationTargetException e) {
			if (response != null) {
				if (response.getPartCount() == 2) {
					errorResponse = response.getPart(0);
				} else
					errorResponse = response;
			}
			// A UI listener failure is reported through the session's exception handling and not
			// rethrown.
			_clientSession.handleException(ExceptionContext.PARSER_EXCEPTION, e);
			return;
		} catch (NetServiceException e) {
			if (e.getErrorResponse() != null) {
				errorResponse = e.getErrorResponse();
				throw e;
			} else {
				errorResponse = httpClient.getLastErrorResponse();
				if (errorResponse == null) {
					errorResponse = response;
				}
				if (e.getCausalThrowable() != null) {
					throw new NetServiceException(e.getCausalThrowable(),errorResponse);
				} else {
					throw new NetServiceException(e,errorResponse);
				}
			}
		} catch (IOException e) {
			errorResponse = httpClient.getLastErrorResponse();
			throw new NetServiceException(e,errorResponse);
		} finally {
			// As in createSession, the panel update is queued whatever the outcome.
			_clientSession.getUiUpdateQueue().invokeLater(_clientSession.getClientPanel());
			_lastErrorResponse = errorResponse;
		}
	}
}
