package com.obnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.DesktopClientOnlineIT;
import com.obnonor.client.form.FormRequest;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.client.launcher.DefaultJvmDetector;
import com.obnonor.client.net.HttpClient;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.cache.Application;
import com.obnonor.client.netservice.HttpRequest;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.client.storageservice.FileStore;
import com.obnonor.messaging.MessageListener;
import com.obnonor.server.ServerTestSupport;
import com.obnonor.stubs.AppletHost;
import com.obnonor.xml.Element;

import java.awt.EventQueue;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Print and messaging in the browser client (DefaultJvmDetector in the AppletHost
 * stand-in for a browser) against the packaged server (ServerTestSupport). Needs a display.
 */
public class ClientServicesIT {
    /**
     * Static because all tests share one server, browser and session, set up once in start.
     */
    private static ServerTestSupport s_server;
    private static Browser s_browser;
    private static ClientSessionImpl s_session;

    /** The browser stand-in, keeping the documents the client asks it to show. */
    static class Browser extends AppletHost {
        final Vector shown = new Vector();
        Browser(URL documentBase, Hashtable params) { super(documentBase, params); }
        /**
         * Records the URL in call order instead of opening it, so a test can fetch it itself.
         */
        public void showDocument(URL url, String target) { shown.addElement(url); }
    }

    @BeforeClass
    public static void start() throws Exception {
        s_server = new ServerTestSupport();
        Hashtable params = new Hashtable();
        params.put("appcontext", "/obnonor");
        params.put("initialPage", "index.xml");
        s_browser = new Browser(new URL(s_server.url("/index.html")), params);
        // A one-element array lets the anonymous thread hand the applet back, since a captured
        // local must be final.
        final DefaultJvmDetector[] applet = new DefaultJvmDetector[1];
        // The browser's start waits until the license alert is closed.
        Thread browser = new Thread() {
            public void run() {
                // If start throws, the thread ends with the wrapped exception and applet[0] stays
                // null, so the cast chain below fails.
                try { applet[0] = (DefaultJvmDetector) s_browser.start(); } catch (Exception e) { throw new RuntimeException(e); }
            }
        };
        browser.start();
        // The alert is closed from this thread while the browser thread is blocked in start; join
        // then waits for start to return.
        DesktopClientOnlineIT.close("invalid license");
        browser.join();
        s_session = (ClientSessionImpl) ((ClientPanel) applet[0].getClientPanel()).getClientSession();
        assertNotNull(PermissionedClientTest.shown(s_session, "greeting"));
    }

    @AfterClass
    public static void stop() throws Exception {
        // The browser goes first so the client stops while the server is still up.
        s_browser.stop();
        s_server.stop();
    }

    /**
     * Copies the whole stream in 4096-byte chunks until read returns -1.
     */
    private static byte[] read(URL url) throws Exception {
        InputStream in = url.openStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; )
            out.write(buffer, 0, n);
        in.close();
        return out.toByteArray();
    }

    /** The print service has the server's print servlet make a PDF of an element and shows it. */
    /** Forms: the page's formRequest, found in the session's formRequest container, round-trips. */
    @Test
    public void formRequestRoundTrip() throws Exception {
        FormRequest form = (FormRequest) s_session.getContainer("formRequest").get("greetForm");
        // The single argument goes to the form; the test passes once a "hello" component is shown.
        form.retrieveAndProcess(new Object[] {"Ada"});
        assertNotNull(PermissionedClientTest.shown(s_session, "hello"));
    }

    @Test
    public void printElementAsPdf() throws Exception {
        Element root = s_session.getDocumentRegistry().findDocument("nxml").getElementById("root");
        s_session.getPrintService().printElement(root, "pdf");
        // Exactly one shown document assumes no other test in this class makes the shared browser
        // show one.
        assertEquals(1, s_browser.shown.size());
        byte[] pdf = read((URL) s_browser.shown.elementAt(0));
        // ISO-8859-1 maps each byte to one char, so the first four bytes compare directly with the
        // "%PDF" header a PDF file starts with.
        assertEquals("%PDF", new String(pdf, 0, 4, "ISO-8859-1"));
    }

    /** A subscriber gets, through the push connection, what the session publishes on its topic. */
    @Test
    public void publishedMessageReachesSubscriber() throws Exception {
        final Vector received = new Vector();
        // The push connection is opened before subscribing so the published message has a channel
        // to come back on.
        s_session.getNetService().openPushConnection();
        s_session.getNetService().subscribe("news", new MessageListener() {
            public void onMessage(String topic, String data) { received.addElement(topic + ": " + data); }
        });
        s_session.getNetService().publish("news", "hello push");
        for (int i = 0; i < 200 && received.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("[news: hello push]", received.toString());
        // Unsubscribing and closing leave the shared session without this test's listener or
        // connection.
        s_session.getNetService().unsubscribe("news");
        s_session.getNetService().closePushConnection();
    }

    /** A page's events subscribe the page's listener mco to a topic and publish on it. */
    @Test
    public void pageEventsSubscribeListenerMco() throws Exception {
        final Vector received = new Vector();
        s_session.getMcoContainer().put("inbox", new MessageListener() {
            public void onMessage(String topic, String data) { received.addElement(topic + ": " + data); }
        });
        s_session.getNetService().openPushConnection();
        final Element root = s_session.getDocumentRegistry().findDocument("nxml").getElementById("root");
        // invokeAndWait runs both actions on the AWT event thread and blocks until they finish.
        // Subscribe is fired before publish so the listener is in place when the message is sent.
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                s_session.getEventHandler().fireEvent("onCommand", "mco://NetService.subscribe('page', mco://inbox)", root, new ClientEvent(root));
                s_session.getEventHandler().fireEvent("onCommand", "mco://NetService.publish('page', 'hello page')", root, new ClientEvent(root));
            }
        });
        for (int i = 0; i < 200 && received.isEmpty(); i++)
            Thread.sleep(50);
        assertEquals("[page: hello page]", received.toString());
        s_session.getNetService().unsubscribe("page");
        s_session.getNetService().closePushConnection();
    }

    /** With no push connection, polling (the server's default 5 s interval) brings what another session publishes. */
    @Test
    public void pollingBringsPublishedMessage() throws Exception {
        final Vector received = new Vector();
        // Polling is used here instead of a push connection.
        s_session.getNetService().startPolling();
        s_session.getNetService().subscribe("weather", new MessageListener() {
            public void onMessage(String topic, String data) { received.addElement(topic + ": " + data); }
        });
        s_server.createSession(null);
        s_server.post("<csp:message topic=\"weather\" encoding=\"UTF8\">rain</csp:message>", "");
        // Waits at most 300 × 50 ms = 15 s, which covers three of the server's 5 s polling
        // intervals.
        for (int i = 0; i < 300 && received.isEmpty(); i++)
            Thread.sleep(50);
        // Polling stops before the assertion, so a failed check does not leave it running.
        s_session.getNetService().stopPolling();
        assertEquals("[weather: rain]", received.toString());
        s_session.getNetService().unsubscribe("weather");
    }

    /** Storage: the HTTP cache client keeps a response in the in-memory file store and serves it from there on a 304. */
    @Test
    public void cacheClientStoresAndReadsBack() throws Exception {
        String url = s_server.url("/index.xml");
        HttpClient client = HttpFactory.newCacheClientInstance();
        HttpRequest request = HttpFactory.newRequestInstance();
        request.setUri(url);
        byte[] first = client.get(request).getContent();
        // A new Application's resource manager gives the temporary-internet-files store; the check
        // expects it to hold the entry the client just cached for this URL.
        FileStore store = new Application().getResourceManager().getTemporaryInternetFiles();
        assertTrue(store.contains(url));
        // A fresh request is built for the second get. The caller is expected to see code 200 and
        // the same body as the first response.
        request = HttpFactory.newRequestInstance();
        request.setUri(url);
        HttpResponse second = client.get(request);
        assertEquals(200, second.getResponseCode());
        assertEquals(new String(first, "UTF-8"), new String(second.getContent(), "UTF-8"));
    }
}
