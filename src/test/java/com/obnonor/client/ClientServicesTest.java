package com.obnonor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NButton;
import com.obnonor.client.cookieservice.CookieService;
import com.obnonor.client.desktop.PermissionedClient;
import com.obnonor.client.desktop.PermissionedClientTest;
import com.obnonor.client.net.HttpResponseInternal;
import com.obnonor.client.net.factory.HttpFactory;
import com.obnonor.client.net.impl.HttpEngineUtil;
import com.obnonor.client.netservice.impl.Cookie;
import com.obnonor.client.netservice.impl.CookieManager;
import com.obnonor.client.soundservice.SoundService;
import com.obnonor.client.tags.PluginLifecycle;
import com.obnonor.plugin.testscript.TestScript;
import com.obnonor.plugin.testscript.TestScriptFramework;
import com.obnonor.xml.Element;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

import javax.swing.JDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Offline on services.xml: plug-ins named by plugin-key-N, the services the page reaches as
 * mcos (in a ClientPanel hosted in a Frame), and the desktop client's own services (010's
 * PermissionedClient, in a JVM of its own): cookies kept under the workdir, printing, closing.
 * Needs a display (xvfb-run).
 */
public class ClientServicesTest {
    private static final String PAGE = "classpath://com/obnonor/client/services.xml";

    /** Declared by services.xml as mco "rec". */
    public static class Recorder {
        public static final Vector calls = new Vector();
        public void hit(Object what) { calls.addElement(what); }
        public void hit(Object what, String note) { calls.addElement(note); }
    }

    /** Registered by the start parameter exception-handler-0. */
    public static class Errors extends ExceptionHandler {
        public static final Vector seen = new Vector();
        public boolean handleException(ExceptionContext c) {
            seen.addElement(c.getExceptionType() + ": " + c.getException());
            return true;
        }
    }

    /** Lifecycle class of the test plug-in (testplugin/plugin.xml). */
    public static class Lifecycle implements PluginLifecycle {
        public static ClientSession loaded;
        public void pluginLoaded(ClientSession session) { loaded = session; }
        public void pluginUnloaded(ClientSession session) { }
    }

    /** Run by the test-script plug-in: the page's title element has a script object. */
    public static class TitleScript extends TestScript {
        public boolean runTest() {
            Element title = getTestScriptService().getClientSession().getDocumentRegistry()
                .findDocument("nxml").getElementById("title");
            return getTestScriptService().getScriptObject(title) != null;
        }
    }

    private Frame _frame;
    private ClientSessionImpl _session;

    @Before
    public void clear() {
        Errors.seen.clear();
        Recorder.calls.clear();
    }

    @After
    public void close() {
        if (_frame != null)
            _frame.dispose();
    }

    /** Hosts a ClientPanel on services.xml in a Frame, with the three plug-ins, as the desktop client does. */
    private void start() throws Exception {
        Hashtable args = new Hashtable();
        args.put("server", "http://127.0.0.1:1/");
        args.put("offlineMode", "clientOnly");
        args.put("initialPage", PAGE);
        args.put("exception-handler-0", Errors.class.getName());
        args.put("plugin-key-0", "com/obnonor/plugin/testscript");
        args.put("plugin-key-1", "com/obnonor/plugin/accessibility");
        args.put("plugin-key-2", "com/obnonor/client/testplugin");
        ClientPanel panel = ClientPanel.instance(null, args);
        _frame = new Frame();
        _frame.setLayout(new BorderLayout());
        _frame.add(panel, BorderLayout.CENTER);
        _frame.setSize(600, 400);
        panel.init();
        _frame.setVisible(true);
        panel.start();
        _session = (ClientSessionImpl) panel.getClientSession();
        assertNotNull(PermissionedClientTest.shown(_session, "title"));
    }

    private void click(String id) throws Exception {
        final NButton button = (NButton) PermissionedClientTest.shown(_session, id);
        EventQueue.invokeAndWait(new Runnable() { public void run() { button.emulateClick(); } });
    }

    /** Fires an event action as a bridge does, with the page's title as the event's element. */
    private Object fire(final String action) throws Exception {
        final Element title = _session.getDocumentRegistry().findDocument("nxml").getElementById("title");
        final Object[] result = new Object[1];
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                result[0] = _session.getEventHandler().fireEvent("onCommand", action, title, new ClientEvent(title));
            }
        });
        return result[0];
    }

    /** The three plug-ins load; the test plug-in's tag and style show, its lifecycle ran; a test script runs. */
    @Test
    public void pluginsLoad() throws Exception {
        start();
        assertSame(_session, Lifecycle.loaded);
        Component note = PermissionedClientTest.shown(_session, "note");
        assertNotNull(note);
        assertEquals(new Color(0xffcc00), note.getBackground());
        TitleScript script = new TitleScript();
        TestScriptFramework.runTest(_session, script);
        for (int i = 0; i < 100 && !script.testPassed(); i++)
            Thread.sleep(50);
        assertTrue(script.testPassed());
        assertTrue(Errors.seen.toString(), Errors.seen.isEmpty());
    }

    /** Type conversion and XPath answer an mco call of the page; a number literal reaches an Object parameter. */
    @Test
    public void typeConversionAndXPathAnswer() throws Exception {
        start();
        click("convert");
        assertEquals(42, ((Number) Recorder.calls.lastElement()).intValue());
        fire("mco://rec.hit(42)");
        assertEquals(Integer.valueOf(42), Recorder.calls.lastElement());
        click("find");
        assertEquals("Find", Recorder.calls.lastElement());
        assertEquals(Double.valueOf(42), _session.getTypeConversionService().convert(Integer.valueOf(42), Double.class));
    }

    /** A nested call with no arguments leaves the outer argument list whole. */
    @Test
    public void nestedCallWithoutArguments() throws Exception {
        start();
        click("nested");
        assertEquals("[x]", Recorder.calls.toString());
    }

    /** The sound service loads the clip shipped with the tests and plays, loops and stops that one clip. */
    @Test
    public void soundPlaysLoopsAndStops() throws Exception {
        start();
        String clip = "file://" + new File(getClass().getResource("beep.wav").toURI()).getPath();
        SoundService sound = _session.getSoundService();
        assertNotNull(sound.getAudioClip(clip));
        assertSame(sound.getAudioClip(clip), sound.getAudioClip(clip));
        String[] calls = {"play", "loop", "stop"};
        for (int i = 0; i < calls.length; i++)
            fire("mco://SoundService." + calls[i] + "('" + clip + "')");
        assertTrue(Errors.seen.toString(), Errors.seen.isEmpty());
    }

    /**
     * The desktop client (010's PermissionedClient, offline) on services.xml in its own JVM (its
     * parameters are read once per JVM); args: workdir, then addCookie, readCookie, expireCookie,
     * print or close.
     */
    public static class Desktop {
        public static void main(String[] args) throws Exception {
            PermissionedClient.main(new String[] {"-initialPage", PAGE, "-offlineMode", "clientOnly", "-workdir", args[0],
                "-plugin-key-0", "com/obnonor/plugin/testscript", "-plugin-key-1", "com/obnonor/plugin/accessibility",
                "-plugin-key-2", "com/obnonor/client/testplugin"});
            ClientServicesTest test = new ClientServicesTest();
            test._session = (ClientSessionImpl) PermissionedClientTest.findPanel().getClientSession();
            assertNotNull(PermissionedClientTest.shown(test._session, "title"));
            CookieService cookies = (CookieService) test._session.getSystemContainer().get("CookieService");
            if (args[1].equals("addCookie")) {
                Cookie cookie = new Cookie();
                cookie.setUri("http://127.0.0.1/obnonor");
                cookie.setName("flavour");
                cookie.setValue("oat");
                cookie.setExpires(new Date(System.currentTimeMillis() + 3600000L));
                cookies.addCookie(cookie);
                System.out.println("cookie added");
            } else if (args[1].equals("readCookie")) {
                List found = cookies.getCookiesFor("http://127.0.0.1/obnonor/index.xml");
                System.out.println("cookies: " + found.size() + " " + ((Cookie) found.get(0)).getValue());
            } else if (args[1].equals("expireCookie")) {
                closeDialogLater();
                Cookie cookie = new Cookie();
                cookie.setUri("http://127.0.0.1/obnonor");
                cookie.setName("flavour");
                cookie.setValue("oat");
                cookies.addCookie(cookie);
                cookie.setExpires(new Date(0));
                cookies.addCookie(cookie);
                System.out.println("cookie expired");
            } else if (args[1].equals("print")) {
                closeDialogLater();
                test.click("print");
                System.out.println("printed");
            } else {
                test.click("close");
                Thread.sleep(30000);
            }
            System.exit(3);
        }

        /** Closes the JDK's "no print service" message once it shows. */
        private static void closeDialogLater() {
            new Thread() {
                public void run() {
                    for (int i = 0; i < 200; i++) {
                        Window[] windows = Window.getWindows();
                        for (int w = 0; w < windows.length; w++)
                            if (windows[w] instanceof JDialog && windows[w].isShowing()) {
                                System.out.println("dialog shown");
                                windows[w].dispose();
                                return;
                            }
                        try { Thread.sleep(50); } catch (InterruptedException e) { return; }
                    }
                }
            }.start();
        }
    }

    private static String desktop(String until, File work, String action) throws Exception {
        return PermissionedClientTest.output(until, Desktop.class.getName(), work.getPath(), action);
    }

    /** A persistent cookie given to the CookieService is back after a restart on the same workdir. */
    @Test
    public void cookiesSurviveARestart() throws Exception {
        File work = Files.createTempDirectory("c11").toFile();
        String out = desktop("cookie added", work, "addCookie");
        assertTrue(out, out.indexOf("cookie added") != -1);
        assertEquals(1, new File(work, "Cookies").list().length);
        out = desktop("cookies:", work, "readCookie");
        assertTrue(out, out.indexOf("cookies: 1 oat") != -1);
    }

    /** Expiring a session cookie, which has no file, shows no error. */
    @Test
    public void expiringASessionCookie() throws Exception {
        String out = desktop("cookie expired", Files.createTempDirectory("c11").toFile(), "expireCookie");
        assertTrue(out, out.indexOf("cookie expired") != -1);
        assertTrue(out, out.indexOf("dialog shown") == -1);
    }

    /** The cookies that a Set-Cookie header on a page under /app/sub leaves in a new CookieManager. */
    private static CookieManager cookiesSetBy(String setCookie) throws Exception {
        HttpResponseInternal response = HttpFactory.newResponseInstance();
        response.setUri("http://127.0.0.1:1/app/sub/page.xml");
        response.setHeader("Set-Cookie", setCookie);
        CookieManager cookies = new CookieManager();
        HttpEngineUtil.s_DetectSetCookies(response, cookies, null);
        return cookies;
    }

    /** A Set-Cookie with a flag attribute before Path is kept under that path. */
    @Test
    public void setCookieWithFlagBeforePath() throws Exception {
        CookieManager cookies = cookiesSetBy("oat=1; HttpOnly; Path=/app");
        assertEquals("oat=1", cookies.createCookieHeader("http://127.0.0.1:1/app/other.xml"));
    }

    /** A Max-Age is counted in seconds, so a cookie of one minute is still sent a moment later. */
    @Test
    public void setCookieMaxAgeIsInSeconds() throws Exception {
        CookieManager cookies = cookiesSetBy("oat=1; Max-Age=60; Path=/app");
        Thread.sleep(100);
        assertEquals("oat=1", cookies.createCookieHeader("http://127.0.0.1:1/app/other.xml"));
    }

    /** The desktop print service, with no printer installed, ends at the JDK's no-print-service message. */
    @Test
    public void printScreenWithoutPrinter() throws Exception {
        String out = desktop("printed", Files.createTempDirectory("c11").toFile(), "print");
        assertTrue(out, out.indexOf("dialog shown") != -1);
        assertTrue(out, out.indexOf("Count not create print job") != -1);
    }

    /** SystemService.closeApplication, from the page's Close button, ends the client (exit code 0). */
    @Test
    public void systemServiceClosesTheClient() throws Exception {
        String[] cmd = {System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
            Desktop.class.getName(), Files.createTempDirectory("c11").toString(), "close"};
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long t0 = System.currentTimeMillis();
        assertEquals(0, p.waitFor());
        assertTrue(System.currentTimeMillis() - t0 < 30000);
    }
}
