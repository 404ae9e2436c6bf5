package com.obnonor.util;

/**
 * Interface for classes that consume logs.
 * These classes take log events, coming from Log classes, and
 * work with them accordingly.
 * @see     AbstractLog
 * @see     SynchronousLogger
 */
public interface LogConsumer {

	/**
	 * The configuration object can either be a properties object or an XML fragment.  The configuration
	 * information should provide which logs to consume, and what to do with the logs.
	 */
	public void init(Object config);

    /**
     * A consumer can call consume on the event to stop it from reaching the remaining consumers.
     */
    public void log(LogEvent logEvent);
    
    public void destroy();
}
