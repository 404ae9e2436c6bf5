/*
 * Single lazily created consumer that prints each event's default log string to standard output on
 * the inherited worker thread; shutting down needs no cleanup.
 */
package com.obnonor.common.log;

import com.obnonor.util.LogEvent;

public class ConsoleLogConsumer extends AsynchronousLogConsumer {

	public static synchronized ConsoleLogConsumer getInstance() {
		if (s_instance == null) {
			s_instance = new ConsoleLogConsumer();
		}
		return s_instance;
	}

	private static ConsoleLogConsumer s_instance = null;

	private ConsoleLogConsumer() {}

	public void doConsume(LogEvent evt) {
		System.out.print(evt.getLogString());
	}

	public void doShutdown() {}
}
