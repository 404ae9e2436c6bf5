package com.obnonor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's protocol over HTTP on 127.0.0.1 against the packaged war.
 */
public class ServerProtocolIT
{
    private static final String XU = "<csp:updates><xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\"doc\">";

    private static ServerTestSupport s_server;
    private static String s_startLog;

    @BeforeClass
    public static void start() throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setOut(new PrintStream(log, true));
        try {
            s_server = new ServerTestSupport();
            for (int i = 0; i < 50 && !log.toString().contains("started"); i++) {
                Thread.sleep(100);
            }
        }
        finally {
            System.setOut(out);
        }
        s_startLog = log.toString();
    }

    @AfterClass
    public static void stop() throws Exception
    {
        s_server.stop();
    }

    @Test
    public void startsAndLogsTheStartupMessage()
    {
        assertTrue(s_startLog, s_startLog.contains("Obnonor Server 1.0.0 started."));
    }

    @Test
    public void pingAnswers() throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(s_server.url("/Nexel/Ping")).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void createSessionFromLocalAddressIsNagged() throws Exception
    {
        ServerTestSupport.Reply r = s_server.createSession(null);
        assertEquals(200, r.status);
        assertNotNull(r.body, s_server.getSessionId());
        assertTrue(r.body, r.body.contains("<csp:session-configuration nag=\"true\">"));
    }

    @Test
    public void createSessionFromAnotherAddressIsRejected() throws Exception
    {
        ServerTestSupport.Reply r = s_server.createSession("10.1.2.3");
        assertTrue(r.body, r.body.contains("<csp:session-rejected />"));
        assertEquals(null, s_server.getSessionId());
    }

    @Test
    public void handleEventReturnsThePageOutput() throws Exception
    {
        s_server.createSession(null);
        ServerTestSupport.Reply r = s_server.post("<csp:handle-event url=\"/index.xml\"/>", "");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<label id=\"greeting\" text=\"Hello from the Obnonor server\"/>"));
        assertTrue(r.body, r.body.contains("<protocol sessionId=\"" + s_server.getSessionId() + "\">"));
    }

    /** A missing page is the page's error answer, not a failure of the command list. */
    @Test
    public void handleEventForAMissingPageAnswersNotFoundAndTheNextCommandRuns() throws Exception
    {
        s_server.createSession(null);
        assertEquals(404, s_server.post("<csp:handle-event url=\"/nosuch.xml\"/><csp:exit-session/>", "").status);
        ServerTestSupport.Reply r = s_server.post("<csp:ping id=\"1\"/>", "");
        assertTrue(r.body, r.body.contains("<csp:session-timeout />"));
    }

    @Test
    public void getResourceFetchesTheUrl() throws Exception
    {
        s_server.createSession(null);
        ServerTestSupport.Reply r = s_server.post("<csp:get-resource url=\"" + s_server.url("/Obnonor/errorDialogs/sessionTimeout.xml") + "\"/>", "");
        assertEquals(200, r.status);
        assertTrue(r.body, r.body.contains("<messageDialog id=\"obnonorSessionTimeout\""));
    }

    @Test
    public void getResourceOfAMissingUrlAnswersItsStatus() throws Exception
    {
        s_server.createSession(null);
        assertEquals(404, s_server.post("<csp:get-resource url=\"" + s_server.url("/Obnonor/nosuch.xml") + "\"/>", "").status);
    }

    @Test
    public void documentsAreRegisteredUpdatedAndUnregistered() throws Exception
    {
        String removeSecondItem = XU + "<xu:remove-element select=\"/document/item[2]\" mustExist=\"true\"/></xu:modifications></csp:updates>";
        s_server.createSession(null);
        assertEquals(200, s_server.post("<csp:register-document name=\"doc\" location=\"both\"><![CDATA[<document><item>a</item></document>]]></csp:register-document>", "").status);
        assertEquals(500, s_server.post(removeSecondItem, "").status);
        assertEquals(200, s_server.post(XU + "<xu:append select=\"/document\"><item>b</item></xu:append></xu:modifications></csp:updates>", "").status);
        assertEquals(200, s_server.post(removeSecondItem, "").status);
        assertEquals(200, s_server.post("<csp:unregister-document name=\"doc\"/>", "").status);
        // With the document gone the update has no target and is skipped.
        assertEquals(200, s_server.post(removeSecondItem, "").status);
    }

    @Test
    public void exitSessionEndsTheSession() throws Exception
    {
        s_server.createSession(null);
        assertEquals(200, s_server.post("<csp:exit-session/>", "").status);
        ServerTestSupport.Reply r = s_server.post("<csp:ping id=\"1\"/>", "");
        assertTrue(r.body, r.body.contains("<csp:session-timeout />"));
    }

    /** With timeouts tracked, a session whose HTTP session never times out stays valid. */
    @Test
    public void sessionThatNeverTimesOutStaysValid() throws Exception
    {
        File client = File.createTempFile("client", ".xml");
        Files.write(client.toPath(), "<client-app><track-session-timeouts>true</track-session-timeouts></client-app>".getBytes("UTF-8"));
        System.setProperty("Obnonor.conf.client.xml", client.getPath());
        ServerTestSupport server = new ServerTestSupport(null, -1);
        System.clearProperty("Obnonor.conf.client.xml");
        try {
            server.createSession(null);
            ServerTestSupport.Reply r = server.post("<csp:ping id=\"1\"/>", "");
            assertFalse(r.body, r.body.contains("<csp:session-timeout />"));
        }
        finally {
            server.stop();
        }
    }

    /** With reliable messaging on, a nak up to the largest int is answered at once, for what the server sent: here nothing. */
    @Test(timeout = 60000)
    public void nakOfAnOpenEndedIntervalIsAnswered() throws Exception
    {
        File client = File.createTempFile("client", ".xml");
        Files.write(client.toPath(), ("<client-app><session-configurations><default-session-configuration><configuration>"
            + "<reliable-messaging-enabled>true</reliable-messaging-enabled></configuration></default-session-configuration>"
            + "</session-configurations></client-app>").getBytes("UTF-8"));
        System.setProperty("Obnonor.conf.client.xml", client.getPath());
        ServerTestSupport server = new ServerTestSupport();
        System.clearProperty("Obnonor.conf.client.xml");
        try {
            server.createSession(null);
            String id = server.getSessionId();
            ServerTestSupport.Reply r = server.postRaw("multipart/mixed; boundary=B0UND", ServerTestSupport.part("<protocol sessionId=\"" + id + "\">"
                + "<rmsg:message-nak xmlns:rmsg=\"http://obnonor.com/reliableMessaging\"><rmsg:seqno-interval start=\"1\" end=\"2147483647\"/>"
                + "</rmsg:message-nak><csp:command-list sessionId=\"" + id + "\" xmlns:csp=\"http://obnonor.com/protocol\"/></protocol>")
                + ServerTestSupport.part("") + "--B0UND--\r\n", null);
            assertEquals(200, r.status);
            assertFalse(r.body, r.body.contains("nak-failure"));
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void requestWithoutBoundaryIsRefused() throws Exception
    {
        assertEquals(500, s_server.postRaw("text/xml", "<csp:command-list/>", null).status);
    }

    @Test
    public void unknownCommandIsRefused() throws Exception
    {
        s_server.createSession(null);
        assertEquals(500, s_server.post("<csp:frobnicate/>", "").status);
    }

    @Test
    public void createSessionWithoutClientInfoIsRefused() throws Exception
    {
        assertEquals(500, s_server.postRaw("multipart/mixed; boundary=B0UND", ServerTestSupport.part(
            "<csp:command-list xmlns:csp=\"http://obnonor.com/protocol\"><csp:create-session/></csp:command-list>")
            + ServerTestSupport.part("") + "--B0UND--\r\n", null).status);
    }
}
