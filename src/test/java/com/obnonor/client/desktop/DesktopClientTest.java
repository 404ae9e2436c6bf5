/*
 * Runs DesktopClient's main in this JVM offline on the example page from the class path and checks
 * the page and its event with PermissionedClientTest's shared helpers. A second test runs it in a
 * child JVM with a server page but no server and checks the usage message.
 */
package com.obnonor.client.desktop;

import static org.junit.Assert.assertTrue;

import com.obnonor.client.applet.ClientPanel;

import java.awt.Frame;

import org.junit.Test;

/** 004's DesktopClient starts the example page offline; its argument check. Needs a display. */
public class DesktopClientTest {

    @Test
    public void startsTheExamplePageOffline() throws Exception {
        DesktopClient.main(new String[] {"-initialPage", "classpath://examples/hello.xml", "-offlineMode", "clientOnly"});
        ClientPanel panel = PermissionedClientTest.findPanel();
        try {
            PermissionedClientTest.pageShowsAndItsEventChangesIt(panel);
        } finally {
            ((Frame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
        }
    }

    @Test
    public void serverPageWithoutServerPrintsUsage() throws Exception {
        // output stops reading at the line holding its first argument, so the texts checked below
        // must come before or on that line.
        String out = PermissionedClientTest.output("Parameter values are incorrect", DesktopClient.class.getName(), "-initialPage", "index.xml");
        assertTrue(out, out.indexOf("without -server and -appcontext") != -1);
        assertTrue(out, out.indexOf("Usage:") != -1);
    }
}
