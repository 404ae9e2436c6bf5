/*
 * Starts the packaged server web app in an embedded Jetty server on a free loopback port, launches
 * the desktop client against it on a background thread, and drives it through the dialogs it
 * shows. The public close helper, which the applet test also uses, polls every window for a
 * showing dialog whose contents hold a given text and closes it. The test closes the license alert
 * and then the connection notice before it looks for the client panel. After checking the
 * installed files, the session id, the server's greeting and a button's round trip, it stops the
 * server, waits for the disconnect notice, restarts on the same port and waits for the reconnect
 * notice.
 */
package com.obnonor.client.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NRichLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JOptionPane;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/**
 * The desktop client (010's PermissionedClient) against the packaged server web app
 * (target/obnonor-server.war, unlicensed) on 127.0.0.1: install, session with the invalid-license
 * alert, the server's page, an event round trip, and the connect/disconnect notices. Runs after
 * package; needs a display.
 */
public class DesktopClientOnlineIT {

    private static Server startServer(int port) throws Exception {
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        WebAppContext webapp = new WebAppContext("target/obnonor-server.war", "/obnonor");
        // The web app must see only its own classes: the test class path also holds the client's.
        webapp.addServerClass("com.obnonor.");
        webapp.addServerClass("unnamed.");
        // Makes a web app that fails to start throw from server.start() instead of staying
        // unavailable, so a broken war fails the test at once.
        webapp.setThrowUnavailableOnStartupException(true);
        server.setHandler(webapp);
        server.start();
        return server;
    }

    /** Waits for a shown dialog holding <code>text</code> and closes it as its window's close box does. */
    public static void close(String text) throws Exception {
        // Up to 400 rounds with 50 ms sleeps, about 20 s, before the assertion fails.
        for (int i = 0; i < 400; i++) {
            Window[] windows = Window.getWindows();
            for (int w = 0; w < windows.length; w++) {
                if (windows[w] instanceof Dialog && windows[w].isShowing() && holds(windows[w], text)) {
                    final Window dialog = windows[w];
                    // invokeLater returns at once, so this thread never waits on a modal dialog;
                    // the window then gets on the event dispatch thread the same WINDOW_CLOSING
                    // event its close box would send.
                    EventQueue.invokeLater(new Runnable() {
                        public void run() { dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)); }
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no dialog says " + text);
    }

    /**
     * Depth-first search of the component tree, c included; String.valueOf turns a null message or
     * text into "null", so indexOf is never called on null for JOptionPane or NRichLabel.
     */
    private static boolean holds(Component c, String text) {
        if (c instanceof JOptionPane && String.valueOf(((JOptionPane) c).getMessage()).indexOf(text) != -1) return true;
        if (c instanceof NRichLabel && String.valueOf(((NRichLabel) c).getText()).indexOf(text) != -1) return true;
        if (c instanceof java.awt.Label && ((java.awt.Label) c).getText().indexOf(text) != -1) return true;
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++)
                if (holds(children[i], text)) return true;
        }
        return false;
    }

    @Test
    public void installsStartsASessionShowsTheServerPageAndNoticesTheServer() throws Exception {
        // Port 0 makes the system pick a free port; the socket is closed before Jetty binds that
        // port.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        Server server = startServer(port);
        final File work = Files.createTempDirectory("c3").toFile();
        final String url = "http://127.0.0.1:" + port;
        // The client waits in its constructor until the license alert is closed.
        new Thread() {
            public void run() {
                PermissionedClient.main(new String[] {"-server", url, "-appcontext", "/obnonor",
                    "-initialPage", "index.xml", "-workdir", work.getPath()});
            }
        }.start();
        // close waits for each dialog in turn, so the license alert must go before the connection
        // notice can be found.
        close("invalid license");
        close("Connected to server");
        ClientPanel panel = PermissionedClientTest.findPanel();
        try {
            // Installation puts the server's pages and the client's WEB-INF configuration under
            // Files in the -workdir folder.
            assertTrue(new File(work, "Files/index.xml").isFile());
            assertTrue(new File(work, "Files/WEB-INF/obnonor-desktop-client.xml").isFile());
            ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
            assertNotNull(session.getSessionId());
            assertEquals("Hello from the Obnonor server", ((NRichLabel) PermissionedClientTest.shown(session, "greeting")).getText());

            final NButton greet = (NButton) PermissionedClientTest.shown(session, "greet");
            // The click runs on the event dispatch thread like a real one; the new label comes
            // from the server, so shown polls for it.
            EventQueue.invokeAndWait(new Runnable() { public void run() { greet.emulateClick(); } });
            assertEquals("Hello, the page changed", ((NRichLabel) PermissionedClientTest.shown(session, "hello")).getText());

            // The client must notice the lost server and then a new server on the same port
            // without being restarted.
            server.stop();
            close("Disconnected from server");
            server = startServer(port);
            close("Connected to server");
        } finally {
            ((Frame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
            server.stop();
        }
    }
}
