package com.obnonor.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

/**
 * This class is used to return an instance of a log object.  The getLog()
 * method is passed a String name to associate with the log statements and then
 * returns the log back to the caller.
 *
 */
public class LogFactory {

	// used for the static reflection so we don't have to compile
	// in references to the com.obnonor.server.log.Logger class
	private static final String SERVER_LOG_CLASS = "com.obnonor.server.log.Logger";

	// default formatter for time stamps on client
	private static final SimpleDateFormat CLIENT_DATE_FORMAT =
		new SimpleDateFormat("HH:mm:ss");

	// console logs by name (used by server side too)
	private static Hashtable s_nameToConsoleLog = new Hashtable();

	/**
	 * This method returns an instance of the Log interface.  If called on the
	 * client it will be a ConsoleLog; on the server, it will be the server log
	 * if that can be loaded, else a ConsoleLog.
	 *
	 * @param logName - a name for the log.
	 * @return Log the log
	 */
	public static Log getLog( String logName )
 {

		// On the client the server logger is never looked up at all.
		if (Utils.isRunningOnClient()) {
			return getConsoleLog(logName);
		} else {

				// Looking the class up by name keeps this package free of a compile-time
				// dependency on the server logger.
				Class loggerClass = Utils.getClass(SERVER_LOG_CLASS);
				if (loggerClass == null) {
					return getConsoleLog(logName);
				} else {
					return getServerLog(loggerClass, logName);
				}

		}

	}

/**
 * Returns the Console Log for the given name, creating it if needed.
 * @param logName String - the unique name of the log
 * @return Log the log
 */
private static Log getConsoleLog( String logName )
 {
 // Checking and inserting under one lock means two callers with the same name get the same
 // ConsoleLog. A null name makes Hashtable throw.
 synchronized ( s_nameToConsoleLog )
  {
  if ( !s_nameToConsoleLog.containsKey( logName ) ) {
		s_nameToConsoleLog.put(logName, new ConsoleLog(logName));
  }
  return ( Log )s_nameToConsoleLog.get( logName );
  }
 }

/**
 * Returns an instance of the server log.
 *
 * @param loggerClass the class of the server logger, i.e., com.obnonor.server.log.Logger
 * @param logName the name for the logger
 * @return the server log
 */
private static Log getServerLog(Class loggerClass, String logName) {
	try {
		Method method = 
			loggerClass.getDeclaredMethod("getInstance", new Class[] { getStringClass() });
		// The server log is created fresh by the server class on each call and is not cached here,
		// unlike console logs.
		return (Log) method.invoke(null, new Object[] { logName });
	} catch (NoSuchMethodException e) {
		System.err
			.println("Although running on the server, the "
				+ "static getInstance() method on the com.obnonor.server.log.Logger "
				+ "class could not be found.");
		e.printStackTrace();
	} catch (IllegalAccessException e) {
		System.err
			.println("Although running on the server, the "
				+ "static getInstance() method on the com.obnonor.server.log.Logger "
				+ "class could not be accessed.");
		e.printStackTrace();
	} catch (InvocationTargetException e) {
		System.err
			.println("There was an exception calling the server Log's "
				+ "getInstance( String name ) method.");
		e.printStackTrace();
	}
	// Every failure falls back to an uncached ConsoleLog, so repeated calls with one name yield
	// distinct instances. Runtime exceptions and errors from the reflective call are not caught.
	return new ConsoleLog(logName);
} 

static Class classForName(final String className)
{
	try
	{
		return Class.forName(className);
	}
	catch (ClassNotFoundException cnfe)
	{
		// A missing class is turned into an Error, so callers need not handle a checked exception.
		throw new NoClassDefFoundError(cnfe.getMessage());
	}
}

static Class stringClass;
static Class getStringClass()
{
	// The cache is unsynchronized; a race only loads the same Class twice.
	if (stringClass != null)
	{
		return stringClass;
	}
	return stringClass = classForName("java.lang.String");
}


/**
 * This class implements the Log interface.  All of the output is sent to
 * one of the System output methods.  The method setDebug(true)
 * must be called to enable debug output or it is disabled.
 */
private static final class ConsoleLog implements Log {
	/**
	 * The name of the log.
	 */
	private String _name = null;

	/**
	 * Flags if debug messages should be output.
	 */
	private boolean _isDebug = false;

	/**
	 * Creates a ConsoleLog with the given name.
	 *
	 * @param name - the name of the log.
	 */
	public ConsoleLog(String name) {
		_name = name;
	}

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
			output("Debug", message);
		}
	}

	/**
	 * @see Log#info(String)
	 */
	public void info(String message) {
		output("Info", message);
	}

	/**
	 * @see Log#error(String)
	 */
	public void error(String message) {
		outputErr("Error", message);
	}

	/**
	 * @see Log#exception(Throwable)
	 */
	public void exception(Throwable throwable) {
		// This prints only the stack trace, with no label, time stamp or log name.
		throwable.printStackTrace();
	}

	/**
	 * @see Log#exception(String, Throwable)
	 */
	public void exception(String message, Throwable throwable) {
		outputErr("Exception", message);
		throwable.printStackTrace();
	}

	/**
	 * This method outputs the given message on System.out.
	 *
	 * @param label The type of message this is.
	 * @param message The message to be output.
	 */
	private void output(String label, String message) {
		System.out.println(format(label, message));
	}

	/**
	 * This method outputs the given message on System.err.
	 *
	 * @param label The type of message this is.
	 * @param message The message to be output.
	 */
	private void outputErr(String label, String message) {
		System.err.println(format(label, message));
	}

	/**
	 * This method formats the information in the given order for final output.
	 *
	 * @param label The label to identify this entry.
	 * @param message The message to output.
	 * @return The String formatted with all of the log file information.
	 */
	private String format(String label, String message) {
		// The 35 extra characters cover the brackets, separators, the eight-character time stamp
		// and part of the name. A null label or message throws here.
		StringBuffer buffer = new StringBuffer(35 + label.length() + message.length());
		String time;
		synchronized (CLIENT_DATE_FORMAT) {
			time = CLIENT_DATE_FORMAT.format(new Date());
		}
		buffer.append("[").append(label).append(" - ").append(time).append(" (").append(_name).append("): ").append(message).append("]");

		return buffer.toString();
	}

}


}
