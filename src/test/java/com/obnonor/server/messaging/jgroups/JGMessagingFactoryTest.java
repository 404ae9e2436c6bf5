/*
 * Builds a JGroups messaging factory directly, sets the performance meter its base class holds,
 * and initializes it with a one-member TCP channel on 127.0.0.1. It then subscribes to one topic
 * and checks that a dispatched message comes back to that subscriber within ten seconds.
 */
package com.obnonor.server.messaging.jgroups;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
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
 * JGroups factory: the unlicensed server refuses it (ClusteringIT), so this test begins behind
 * the licence check. The factory is built as MessagingFactory builds a configured instance, with a
 * JGroups 2 channel on 127.0.0.1, and a message dispatched through it reaches a subscriber.
 */
public class JGMessagingFactoryTest
{
    @Test
    public void messageTravelsThroughTheBroker() throws Exception
    {
        Configuration.addConfiguration("obnonor.xml", ParserFactory.getParser().parseXml(
            "<server><clustering><cluster>Obnonor</cluster><application>Obnonor</application></clustering></server>"));

        JGMessagingFactory factory = new JGMessagingFactory();
        // The field is declared on MessagingFactory, so it is looked up there; getDeclaredField on
        // the subclass would not find it.
        Field meter = MessagingFactory.class.getDeclaredField("_perfMeter");
        meter.setAccessible(true);
        meter.set(factory, new PerformanceMeterImpl("JGMessagingFactoryTest"));
        // TCPPING lists only this node's own address and port, 7850 with a port range of 1, and
        // expects a single initial member, so the channel forms a group of one without waiting for
        // others; GMS join_timeout is 1000 milliseconds.
        factory.initialize(ParserFactory.getParser().parseXml("<factory-instance><channel group=\"obnonor-test\"><protocol>"
            + "TCP(bind_addr=127.0.0.1;start_port=7850):TCPPING(initial_hosts=127.0.0.1[7850];port_range=1;num_initial_members=1)"
            + ":pbcast.NAKACK:UNICAST:pbcast.STABLE:pbcast.GMS(join_timeout=1000)</protocol></channel></factory-instance>").getRootElement());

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
        factory.getDispatcherInternal().dispatch(new Message(Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER, topic, "hello over JGroups"));
        // poll gives null after ten seconds without a message, which fails the comparison instead
        // of blocking the test.
        assertEquals("hello over JGroups", received.poll(10, TimeUnit.SECONDS));
        factory.shutdown();
    }
}
