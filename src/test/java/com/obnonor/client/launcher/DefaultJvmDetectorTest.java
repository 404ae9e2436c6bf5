package com.obnonor.client.launcher;

import static org.junit.Assert.assertSame;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.stubs.AppletHost;

import java.net.URL;
import java.util.Hashtable;

import org.junit.Test;

/** C4 (offline part): the applet client through the browser stand-in. Needs a display. */
public class DefaultJvmDetectorTest {

    @Test
    public void appletShowsTheExamplePage() throws Exception {
        Hashtable params = new Hashtable();
        params.put("initialPage", "classpath://examples/hello.xml");
        params.put("offlineMode", "clientOnly");
        params.put("appcontext", "/");
        AppletHost host = new AppletHost(new URL("http://127.0.0.1:1/index.html"), params);
        DefaultJvmDetector applet = (DefaultJvmDetector) host.start();
        try {
            ClientPanel panel = PermissionedClientTest.findPanel();
            assertSame(panel, applet.getClientPanel());
            PermissionedClientTest.pageShowsAndItsEventChangesIt(panel);
            assertSame(applet, panel.getParent());
        } finally {
            host.stop();
        }
    }
}
