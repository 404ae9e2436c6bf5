/*
 * Holds the helpers that the desktop, standalone and applet client tests share, plus its own tests
 * of PermissionedClient. findPanel polls the open frames for a showing one that holds a
 * ClientPanel, and shown polls a session's nxml document for an element whose UI handler's peer is
 * a showing component. pageShowsAndItsEventChangesIt uses shown to click the example page's Greet
 * button and check the label the event adds. output runs a main class in a child JVM on this class
 * path and collects its merged output, for the argument checks.
 */
package com.obnonor.client.desktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.xml.Element;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The desktop client (010's PermissionedClient) started offline on the example page; its
 * argument checks. Needs a display (xvfb-run).
 */
public class PermissionedClientTest {

    /** The ClientPanel inside one of the open frames. */
    public static ClientPanel findPanel() throws Exception {
        // Up to 200 rounds with 50 ms sleeps, about 10 s, since the window may appear after main
        // returns.
        for (int i = 0; i < 200; i++) {
            Frame[] frames = Frame.getFrames();
            for (int f = 0; f < frames.length; f++) {
                ClientPanel p = findPanel(frames[f]);
                // A frame that holds a panel but is not showing yet is looked at again in the next
                // round.
                if (p != null && frames[f].isShowing()) return p;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no client window");
    }

    /**
     * Returns the first ClientPanel found depth-first, c itself first; only children that are
     * Containers are descended into.
     */
    private static ClientPanel findPanel(Container c) {
        if (c instanceof ClientPanel) return (ClientPanel) c;
        Component[] children = c.getComponents();
        for (int i = 0; i < children.length; i++) {
            if (children[i] instanceof Container) {
                ClientPanel p = findPanel((Container) children[i]);
                if (p != null) return p;
            }
        }
        return null;
    }

    /** The shown component of the page's element <code>id</code>, or null if it does not come within 10 s. */
    public static Component shown(ClientSessionImpl session, String id) throws Exception {
        for (int i = 0; i < 200; i++) {
            // The element, its handler and the handler's peer are looked up afresh each round,
            // because they may appear only after an event has been handled.
            Element e = session.getDocumentRegistry().findDocument("nxml").getElementById(id);
            // An element without a handler yet counts as not shown, so a page still being built is
            // waited for rather than failing.
            Object peer = (e == null || session.getUiContentHandler().getHandlerForElement(e) == null)
                ? null : session.getUiContentHandler().getHandlerForElement(e).getPeer();
            if (peer instanceof Component && ((Component) peer).isShowing()) return (Component) peer;
            Thread.sleep(50);
        }
        return null;
    }

    /** The example page is shown; its Greet button's event adds a label to the page. */
    public static void pageShowsAndItsEventChangesIt(ClientPanel panel) throws Exception {
        ClientSessionImpl session = (ClientSessionImpl) panel.getClientSession();
        final NButton greet = (NButton) shown(session, "greet");
        assertTrue("the Greet button is shown", greet != null);
        // Before the click the name field must be shown and no hello element may exist in the
        // document, so a later hello can only come from the event.
        assertTrue("no greeting before the event", shown(session, "name") != null
            && session.getDocumentRegistry().findDocument("nxml").getElementById("hello") == null);
        // invokeAndWait returns after the click is handled, but the label may still be added
        // later, which shown waits for.
        EventQueue.invokeAndWait(new Runnable() { public void run() { greet.emulateClick(); } });
        Component hello = shown(session, "hello");
        assertTrue("the greeting is shown", hello != null);
        assertEquals("Hello, the page changed", ((NRichLabel) hello).getText());
    }

    @Test
    public void startsTheExamplePageOffline() throws Exception {
        File work = Files.createTempDirectory("c1").toFile();
        PermissionedClient.main(new String[] {"-initialPage", "classpath://examples/hello.xml",
            "-offlineMode", "clientOnly", "-workdir", work.getPath()});
        ClientPanel panel = findPanel();
        try {
            pageShowsAndItsEventChangesIt(panel);
            // The client creates the Logs, Data and Cookies folders in the -workdir it was given.
            assertTrue(new File(work, "Logs").isDirectory());
            assertTrue(new File(work, "Data").isDirectory());
            assertTrue(new File(work, "Cookies").isDirectory());
        } finally {
            ((Frame) javax.swing.SwingUtilities.getWindowAncestor(panel)).dispose();
        }
    }

    /** Runs a main class in its own JVM and returns what it printed up to a line holding <code>until</code> (or its end). */
    public static String output(String until, String mainClass, String... args) throws Exception {
        // Four slots for the java executable, -cp, the class path and the main class, then the
        // arguments; two arguments give a six-element command.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = mainClass;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Standard error is merged into standard output, so text printed to either stream is read.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = r.readLine()) != null) {
            out.append(line).append('\n');
            // Reading stops at the first line holding until, so a child that keeps running does
            // not block the test; destroy then ends it.
            if (line.indexOf(until) != -1) break;
        }
        p.destroy();
        return out.toString();
    }

    @Test
    public void argumentWithoutDashPrintsUsage() throws Exception {
        // The parameter name without its leading dash is the case under test.
        String out = output("Parameter names must start", PermissionedClient.class.getName(), "initialPage", "classpath://examples/hello.xml");
        assertTrue(out, out.indexOf("invalid parameter strings: initialPage") != -1);
        assertTrue(out, out.indexOf("Usage:") != -1);
        assertTrue(out, out.indexOf("Parameter names must start") != -1);
    }

    @Test
    public void missingInitialPagePrintsUsage() throws Exception {
        // Everything but -initialPage is given, so the only error is the missing parameter.
        String out = output("Missing parameter: initialPage", PermissionedClient.class.getName(), "-offlineMode", "clientOnly",
            "-workdir", Files.createTempDirectory("c1").toString());
        assertTrue(out, out.indexOf("Usage:") != -1);
        assertTrue(out, out.indexOf("Missing parameter: initialPage") != -1);
    }
}
