/*
 * Holds constants shared by the server session classes: a log and a performance meter, both named
 * "Session", plus event type strings and the topics built from them. ServerSessionImpl implements
 * this interface so it can use s_log and s_perfMeter by bare name, pairing each meter start with a
 * stop in a finally block.
 */
package com.obnonor.server.session;

import com.obnonor.server.messaging.Topic;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * This interface is for constants used throughout the implementation of server side session related classes.
 */
public interface SessionConstants
{
    String LOG_NAME = "Session";
    /**
     * Interface fields are implicitly static and final, so this log is created once and shared by
     * every implementing class.
     */
    Log s_log = LogFactory.getLog (LOG_NAME);
    PerformanceMeter s_perfMeter = PerformanceMeterFactory.getPerformanceMeter (LOG_NAME);

    
    //session event constants
    String SESSION_EVENT_FACTORY_NAME = "SessionEvents";
    String SESSION_ATTRIBUTE_EVENT_FACTORY_NAME = "SessionAttributeEvents";
    String SESSION_EVENT_PREFIX = "sn.evt";
    String SESSION_CREATED_EVENT_TYPE = "created";
    String SESSION_INVALIDATED_EVENT_TYPE = "invalidated";
	String SESSION_FAILOVER_EVENT_TYPE = "failover";
	String SESSION_ATTRIBUTE_EVENT_PREFIX = "sn.attr.evt";
	String SESSION_ATTRIBUTE_SET_TYPE = "attr-set";
	String SESSION_ATTRIBUTE_RESEND_TYPE = "attr-resend";
	String SESSION_ATTRIBUTE_REMOVED_TYPE = "attr-removed";
	
    
    //topics for session events
    Topic ALL_SESSION_EVENTS_TOPIC = new Topic (SESSION_EVENT_PREFIX + ".**");
    /**
     * Each topic name is the prefix, a dot and an event type, so this one is "sn.evt.created".
     */
    Topic SESSION_CREATED_TOPIC = new Topic (SESSION_EVENT_PREFIX + "." + SESSION_CREATED_EVENT_TYPE);
    Topic SESSION_INVALIDATED_TOPIC = new Topic (SESSION_EVENT_PREFIX + "." + SESSION_INVALIDATED_EVENT_TYPE);
    Topic SESSION_FAILOVER_TOPIC = new Topic (SESSION_EVENT_PREFIX + "." + SESSION_FAILOVER_EVENT_TYPE);
}
