/*
 * Exposes services obtained from a broker over HTTP, in one of two ways: it reports client port
 * class names, or it invokes a method on a service port and returns the result. init looks up the
 * broker once. service accepts only GET and POST, checks the query parameters and routes the
 * request to handlePortRequest when "port" is present, otherwise to handleWebServiceCall. A call
 * resolves a port object, reads the arguments as serialized objects from the request body, picks a
 * declared method by name and argument count, invokes it reflectively and writes the single result
 * object back. Null values cross the wire as Null instances in both directions, and every path is
 * timed with a performance meter token.
 */
package com.obnonor.server.webservices.servlet;

import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObnonorObjectInputStream;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.server.util.Token;
import com.obnonor.server.webservices.WebServiceBroker;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.webservices.Null;
import com.obnonor.webservices.WebServiceException;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ObnonorWebServicesServlet extends HttpServlet implements EncodingConstants
{
    private static final String HTTP_GET_METHOD = "GET";
    private static final String HTTP_POST_METHOD = "POST";
    /**
     * Key looked up in ResourceDictionary for the text of the 405 response.
     */
    private static final String MSG_GET_AND_POST_ONLY = "getAndPostOnly";

    /**
     * "port" and "all" act only by being present; their values are never read.
     */
    private static final String PARAM_SERVICE_NAME = "svcName";
    private static final String PARAM_SERVICE_METHOD = "method";
    private static final String PARAM_NUM_ARGS = "numArgs";
    private static final String PARAM_PORT_CLASS_NAME = "portClass";
    private static final String PARAM_PORT = "port";
    private static final String PARAM_ALL = "all";
    private static final String PARAM_ENDPOINT = "endpoint";

    /**
     * The log and the meter are static, so every servlet instance records under the same
     * "WebServicesServlet" names.
     */
    private static final Log s_log = LogFactory.getLog("WebServicesServlet");
    private static final PerformanceMeter s_meter = PerformanceMeterFactory.getPerformanceMeter("WebServicesServlet");

    /**
     * Set once in init and read by both request handlers; it stays null if the broker lookup
     * fails.
     */
    private WebServiceBroker _broker = null;

    /*
    * Initializes the servlet instance
    */
    public void init(ServletConfig config) throws ServletException
    {
        // The finally block runs super.init even when the broker lookup throws, so the config is
        // stored before the wrapped exception leaves init.
        try
        {
            _broker = ServiceManager.getWebServiceBroker();
        }
        catch (Exception e)
        {
            s_log.exception(e);
            throw new ServletException(e);
        }
        finally
        {
            super.init(config);
        }
    }

    public void service(HttpServletRequest req, HttpServletResponse res)
            throws ServletException, IOException
    {

        // This token covers the whole request. The early 405 return lies outside the try/finally,
        // so it stops the token itself.
        Token token = s_meter.start("service()");

        if (!isMethodSupported(req))
        {
            /*
            * Method not implemented - POST and GET are supported
            */
            res.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED,
                    ResourceDictionary.getMessage(MSG_GET_AND_POST_ONLY, ObnonorWebServicesServlet.class));

            // The token is renamed first, so unsupported methods are recorded under their own
            // name, which includes the HTTP method.
            token.setName(new StringBuffer("ObnonorWebServicesServlet.service() - HTTP METHOD NOT SUPPORTED: \"")
                    .append(req.getMethod()).append("\"").toString());
            s_meter.stop(token);
            return;
        }

        try
        {
            /*
            * Decide the request type - port or web service
            */
            boolean port = req.getParameter(PARAM_PORT) != null;
            boolean all = req.getParameter(PARAM_ALL) != null;
            String serviceName = req.getParameter(PARAM_SERVICE_NAME);
            String methodName = req.getParameter(PARAM_SERVICE_METHOD);
            String portClassName = req.getParameter(PARAM_PORT_CLASS_NAME);
            String numArgsParam = req.getParameter(PARAM_NUM_ARGS);
            String endpoint = req.getParameter(PARAM_ENDPOINT);

            if (serviceName == null)
            {
                throw new ServletException("Invalid WebService request");
            }

            if (!port && (methodName == null || numArgsParam == null || portClassName == null))
            {
                throw new ServletException("Invalid WebService request");
            }
            /*
            * Redirect to the appropriate handler
            */
            if (!port)
            {
                handleWebServiceCall(serviceName, portClassName, methodName, numArgsParam, endpoint, req, res);
            }
            else
            {
                handlePortRequest(serviceName, all, res);
            }
        }
        catch (WebServiceException e)
        {
            // Checked failures are logged and wrapped in ServletException; unchecked ones, such as
            // a NumberFormatException from numArgs, are not caught here.
            s_log.exception(e);
            throw new ServletException(e);
        }
        catch (IllegalAccessException e)
        {
            s_log.exception(e);
            throw new ServletException(e);
        }
        catch (ClassNotFoundException e)
        {
            s_log.exception(e);
            throw new ServletException(e);
        }
        catch (InvocationTargetException e)
        {
            s_log.exception(e);
            throw new ServletException(e);
        }
        catch (IOException e)
        {
            s_log.exception(e);
            // IOException is rethrown unchanged, as the method's throws clause allows.
            throw e;
        }
        finally
        {
            s_meter.stop(token);
        }
    }

    private boolean isMethodSupported(HttpServletRequest request)
    {
        // The comparison ignores case, so "get" and "post" are also accepted.
        return ObnonorWebServicesServlet.HTTP_GET_METHOD.equalsIgnoreCase(request.getMethod()) || ObnonorWebServicesServlet.HTTP_POST_METHOD.equalsIgnoreCase(request.getMethod());
    }

    /*
    * Write the client port class name(s) of the service as the response
    */
    private void handlePortRequest(String svcName, boolean allPorts, HttpServletResponse res)
            throws IOException, WebServiceException
    {
        Token token = s_meter.start("handlePortRequest(" + svcName + (allPorts ? ")-ALL" : ")"));

        try
        {
            if (s_log.isDebug())
            {
                s_log.debug("handlePortRequest(" + svcName + (allPorts ? ")-ALL" : ")"));
            }

            // This header is set for both branches, including the one that writes a serialized
            // String array.
            res.setHeader("Content-Type", "text/plain");

            if (allPorts)
            {
                // Each array entry is the derived client class name, or null when a port's class
                // name does not end in "ServerProxy".
                Object[] ports = _broker.getServicePorts(svcName);

                String[] names = new String[ports.length];
                for (int i = 0; i < names.length; ++i)
                {
                    names[i] = getClientPortClassName(ports[i]);
                }

                OutputStream os = res.getOutputStream();

                //use ObjectOutputStream stream to send the port names
                ObjectOutputStream oos = new ObjectOutputStream(os);
                // The client must read this body with an ObjectInputStream to recover the
                // String[].
                oos.writeObject(names);
                os.flush();
                os.close();

            }
            else
            {
                String name = getClientPortClassName(_broker.getServicePort(svcName));
                // When no client name can be derived, nothing is written and the response body is
                // empty.
                if (name != null)
                {
                    //use regular OutputStream to send the client port name
                    OutputStream os = res.getOutputStream();
                    // The bare UTF-8 bytes of the name are written, with no length prefix or
                    // terminator.
                    os.write(name.getBytes("UTF-8"));
                    os.flush();
                    os.close();
                }
            }
        }
        finally
        {
            s_meter.stop(token);
        }
    }


    /**
     * Swaps the "ServerProxy" suffix for "ClientProxy": com.x.FooServerProxy becomes
     * com.x.FooClientProxy; any other class name yields null.
     */
    private String getClientPortClassName(Object obj)
    {
        String serverProxyName = obj.getClass().getName();
        if (serverProxyName.endsWith("ServerProxy"))
        {
            String baseProxyName = serverProxyName.substring(0, serverProxyName.length() - "ServerProxy".length());
            return new StringBuffer().append(baseProxyName).append("ClientProxy").toString();
        }
        return null;
    }


    /*
    * Invoke the method on the provider and write the response
    */
    private void handleWebServiceCall(String serviceName, String portClassName,
                                      String methodName, String numArgsParam, String endpoint,
                                      HttpServletRequest req, HttpServletResponse res)
            throws IllegalAccessException, ClassNotFoundException, InvocationTargetException, WebServiceException, IOException
    {
        Token token = s_meter.start("handleWebServiceCall(" + serviceName + "-" + portClassName + "." + methodName + ")");

        try
        {
            if (s_log.isDebug())
            {
                s_log.debug("handleWebServiceCall(" + serviceName + "-" + portClassName + "." + methodName + ")");
            }

            // This content type marks the body as one Java-serialized object.
            res.setHeader("Content-Type", "application/vnd.nx-ws");

            /*
            * Parse the number of arguments
            */
            int numArgs = Integer.parseInt(numArgsParam);

            Object port = null;

            // With no endpoint parameter the broker picks the service's default endpoint.
            // Otherwise the text must parse as a URL, or the call fails with the "invalidEndpoint"
            // message key, the endpoint and the service name.
            if (endpoint == null)
            {
                //Get a port using the default endpoint for the requested service
                port = _broker.getServicePort(serviceName, portClassName);
            }
            else
            {
                //Get a port using the specified endpoint.
                try
                {
                    URL end = new URL(endpoint);
                    port = _broker.getServicePort(serviceName, portClassName, end);
                }
                catch (MalformedURLException e)
                {
                    throw new WebServiceException("invalidEndpoint", new String[]{endpoint, serviceName}, e);
                }
            }

            // The input stream is created only when arguments are expected; with numArgs of 0 the
            // read loop never runs, so the null stream is never touched. The stream is given the
            // port class's loader.
            ObnonorObjectInputStream is = null;

            /*
            * Read the arguments
            */
            if (numArgs > 0)
            {
                is = new ObnonorObjectInputStream(req.getInputStream(), port.getClass().getClassLoader());
            }

            Object[] args = new Object[numArgs];
            Class[] argTypes = new Class[numArgs];
            for (int i = 0; i < args.length; ++i)
            {
                // Arguments are read in order; argTypes records each runtime class, and getMethod
                // uses only its length.
                args[i] = is.readObject();
                argTypes[i] = args[i].getClass();
            }

            /*
            * Invoke method and return result
            */
            Method method = getMethod(serviceName, port, methodName, argTypes);
            // Null placeholders become real nulls only after the method lookup, because the lookup
            // reads their classes.
            args = convertNullArgs(args);
            Object returnValue = null;
            try
            {
                returnValue = method.invoke(port, args);
            }
            catch (InvocationTargetException e)
            {
                //a WebServiceException thrown by the service is sent to the client as the result;
                //any other exception is rethrown.
                if (e.getCause() instanceof WebServiceException)
                {
                    returnValue = e.getCause();
                }
                else
                {
                    throw e;
                }
            }
            // A void or null result is sent as a Null instance, matching how null arguments arrive
            // from the client.
            if (returnValue == null)
            {
                returnValue = new Null();
            }

            // Exactly one object is written per call, and closing the stream ends the response.
            ObjectOutputStream os = new ObjectOutputStream(res.getOutputStream());
            os.writeObject(returnValue);
            os.flush();
            os.close();

        }
        finally
        {
            s_meter.stop(token);
        }

    }

    /**
     * Converts any instances of {@link Null} to null.  Otherwise, passes the parameter through to the caller.
     */
    private Object[] convertNullArgs(Object[] args)
    {
        // The input array is left unchanged; for example, [Null, "a"] yields a new array [null,
        // "a"].
        Object[] newArgs = new Object[args.length];

        //replace any occurrences of Null with null

        for (int i = 0; i < args.length; ++i)
        {

            newArgs[i] = args[i];
            if (args[i] instanceof Null)
            {
                newArgs[i] = null;
            }
        }
        return newArgs;
    }

    /*
    * Return the method to be invoked. There is no overload handling, the
    * first method with the same number of arguments is invoked.
    */
    private Method getMethod(String serviceName, Object port, String methodName, Class[] argTypes)
            throws WebServiceException
    {
        // getDeclaredMethods returns only the methods declared on the port's own class, of any
        // access, in no guaranteed order. A non-public match fails at invoke with
        // IllegalAccessException, which service wraps.
        Method[] methods = port.getClass().getDeclaredMethods();

        /*
        * Find the method with the same number of arguments
        */
        for (int i = 0; i < methods.length; ++i)
        {
            Method current = methods[i];
            if (methodName.equals(current.getName()) && (current.getParameterTypes().length == argTypes.length))
            {
                return current;
            }
        }

        // Reported with the "methodNotFound" message key, the service name and the method name.
        throw new WebServiceException("methodNotFound", new String[]{serviceName, methodName});
    }
}
