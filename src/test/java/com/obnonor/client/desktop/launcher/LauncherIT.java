/*
 * Builds a temporary folder laid out as the Launcher expects, with an application folder holding
 * version.txt and the packaged client jar under a versioned path, and runs this class's own main
 * in a child JVM from that folder. In the child, main runs Launcher.main, finds the Greet
 * component by its text, prints where its class was loaded from, clicks it through reflection and
 * waits for the greeting before exiting. The parent reads all of the child's output and checks the
 * printed jar location, the PAGE CHANGED line and the application's Logs folder.
 */
package com.obnonor.client.desktop.launcher;

import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Test;

/**
 * The Launcher starts the desktop client from the layout it expects, made from the packaged
 * target/obnonor-desktop-client.jar (runs after package; needs a display).
 */
public class LauncherIT {

    /** In the child JVM: runs the Launcher, then clicks the page's Greet button and waits for its greeting. */
    public static void main(String[] args) throws Exception {
        Launcher.main(args);
        // The found component is used only as a Component and through reflection, so this class
        // needs no compile-time tie to the client's types.
        final Component greet = find("Greet");
        // The parent looks for obnonor-desktop-client.jar in this line, which shows the page's
        // classes came from the copied jar.
        System.out.println("PAGE FROM " + greet.getClass().getProtectionDomain().getCodeSource().getLocation());
        EventQueue.invokeAndWait(new Runnable() {
            public void run() {
                try { greet.getClass().getMethod("emulateClick").invoke(greet); } catch (Exception e) { throw new RuntimeException(e); }
            }
        });
        find("Hello, the page changed");
        System.out.println("PAGE CHANGED");
        // System.exit ends the child even while client windows would keep the JVM alive, so the
        // parent's read loop reaches the end of the stream.
        System.exit(0);
    }

    /** The shown component whose getText() is <code>text</code>, in any frame (within 20 s). */
    private static Component find(String text) throws Exception {
        // 400 rounds of 50 ms, about 20 s.
        for (int i = 0; i < 400; i++) {
            Frame[] frames = Frame.getFrames();
            for (int f = 0; f < frames.length; f++) {
                Component c = find(frames[f], text);
                if (c != null) return c;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing shows " + text);
    }

    private static Component find(Component c, String text) {
        try {
            // getText is looked up by reflection on any class; a component without it throws and
            // is passed over, but its children are still searched.
            if (c.isShowing() && text.equals(c.getClass().getMethod("getText").invoke(c))) return c;
        } catch (Exception e) {
            // no getText
        }
        if (c instanceof Container) {
            Component[] children = ((Container) c).getComponents();
            for (int i = 0; i < children.length; i++) {
                Component found = find(children[i], text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The jar or folder a class was loaded from, used to put that library on the child's class
     * path.
     */
    private static String jarOf(Class c) throws Exception {
        return new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
    }

    @Test
    public void startsTheDesktopClientFromItsLayout() throws Exception {
        File layout = Files.createTempDirectory("launcher").toFile();
        File app = new File(layout, "myapp");
        app.mkdirs();
        FileWriter w = new FileWriter(new File(app, "version.txt"));
        w.write("1.0\n");
        w.close();
        // The version folder 1.0 matches the version written to version.txt above.
        File jarDir = new File(layout, "Obnonor/client/desktopclient/1.0");
        jarDir.mkdirs();
        Files.copy(new File("target/obnonor-desktop-client.jar").toPath(), new File(jarDir, "obnonor-desktop-client.jar").toPath(),
            StandardCopyOption.REPLACE_EXISTING);

        String cp = new File("target/obnonor-launcher.jar").getAbsolutePath() + File.pathSeparator
            + jarOf(org.xmlpull.v1.XmlPullParser.class) + File.pathSeparator + jarOf(ognl.Ognl.class)
            + File.pathSeparator + jarOf(LauncherIT.class);
        // The child starts in the layout folder, with the application folder name myapp first and
        // the client's own arguments after it.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", cp, LauncherIT.class.getName(),
            "myapp", "-initialPage", "classpath://examples/hello.xml", "-offlineMode", "clientOnly")
            .directory(layout).redirectErrorStream(true).start();
        StringBuilder out = new StringBuilder();
        BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        while ((line = r.readLine()) != null) out.append(line).append('\n');
        // All output is read before waitFor, so the child cannot stall on a full output pipe.
        p.waitFor();
        assertTrue(out.toString(), out.indexOf("obnonor-desktop-client.jar") != -1 && out.indexOf("PAGE CHANGED") != -1);
        assertTrue(new File(app, "Logs").isDirectory());
    }
}
