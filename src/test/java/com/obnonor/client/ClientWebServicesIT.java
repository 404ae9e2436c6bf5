/*
 * Checks end to end that a web service named in a deployed war can be called from the client. An
 * Axis SimpleAxisServer serving an RPC echo service is started on a free loopback port, and a copy
 * of the packaged war gets a WEB-INF/obnonor-webservices.xml entry pointing at that service's
 * WSDL. While obnonor.war names that copy, the server support is built. A ClientPanel in a Frame
 * then connects to it, the broker's proxy for "echo" is called through reflection, and the frame,
 * server and Axis are stopped in the finally block.
 */
package com.obnonor.client;

import static org.junit.Assert.assertEquals;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.DesktopClientOnlineIT;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.server.EchoService;
import com.obnonor.server.ServerTestSupport;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.apache.axis.configuration.XMLStringProvider;
import org.apache.axis.transport.http.SimpleAxisServer;
import org.junit.Test;

/**
 * Web services: the client's web service broker gets the generated proxy of a service the
 * server's web services servlet names, and calls it. The war is copied as a deployer fills it
 * (WEB-INF/obnonor-webservices.xml naming an echo service that Axis's own server answers on
 * 127.0.0.1). Needs a display.
 */
public class ClientWebServicesIT {

    @Test
    public void brokerGivesAProxyThatCallsTheService() throws Exception {
        SimpleAxisServer axis = new SimpleAxisServer();
        // The URLMapper handler lets Axis pick the service from the request path, so
        // /axis/services/Echo reaches the Echo service, which is backed by EchoService and exposes
        // only its echo method.
        axis.setMyConfig(new XMLStringProvider("<deployment xmlns=\"http://xml.apache.org/axis/wsdd/\""
            + " xmlns:java=\"http://xml.apache.org/axis/wsdd/providers/java\"><transport name=\"http\"><requestFlow>"
            + "<handler type=\"java:org.apache.axis.handlers.http.URLMapper\"/></requestFlow></transport>"
            + "<service name=\"Echo\" provider=\"java:RPC\"><parameter name=\"className\" value=\"" + EchoService.class.getName() + "\"/>"
            + "<parameter name=\"allowedMethods\" value=\"echo\"/></service></deployment>"));
        axis.setServerSocket(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")));
        axis.start(true);
        String endpoint = "http://127.0.0.1:" + axis.getServerSocket().getLocalPort() + "/axis/services/Echo";
        String packaged = System.getProperty("obnonor.war", "target/obnonor-server.war");
        File war = new File(Files.createTempDirectory("c11").toFile(), "obnonor-server.war");
        try (ZipFile in = new ZipFile(packaged); ZipOutputStream out = new ZipOutputStream(new FileOutputStream(war))) {
            for (Enumeration e = in.entries(); e.hasMoreElements();) {
                ZipEntry entry = (ZipEntry) e.nextElement();
                // A fresh ZipEntry with only the name lets ZipOutputStream work out the sizes
                // itself instead of reusing the packaged entry's compressed size. If the packaged
                // war already held WEB-INF/obnonor-webservices.xml, adding that entry again would
                // fail as a duplicate.
                out.putNextEntry(new ZipEntry(entry.getName()));
                in.getInputStream(entry).transferTo(out);
            }
            out.putNextEntry(new ZipEntry("WEB-INF/obnonor-webservices.xml"));
            // The name "echo" given here is the key that getServicePort uses further down.
            out.write(("<web-services xmlns:ws=\"http://obnonor.com/webservices\"><ws:web-service name=\"echo\" wsdlUrl=\""
                + endpoint + "?wsdl\"/></web-services>").getBytes("UTF-8"));
        }
        // The copy is named by obnonor.war only while ServerTestSupport is constructed; the
        // property is then set back to the packaged path.
        System.setProperty("obnonor.war", war.getPath());
        ServerTestSupport server = new ServerTestSupport();
        System.setProperty("obnonor.war", packaged);
        Frame frame = new Frame();
        try {
            final Hashtable params = new Hashtable();
            // Removing "/obnonor" from the server URL keeps only the host part, because the
            // context path is passed on its own as appcontext.
            params.put("server", server.url("").replace("/obnonor", ""));
            params.put("appcontext", "/obnonor");
            params.put("initialPage", "index.xml");
            // A one-element array lets the anonymous starter thread reach the panel.
            final ClientPanel[] panel = {ClientPanel.instance(null, params)};
            frame.setLayout(new BorderLayout());
            frame.add(panel[0], BorderLayout.CENTER);
            frame.setSize(600, 400);
            panel[0].init();
            frame.setVisible(true);
            // The client's start waits until the license alert is closed.
            Thread starter = new Thread() { public void run() { panel[0].start(); } };
            starter.start();
            // Closing the alert frees the blocked start call, and join makes sure start has
            // finished before the session is read.
            DesktopClientOnlineIT.close("invalid license");
            starter.join();
            ClientSessionImpl session = (ClientSessionImpl) panel[0].getClientSession();
            PermissionedClientTest.shown(session, "greeting");

            Object port = session.getWebServiceBroker().getServicePort("echo");
            // The proxy's type is only known at run time, so echo(String) is looked up and called
            // through reflection.
            assertEquals("echo:hello", port.getClass().getMethod("echo", String.class).invoke(port, "hello"));
        } finally {
            frame.dispose();
            server.stop();
            axis.stop();
        }
    }
}
