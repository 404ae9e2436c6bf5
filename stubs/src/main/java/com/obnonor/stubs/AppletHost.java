/*
 * Runs one applet in a Frame, feeding it parameters from a table that main fills from name=value
 * arguments, and acts as both its stub and its context.
 */
package com.obnonor.stubs;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

/**
 * Stand-in for a web browser with a Java plug-in (see stubs/README.md): runs one applet in a
 * Frame, with the page's document base and applet parameters.
 */
public class AppletHost implements AppletStub, AppletContext {

    private final URL _documentBase;
    private final Hashtable _params;
    private final Map _streams = new HashMap();
    private Applet _applet;
    private Frame _frame;

    public AppletHost(URL documentBase, Hashtable params) {
        _documentBase = documentBase;
        _params = params;
    }

    /**
     * Creates the applet named by the parameter "code" (by default the browser client), shows it
     * in a Frame of the parameters' width and height and runs init and start, as a browser does.
     */
    public Applet start() throws Exception {
        String code = (String) _params.get("code");
        if (code == null) code = "com.obnonor.client.launcher.DefaultJvmDetector";
        _applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
        _applet.setStub(this);
        _frame = new Frame(_documentBase.toString());
        _frame.setLayout(new BorderLayout());
        _frame.add(_applet, BorderLayout.CENTER);
        _frame.setSize(intParam("width", 800), intParam("height", 600));
        _frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) { stop(); }
        });
        _frame.setVisible(true);
        _applet.init();
        _applet.validate();
        _applet.start();
        return _applet;
    }

    public void stop() {
        _applet.stop();
        _applet.destroy();
        _frame.dispose();
    }

    private int intParam(String name, int otherwise) {
        try { return Integer.parseInt((String) _params.get(name)); } catch (Exception e) { return otherwise; }
    }

    /** <code>AppletHost document-base-url [name=value ...]</code> */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.out.println("Usage: AppletHost <document-base-url> [name=value ...]");
            return;
        }
        Hashtable params = new Hashtable();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        new AppletHost(new URL(args[0]), params).start();
    }

    // AppletStub

    public boolean isActive() { return _applet != null; }

    public URL getDocumentBase() { return _documentBase; }

    /**
     * The code base is always the document base here, while a browser takes it from the applet's
     * codebase attribute when one is given.
     */
    public URL getCodeBase() { return _documentBase; }

    public String getParameter(String name) { return (String) _params.get(name); }

    public AppletContext getAppletContext() { return this; }

    public void appletResize(int width, int height) { _applet.setSize(width, height); }

    // AppletContext

    public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }

    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }

    public Applet getApplet(String name) { return name != null && name.equals(_params.get("name")) ? _applet : null; }

    public Enumeration getApplets() { return Collections.enumeration(Collections.singletonList(_applet)); }

    /**
     * Both showDocument methods only print the URL, where a browser would open it.
     */
    public void showDocument(URL url) { System.out.println("showDocument " + url); }

    public void showDocument(URL url, String target) { System.out.println("showDocument " + url + " in " + target); }

    public void showStatus(String status) { _frame.setTitle(_documentBase + "  " + status); }

    public void setStream(String key, InputStream stream) { _streams.put(key, stream); }

    public InputStream getStream(String key) { return (InputStream) _streams.get(key); }

    public Iterator getStreamKeys() { return _streams.keySet().iterator(); }
}
