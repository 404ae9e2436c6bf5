/*
 * Callback contract for receiving LogEvent instances, plus a shutdown hook.
 */
package com.obnonor.common.log;

public interface LogConsumer
{
	public void consume(LogEvent logEvent);
	
	public void shutdown();
}
