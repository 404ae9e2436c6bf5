package com.obnonor.server.messaging.continuum;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.util.PerformanceMeterImpl;
import com.obnonor.xml.ParserFactory;

/**
 * Continuum factory with its own sockets on 127.0.0.1, new IO and old IO. The unlicensed
 * server refuses the factory (ClusteringIT), so these tests begin behind the licence check: the
 * factory is built as MessagingFactory builds a configured instance.
 */
public class ContinuumMessagingFactoryTest
{
    @Test
    public void messageTravelsOverNio() throws Exception
    {
        assertEquals("hello over nio", roundTrip(false, "hello over nio"));
    }

    @Test
    public void accentedMessageTravelsWholeOverNio() throws Exception
    {
        assertEquals("h\u00e9llo \u00fcber nio", roundTrip(false, "h\u00e9llo \u00fcber nio"));
    }

    @Test
    public void messageTravelsOverOio() throws Exception
    {
        assertEquals("hello over oio", roundTrip(true, "hello over oio"));
    }

    /**
     * Returns the received content, the text of an exception thrown while reading it, or null if
     * nothing came within ten seconds, which assertEquals then reports as a mismatch.
     */
    private static Object roundTrip(boolean oldIo, String text) throws Exception
    {
        Configuration.addConfiguration("obnonor.xml", ParserFactory.getParser().parseXml(
            "<server><clustering><cluster>Obnonor</cluster><application>Obnonor</application></clustering></server>"));
        int port;
        // Port 0 lets the system pick a free datagram port; the probe socket is closed right away
        // so the factory can bind that port itself.
        try (DatagramSocket probe = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"))) {
            port = probe.getLocalPort();
        }
        ContinuumMessagingFactory factory = new ContinuumMessagingFactory();
        // getDeclaredField sees only fields declared on the class it is called on, so the field is
        // looked up on MessagingFactory and not on the subclass.
        Field meter = MessagingFactory.class.getDeclaredField("_perfMeter");
        meter.setAccessible(true);
        meter.set(factory, new PerformanceMeterImpl("ContinuumMessagingFactoryTest"));
        factory.initialize(ParserFactory.getParser().parseXml("<factory-instance><config><use-old-io>" + oldIo + "</use-old-io>"
            + "<bind-address>127.0.0.1</bind-address><subnet-mask>255.255.255.255</subnet-mask><port>" + port + "</port>"
            + "<receive-buffer-size>64k</receive-buffer-size><send-buffer-size>64k</send-buffer-size>"
            + "<receive-thread-priority>5</receive-thread-priority></config></factory-instance>").getRootElement());

        // Holds a single message; add on a full ArrayBlockingQueue throws IllegalStateException,
        // so a second delivery would fail inside the subscriber.
        final BlockingQueue received = new ArrayBlockingQueue(1);
        final Topic topic = new Topic("news");
        factory.getReceiverInternal().addSubscriber(new Subscriber() {
            public Topic[] getTopics() {
                return new Topic[] { topic };
            }

            public void onMessage(Message message) {
                try {
                    received.add(message.getContent());
                } catch (Exception e) {
                    received.add(e.toString());
                }
            }
        });
        try {
            factory.getDispatcherInternal().dispatch(new Message(Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER, topic, text));
            return received.poll(10, TimeUnit.SECONDS);
        } finally {
            // In finally, so the factory is shut down even when dispatch or the wait throws.
            factory.shutdown();
        }
    }
}
