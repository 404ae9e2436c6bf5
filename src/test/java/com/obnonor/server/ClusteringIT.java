package com.obnonor.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;

/**
 * Two server nodes on 127.0.0.1 with clustering, failover and the JGroups messaging factory
 * configured. The server is unlicensed, so each node refuses the clustering and failover services
 * and the clustered factory, and runs on its own with in-memory messaging.
 */
public class ClusteringIT
{
    /**
     * {0} is replaced per node with that node's log path, so each node writes its own log file.
     */
    private static final String CLUSTERED_SERVER_XML =
        "<server><clustering enabled=\"true\" failover=\"true\"/>"
        + "<log-configuration default-log-level=\"info\"><consumers>"
        + "<consumer class=\"com.obnonor.common.log.FileLogConsumer\"><filename>{0}</filename></consumer>"
        + "</consumers></log-configuration>"
        + "<messaging><default-factory-implementation class=\"com.obnonor.server.messaging.jgroups.JGMessagingFactory\"/>"
        + "<factory-implementation class=\"com.obnonor.server.messaging.jgroups.JGMessagingFactory\"><factory-instance>"
        + "<channel group=\"obnonor-it\"><protocol>TCP(bind_addr=127.0.0.1;start_port=7800):TCPPING(initial_hosts=127.0.0.1[7800];port_range=2)"
        + ":pbcast.NAKACK:UNICAST:pbcast.STABLE:pbcast.GMS</protocol></channel></factory-instance></factory-implementation>"
        + "<factory-implementation class=\"com.obnonor.server.messaging.inmemory.InMemoryMessagingFactory\"><factory-instance/></factory-implementation>"
        + "</messaging></server>";

    @Test
    public void twoNodesRefuseClusteringUnlicensed() throws Exception
    {
        File dir = Files.createTempDirectory("obnonor-cluster").toFile();
        ServerTestSupport[] nodes = new ServerTestSupport[2];
        try {
            for (int i = 0; i < nodes.length; i++) {
                // Each node gets its own file, node0.xml and node1.xml, in the temporary folder.
                File config = new File(dir, "node" + i + ".xml");
                try (OutputStream out = new FileOutputStream(config)) {
                    out.write(CLUSTERED_SERVER_XML.replace("{0}", new File(dir, "node" + i + ".log").getPath()).getBytes("UTF-8"));
                }
                // The property is set just before each node is built and cleared in finally, so
                // later tests in this JVM do not pick up this configuration.
                System.setProperty("Obnonor.conf.server.xml", config.getPath());
                nodes[i] = new ServerTestSupport();
            }
        }
        finally {
            System.clearProperty("Obnonor.conf.server.xml");
        }
        try {
            for (int i = 0; i < nodes.length; i++) {
                // A 200 from /Nexel/Ping shows each node came up although the clustering services
                // were refused.
                assertEquals(200, ((HttpURLConnection) new URL(nodes[i].url("/Nexel/Ping")).openConnection()).getResponseCode());
                String log = new String(Files.readAllBytes(new File(dir, "node" + i + ".log").toPath()), "UTF-8");
                assertTrue(log, log.contains("AppNodeManagerImpl is not allowed by the license"));
                assertTrue(log, log.contains("BackupSynchronizationManagerImpl is not allowed by the license"));
                assertTrue(log, log.contains("The messaging factory com.obnonor.server.messaging.jgroups.JGMessagingFactory is not allowed by the license"));
            }
        }
        finally {
            for (int i = 0; i < nodes.length; i++) {
                nodes[i].stop();
            }
        }
    }
}
