/*
 * Writes a temporary client configuration layer that turns on reliable messaging with a one-second
 * polling interval. It starts the packaged server while a system property names that layer, then
 * hosts a ClientPanel on it in a Frame. After the license alert is dismissed, the test subscribes
 * to "orders". A second server session posts three messages, and the client then publishes a
 * fourth containing "]]>". Each check polls the received list until the expected count arrives or
 * about ten seconds pass. The frame and server are torn down in finally.
 */
package com.obnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.DesktopClientOnlineIT;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.messaging.MessageListener;
import com.obnonor.server.ServerTestSupport;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * Reliable messaging: with reliable-messaging-enabled in the session configuration (a client
 * configuration layer, Obnonor.conf.client.xml), the client polls and gets, in order, what another
 * session publishes. Needs a display.
 */
public class ClientReliableMessagingIT {

    @Test
    public void reliableMessagesArriveInOrder() throws Exception {
        File layer = new File(Files.createTempDirectory("c13").toFile(), "client.xml");
        FileOutputStream out = new FileOutputStream(layer);
        out.write(("<client-app><session-configurations><default-session-configuration><configuration>"
            + "<reliable-messaging-enabled>true</reliable-messaging-enabled><polling-interval>1 sec</polling-interval>"
            + "</configuration></default-session-configuration></session-configurations></client-app>").getBytes("UTF-8"));
        out.close();
        // The property is set only around the server's construction and cleared at once, so it
        // does not reach later tests in the same JVM.
        System.setProperty("Obnonor.conf.client.xml", layer.getPath());
        ServerTestSupport server = new ServerTestSupport();
        System.clearProperty("Obnonor.conf.client.xml");
        Frame frame = new Frame();
        try {
            Hashtable params = new Hashtable();
            // The "/obnonor" context is stripped from the server URL because it is passed on its
            // own as appcontext.
            params.put("server", server.url("").replace("/obnonor", ""));
            params.put("appcontext", "/obnonor");
            params.put("initialPage", "index.xml");
            final ClientPanel panel = ClientPanel.instance(null, params);
            frame.setLayout(new BorderLayout());
            frame.add(panel, BorderLayout.CENTER);
            frame.setSize(600, 400);
            panel.init();
            frame.setVisible(true);
            // The client's start waits until the license alert is closed.
            Thread starter = new Thread() { public void run() { panel.start(); } };
            starter.start();
            DesktopClientOnlineIT.close("invalid license");
            starter.join();
            ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
            // The session's page is shown before anything subscribes.
            PermissionedClientTest.shown(session, "greeting");
            assertTrue(session.getSessionConfig().isReliableMessagingEnabled());

            final Vector received = new Vector();
            session.getNetService().subscribe("orders", new MessageListener() {
                public void onMessage(String topic, String data) { received.addElement(data); }
            });
            // The posts come from a separate server session, not from the client's own session.
            server.createSession(null);
            for (int i = 1; i <= 3; i++)
                server.post("<csp:message topic=\"orders\" encoding=\"UTF8\">order " + i + "</csp:message>", "");
            // Waits at most 200 × 50 ms = 10 s and stops early once three messages are in; the
            // assertion then checks their order as well as their count.
            for (int i = 0; i < 200 && received.size() < 3; i++)
                Thread.sleep(50);
            assertEquals("[order 1, order 2, order 3]", received.toString());
            // "]]>" ends an XML CDATA section, so this checks that such text survives the round
            // trip unchanged.
            session.getNetService().publish("orders", "a ]]> b");
            for (int i = 0; i < 200 && received.size() < 4; i++)
                Thread.sleep(50);
            assertEquals("[order 1, order 2, order 3, a ]]> b]", received.toString());
        } finally {
            frame.dispose();
            server.stop();
        }
    }
}
