package com.obnonor.server;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Starts the packaged server web app (target/obnonor-server.war, or the file named by the system
 * property obnonor.war) in an embedded Jetty on 127.0.0.1, at context /obnonor, and speaks the
 * client/server protocol to it over HTTP. An X-Forwarded-For header stands in for a client on
 * another machine.
 */
public class ServerTestSupport
{
    private final Server _server;
    private String _cookie = null;
    private String _sessionId = null;

    public ServerTestSupport() throws Exception
    {
        this(null, 0);
    }

    /** Also applies a Jetty override descriptor (web.xml additions) and, other than 0, an HTTP session timeout in seconds. */
    public ServerTestSupport(String overrideDescriptor, int sessionTimeoutSeconds) throws Exception
    {
        _server = new Server();
        HttpConfiguration config = new HttpConfiguration();
        config.addCustomizer(new ForwardedRequestCustomizer());
        ServerConnector connector = new ServerConnector(_server, new HttpConnectionFactory(config));
        connector.setHost("127.0.0.1");
        _server.addConnector(connector);
        WebAppContext webapp = new WebAppContext(System.getProperty("obnonor.war", "target/obnonor-server.war"), "/obnonor");
        // The web app must see only its own classes: the test class path also holds the client's.
        webapp.addServerClass("com.obnonor.");
        webapp.addServerClass("unnamed.");
        webapp.setThrowUnavailableOnStartupException(true);
        if (overrideDescriptor != null) {
            webapp.addOverrideDescriptor(overrideDescriptor);
        }
        _server.setHandler(webapp);
        _server.start();
        if (sessionTimeoutSeconds != 0) {
            webapp.getSessionHandler().setMaxInactiveInterval(sessionTimeoutSeconds);
        }
    }

    public void stop() throws Exception
    {
        _server.stop();
    }

    /** The web app's class loader: the classes the server created, as the container loaded them. */
    public ClassLoader getWebAppClassLoader()
    {
        return ((WebAppContext) _server.getHandler()).getClassLoader();
    }

    public String url(String path)
    {
        return "http://127.0.0.1:" + ((ServerConnector) _server.getConnectors()[0]).getLocalPort() + "/obnonor" + path;
    }

    /** Starts a new session from this client (client-info as the client sends it); returns the reply. */
    public Reply createSession(String forwardedFor) throws IOException
    {
        _cookie = null;
        _sessionId = null;
        Reply r = post("<csp:create-session><client-info><client-version>1.0.0.1</client-version>"
            + "<user-agent>test</user-agent><screen-size>800,600</screen-size><locale>en,US,</locale>"
            + "</client-info></csp:create-session>", "", forwardedFor);
        String start = "<protocol sessionId=\"";
        int i = r.body.indexOf(start);
        if (i != -1) {
            _sessionId = r.body.substring(i + start.length(), r.body.indexOf('"', i + start.length()));
        }
        return r;
    }

    public String getSessionId()
    {
        return _sessionId;
    }

    /** Sends a command list (the csp: children) as part 1 and content as part 2 to /Nexel; returns the reply. */
    public Reply post(String commands, String content) throws IOException
    {
        return post(commands, content, null);
    }

    private Reply post(String commands, String content, String forwardedFor) throws IOException
    {
        String protocol = "<csp:command-list" + (_sessionId == null ? "" : " sessionId=\"" + _sessionId + "\"")
            + " xmlns:csp=\"http://obnonor.com/protocol\">" + commands + "</csp:command-list>";
        return postRaw("multipart/mixed; boundary=B0UND", part(protocol) + part(content) + "--B0UND--\r\n", forwardedFor);
    }

    public static String part(String body) throws IOException
    {
        return "--B0UND\r\nContent-Type: text/xml\r\nContent-Length: " + body.getBytes("UTF-8").length + "\r\n\r\n" + body + "\r\n";
    }

    public Reply postRaw(String contentType, String body, String forwardedFor) throws IOException
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url("/Nexel")).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", contentType);
        if (_cookie != null) {
            c.setRequestProperty("Cookie", _cookie);
        }
        if (forwardedFor != null) {
            c.setRequestProperty("X-Forwarded-For", forwardedFor);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        String setCookie = c.getHeaderField("Set-Cookie");
        if (setCookie != null && setCookie.startsWith("obnonor-ServerSessionId=")) {
            _cookie = setCookie.split(";")[0];
        }
        return new Reply(c.getResponseCode(), read(c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()));
    }

    public static String read(InputStream in) throws IOException
    {
        if (in == null) {
            return "";
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1;) {
            b.write(buf, 0, n);
        }
        in.close();
        return b.toString("UTF-8");
    }

    public static class Reply
    {
        public final int status;
        public final String body;

        Reply(int status, String body)
        {
            this.status = status;
            this.body = body;
        }

        public String toString()
        {
            return status + " " + body;
        }
    }
}
