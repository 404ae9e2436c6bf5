/*
 * Shared names for document event messaging: a log and a performance meter both named "Document",
 * the messaging factory name, the topic prefixes for document registration and DOM change events,
 * and wildcard topics built from each prefix. The dispatcher classes implement this interface so
 * they can use the constants unqualified.
 */
package com.obnonor.server.xml.events;

import com.obnonor.server.messaging.Topic;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.PerformanceMeterFactory;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

/**
 * All document event constants
 */
public interface DocumentConstants
{
	public static final String LOG_NAME = "Document";
	public static final Log s_log = LogFactory.getLog(LOG_NAME);
	public static final PerformanceMeter s_perfMeter =
		PerformanceMeterFactory.getPerformanceMeter(LOG_NAME);

	/**
	 * The name of the messaging factory that is created to send session document events
	 */
	public static final String DOCUMENT_EVENT_FACTORY_NAME = "DocumentEvents";

	public static final String DOCUMENT_EVENT_PREFIX = "document.evt";
	public static final String DOM_EVENT_PREFIX = "dom.evt";
	/**
	 * These are the event type values: DocumentEventDispatcher passes one of them, and it travels
	 * in the message's event-type element.
	 */
	public static final String DOCUMENT_REGISTERED = "registered";
	public static final String DOCUMENT_UNREGISTERED = "unregistered";

    public static final Topic ALL_DOCUMENT_EVENTS_TOPIC =
        new Topic(DOCUMENT_EVENT_PREFIX  + ".**");

    public static final Topic ALL_DOM_EVENTS_TOPIC =
        new Topic(DOM_EVENT_PREFIX  + ".**");

    public static final String DOCUMENT_NAME_PREFIX = "-";
}
