/*
 * Registers a jms configuration named test that reaches an in-VM ActiveMQ broker through JNDI,
 * then builds a JMS messaging factory on it by hand. It subscribes to one topic and checks that a
 * dispatched message returns to the subscriber within ten seconds.
 */
package com.obnonor.server.messaging.jms;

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
 * JMS factory: the unlicensed server refuses it (ClusteringIT shows that for the clustered
 * factories), so this test begins behind the licence check. The factory is built as
 * MessagingFactory builds a configured instance, against an embedded ActiveMQ broker on vm://,
 * and a message dispatched through it reaches a subscriber through the broker.
 */
public class JMSMessagingFactoryTest
{
    @Test
    public void messageTravelsThroughTheBroker() throws Exception
    {
        Configuration.addConfiguration("obnonor.xml", ParserFactory.getParser().parseXml(
            "<server><clustering><cluster>Obnonor</cluster><application>Obnonor</application></clustering>"
            + "<jms name=\"test\"><jndi><connection-factory-jndi-name>ConnectionFactory</connection-factory-jndi-name>"
            + "<destination-jndi-name>dynamicTopics/obnonor</destination-jndi-name><initial-context-environment>"
            + "<property name=\"java.naming.factory.initial\" value=\"org.apache.activemq.jndi.ActiveMQInitialContextFactory\"/>"
            + "<property name=\"java.naming.provider.url\" value=\"vm://obnonor?broker.persistent=false&amp;broker.useJmx=false\"/>"
            + "</initial-context-environment></jndi></jms></server>"));

        JMSMessagingFactory factory = new JMSMessagingFactory();
        // _perfMeter is declared on MessagingFactory, and getDeclaredField does not see inherited
        // fields, so the lookup uses that class.
        Field meter = MessagingFactory.class.getDeclaredField("_perfMeter");
        meter.setAccessible(true);
        meter.set(factory, new PerformanceMeterImpl("JMSMessagingFactoryTest"));
        // jmsConfigName names the jms element registered above, so that configuration has to be
        // added before initialize.
        factory.initialize(ParserFactory.getParser().parseXml("<factory-instance jmsConfigName=\"test\"/>").getRootElement());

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
        factory.getDispatcherInternal().dispatch(new Message(Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER, topic, "hello over JMS"));
        // A null from poll, after ten seconds without a message, fails the comparison.
        assertEquals("hello over JMS", received.poll(10, TimeUnit.SECONDS));
        factory.shutdown();
    }
}
