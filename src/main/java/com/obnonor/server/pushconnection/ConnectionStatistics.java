package com.obnonor.server.pushconnection;

import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.WeakHashMap;

/**
 * A data structure for holding information about the push connection - very useful for tuning. 
 * This class maintains a list of all current instances of itself, so that its instances may be outputted
 * in current state. Thus, as an instance's state changes, its entry remains in this class's list, but
 * reflects the current state.
 */
public class ConnectionStatistics {
	
	private static final MessageFormat ALL_STATS_XML = 
        new MessageFormat("{0}<AllConnectionStatistics>\n{1}\n{0}</AllConnectionStatistics>");

	private static final MessageFormat STATS_XML_1 = 
        new MessageFormat("{0}<ConnectionStatistics sessionId=\"{4}\">\n" +
                          "{0}    <TotalBytesSent>{1}</TotalBytesSent>\n" +
                          "{0}    <TotalCommunicationBytes>{2}</TotalCommunicationBytes>\n" +
                          "{0}    <TotalFlushBytes>{3}</TotalFlushBytes>\n");

	private static final MessageFormat STATS_XML_2 = 
        new MessageFormat("{0}    <FlushCount>{1}</FlushCount>\n" +
                          "{0}    <ComminicationCount>{2}</ComminicationCount>\n" +
                          "{0}    <MinCommunicationSize>{3}</MinCommunicationSize>\n" +
                          "{0}    <MaxCommunicationSize>{4}</MaxCommunicationSize>\n");

	private static final MessageFormat STATS_XML_3 = 
        new MessageFormat("{0}    <AverageCommunicationSize>{1}</AverageCommunicationSize>\n" +
                          "{0}    <MillisOpen>{2}</MillisOpen>\n" +
                          "{0}</ConnectionStatistics>");
	
	private static final String NEWLINE = "\n";
	
	/**
	 * All current instances, held weakly as keys.
	 */
	private static final WeakHashMap s_instances = new WeakHashMap();
	
	/**
	 * Retrieves a collection of all current instances of this class.
	 * @return A collection of all current instances of this class.
	 */
	public static List getAllInstances() {
		// The list is a snapshot. Its strong references keep these instances alive for as long as
		// the list is held.
		final ArrayList list = new ArrayList(s_instances.size());
		list.addAll(s_instances.keySet());
		return list;
	}
	
	/**
	 * Retrieves the XML representation of all current instances of this class.
	 * @return The XML representation of all current instances of this class.
	 */
	public static String getReportForAllInstancesAsXml() {
		return getReportForAllInstancesAsXml(0);
	}
	
	/**
	 * Retrieves, at the specified indentation level, the XML representation of all current 
	 * instances of this class.
	 * @return The XML representation of all current instances of this class.
	 */
	public static String getReportForAllInstancesAsXml(final int indentLevel) {
		final StringBuffer buff = new StringBuffer();
		// Iterating the weak map directly can throw ConcurrentModificationException if another
		// thread creates an instance during the report.
		final Iterator i = s_instances.keySet().iterator();
		
		while (i.hasNext()) {
			final ConnectionStatistics instance = (ConnectionStatistics) i.next();
			// Each entry is indented one level deeper than the surrounding AllConnectionStatistics
			// element.
			buff.append(instance.getReportAsXml(indentLevel + 1));
			
			// A newline is added only between entries, never after the last one.
			if (i.hasNext())
				buff.append(NEWLINE);
		}
		
		return ALL_STATS_XML.format(
            new String[] { XmlUtils.getIndentation(indentLevel), buff.toString() });
	}
	
	private long _flushCount = 0;
	private long _flushTotal = 0;
	private long _msgCount = 0;
	private long _msgMax = 0;
	/**
	 * Long.MAX_VALUE marks that no message has been seen yet, so the first message always becomes
	 * the minimum. getMinCommunicationSize() reports 0 in that case.
	 */
	private long _msgMin = Long.MAX_VALUE;
	private long _msgTotal = 0;
	private long _timestamp = System.currentTimeMillis();
	private String _sessionId = null;
	
	/**
	 * Creates a new instance of this class and registers it in the list of all current instances.
	 */
	public ConnectionStatistics(String sessionId) {
		_sessionId = sessionId;
		// This registration is never explicitly removed. The entry goes away only when the
		// instance becomes unreachable.
		synchronized (s_instances) {
			s_instances.put(this, null);
		}
	}
	
	/**
	 * Updates the state of this object. Invoked when data is sent to the client via the 
	 * connection to which this instance is associated.
	 * @param bytesSent The number of bytes sent to the client.
	 * @param wasFlushed Whether or not the data sent to the client was cause by a flush
	 */
	public void onDataFlow(int bytesSent, boolean wasFlushed) {
		// Updates here are not synchronized, while the reports are, so a report can observe a
		// partly applied update.
		if (wasFlushed) {
			_flushCount++;
			_flushTotal += bytesSent;
		} else {
			_msgCount++;
			_msgTotal += bytesSent;
			_msgMin = Math.min(_msgMin, bytesSent);
			_msgMax = Math.max(_msgMax, bytesSent);
		}
	}
	
	/**
	 * Retrieves a XML representation of the data associated with this instance.
	 * @return A XML representation of the data associated with this instance.
	 */
	public synchronized String getReportAsXml() {
		return getReportAsXml(0);
	}
	
	/**
	 * Retrieves, at the specified indentation level, a XML representation of the data associated 
	 * with this instance.
	 * @return A XML representation of the data associated with this instance.
	 */
	public synchronized String getReportAsXml(final int indentLevel) {
		// The buffer starts at 3 KB to hold all three fragments without growing.
		final StringBuffer buff = new StringBuffer( 3 * 1024 );
		final String indentation = XmlUtils.getIndentation(indentLevel);

		// The report is split across three MessageFormat patterns. Each call reuses {0} for
		// indentation, so an argument's index is only meaningful within its own pattern.
		buff	.append(STATS_XML_1.format(new String[] {
                            indentation,
                            String.valueOf(getTotalBytesSent()),
                            String.valueOf(getTotalCommunicationBytesSent()),
                            String.valueOf(getTotalFlushBytesSent()),
                            _sessionId
									}))

                .append(STATS_XML_2.format(new String[] {
                            indentation,
                            String.valueOf(getFlushCount()),
                            String.valueOf(getCommunicationCount()),
                            String.valueOf(getMinCommunicationSize()),
                            String.valueOf(getMaxCommunicationSize())
									}))

                .append(STATS_XML_3.format(new String[] {
                            indentation,
                            String.valueOf(getAverageCommunicationSize()),
                            String.valueOf(getMillisOpen())
									}));

		return buff.toString();
	}
	
	/**
	 * Retrieves the total number of bytes sent to the client.
	 * @return The total number of bytes sent to the client.
	 */
	public long getTotalBytesSent() {
		return _msgTotal + _flushTotal;
	}
	
	/**
	 * Retrieves the total number of bytes sent to the client as communications, not flushes. 
	 * Does not include the size of flush messages, only the size of data sent during communications.
	 * @return The number of bytes sent to the client as communications, not flushes.
	 */
	public long getTotalCommunicationBytesSent() {
		return _msgTotal;
	}
	
	/**
	 * Retrieves the total number of bytes sent to the client as flushes, not communications. 
	 * Does not include the size of other messages, only the size of data sent via flushes.
	 * @return The number of bytes sent to the client as flushes, not communications.
	 */
	public long getTotalFlushBytesSent() {
		return _flushTotal;
	}
	
	/**
	 * Retrieves the number of flushes that have occurred in this object's lifetime.
	 * @return The number of flushes that have occurred in this object's lifetime.
	 */
	public long getFlushCount() {
		return _flushCount;
	}
	
	/**
	 * Retrieves the number of times that a message was sent via the connection other than during a 
	 * flush.
	 * @return The number of times that a message was sent via the connection, not during a flush.
	 */
	public long getCommunicationCount() {
		return _msgCount;
	}
	
	/**
	 * Retrieves the size of the smallest message sent via the connection. Does not include flushes. 
	 * Note: If no messages were sent, this <b>will</b> return zero. This is <i>not, in fact,</i> 
	 * the minimum message size.
	 * @return The size of the smallest message sent via the connection (not including flushes).
	 */
	public long getMinCommunicationSize() {
		// return 0 if nothing was communicated, otherwise return _msgMin
		return (Long.MAX_VALUE == _msgMin ? 0 : _msgMin);
	}
	
	/**
	 * Retrieves the size of the largest message sent via the connection. Does not include flushes.
	 * @return The size of the largest message sent via the connection (not including flushes).
	 */
	public long getMaxCommunicationSize() {
		return _msgMax;
	}
	
	/**
	 * Retrieves the average size of messages sent via the connection. Does not include flushes.
	 * @return The average size of messages sent via the connection (not including flushes).
	 */
	public double getAverageCommunicationSize() {
		// With no messages this is 0.0/0, which gives NaN, so the report prints "NaN".
		return (double) _msgTotal / _msgCount;
	}
	
	/**
	 * Retrieves the number of milliseconds since this instance was created. Think of it as an upper
	 * bound on the connection time.
	 * @return The number of milliseconds since this instance was created.
	 */
	public long getMillisOpen() {
		// A wall-clock change can make this value wrong, or even negative.
		return (System.currentTimeMillis() - _timestamp);
	}
}
