package com.obnonor.client;

import com.obnonor.client.mco.Container;
import com.obnonor.client.mco.McoException;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.NetServiceListener;
import com.obnonor.client.netservice.impl.NetServiceImpl;
import com.obnonor.util.EscapeSyntaxException;
import com.obnonor.xml.Element;

/**
 * Dispatches client events to object, classpath or server handlers and
 * listens for the completion of the requests it starts.
 */
public class EventHandler implements NetServiceListener {

    /**
     * Event strings starting with one of these prefixes go to client containers; other URLs go to
     * the classpath or the server.
     */
    public static final String MCO_PREFIX = "mco://";
    public static final String CLASSPATH_PREFIX = "classpath://";
    public static final String MACRO_PREFIX = "macro://";
    public static final String ROOT_PANE = "rootPane";
    public static final String SERVICE_NAME = "EventHandler";

    private ClientEvent _clientEvent;
    private ClientSessionImpl _clientSession;

    EventHandler(ClientSessionImpl clientSession) {
        _clientSession = clientSession;
    }

    public ClientEvent getClientEvent() {
        return _clientEvent;
    }

    /**
     * Each completed or failed request pops one glass pane.
     */
    public void requestCompleted(String requestUrl, HttpResponse httpResponse) {
        _clientSession.getDisplayService().popGlassPane();
    }

    public void requestFailed(String requestUrl, NetServiceException exp) {
        _clientSession.getDisplayService().popGlassPane();
        if (requestUrl.indexOf(CLASSPATH_PREFIX) == -1) {
            _clientSession.handleException(ExceptionContext.SERVER_EVENT_HANDLER_FAILURE,exp);
        }
        else {
            _clientSession.handleException(ExceptionContext.CLASSPATH_EVENT_HANDLER_FAILURE,exp);
        }
    }

    public Object resolveMcoArgument(String toParse, Element eventSource, ClientEvent clientEvent) throws McoException, EscapeSyntaxException {
        // Stores the event so argument resolution can read it through getClientEvent.
        _clientEvent = clientEvent;
        return resolveMcoArgument(toParse, eventSource);
    }
    
    /**
     * Determines whether an event string is a client-side object call.
     * A string whose prefix names a client container is accepted as is
     * (a macro without an argument list gets ".execute()" appended);
     * otherwise the string must have the form a.b.c(...) where a.b is
     * registered in the system container.
     *
     * @param eventTarget the event string
     *
     * @return  The qualified string or null if the argument was not a method call.
     */
    public String qualifyObjectUrl(String eventTarget) {
        // check if the event already has a container prefix
        int colon = eventTarget.indexOf("://");
        // colon > 0 requires a non-empty prefix before "://".
        if (colon > 0) {
            String prefix = eventTarget.substring(0,colon);
            // if the prefix names a client container, return the string
            Container container = _clientSession.getContainer(prefix);
            if (container != null) {
                if ((container == _clientSession.getMacroContainer()) && (eventTarget.indexOf("(") == -1)) {
                    eventTarget += ".execute()";
                }
                return eventTarget;
            }
        }
        
        
        // a call needs a period and an argument list after it
        int firstPeriod = eventTarget.indexOf(".");
        if (firstPeriod == -1) {
            return null;
        }
        
        int firstLeftParen = eventTarget.indexOf("(");
        // The argument list must come after the first period; "a(b.c)" is not a call.
        if ((firstLeftParen == -1) || (firstLeftParen < firstPeriod)) {
            return null;
        }
        
        
        // the call must end with ')' and have no query before its argument list
        int firstQuestion = eventTarget.indexOf("?");
        // For example "a.b.c(x)" passes when "a.b" is in the system container; "a.b?x=(1)" fails
        // because "?" comes before "(".
        if ((eventTarget.endsWith(")")) && ((firstQuestion == -1) || (firstQuestion > firstLeftParen))) {
            String method = eventTarget.substring(0,firstLeftParen);
            // Takes everything before the last period of the method part, so "a.b.c" gives the
            // object "a.b".
            String object = method.substring(0, method.lastIndexOf("."));
            if (_clientSession.getSystemContainer().get(object) != null) {
                return eventTarget;
            }
        }

        // otherwise return null
        return null;
    }

    /**
     * Dispatch an event to be handled
     *   mco://a.b.d(c,d,e)
     *   macro://a.b.d.execute(c,d,e)
     *   classpath://a.b.d?u=v
     *   servlet://a.b.e?u=v
     *   a.b.d(c)
     *
     * @param eventName the name of the event
     *
     * @param target a string representation of the method being called
     *
     * @param eventSource the element that is dispatching the event...used for resolving scope
     *
     * @param clientEvent The ClientEvent that occurred
     *
     * @return   The result of an object call, otherwise null
     **/
    public Object fireEvent(String eventName, String target, Element eventSource, ClientEvent clientEvent) {
        // The trimmed target is used for every routing decision and dispatch below.
        String eventTarget = target.trim();
        _clientSession.initLogFile(clientEvent);
        Object returnVal = null;

        _clientEvent = clientEvent;

        // check if the event target is an object call
        String target2 = qualifyObjectUrl(eventTarget);
        if (target2 != null) {
            try {
                // The default glass pane is pushed only if the UI manager uses it; otherwise null
                // is pushed so the push and the finally pop still match.
                if (_clientSession.getUiManager().usesDefaultGlassPane()) {
                    _clientSession.getDisplayService().pushGlassPane();
                }
                else {
                    _clientSession.getDisplayService().pushGlassPane(null);
                }
                // Only object calls run synchronously and return a value; classpath and server
                // events return null.
                returnVal = handleObjectEvent(target2, eventSource);
            } 
            catch (McoException ex) {
                _clientSession.handleException(ExceptionContext.MCO_EVENT_HANDLER_FAILURE,ex);
            } 
            catch (EscapeSyntaxException ex) {
                _clientSession.handleException(ExceptionContext.MCO_EVENT_HANDLER_FAILURE,ex);
            }
            finally {
                _clientSession.getDisplayService().popGlassPane();
            }
        }
        else if (eventTarget.startsWith(CLASSPATH_PREFIX)) {
            try {
                // handleClasspathEvent pushes a second glass pane; this one is popped in finally
                // and the other when the request completes or fails.
                _clientSession.getDisplayService().pushGlassPane();
                handleClasspathEvent(eventName, eventTarget);
            }
            finally {
                _clientSession.getDisplayService().popGlassPane();
            }

        }
        else {
            // The server glass pane is pushed inside handleServerEvent and popped by
            // requestCompleted or requestFailed.
            handleServerEvent(eventTarget, clientEvent);
        }

        return returnVal;
    }

    /**
     * This method is used to handle all of the client side only events, they include
     * mco:// and macro:// events
     * 
     * @param target An URL of type mco:// or macro://
     */
    Object handleObjectEvent(String target, Element eventSource) throws McoException, EscapeSyntaxException {
        int beginArgList = target.indexOf("(");
        int endArgList = target.indexOf(")");
        // Despite its name, this is the first period, which must come before the first "(", which
        // in turn must come before the first ")".
        int lastDotBeforeColon = target.indexOf(".");

        if ((beginArgList == -1) || (endArgList == -1) || (lastDotBeforeColon == -1) || 
            (lastDotBeforeColon >= beginArgList) || (beginArgList >= endArgList)) {
            throw new McoException("badParameterString", new String[] {target});
        }
        return _clientSession.getArgumentParser().parseArgument(target,0,eventSource).getValue();
    }

    private Object resolveMcoArgument(String argument, Element eventSource) throws McoException, EscapeSyntaxException {
        return _clientSession.getArgumentParser().parseArgument(argument,0,eventSource).getValue();
    }

    private void handleClasspathEvent(String eventName, String eventTarget) {
        _clientSession.getDisplayService().pushGlassPane();
        _clientSession.getNetService().retrieveAndProcessAsynchronously(eventTarget, this);
    }

    private void handleServerEvent(String eventTarget, ClientEvent clientEvent) {
        String queryString = null;
        // Event data is appended as query parameters; for example "s?a=1" becomes "s?a=1&"
        // followed by the event query.
        if (eventTarget.indexOf('?') == -1) {
            // no query information simply append '?'
            queryString = eventTarget + "?" + clientEvent.getQueryString();
        }
        else if (eventTarget.endsWith("?")) {
            // has a '?' on the end already
            queryString = eventTarget + clientEvent.getQueryString();
        }
        else {
            // has a query string and needs an '&'
            queryString = eventTarget + "&" + clientEvent.getQueryString();
        }

        _clientSession.getDisplayService().pushGlassPane();

        NetServiceImpl netService = (NetServiceImpl)_clientSession.getNetService();
        HttpRequest request = netService.createHttpRequest(queryString);
        // POST is used only when the net service reports the HTTP method as compatible; otherwise
        // the request keeps its default method.
        if (netService.isHttpRequestMethodCompatible()) {
            request.setRequestMethod("POST");
        }
        netService.retrieveAndProcessAsynchronously(request, this);
    }
}
