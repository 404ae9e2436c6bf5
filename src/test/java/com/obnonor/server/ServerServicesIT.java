package com.obnonor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;

/**
 * The server's services over HTTP on 127.0.0.1 against
 * the packaged war. Cross-application configuration layers (the Obnonor.conf.* files) add a client
 * class directory and log consumers (file and email to GreenMail on 127.0.0.1). The war is copied
 * as a deployer would fill it: WEB-INF/obnonor-webservices.xml names a web service that Axis's own
 * server answers on 127.0.0.1.
 */
public class ServerServicesIT
{
    private static final String[] LAYERS = {
        "Obnonor.conf.server.xml", "Obnonor.conf.client.xml", "printing.xslfo.ttl"
    };

    private static ServerTestSupport s_server;
    private static GreenMail s_smtp;
    private static File s_dir;
    private static SimpleAxisServer s_axis;
    private static String s_war;
    private static String s_endpoint;

    @BeforeClass
    public static void start() throws Exception
    {
        s_dir = Files.createTempDirectory("obnonor-services").toFile();
        s_smtp = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        s_smtp.start();
        int smtpPort = s_smtp.getSmtp().getPort();
        s_smtp.setUser("auth-log@localhost", "logger", "secret");

        File classes = new File(s_dir, "client-classes");
        write(new File(classes, "com/example/hello.txt"), "hello from the client class path");
        write(new File(s_dir, "server.xml"),
            "<server><log-configuration default-log-level=\"info\"><consumers>"
            + "<consumer class=\"com.obnonor.common.log.FileLogConsumer\"><filename>" + new File(s_dir, "server.log") + "</filename></consumer>"
            + "<consumer class=\"com.obnonor.server.log.EmailLogConsumer\"><mail-host>127.0.0.1</mail-host>"
            + "<recipient>admin@localhost</recipient><mail-level>info</mail-level>"
            + "<properties><property name=\"mail.transport.protocol\" value=\"smtp\"/>"
            + "<property name=\"mail.smtp.port\" value=\"" + smtpPort + "\"/></properties></consumer>"
            + "<consumer class=\"com.obnonor.server.log.EmailLogConsumer\"><mail-host>127.0.0.1</mail-host><recipient>admin@localhost</recipient>"
            + "<from-address>auth-log@localhost</from-address><mail-username>logger</mail-username><mail-password>secret</mail-password>"
            + "<mail-level>info</mail-level><properties><property name=\"mail.transport.protocol\" value=\"smtp\"/><property name=\"mail.smtp.auth\" value=\"true\"/>"
            + "<property name=\"mail.smtp.port\" value=\"" + smtpPort + "\"/></properties></consumer>"
            + "<consumer class=\"com.obnonor.server.log.WebApplicationLogConsumer\"/>"
            + "</consumers></log-configuration></server>");
        write(new File(s_dir, "client.xml"),
            "<client-app><client-classpath><directory url=\"" + classes.toURI() + "\"/></client-classpath></client-app>");
        System.setProperty(LAYERS[0], new File(s_dir, "server.xml").getPath());
        System.setProperty(LAYERS[1], new File(s_dir, "client.xml").getPath());
        System.setProperty(LAYERS[2], "2 sec");

        s_axis = new SimpleAxisServer();
        s_axis.setMyConfig(new XMLStringProvider("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
            + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\"><transport name=\"http\"><requestFlow>"
            + "<handler type=\"java:org.apache.axis.handlers.http.URLMapper\"/></requestFlow></transport>"
            + "<service name=\"Echo\" provider=\"java:RPC\"><parameter name=\"className\" value=\"" + EchoService.class.getName() + "\"/>"
            + "<parameter name=\"allowedMethods\" value=\"echo add\"/></service></deployment>"));
        s_axis.setServerSocket(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        s_axis.start(true);
        s_endpoint = "http://127.0.0.1:" + s_axis.getServerSocket().getLocalPort() + "/axis/services/Echo";
        s_war = System.getProperty("obnonor.war");
        File war = new File(s_dir, "obnonor-server.war");
        copyWar(new File(s_war == null ? "target/obnonor-server.war" : s_war), war,
            "<web-services xmlns:ws=\"http://obnonor.com/webservices\"><ws:web-service name=\"echo\" wsdlUrl=\"" + s_endpoint + "?wsdl\"/></web-services>");
        System.setProperty("obnonor.war", war.getPath());

        s_server = new ServerTestSupport();
    }

    /** Copies the war, adding WEB-INF/obnonor-webservices.xml. */
    private static void copyWar(File from, File to, String webServices) throws Exception
    {
        try (ZipFile in = new ZipFile(from); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(to))) {
            for (Enumeration e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("WEB-INF/obnonor-webservices.xml"));
            out.write(webServices.getBytes("UTF-8"));
        }
    }

    @AfterClass
    public static void stop() throws Exception
    {
        for (int i = 0; i < LAYERS.length; i++) {
            System.clearProperty(LAYERS[i]);
        }
        if (s_war == null) {
            System.clearProperty("obnonor.war");
        } else {
            System.setProperty("obnonor.war", s_war);
        }
        if (s_server != null) {
            s_server.stop();
        }
        s_smtp.stop();
        s_axis.stop();
    }

    private static void write(File f, String text) throws Exception
    {
        f.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes("UTF-8"));
        }
    }

    private static HttpURLConnection get(String path) throws Exception
    {
        return (HttpURLConnection) new URL(s_server.url(path)).openConnection();
    }

    private static HttpURLConnection print(String query, String nxml) throws Exception
    {
        HttpURLConnection c = get("/ObnonorPrintServlet?" + query);
        if (nxml != null) {
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            try (OutputStream out = c.getOutputStream()) {
                out.write(nxml.getBytes("UTF-8"));
            }
        }
        return c;
    }

    /** NXML -> main.xsl -> XSL-FO -> PDF, fetched by id, gone after its time to live. */
    @Test
    public void printedDocumentIsServedUntilItExpires() throws Exception
    {
        assertEquals(200, print("createDoc=true&docId=doc1&docFormat=pdf", "<panel><label text=\"Hello print\"/></panel>").getResponseCode());
        HttpURLConnection c = print("getDoc=true&docId=doc1&docFormat=pdf", null);
        assertEquals(200, c.getResponseCode());
        assertEquals("application/pdf", c.getContentType());
        assertTrue(ServerTestSupport.read(c.getInputStream()).startsWith("%PDF"));

        Thread.sleep(3000);
        assertEquals(500, print("getDoc=true&docId=doc1&docFormat=pdf", null).getResponseCode());
    }

    /** Error path: an unknown print document. */
    @Test
    public void unknownPrintDocumentIsAnError() throws Exception
    {
        assertEquals(500, print("getDoc=true&docId=no-such-doc&docFormat=pdf", null).getResponseCode());
    }

    /** A client resource, gzipped for a client that accepts it, then 304 when unchanged. */
    @Test
    public void clientClassLoaderServesGzippedAndNotModified() throws Exception
    {
        HttpURLConnection c = get("/ClientClassLoader/com/example/hello.txt");
        c.setRequestProperty("Accept-Encoding", "gzip");
        assertEquals(200, c.getResponseCode());
        assertEquals("gzip", c.getHeaderField("Content-Encoding"));
        assertEquals("hello from the client class path", ServerTestSupport.read(new GZIPInputStream(c.getInputStream())));

        HttpURLConnection again = get("/ClientClassLoader/com/example/hello.txt");
        again.setIfModifiedSince(c.getLastModified());
        assertEquals(304, again.getResponseCode());

        assertEquals(404, get("/ClientClassLoader/com/example/Missing.class").getResponseCode());
    }

    /** The desktop client's install manifest, from the web app's desktop deployment file. */
    @Test
    public void desktopManifestListsTheDeployment() throws Exception
    {
        HttpURLConnection c = get("/DesktopManifestServlet");
        assertEquals(200, c.getResponseCode());
        String manifest = ServerTestSupport.read(c.getInputStream());
        assertTrue(manifest, manifest.startsWith("<desktopClientManifest majorVersion="));
        assertTrue(manifest, manifest.matches("(?s).*<configuration url=\"[^\"]+\" path=\"/WEB-INF/obnonor-desktop-client.xml\" lastModified=\"[1-9][0-9]*\"/>.*"));
    }

    /** The configured log consumers get the server's start message: a file and an email. */
    @Test
    public void logConsumersWriteFileAndSendEmail() throws Exception
    {
        assertTrue(s_smtp.waitForIncomingEmail(10000, 1));
        MimeMessage mail = s_smtp.getReceivedMessages()[0];
        assertEquals("admin@localhost", mail.getAllRecipients()[0].toString());
        // the consumer that logs in to the mail server with its user name and password sends too
        boolean authenticated = false;
        for (int i = 0; i < 100 && !authenticated; i++) {
            Thread.sleep(100);
            for (MimeMessage m : s_smtp.getReceivedMessages()) {
                authenticated |= m.getFrom()[0].toString().contains("auth-log@localhost");
            }
        }
        assertTrue(authenticated);

        String log = new String(Files.readAllBytes(new File(s_dir, "server.log").toPath()), "UTF-8");
        assertTrue(log, log.contains("started."));
    }

    /** The generated client proxy class of a configured service, and a server-side call to its endpoint. */
    @Test
    public void webServiceProxyAndServerSideCall() throws Exception
    {
        HttpURLConnection c = get("/ObnonorWebServices?svcName=echo&port=true");
        assertEquals(200, c.getResponseCode());
        String proxyClass = ServerTestSupport.read(c.getInputStream()).trim();
        assertTrue(proxyClass, proxyClass.endsWith(".EchoServiceClientProxy"));

        HttpURLConnection call = callEcho(proxyClass, "echo", "hello");
        assertEquals(200, call.getResponseCode());
        assertEquals("echo:hello", new ObjectInputStream(call.getInputStream()).readObject());
    }

    /** A method of primitive parameters and result gets its proxies too. */
    @Test
    public void webServiceMethodOfPrimitivesIsCalled() throws Exception
    {
        String proxyClass = ServerTestSupport.read(get("/ObnonorWebServices?svcName=echo&port=true").getInputStream()).trim();
        assertEquals(5, new ObjectInputStream(callEcho(proxyClass, "add", 2, 3).getInputStream()).readObject());
    }

    /** Posts a call of the echo service's method through the proxy, its arguments serialized as the client proxy sends them. */
    private static HttpURLConnection callEcho(String proxyClass, String method, Object... args) throws Exception
    {
        HttpURLConnection call = get("/ObnonorWebServices?svcName=echo&portClass=" + proxyClass.replace("ClientProxy", "")
            + "&method=" + method + "&numArgs=" + args.length + "&endpoint=" + s_endpoint);
        call.setRequestMethod("POST");
        call.setDoOutput(true);
        call.setRequestProperty("Content-Type", "application/octet-stream");
        try (ObjectOutputStream out = new ObjectOutputStream(call.getOutputStream())) {
            for (Object arg : args) {
                out.writeObject(arg);
            }
        }
        return call;
    }

    /** Error path: an unknown web service. */
    @Test
    public void unknownWebServiceIsAnError() throws Exception
    {
        assertEquals(500, get("/ObnonorWebServices?svcName=no-such-service&port=true").getResponseCode());
    }

    /** Subscribe, publish through a push connection, close it, unsubscribe. */
    @Test
    public void publishedMessageReachesSubscriberThroughPushConnection() throws Exception
    {
        ServerTestSupport client = s_server;
        client.createSession(null);
        assertEquals(200, client.post("<csp:subscribe topic=\"news\"/>", "").status);

        HttpURLConnection push = get("/Nexel");
        push.setRequestMethod("POST");
        push.setDoOutput(true);
        push.setRequestProperty("Content-Type", "multipart/mixed; boundary=B0UND");
        push.setRequestProperty("Cookie", "obnonor-ServerSessionId=" + client.getSessionId());
        String open = "<csp:command-list sessionId=\"" + client.getSessionId() + "\" xmlns:csp=\"http://obnonor.com/protocol\">"
            + "<csp:open-push-connection/></csp:command-list>";
        try (OutputStream out = push.getOutputStream()) {
            out.write((ServerTestSupport.part(open) + ServerTestSupport.part("") + "--B0UND--\r\n").getBytes("UTF-8"));
        }
        assertEquals(200, push.getResponseCode());
        final InputStream in = push.getInputStream();
        final ByteArrayOutputStream pushed = new ByteArrayOutputStream();
        Thread reader = new Thread() {
            public void run() {
                try {
                    for (int b; (b = in.read()) != -1;) {
                        synchronized (pushed) {
                            pushed.write(b);
                        }
                    }
                } catch (Exception e) {
                    // the connection ends
                }
            }
        };
        reader.start();

        assertEquals(200, client.post("<csp:message topic=\"news\" encoding=\"UTF8\">hello push</csp:message>", "").status);
        String expected = "<csp:message topic=\"news\" encoding=\"UTF8\"><![CDATA[hello push]]></csp:message>";
        for (int i = 0; i < 50 && !pushed.toString("UTF-8").contains(expected); i++) {
            Thread.sleep(100);
        }
        assertTrue(pushed.toString("UTF-8"), pushed.toString("UTF-8").contains(expected));

        assertEquals(200, client.post("<csp:close-push-connection/>", "").status);
        reader.join(10000);
        assertTrue(!reader.isAlive());

        client.post("<csp:unsubscribe topic=\"news\"/>", "");
        client.post("<csp:message topic=\"news\" encoding=\"UTF8\">after unsubscribe</csp:message>", "");
        Thread.sleep(500);
        String reply = client.post("<csp:ping/>", "").body;
        assertTrue(reply, reply.contains("ping-reply") && !reply.contains("after unsubscribe"));
    }

    /** A serialized message of a JDK value type is published; one of a class outside the allowed ones is refused. */
    @Test
    public void serializedMessageOfAnUnlistedClassIsRefused() throws Exception
    {
        s_server.createSession(null);
        assertEquals(200, s_server.post(serializedMessage(new java.util.Date(0)), "").status);
        assertEquals(500, s_server.post(serializedMessage(new java.awt.Point(1, 2)), "").status);
    }

    private static String serializedMessage(Object message) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(message);
        }
        return "<csp:message topic=\"news\" encoding=\"SERIALIZABLE\">"
            + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "</csp:message>";
    }

    /** Error path: a topic the messaging service rejects. */
    @Test
    public void invalidTopicIsRejected() throws Exception
    {
        s_server.createSession(null);
        assertEquals(500, s_server.post("<csp:subscribe topic=\"news.*.today\"/>", "").status);
    }

    /** The licensing service's status report and the performance meters of the started server. */
    @Test
    public void licensingReportAndPerformanceMeters() throws Exception
    {
        ClassLoader server = s_server.getWebAppClassLoader();
        Object licensing = Class.forName("com.obnonor.server.services.ServiceManager", true, server)
            .getMethod("getServiceByInterface", Class.class)
            .invoke(null, Class.forName("com.obnonor.server.licensing.LicensingService", true, server));
        String report = (String) licensing.getClass().getMethod("getStatusReport").invoke(licensing);
        assertTrue(report, report.contains("Session Limit:\t0") && report.contains("Clustering:\tfalse"));

        String meters = (String) Class.forName("com.obnonor.server.util.PerformanceMeterImpl", true, server)
            .getMethod("getReportForAllInstances").invoke(null);
        assertTrue(meters, meters.contains("MessagingService") && meters.contains("start()"));
    }

    /**
     * ClientRequestProfilingFilter mapped by an override descriptor (as the README shows):
     * when an HTTP session times out, its requests are written to the configured folder.
     */
    @Test
    public void profilingFilterWritesTimedOutSessionToFolder() throws Exception
    {
        File folder = new File(s_dir, "profiles");
        folder.mkdirs();
        String filter = "com.obnonor.server.servlet.ClientRequestProfilingFilter";
        write(new File(s_dir, "profiling-web.xml"), "<web-app xmlns=\"http://xmlns.jcp.org/xml/ns/javaee\" version=\"3.1\">"
            + "<filter><filter-name>profiling</filter-name><filter-class>" + filter + "</filter-class><init-param>"
            + "<param-name>outputFolder</param-name><param-value>" + folder + "</param-value></init-param></filter>"
            + "<filter-mapping><filter-name>profiling</filter-name><url-pattern>/*</url-pattern></filter-mapping>"
            + "<listener><listener-class>" + filter + "</listener-class></listener></web-app>");
        ServerTestSupport server = new ServerTestSupport(new File(s_dir, "profiling-web.xml").getPath(), 1);
        CookieHandler.setDefault(new CookieManager());
        try {
            server.createSession(null);
            Thread.sleep(200);
            // a second request of the session records the time since the first one started
            new URL(server.url("/Nexel/Ping")).openConnection().getInputStream().close();
            Thread.sleep(2000);
            // the next request with the timed-out session's cookie makes Jetty end the session
            new URL(server.url("/Nexel/Ping")).openConnection().getInputStream().close();
            // the file is written on a pool thread: wait until it is there and complete
            String xml = "";
            for (int i = 0; i < 50 && !xml.contains("/obnonor/Nexel"); i++) {
                Thread.sleep(100);
                File[] files = folder.listFiles();
                xml = files.length == 0 ? "" : new String(Files.readAllBytes(files[0].toPath()), "UTF-8");
            }
            assertEquals(1, folder.list().length);
            assertTrue(xml, xml.contains("/obnonor/Nexel"));
            assertTrue(xml, xml.matches("(?s).*<startTimeIntervalInMilliSeconds>[1-9].*"));
        } finally {
            CookieHandler.setDefault(null);
            server.stop();
        }
    }

    /** A server macro (ServerMacroHandler) defined and called through csp:updates; an undefined one is an error. */
    @Test
    public void serverMacroDefinedAndCalledThroughUpdates() throws Exception
    {
        String m = " xmlns:m=\"http://obnonor.com/macro\"";
        String xu = "<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\"doc\">";
        String check = "<csp:updates>" + xu + "<xu:remove-element select=\"/document/item[. = 'b']\" mustExist=\"true\"/></xu:modifications></csp:updates>";
        s_server.createSession(null);
        s_server.post("<csp:register-document name=\"doc\" location=\"both\"><![CDATA[<document><item>a</item></document>]]></csp:register-document>", "");
        assertEquals(200, s_server.post("<csp:updates><m:macro name=\"add\"" + m + ">" + xu
            + "<xu:append select=\"/document\"><item>{0}</item></xu:append></xu:modifications></m:macro></csp:updates>", "").status);
        assertEquals(500, s_server.post(check, "").status);
        assertEquals(200, s_server.post("<csp:updates><m:macroCall name=\"add\"" + m + "><m:parameter value=\"b\"/></m:macroCall></csp:updates>", "").status);
        assertEquals(200, s_server.post(check, "").status);
        assertEquals(500, s_server.post("<csp:updates><m:macroCall name=\"none\"" + m + "/></csp:updates>", "").status);
    }
}
