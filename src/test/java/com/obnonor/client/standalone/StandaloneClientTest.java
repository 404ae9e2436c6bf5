/*
 * Constructs StandaloneClient in this JVM with offline arguments, checks that start reports
 * STARTUP_OK, and then checks the example page and its event with PermissionedClientTest's
 * helpers. A second test runs it in a child JVM with a parameter name lacking its dash and checks
 * for the usage text.
 */
package com.obnonor.client.standalone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.PermissionedClientTest;

import org.junit.Test;

/** 004's StandaloneClient starts the example page offline; its argument check. Needs a display. */
public class StandaloneClientTest {

    @Test
    public void startsTheExamplePageOffline() throws Exception {
        StandaloneClient client = new StandaloneClient(new String[] {"-initialPage", "classpath://examples/hello.xml", "-offlineMode", "clientOnly"});
        // Unlike the desktop clients' main, start returns a status, which is checked before the
        // window is looked for.
        assertEquals(StandaloneClient.STARTUP_OK, client.start());
        ClientPanel panel = PermissionedClientTest.findPanel();
        try {
            PermissionedClientTest.pageShowsAndItsEventChangesIt(panel);
        } finally {
            ((java.awt.Frame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
        }
    }

    @Test
    public void argumentWithoutDashPrintsUsage() throws Exception {
        String out = PermissionedClientTest.output("Parameter names must start", StandaloneClient.class.getName(), "initialPage", "x");
        assertTrue(out, out.indexOf("Usage:") != -1);
    }
}
