/*
 * Runs the Ant "install" target from install-platform.xml against a temporary user application and
 * a zipped archive, then checks the files left behind. runBuild builds a fresh Ant Project for
 * each run and passes the app and archive paths as user properties. The first test installs once,
 * then edits a file and gives it a later timestamp before a second run that answers with a cancel;
 * it checks that the build fails and the edit is kept. The second test gives two answers for two
 * edited files. Standard input is swapped for each prompted run and restored in finally, so later
 * tests read the real input.
 */
package com.obnonor.ant;

import static org.junit.Assert.*;

import com.obnonor.platforminstaller.PlatformInstallerTest;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InstallTaskTest
{
    /**
     * Gives each test its own app folder and archive file, removed after the test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * A new Project per call means a second run in one test starts with fresh properties and
     * target state. init must come before configureProject so the core tasks are defined, and user
     * properties set first override any same-named property in the build file.
     */
    private void runBuild(File app, File archive) throws Exception
    {
        Project project = new Project();
        project.init();
        project.setUserProperty("app", app.getPath());
        project.setUserProperty("archive", archive.getPath());
        ProjectHelper.configureProject(project,
            new File(getClass().getResource("install-platform.xml").toURI()));
        project.executeTarget("install");
    }

    @Test
    public void antRunsTheInstallAndACancelFailsTheBuild() throws Exception
    {
        File app = PlatformInstallerTest.userApp(tmp.newFolder("app"));
        File war = PlatformInstallerTest.zip(tmp.newFile("v1.war"), PlatformInstallerTest.T1,
            "WEB-INF/web.xml", PlatformInstallerTest.PLATFORM_WEB_XML, "x/a.txt", "a1", "x/c.txt", "c1");
        runBuild(app, war);

        assertTrue(new File(app, "custom/c.txt").exists());
        assertFalse(new File(app, "x/c.txt").exists());
        String webXml = new String(Files.readAllBytes(new File(app, "WEB-INF/web.xml").toPath()), "UTF-8");
        assertTrue(webXml.contains("shop.ShopServlet") && webXml.contains("p.PlatformServlet"));

        // The content changes, and the timestamp is set 60000 ms (one minute) after the archive's
        // T1, so the file is newer than the installed copy; the cancel answer below relies on this
        // to have a prompt to answer.
        File a = new File(app, "x/a.txt");
        Files.write(a.toPath(), "changed".getBytes());
        a.setLastModified(PlatformInstallerTest.T1 + 60000);
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("3\n".getBytes()));   // 3 = Cancel install
        try {
            runBuild(app, war);
            fail("a cancelled install must fail the build");
        } catch (BuildException e) {
            assertTrue(e.getMessage().contains("cancelled"));
        } finally {
            System.setIn(in);
        }
        // The cancelled run left the user's edit in place.
        assertEquals("changed", new String(Files.readAllBytes(a.toPath())));
    }

    @Test
    public void eachCommandLinePromptGetsItsOwnAnswer() throws Exception
    {
        File app = PlatformInstallerTest.userApp(tmp.newFolder("app"));
        File war = PlatformInstallerTest.zip(tmp.newFile("v1.war"), PlatformInstallerTest.T1,
            "x/a.txt", "a1", "x/b.txt", "b1");
        runBuild(app, war);
        // Both files are edited and dated after T1, so the next run meets two changed files and
        // reads two answers in order.
        for (String name : new String[] { "x/a.txt", "x/b.txt" }) {
            Files.write(new File(app, name).toPath(), "changed".getBytes());
            new File(app, name).setLastModified(PlatformInstallerTest.T1 + 60000);
        }
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream("2\n2\n".getBytes()));   // 2 = Don't overwrite, twice
        try {
            runBuild(app, war);
        } finally {
            System.setIn(in);
        }
        assertEquals("changed", new String(Files.readAllBytes(new File(app, "x/a.txt").toPath())));
        assertEquals("changed", new String(Files.readAllBytes(new File(app, "x/b.txt").toPath())));
    }
}
