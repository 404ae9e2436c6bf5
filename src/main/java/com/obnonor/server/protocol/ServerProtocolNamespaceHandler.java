/*
 * Resolves the server session for each incoming protocol element before its commands are
 * dispatched. receiveDispatch calls handleInitializationOfRequest, which finds the request and
 * response registered for the element's parser. If the element has exactly one create-session
 * match, a session is created under the license checks and its config is sent to the client;
 * otherwise the session is found through the session id cookie. Dispatch then uses the session's
 * own document registry and is skipped when there is no session. The session manager and protocol
 * service are fetched lazily and cached in static fields.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolNamespaceHandler;
import com.obnonor.server.licensing.LicenseManager;
import com.obnonor.server.protocol.util.ClientCommunicator;
import com.obnonor.server.protocol.util.ClientServerProtocolService;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionManagerImpl;
import com.obnonor.session.ClientInfo;
import com.obnonor.session.SessionConfig;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.Vector;

public class ServerProtocolNamespaceHandler extends ProtocolNamespaceHandler
{

    private static final String CLIENT_INFO_NOT_FOUND_IN_REQUEST = "clientInfoNotFound";
    /**
     * This is a message key for logging the client address, not the address itself.
     */
    private static final String REMOTE_ADDR = "remoteAddr";

    private static final XPath CLIENT_INFO_XPATH = XPathFactory.createXPath("create-session/client-info");
    private static final XPath CREATE_SESSION_XPATH = XPathFactory.createXPath("create-session");

    private static final Log    s_log            = LogFactory.getLog("Protocol");

    /**
     * Clients at this address skip the license session limit check.
     */
    private static final String LOCAL_HOST_ADDR = "127.0.0.1";

    /**
     * Both fields are filled on first use by the synchronized getters below and then reused.
     */
    private static SessionManagerImpl s_sessionManager = null;
    private static ClientServerProtocolService s_cspService = null;

    public ServerProtocolNamespaceHandler()
    {
        super();
    }

    public void receiveDispatch(Element element, DocumentRegistry registry) throws ObnonorException
    {
        ServerSession session = handleInitializationOfRequest(element);

        // If we don't have a session, then we have to ignore the command
        if ( session == null ){
            // Null comes back when a new session was refused for the license limit or an existing
            // one was not found; those paths flag the response as rejected or timed out.
            return;
        }

        // The registry argument is replaced by the session's registry, so commands act on this
        // session's documents.
        super.receiveDispatch(element, session.getDocumentRegistry());
    }

    /**
     * Process the given <code>element</code> which may contain
     * <code>create-session</code> statements if a new session needs
     * to be initialized.
     */
    static ServerSession handleInitializationOfRequest(Element element)
            throws ServerProtocolException
    {
        // The parser that read this element is the key under which the current request and
        // response were registered.
        Parser p = ((DocumentImpl)element.getOwnerDocument()).getParser();
        RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
        ObnonorServletRequestWrapper request = registry.getRequest(p);
        ObnonorServletResponseWrapper response = registry.getResponse(p);

        // The session may be null
        ServerSession session = null;

        Vector v = CREATE_SESSION_XPATH.evaluate(element);
        // Exactly one create-session match creates a session, while zero or several matches fall
        // through to the cookie lookup.
        if ( v.size() == 1 ){
            session = createSession(element, request, response);

        } else{
            String sessionId = ((SessionManagerImpl)ServiceManager.getSessionManager()).getSessionId(request);

            // cache value on the request
            request.setObnonorSessionId(sessionId);
            // The id is stored on the request even when it is null, before this check throws.
            if ( sessionId == null ){
                // Session is invalid as no session id was found in cookie
                String sessionIdCookieName = ((SessionManagerImpl)ServiceManager.getSessionManager()).getServerSessionIdCookieName(request);
                throw new ServerProtocolException(ServerProtocolException.SESSION_ID_COOKIE_NOT_SET,
                        new String[]{sessionIdCookieName, element.toXmlWithoutAutoAssignedIds(true)});
            }


            // Look up the session while holding a lock on the interned session id string
            synchronized(sessionId.intern()) {

                // The lock on the interned id makes concurrent requests with the same session id
                // look it up one at a time, since equal ids intern to one object, while other
                // sessions are not blocked.
                session = getSessionManagerImpl().findByRequest(request);
                // If we could not find a session, it means the session has timed out or been
                // invalidated for some reason.  In this case, we send out a timeout and
                // the client must handle this.
                if ( session == null ){
                    // The null session is still returned, and this flag tells the client that its
                    // session expired.
                    response.setIsSessionTimedOut(true);
                }

            }
        }

        return session;
    }

    private static ServerSession createSession(Element createSessionElement,
                                               ObnonorServletRequestWrapper request,
                                               ObnonorServletResponseWrapper response)
    {
        ServerSession session = null;

        // Process the create-session commands
        ClientInfo clientInfo = null;
        // The whole dispatched element is passed in, so the path create-session/client-info is
        // evaluated from it.
        Vector v  = CLIENT_INFO_XPATH.evaluate(createSessionElement);
        if ( v.size() == 1 ){
            Element clientInfoElement = (Element)v.firstElement();

            clientInfo = new ClientInfo(clientInfoElement);
            String remoteAddr = request.getRemoteAddr();

            if (s_log.isDebug()){
                s_log.debug(ResourceDictionary.getMessage(REMOTE_ADDR, ownClass == null ? (ownClass=loadClass("com.obnonor.server.protocol.ServerProtocolNamespaceHandler")) : ownClass, remoteAddr));
            }

            // See if the remote address is the same as the local address in which case we just log on anyways
            if (! LOCAL_HOST_ADDR.equals(remoteAddr) && LicenseManager.isSessionLimitReached()){
                // No session is created here, so null is returned with the rejected flag set.
                s_log.info(LicenseManager.LICENSE_EXCEEDED_MESSAGE);
                response.setIsSessionRejected(true);
            }else{
                // The config of the new session is sent at once, and the boolean is true only when
                // the license has expired.
                session = getSessionManagerImpl().createSession(request, response, clientInfo);
                ClientCommunicator cc = getClientServerProtocolService().getClientCommunicator(session);
                SessionConfig initConfig = session.getSessionConfig();
                if (LicenseManager.isLicenseExpired()){
                    s_log.info(LicenseManager.LICENSE_EXPIRED_MESSAGE);
                    cc.sendSessionConfig(initConfig, true);
                }
                else{
                    cc.sendSessionConfig(initConfig, false);
                }
            }
            return session;
        }else{
            // Zero or several client-info matches under create-session raise an unchecked error.
            throw new IllegalStateException(ResourceDictionary.getMessage(CLIENT_INFO_NOT_FOUND_IN_REQUEST, ownClass == null ? (ownClass=loadClass("com.obnonor.server.protocol.ServerProtocolNamespaceHandler")) : ownClass));
        }

    }

    private static synchronized ClientServerProtocolService getClientServerProtocolService(){
        if ( s_cspService == null ){
            s_cspService = (ClientServerProtocolService)ServiceManager.getServiceByInterface(clientServerProtocolServiceClass == null ? (clientServerProtocolServiceClass=loadClass("com.obnonor.server.protocol.util.ClientServerProtocolService")) : clientServerProtocolServiceClass);
        }
        return s_cspService;
    }

    private static synchronized SessionManagerImpl getSessionManagerImpl(){
        if ( s_sessionManager == null ){
            // The service is looked up by the SessionManager interface and cast to the
            // implementation, which this class calls directly.
            s_sessionManager = (SessionManagerImpl)ServiceManager.getServiceByInterface(sessionManagerClass==null?(sessionManagerClass=loadClass("com.obnonor.server.session.SessionManager")):sessionManagerClass);
        }
        return s_sessionManager;
    }

    // ----------------------------------------------------------------------
    // Required inner class methods
    // ----------------------------------------------------------------------

    static Class clientServerProtocolServiceClass;
    /**
     * These Class objects are resolved by name on first use and cached for later calls.
     */
    static Class ownClass;
    static Class sessionManagerClass;

    /**
     * A missing class becomes NoClassDefFoundError, an unchecked error, so the lazy lookups need
     * no checked-exception handling.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
