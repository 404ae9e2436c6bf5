package com.obnonor.server.protocol;

import com.obnonor.common.util.Configuration;
import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.ProtocolExecutor;
import com.obnonor.server.protocol.util.RequestResponseRegistry;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.servlet.wrapper.ObnonorServletRequestWrapper;
import com.obnonor.server.servlet.wrapper.ObnonorServletResponseWrapper;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionManager;
import com.obnonor.xml.DocumentImpl;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;
import com.obnonor.xml.Parser;

import java.lang.reflect.Method;

/**
 * Template executor. The final method resolves the servlet request, response and session, then
 * hands them to the five-argument method that subclasses implement.
 */
abstract public class ServerProtocolExecutor extends ProtocolExecutor
{

    /**
     * The command must belong to a DocumentImpl whose parser is registered for the current
     * request; otherwise the cast or the lookups fail.
     */
    public final void executeCommand(Element command, DocumentRegistry documentRegistry)
            throws ObnonorException
    {
        // Obtain core objects
        Parser p = ((DocumentImpl)command.getOwnerDocument()).getParser();
        RequestResponseRegistry registry = RequestResponseRegistry.getInstance();
        ObnonorServletRequestWrapper request = registry.getRequest(p);
        ObnonorServletResponseWrapper response = registry.getResponse(p);
        // Subclasses must accept a null session, because findByRequest can find no match.
        SessionManager sessMgr = ServiceManager.getSessionManager();
        // Find the session associated with this request
        ServerSession session = sessMgr.findByRequest(request);
        // Call interface method
        executeCommand(command, documentRegistry, request, response, session);
    }

    /**
     * The interface method made available to specific ServerProtocolExecutor
     * instances.
     */
    abstract public void executeCommand(Element command, DocumentRegistry documentRegistry,
                                        ObnonorServletRequestWrapper request,
                                        ObnonorServletResponseWrapper response,
                                        ServerSession session)
            throws ObnonorException;

    // ----------------------------------------------------------------------
    // Session timeout logic
    // ----------------------------------------------------------------------

   /**
    * The method used to invoke the <code>access()</code>
    * method of the session via reflection.  This is only done if the
    * "track-session-timeouts" property evaluates to
    * <code>true</code>, which is off by default.
    */
    private static Method s_ACCESS_METHOD = null;
    /**
     * Read once when the class loads. Changing the setting takes effect only after a restart.
     */
    private final static boolean TRACK_SESSION_TIMEOUTS
            = Configuration.getBoolean(
            "/client-app/track-session-timeouts", "client.xml", false);
    /**
     * Use reflection to call the "access()" method of the session.
     */
    public final void touchSession
            (ServerSession session) throws ObnonorException
    {
        // When tracking is off, no reflection is done at all.
        if (!TRACK_SESSION_TIMEOUTS) {
            return;
        }
        try {
            // The Method is looked up on the first session's class and reused for every later
            // session. Two threads may both look it up the first time.
            if (s_ACCESS_METHOD == null) {
                s_ACCESS_METHOD
                        = session.getClass().getMethod("access", null);
            }
            s_ACCESS_METHOD.invoke(session, null);
        }
        catch (Exception e) {
            // Any failure, including an exception thrown inside access(), surfaces as an unchecked
            // RuntimeException.
            throw new RuntimeException(e);
        }
    }

}
