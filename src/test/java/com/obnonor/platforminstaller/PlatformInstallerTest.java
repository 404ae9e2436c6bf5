/*
 * Tests PlatformInstaller on temporary web app folders, with archives that zip builds with fixed
 * entry times and a prompter that records each prompt and returns a fixed answer. installer sets
 * it up with WEB-INF/web.xml handled by WebXmlInjector. The tests check that the platform's
 * web.xml is merged into the user's, that files the user changed or wrote are asked about and kept
 * on a don't-overwrite answer, that files and folders a newer archive drops are removed, and that
 * a malformed manifest stops the install. JUnit makes a new instance per test, so prompts holds
 * only the current test's prompts.
 */
package com.obnonor.platforminstaller;

import static org.junit.Assert.*;

import com.obnonor.manifest.MalformedManifestException;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlatformInstallerTest
{
    /**
     * Fixed entry time in milliseconds for the first archive; user edits and later archives are
     * placed at offsets from it.
     */
    public static final long T1 = 1600000000000L;
    static final String WEB_XML_HEAD = "<?xml version=\"1.0\"?>\n<!DOCTYPE web-app PUBLIC "
        + "\"-//Sun Microsystems, Inc.//DTD Web Application 2.3//EN\" \"http://java.sun.com/dtd/web-app_2_3.dtd\">\n<web-app>\n";
    /**
     * Declares a filter, a listener and a servlet named platform; USER_WEB_XML has a servlet of
     * the same name with another class, which the merge must replace.
     */
    public static final String PLATFORM_WEB_XML = WEB_XML_HEAD
        + "<filter><filter-name>gzip</filter-name><filter-class>p.Gzip</filter-class></filter>\n"
        + "<listener><listener-class>p.Listener</listener-class></listener>\n"
        + "<servlet><servlet-name>platform</servlet-name><servlet-class>p.PlatformServlet</servlet-class></servlet>\n"
        + "</web-app>\n";
    static final String USER_WEB_XML = WEB_XML_HEAD
        + "<servlet><servlet-name>shop</servlet-name><servlet-class>shop.ShopServlet</servlet-class></servlet>\n"
        + "<servlet><servlet-name>platform</servlet-name><servlet-class>old.Servlet</servlet-class></servlet>\n"
        + "</web-app>\n";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Writes a zip of path/content pairs, every entry stamped with the given time. */
    public static File zip(File file, long time, String... pathsAndContents) throws Exception
    {
        // Entries come as path and content pairs, so pathsAndContents must have an even length.
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < pathsAndContents.length; i += 2) {
            ZipEntry e = new ZipEntry(pathsAndContents[i]);
            // The same fixed time on every entry keeps the archives independent of when the test
            // runs.
            e.setTime(time);
            out.putNextEntry(e);
            out.write(pathsAndContents[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    public static File userApp(File app) throws Exception
    {
        new File(app, "WEB-INF").mkdirs();
        Files.write(new File(app, "WEB-INF/web.xml").toPath(), USER_WEB_XML.getBytes("UTF-8"));
        return app;
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /**
     * Filled by the prompter of every installer this test makes.
     */
    private final List<String> prompts = new ArrayList<String>();

    /** The installer as main() sets it up, with a prompter that records the prompt and gives the answer. */
    private PlatformInstaller installer(File app, File archive, final int answer)
    {
        PlatformInstaller installer = new PlatformInstaller();
        installer.setPrompter(new Prompter() {
            public int prompt(String msg, String[] options, int defaultIndex) {
                prompts.add(msg);
                // The answer is an option index, returned for every prompt this installer makes.
                return answer;
            }
        });
        installer.setWebApplicationDir(app);
        installer.setArchiveFile(archive);
        ProcessedEntry webXml = new ProcessedEntry();
        webXml.setPath("WEB-INF/web.xml");
        // Only WEB-INF/web.xml is registered as a processed entry, with its processor named by
        // class.
        webXml.setProcessor(WebXmlInjector.class.getName());
        installer.addProcessedEntry(webXml);
        return installer;
    }

    @Test
    public void installsMergesThenAsksAboutChangedFilesAndDeletesDroppedOnes() throws Exception
    {
        File app = userApp(tmp.newFolder("app"));
        Files.write(new File(app, "mine.txt").toPath(), "user".getBytes());
        File v1 = zip(tmp.newFile("v1.war"), T1, "WEB-INF/web.xml", PLATFORM_WEB_XML,
                      "x/a.txt", "a1", "x/b.txt", "b1", "x/d.txt", "d1");
        installer(app, v1, 0).install();

        // A first install over a folder with only the user's web.xml and an unrelated file asks
        // nothing.
        assertTrue(prompts.isEmpty());
        String webXml = read(new File(app, "WEB-INF/web.xml"));
        assertTrue(webXml.contains("shop.ShopServlet"));
        assertTrue(webXml.contains("p.PlatformServlet") && !webXml.contains("old.Servlet"));
        assertTrue(webXml.contains("p.Listener") && webXml.contains("p.Gzip"));
        assertEquals("a1", read(new File(app, "x/a.txt")));

        // the user changes an installed file; the next archive drops b.txt and updates d.txt
        File a = new File(app, "x/a.txt");
        Files.write(a.toPath(), "changed".getBytes());
        // The edit is stamped one minute after v1's entries and v2's entries two minutes after, so
        // a.txt counts as changed by the user while the untouched d.txt is simply updated.
        a.setLastModified(T1 + 60000);
        File v2 = zip(tmp.newFile("v2.war"), T1 + 120000, "WEB-INF/web.xml", PLATFORM_WEB_XML,
                      "x/a.txt", "a2", "x/c.txt", "c2", "x/d.txt", "d2");
        installer(app, v2, 1).install();   // 1 = Don't overwrite

        // Only a.txt is asked about: b.txt is deleted and c.txt and d.txt are written without a
        // prompt.
        assertEquals(1, prompts.size());
        assertTrue(prompts.get(0).contains("x/a.txt"));
        assertEquals("changed", read(a));
        assertEquals("d2", read(new File(app, "x/d.txt")));
        assertFalse(new File(app, "x/b.txt").exists());
        assertEquals("c2", read(new File(app, "x/c.txt")));
        // mine.txt was never in an archive, so it is left in place.
        assertTrue(new File(app, "mine.txt").exists());
    }

    @Test
    public void userFileAtAnArchivePathIsAskedAboutAndStaysTheUsers() throws Exception
    {
        File app = userApp(tmp.newFolder("app"));
        new File(app, "x").mkdir();
        // x/a.txt exists before any install, so it is the user's file although v1 contains it too.
        Files.write(new File(app, "x/a.txt").toPath(), "user".getBytes());
        File v1 = zip(tmp.newFile("v1.war"), T1, "x/a.txt", "a1", "x/b.txt", "b1");
        installer(app, v1, 1).install();

        assertTrue(prompts.get(0).contains("not installed by this installer"));
        assertEquals("user", read(new File(app, "x/a.txt")));
        String manifest = read(new File(app, "WEB-INF/Obnonor/manifest.txt"));
        // The manifest at WEB-INF/Obnonor/manifest.txt starts with a line beginning with !, and
        // the file the user kept is left out of it.
        assertTrue(manifest.startsWith("!") && manifest.contains("x/b.txt") && !manifest.contains("x/a.txt"));
    }

    @Test
    public void reinstallMergesIntoAnInstalledWebXmlTheUserChanged() throws Exception
    {
        // With no user web.xml at first, v1's web.xml is installed; the user then replaces it, and
        // the second install must merge into it, keeping shop.ShopServlet.
        File app = tmp.newFolder("app");
        installer(app, zip(tmp.newFile("v1.war"), T1, "WEB-INF/web.xml", PLATFORM_WEB_XML,
                           "x/a.txt", "a1"), 0).install();
        File webXml = new File(app, "WEB-INF/web.xml");
        Files.write(webXml.toPath(), USER_WEB_XML.getBytes("UTF-8"));
        installer(app, zip(tmp.newFile("v2.war"), T1 + 120000, "WEB-INF/web.xml", PLATFORM_WEB_XML), 0).install();
        assertTrue(read(webXml).contains("shop.ShopServlet"));
    }

    @Test
    public void foldersTheArchiveDropsAreDeletedAfterTheirFiles() throws Exception
    {
        File app = userApp(tmp.newFolder("app"));
        // v1 installs files in x, x/y and y; v2 holds only b, so all four files go and then their
        // folders, each after its files.
        installer(app, zip(tmp.newFile("v1.war"), T1, "x/a", "1", "x/b", "1", "x/y/a", "1", "y/b", "1"), 0)
            .install();
        installer(app, zip(tmp.newFile("v2.war"), T1, "b", "1"), 0).install();
        assertFalse(new File(app, "x").exists() || new File(app, "y").exists());
    }

    @Test(expected = MalformedManifestException.class)
    public void malformedManifestStopsTheInstall() throws Exception
    {
        File app = userApp(tmp.newFolder("app"));
        new File(app, "WEB-INF/Obnonor").mkdirs();
        // A header line starting with ! followed by a line the manifest reader rejects, so the
        // install must throw before going on.
        Files.write(new File(app, "WEB-INF/Obnonor/manifest.txt").toPath(), "! header\n12,File\n".getBytes());
        installer(app, zip(tmp.newFile("v1.war"), T1, "x/a.txt", "a1"), 0).install();
    }
}
