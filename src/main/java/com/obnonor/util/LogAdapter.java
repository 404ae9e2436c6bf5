package com.obnonor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * This class is an adapter for the Log interface.  By using this class, the
 * adapted classes need only contain the logic required to output the message,
 * and this class will handle all of the details of keeping track of the level
 * value, formatting the date, and providing the information about an exception.
 * 
 * @see Log
 *
 */
public abstract class LogAdapter implements Log {

	/**
	 * SimpleDateFormat and MessageFormat are not thread safe, and these shared instances are used
	 * from format without any lock. If the resource key is missing, the key string itself becomes
	 * the pattern.
	 */
	private static final SimpleDateFormat DATE_FORMAT =
		new SimpleDateFormat(ResourceDictionary.getMessage("dateFormat", LogAdapter.class));

	private static final MessageFormat LOG_FORMAT =
		new MessageFormat(ResourceDictionary.getMessage("logFormat", LogAdapter.class));
	
	/**
	 * These values are handed to output so a subclass can route entries by level; only debug is
	 * filtered in this class.
	 */
	protected static final int DEBUG		= 0;
	protected static final int INFO			= 1;
	protected static final int ERROR		= 2;
	protected static final int EXCEPTION	= 3;

	private boolean _isDebug = false;

	/**
	 * Default constructor.  Instances of this class cannot be
	 * directly instantiated because they are abstract.
	 */
	public LogAdapter() {
	}

	/**
	 * Writes the fully formatted log entry.
	 *
	 * @param level the level of the entry
	 * @param msg the formatted entry
	 */
	protected abstract void output(int level, String msg);

	/**
	 * @see Log#isDebug()
	 */
	public boolean isDebug() {
		return _isDebug;
	}

	/**
	 * @see Log#setDebug(boolean)
	 */
	public void setDebug(boolean debug) {
		_isDebug = debug;
	}

	/**
	 * @see Log#debug(String)
	 */
	public void debug(String message) {
		if (isDebug()) {
			// The message is formatted only after the debug check, so disabled debug calls cost no
			// date formatting.
			output(DEBUG, format("Debug", message));
		}
	}

	/**
	 * @see Log#info(String)
	 */
	public void info(String message) {
		output(INFO, format("Info", message));
	}

	/**
	 * @see Log#error(String)
	 */
	public void error(String message) {
		output(ERROR, format("Error", message));
	}

	/**
	 * @see Log#exception(Throwable)
	 */
	public void exception(Throwable throwable) {
		// An empty description still produces a leading newline before the stack trace.
		output(EXCEPTION, format("Exception", getMessage("", throwable)));
	}

	/**
	 * @see Log#exception(String, Throwable)
	 */
	public void exception(String message, Throwable throwable) {
		output(EXCEPTION, format("Exception", getMessage(message, throwable)));
	}

	/**
	 * This method formats the information in the given order for final output.
	 *
	 * @param label   The label to identify this entry.
	 * @param message The message of the entry.
	 * @return String The fully formatted log entry.
	 */
	protected String format(String label, String message) {
		// The array order fixes the placeholders: {0} is the label, {1} the time stamp and {2} the
		// message.
		return LOG_FORMAT.format(new String[] {
			label,
			DATE_FORMAT.format(new java.util.Date()),
			message
		});
	}

	/**
	 * @param message the description of the exception
	 * @param t the exception
	 * @return String  the log message
	 */
	private String getMessage(String message, Throwable t) {

		// The 5 KB capacity is only a starting size for a typical stack trace; the buffer grows if
		// the trace is longer.
		StringBuffer buff = new StringBuffer(5 * 1024);
		buff.append(message).append("\n");

		StringWriter stacktrace = new StringWriter();
		PrintWriter writer = new PrintWriter(stacktrace);
		// A null throwable fails here with a NullPointerException.
		t.printStackTrace(writer);
		buff.append(stacktrace.toString()).append("\n");

		return buff.toString();
	}

}
