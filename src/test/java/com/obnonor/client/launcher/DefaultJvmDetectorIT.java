/*
 * Runs the applet client inside AppletHost against the web app served by ServerTestSupport, with
 * the applet parameters passed in a Hashtable. The host's start runs on its own thread; the test
 * closes the license alert with DesktopClientOnlineIT.close and then joins that thread. It then
 * checks the server's greeting, that the client panel sits directly in the applet, and a button's
 * round trip, using PermissionedClientTest's helpers.
 */
package com.obnonor.client.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.desktop.DesktopClientOnlineIT;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.server.ServerTestSupport;
import com.obnonor.stubs.AppletHost;

import java.awt.EventQueue;
import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;

/**
 * The applet client (DefaultJvmDetector) in the browser stand-in, against the packaged server
 * web app: the server's page and an event round trip. Runs after package; needs a display.
 */
public class DefaultJvmDetectorIT {

    @Test
    public void appletShowsTheServerPageAndItsEventChangesIt() throws Exception {
        ServerTestSupport server = new ServerTestSupport();
        Hashtable params = new Hashtable();
        params.put("appcontext", "/obnonor");
        params.put("initialPage", "index.xml");
        final AppletHost host = new AppletHost(new URL(server.url("/index.html")), params);
        // A one-element array lets the anonymous thread hand the started applet back to the test.
        final DefaultJvmDetector[] applet = new DefaultJvmDetector[1];
        // The browser's start waits until the license alert is closed.
        Thread browser = new Thread() {
            public void run() {
                // A failed start is rethrown unchecked and ends the thread; applet[0] then stays
                // null.
                try { applet[0] = (DefaultJvmDetector) host.start(); } catch (Exception e) { throw new RuntimeException(e); }
            }
        };
        browser.start();
        DesktopClientOnlineIT.close("invalid license");
        // join makes sure the thread's write of applet[0] is finished and visible here before it
        // is read.
        browser.join();
        try {
            ClientPanel panel = (ClientPanel) applet[0].getClientPanel();
            ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
            assertEquals("Hello from the Obnonor server", ((NRichLabel) PermissionedClientTest.shown(session, "greeting")).getText());
            assertSame(applet[0], panel.getParent());
            final NButton greet = (NButton) PermissionedClientTest.shown(session, "greet");
            EventQueue.invokeAndWait(new Runnable() { public void run() { greet.emulateClick(); } });
            assertEquals("Hello, the page changed", ((NRichLabel) PermissionedClientTest.shown(session, "hello")).getText());
        } finally {
            // The applet host is stopped before the server it talks to.
            host.stop();
            server.stop();
        }
    }
}
