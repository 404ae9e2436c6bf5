package com.obnonor.common.log;

import com.obnonor.common.util.BlockingQueue;
import com.obnonor.common.util.Configuration;
import com.obnonor.util.AbstractLog;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.Element;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Logger handles loading the appropriate log configuration from the
 * configuration file, initializing the consumers of log messages, and
 * routing messages through to the consumers that have been configured.
 *
 * @see ConsoleLogConsumer
 * @see FileLogConsumer
 */

public class Logger extends AbstractLog {

	/**
	 * Returns A set of the names of all active Logs.
	 */

	public static Set getAllLogNames() {
		// Returns a copy so callers can iterate while loggers are added.
		synchronized(s_instances) {
			Set returnVal = new HashSet();

			returnVal.addAll(s_instances.keySet());

			return returnVal;
		}
	}

	/**
	 * Returns the Logger with the given name, creating it if needed.
	 */

	public static Logger getInstance(String name) {
		synchronized(s_instances) {
			if (!s_instances.containsKey(name)) {
				s_instances.put(name, new Logger(name));
			}

			return (Logger)s_instances.get(name);
		}
	}

	/**
	 * Adds a consumer to the set of consumers of events that have been sent
	 * to the Logger.
	 *
	 * @see ConsoleLogConsumer
	 */

	public static void addStaticLogConsumer(LogConsumer consumer) {
		// The first call after the static block re-adds the console consumer; the set keeps it
		// single.
		synchronized(s_consumers) {
			if (s_firstConsumer) {
				s_consumers.add(ConsoleLogConsumer.getInstance());
				s_firstConsumer = false;
			}

			s_consumers.add(consumer);
		}
	}

	/**
	 * Removes a consumer from the set of consumers of events sent to the Logger,
	 * if that consumer was previously added.
	 *
	 * @see ConsoleLogConsumer
	 */

	public static void removeStaticLogConsumer(LogConsumer consumer) {
		synchronized(s_consumers) {
			s_consumers.remove(consumer);
		}
	}

	/**
	 * Reloads the log configuration, resets the level of every Logger and
	 * initializes the configured consumers.
	 */

	public static void loadConfiguration() {
		// Output format is reloaded before levels so later events use it; unknown level names fall
		// back to info.
		ServerLogEvent.reloadConfig();
		s_level = evaluateLevel(Configuration.getString(
			"/server/log-configuration/@default-log-level", "info").toLowerCase());

		synchronized(s_instances) {
			Iterator i = s_instances.values().iterator();

			while (i.hasNext()) {
				Logger instance = (Logger)i.next();
				instance.resetLevel();
			}
		}
		initializeConsumers();
	}

	/**
	 * Terminates the log loop.
	 */

	public static void shutdown() {
		// Asynchronous; the processor thread destroys consumers and then notifies on this object.
		s_queueProcessor.done();
	}


	/**
	 * Lower numbers are more verbose; exception (3) sits between info (2) and error (4). Any
	 * unknown string, e.g. "warn", gives 2.
	 */
	public static short evaluateLevel(String level) {
		level = level.toLowerCase();

		if ("debug".equals(level)) return 1;
		if ("info".equals(level)) return 2;
		if ("error".equals(level)) return 4;
		if ("exception".equals(level)) return 3;

		// default
		return 2;
	}



	private static void initializeConsumers() {
		Element consumers = Configuration.getElement("/server/log-configuration/consumers", "obnonor.xml");
		Set loaded = new HashSet();

		if (consumers != null) {
			Vector children = consumers.getChildren();
			Enumeration e = children.elements();

			while (e.hasMoreElements()) {
				Element consumer = (Element)e.nextElement();

				// A wrongly named element is reported but still loaded as a consumer below.
				if (!"consumer".equals(consumer.getLocalName())) {
						String msg = ResourceDictionary.getMessage(
							MSG_INVALID_CONSUMER_TAG,
							Logger.class,
							new String[] {
								"/server/log-configuration/consumers",
								"obnonor.xml",
								"consumer"});

						QUEUE.enqueue(
							new ServerLogEvent(
								"LogInit", (short) 3,
								null, new IllegalArgumentException(msg),
								null));
				}

				// Consumers from an earlier load that are not loaded again are removed and
				// destroyed below.
				LogConsumer impl = getLogConsumer(consumer);

				if (impl != null) {
					addStaticLogConsumer(impl);
					loaded.add(impl);
				}
			}
		}
		replaceConfiguredConsumers(loaded);
	}

	private static void replaceConfiguredConsumers(Set loaded) {
		synchronized(s_consumers) {
			Iterator i = s_configuredConsumers.iterator();

			while (i.hasNext()) {
				LogConsumer old = (LogConsumer)i.next();

				if (!loaded.contains(old) && old != ConsoleLogConsumer.getInstance()) {
					s_consumers.remove(old);

					try {
						old.destroy();
					}
					catch(Throwable t) {
						t.printStackTrace();
					}
				}
			}
			s_configuredConsumers = loaded;
		}
	}

	/**
	*	Create the log consumer specified in the configuration element.
	*
	* @param consumer The log consumer configuration element.
	* @return The log consumer object.
	*/

	private static LogConsumer getLogConsumer(Element consumer) {
		// Tries, in order, a constructor taking the Element, a static getInstance, then a no-arg
		// constructor; the first non-null result wins.
		LogConsumer instance = null;

		try {
			Class cls = Class.forName(
				consumer.getAttribute("class"),
			true, Logger.class.getClassLoader());

			/**
			 * Look for a constructor that accepts the element.
			 */

			Constructor c = null;
			try {
				c = cls.getDeclaredConstructor(new Class[] {Element.class} );
			}
			catch (NoSuchMethodException e) {
			}

			if (c != null) {
				// Failures thrown here or by invoke reach the outer catch and skip the later
				// fallbacks.
				instance = (LogConsumer)c.newInstance(new Object[] {consumer});
			}

			if (instance != null) {
				return instance;
			}

			/*
			 * If the constructor didn't work, look for a static
			 * getInstance method.
			 */

			Method getInstanceMethod = null;
			try {
				getInstanceMethod = cls.getDeclaredMethod("getInstance");
			}
			catch (NoSuchMethodException e) {
			}

			if (getInstanceMethod != null) {
				instance = (LogConsumer)getInstanceMethod.invoke(null,
					new Object[0]);
			}

			if (instance != null) {
				return instance;
			}

			/**
			 * if there was none of the above, try the no-arg constructor.
			 */

			try {
				c = cls.getDeclaredConstructor(new Class[0]);
			}
			catch (NoSuchMethodException e) {
				e.printStackTrace();
			}

			if (c != null) {
				instance = (LogConsumer)c.newInstance(new Object[0]);
			}

			return instance;
		}

		catch (Exception e) {
			// Any load failure is logged at level 3 under LogInit and yields null, so that
			// consumer is skipped.
			String msg = ResourceDictionary.getMessage(
				MSG_CONSUMER_LOAD_FAILURE,
				Logger.class,
				consumer.toString());

			QUEUE.enqueue(
				new ServerLogEvent("LogInit", (short) 3, msg, e, null));
			return null;
		}
	}

	/**
	 * A per-name level in the configuration overrides the default level.
	 */
	private Logger(String name) {
		super(name);

		String level = Configuration.getString(
			LEVEL_PROP.format(new String[] { name }));

		if (level == null) {
			setLevel(s_level);
		}
		else {
			setLevel(evaluateLevel(level));
		}
	}

	public void resetLevel() {
		String level = Configuration.getString(
			LEVEL_PROP.format(new String[] { getName() }));

		if (level == null) {
			setLevel(s_level);
		}
		else {
			setLevel(evaluateLevel(level));
		}
	}

	/**
	 * Place this log entry on the event queue for processing.
	 *
	 * @param type the Log level.
	 * @param message the String log message that may be null
	 * @param t the possibly null exception for the log entry.
	 * @param context the context for the log entry.
	 */

	public void log(short type, String message, Throwable t, Object context) {
		if (!shouldLog(type)) {
			return;
		}

		// With no message, the throwable's message stands in.
		if ((message == null) && (t != null)) {
			message = t.getMessage();
		}

		QUEUE.enqueue(new ServerLogEvent(getName(), type, message, t, context));
	}

	final static BlockingQueue QUEUE = new BlockingQueue();

	private static final MessageFormat LEVEL_PROP =
		new MessageFormat("/server/log-configuration/log[@name=''{0}'']/@log-level");

	private static final String MSG_INVALID_CONSUMER_TAG = "invalidConsumerTag";
	private static final String MSG_CONSUMER_LOAD_FAILURE = "consumerFailed";
	static final String MSG_LOG_SHUTDOWN_MESSAGE = ResourceDictionary.getMessage("logShutdownMessage", Logger.class);

	private static final class LogProcessor implements Runnable {

		public void run() {
			// Consumers are called while holding the set lock, so adding or removing blocks until
			// that event is delivered.
			while (!_done) {
				ServerLogEvent event = (ServerLogEvent)QUEUE.dequeue();
				
				// After done, the dequeued event, including the shutdown marker, is dropped rather
				// than delivered.
				if (!_done) {
					synchronized(s_consumers) {
						Iterator i = s_consumers.iterator();
						
						while (i.hasNext()) {
							LogConsumer consumer = (LogConsumer)i.next();
							
							// A consumer's failure is printed and does not stop delivery to the
							// others.
							try {		
								consumer.log(event);
							}
							catch(Throwable t) {
								t.printStackTrace();
							}
						}
					}
				}
			}
			
			// Destroys every consumer, then clears both registries; later getInstance calls create
			// fresh loggers.
			synchronized(s_consumers) {
				Iterator i = s_consumers.iterator();
				
				while (i.hasNext()) {
					LogConsumer consumer = (LogConsumer)i.next();
					
					try {
						consumer.destroy();
					}
					catch(Throwable t) {
						t.printStackTrace();								
					}
				}				
			}
			synchronized(s_consumers) {
				s_consumers.clear();
			}
			synchronized(s_queueProcessor) {
				s_queueProcessor.notify();
			}
			synchronized(s_instances) {
				s_instances.clear();
			}
		}

		public void done() {
			final String msg = MSG_LOG_SHUTDOWN_MESSAGE;

			_done = true;
			// Enqueued so a processor blocked in dequeue wakes and sees the flag.
			QUEUE.enqueue(new ServerLogEvent("LogShutdown", (short) 2,
				 msg, null, null));
		}

		private boolean _done = false;
	}

	static LogProcessor s_queueProcessor = null;
	
	private static Map s_instances = new HashMap();

	static Set s_consumers = new HashSet(3);

	private static Set s_configuredConsumers = new HashSet();

	private static short s_level = 2;

	/**
	 * Set true after the static block's own add, so the console consumer is re-added only on the
	 * first later add.
	 */
	private static boolean s_firstConsumer = false;

	static {

		try {
			// Any failure here is printed and swallowed, leaving the processor possibly null.
			s_queueProcessor = new LogProcessor();
			Thread thread = new Thread(s_queueProcessor);
			thread.setDaemon(true);
			thread.setName("LogQueueProcessor");

			thread.start();

			addStaticLogConsumer(ConsoleLogConsumer.getInstance());
			s_firstConsumer = true;
		}
		catch (Throwable t) {
			t.printStackTrace();
		}
	}
}
