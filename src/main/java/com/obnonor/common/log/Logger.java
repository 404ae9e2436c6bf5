package com.obnonor.common.log;

import com.obnonor.common.util.BlockingQueue;
import com.obnonor.common.util.Configuration;
import com.obnonor.util.Log;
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
 * A simple dispatch queue for <em>LogEvent</em> objects that are
 * processed by the registered <em>LogConsumer</em> implementations.
 */
public class Logger
    implements Log
{

    // Logging levels.
    public static final short DEBUG     = 0x00;
    /**
     * Levels are ordered; the is* checks compare with <=, so a lower value logs more.
     */
    public static final short INFO      = 0x01;
    public static final short ERROR     = 0x02;
    public static final short EXCEPTION = 0x03;


    /**
     * The actual processing queue used to store <em>LogEvent</em> objects
     * that will be processed by the registered consumer.
     */
    private final static BlockingQueue QUEUE = new BlockingQueue();


    /**
     * The format used to build the configuration path of a log's level.
     */
    private final static MessageFormat LEVEL_PROP =
        new MessageFormat("/server/log-configuration/log[@name=''{0}'']/@log-level");


    // Messages for log internal failures (during startup).
    private static final String MSG_INVALID_CONSUMER_TAG =
        "invalidConsumerTag";
    private static final String MSG_CONSUMER_LOAD_FAILURE =
        "consumerFailed";
    private static final String MSG_ALLOWED_LEVELS_ARE_CONSTANTS =
        ResourceDictionary.getMessage("allowedLevelsAreConstants",
        Logger.class);
    private static final String MSG_LOG_SHUTDOWN_MESSAGE =
        ResourceDictionary.getMessage("logShutdownMessage",
        Logger.class);


    /**
     * The processor that dispatches queued events to the consumers.
     */
    private static LogProcessor s_queueProcessor = null;


    /**
     * The static list of known Log instances indexed by name.
     */
    private static Map s_instances = new HashMap();


    /**
     * The set of objects interested in consuming the LogEvents being
     * processed.
     */
    private static Set s_consumers = new HashSet(3);


    /**
     * The consumers added by the last configuration load.
     */
    private static Set s_configuredConsumers = new HashSet();


    /**
     * The default logging level, changeable only by reloading the
     * configuration.
     */
    private static short s_level = INFO;


    /**
     * A flag to indicate if the first consumer in s_consumers is the
     * default or not.
     */
    private static boolean s_firstConsumer = false;


    /**
     * Starts the logging thread and installs the console consumer.
     */
    static
    {
        try
        {
            // The dispatch thread is started before any logger can enqueue, so early events are
            // not stranded.
            s_queueProcessor = new LogProcessor();
            Thread thread = new Thread(s_queueProcessor);
            thread.setDaemon(true);
            thread.setName("LogQueueProcessor");
            thread.start();

            // Install the default consumers.
            addLogConsumer(ConsoleLogConsumer.getInstance());

            // Set this first instance to be taken out if another
            // LogConsumer is added.
            s_firstConsumer = true;

        }
        catch (Throwable t)
        {
            // Failures are printed rather than thrown so that loading the class still succeeds.
            t.printStackTrace();
        }
    }


    /**
     * The internal logging level for this log, default is the described
     * by <i>s_level</i>.
     */
    private short _level = s_level;


    /**
     * The name of this log, what is used for and prefix and can be
     * associated with a configuration property.
     */
    private String _name = null;


    /**
     * Returns a clone of the <i>Set</i> of names of all log instances created.
     *
     * @return A clone of the set of known log instances.
     */
    public static Set getAllLogNames()
    {
        Set set;
        synchronized(s_instances)
        {
            set = new HashSet();
            set.addAll(s_instances.keySet());
        }
        return set;
    }


    /**
     * Get the instance of the Log for the given log name.  If a log
     * already exists, that instance is returned, otherwise a new one is
     * created and returned.  The configuration is used to determine the
     * property <i>log-configuration/log[@name='logname1']/@log-level</i>,
     * or uses the default level, if no property is set for the
     * <i>logName</i>.
     *
     * @param logName The name of the log instance to get.
     *
     * @return A non-null log instance associated with the given log name.
     */
    public static Logger getInstance(String logName)
    {
        Logger el;
        synchronized(s_instances)
        {
            if (!s_instances.containsKey(logName))
            {
                s_instances.put(logName, new Logger(logName));
            }
            el = (Logger) s_instances.get(logName);
        }
        return el;
    }


    /**
     * Adds a LogConsumer to the internal Set of consumers interested
     * log events.
     *
     * @param consumer The consumer wishing to actually do something
     *                 with the log events.
     */
    public static void addLogConsumer(LogConsumer consumer)
    {
        synchronized(s_consumers)
        {
            // The console default is removed only once, on the first added consumer; later
            // additions keep what is registered.
            if (s_firstConsumer)
            {
                s_consumers.remove(ConsoleLogConsumer.getInstance());
                s_firstConsumer = false;
            }
            s_consumers.add(consumer);
        }
    }


    /**
     * Removes a LogConsumer from the internal Set of consumers.  No
     * guarantee is made that events are no longer processed by this
     * consumer, in fact this guarantee is never given by any
     * LogConsumer implementation.
     *
     * @param consumer The consumer wishing to no longer do something
     *                 with the log events.
     */
    public static void removeLogConsumer(LogConsumer consumer)
    {
        synchronized(s_consumers)
        {
            s_consumers.remove(consumer);
        }
    }


    /**
     * Force the manager to reload the configuration (particularly
     * log-configuration).
     */
    public static void loadConfiguration()
    {
        // Reload the event configuration.
        LogEvent.reloadConfig();
        // Unknown or missing values map to INFO through evaluateLevel.
        s_level =
            Logger.evaluateLevel(
                Configuration.getString("/server/log-configuration/@default-log-level", "info").toLowerCase());

        synchronized(s_instances)
        {
            Iterator i = s_instances.values().iterator();
                while (i.hasNext())
                {
                    Logger instance = (Logger) i.next();
                    // Each existing logger is re-read so the new default applies where no per-log
                    // level is configured.
                    instance.resetLevel();
                }
        }

        initializeConsumers();
    }


    /**
     * Simply cleanly shutdown the LogProcessor thread.  After this
     * method returns the completion of the thread cannot be guaranteed.
     */
    public static void shutdown()
    {
        // Lock is taken before done() so the notify at the end of run cannot come before this wait
        // starts.
        synchronized(s_queueProcessor)
        {
            if (s_queueProcessor._done) return;
            s_queueProcessor.done();
            try
            {
                s_queueProcessor.wait();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
        }
        synchronized(s_instances)
        {
            // Cleared so later getInstance calls create fresh loggers that read the configuration
            // again.
            s_instances.clear();
        }
    }


    /**
     * Utility method to lowercase and return an int for the given
     * string.
     *
     * @param level  The string level to be converted to an integer
     *               representation.
     *
     * @return The integer representation of the string level.
     */
    public static short evaluateLevel(String level)
    {

        // Just in case.
        level = level.toLowerCase();

        if ("debug".equals(level))          return DEBUG;
        else if ("info".equals(level))      return INFO;
        else if ("error".equals(level))     return ERROR;
        else if ("exception".equals(level)) return EXCEPTION;
        // Any unrecognized string falls back to INFO, never throws.
        return INFO;

    }


    /**
     * The private internal method that looks in configuration and sets
     * the log consumers based on the configuration.  Consumers are
     * added in the same order that they are found in configuration.
     *
     * @see com.obnonor.common.log.LogConsumer
     */
    private static void initializeConsumers()
    {
        Set loaded = new HashSet();

        // Add all of the configuration based consumers.
        Element consumers = Configuration.getElement("/server/log-configuration/consumers", "obnonor.xml");
        if (consumers != null)
        {
           Vector children = consumers.getChildren();
           Enumeration e = children.elements();
            while (e.hasMoreElements())
            {
                Element consumer = (Element) e.nextElement();

                // Just make sure this element is valid.
                if (!"consumer".equals(consumer.getLocalName()))
                {
                    String msg =
                        ResourceDictionary.getMessage(MSG_INVALID_CONSUMER_TAG, Logger.class,
                            new String[] { "/server/log-configuration/consumers", "obnonor.xml", "consumer" });
                    // The bad element is reported but still passed to getLogConsumer below.
                    QUEUE.enqueue(new LogEvent("LogInit", new IllegalArgumentException(msg)));
                }

                // Instatiate the consumer.
                LogConsumer impl = getLogConsumer(consumer);
                if (impl != null)
                {
                    addLogConsumer(impl);
                    loaded.add(impl);
                }

            }
        }

        // Consumers from an earlier load that are not loaded again are removed and shut down.
        synchronized(s_consumers)
        {
            Iterator i = s_configuredConsumers.iterator();
            while (i.hasNext())
            {
                LogConsumer old = (LogConsumer) i.next();
                if (loaded.contains(old) || old == ConsoleLogConsumer.getInstance()) continue;
                s_consumers.remove(old);
                try { old.shutdown(); } catch (Throwable t) { t.printStackTrace(); }
            }
            s_configuredConsumers = loaded;
        }
    }


    /**
     * Utility method to determine the correct constructor, or if a
     * getInstance() method is desired, the correct factory method, from
     * the given consumer definition (containing the java class).  If
     * either the class cannot be loaded, there is no default constructor
     * and no static getInstance method, an error is logged and null is
     * returned.  The consumer must still be null-checked before using.
     *
     * @param consumer The consumer definition element.
     *
     * @return The created consumer, or null.
     */
     private static LogConsumer getLogConsumer(Element consumer)
     {

        LogConsumer instance = null;

        try
        {

            // Create the consumer.
            Class cls =
                Class.forName(
                    consumer.getAttribute("class"),
                    true,
                    Logger.class.getClassLoader());

            // Get the constructor with the element argument.
            Constructor c = null;
            // First choice is a constructor taking the configuration element, as FileLogConsumer
            // has.
            try { c = cls.getDeclaredConstructor(new Class[] { Element.class }); } catch (NoSuchMethodException ignore) { }
            if (c != null) instance = (LogConsumer) c.newInstance(new Object[] { consumer });
            if (instance != null) return instance;


            // Try the given getInstance.
            Method getInstance = null;
            try { getInstance = cls.getDeclaredMethod("getInstance", new Class[] { }); } catch (NoSuchMethodException ignore) { }
            // A static no-argument getInstance is the second choice, as ConsoleLogConsumer has.
            if (getInstance != null) instance = (LogConsumer) getInstance.invoke(null, new Object[] { });
            if (instance != null) return instance;


            // Finally try the empty argument class.
            try { c = cls.getDeclaredConstructor(new Class[] { }); } catch (NoSuchMethodException e) { e.printStackTrace(); }
            if (c != null)
            {
                // Last choice is a no-argument constructor; if that is missing too, null is
                // returned.
                instance = (LogConsumer) c.newInstance(new Object[] { });
            }

            return instance;

        }
        catch (Exception e)
        {
            String msg =
                ResourceDictionary.getMessage(MSG_CONSUMER_LOAD_FAILURE, Logger.class, consumer.toString());
            // Load errors go into the log queue itself, so they reach the consumers already
            // registered.
            QUEUE.enqueue(new LogEvent("LogInit", msg, e));
        }

        return null;

     }


    /**
     * Private internal constructor, to be used only by the static
     * methods in this class.
     *
     * @see #getInstance
     */
    private Logger(String name)
    {
        _name = name;
        String level = Configuration.getString(LEVEL_PROP.format(new String[] { name }));
        // No per-log level in configuration means the current default level.
        if (level == null) _level = s_level;
        else _level = evaluateLevel(level);
    }


    /**
     * Returns the name of this log instance.
     *
     * @return The name of this log instance.
     */
    public String getName()
    {
        return _name;
    }


    /**
     * Resets this log instance's internal levels to the local default.
     * If there is a matching property setting for this log instance,
     * that setting is used.
     *
     * @see #_name
     * @see #LEVEL_PROP
     */
    public void resetLevel()
    {
        String level = Configuration.getString(LEVEL_PROP.format(new String[] { getName() }));
        if (level == null) _level = s_level;
        else _level = evaluateLevel(level);
    }


    /**
     * If <i>debug</i> is true, the level is set to <i>DEBUG</i>;
     * otherwise, if the level is currently <i>DEBUG</i>, it is reset
     * to <i>INFO</i>.
     *
     * @param debug True sets the level to DEBUG, false leaves DEBUG for INFO.
     */
    public void setDebug(boolean debug)
    {
        if (debug)           setLevel(DEBUG);
        else if (isDebug())  setLevel(INFO);
    }


    /**
     * Explicitly set the log level, given by one of the constants.
     *
     * @param level  One of:  DEBUG, INFO, ERROR, or EXCEPTION.
     *
     * @throws IllegalArgumentException if the <i>level</i> is not one
     *         of those specified above.
     */
    public void setLevel(short level)
    {
        // Rejects values outside 0 to 3, the range of the constants.
        if (level < DEBUG || level > EXCEPTION)
        {
            throw new IllegalArgumentException(MSG_ALLOWED_LEVELS_ARE_CONSTANTS);
        }
        else
        {
            _level = level;
        }
    }


    /**
     * Gets the current logging level.
     *
     * @return The current level of this Log instance.
     */
    public short getLevel()
    {
        return _level;
    }


    // ---
    // ----------------------------------------------------------
    // ---


    /**
     * Logs the given string at a level of DEBUG.
     *
     * @param s The message to be logged.
     */
    public void debug(String s)
    {
        // The level check comes before building the event, so filtered messages cost no
        // allocation.
        if (isDebug()) QUEUE.enqueue(new LogEvent(getName(), DEBUG, s));
    }


    /**
     * Logs the given string at a level of INFO.
     *
     * @param s The message to be logged.
     */
    public void info(String s)
    {
        if (isInfo()) QUEUE.enqueue(new LogEvent(getName(), INFO, s));
    }


    /**
     * Logs the given string at a level of ERROR.
     *
     * @param s The message to be logged.
     */
    public void error(String s)
    {
        if (isError()) QUEUE.enqueue(new LogEvent(getName(), ERROR, s));
    }


    /**
     * Logs the string form of the object at a level of EXCEPTION.
     * Further processing will generate the stack and cause and
     * message, to augment the actual object <i>toString()</i> value.
     *
     * @param t The exception to be logged.
     */
    public void exception(Throwable t)
    {
        if (isException()) QUEUE.enqueue(new LogEvent(getName(), t));
    }


    /**
     * Logs the given message and the string form of the object at a
     * level of EXCEPTION.  Further processing will generate the stack
     * and cause and message, to augment the actual object
     * <i>toString()</i> value.
     *
     * @param msg     The message to be logged.
     * @param t       The exception to be logged.
     */
    public void exception(String msg, Throwable t)
    {
        if (isException()) QUEUE.enqueue(new LogEvent(getName(), msg, t));
    }


    /**
     * @return True if a level of DEBUG is set.
     */
    public boolean isDebug()
    {
        return (_level == DEBUG);
    }


    /**
     * @return True if a level of INFO is set.
     */
    public boolean isInfo()
    {
        // Example: level DEBUG (0) or INFO (1) passes; ERROR (2) does not.
        return (_level <= INFO);
    }


    /**
     * @return True if a level of ERROR is set.
     */
    public boolean isError()
    {
        return (_level <= ERROR);
    }


    /**
     * @return True if logging exceptions is turned on.
     */
    public boolean isException()
    {
        return (_level <= EXCEPTION);
    }


    /**
     * Finalize method, just to ensure that all resources are cleaned
     * up properly.
     */
    public void finalize()
    {
        // Any logger being collected shuts down the shared processor for all loggers.
        shutdown();
    }


    // ---
    // ----------------------------------------------------------
    // ---


    /**
     * A simple class that removes events from the buffer and sends
     * them to all registered LogConsumer instances.
     */
    private static final class LogProcessor implements Runnable
    {

        /**
         * Flag to allow the thread to be shutdown.
         */
        private boolean _done = false;


        /**
         * The dispatch loop; on shutdown the consumers are shut down and
         * cleared, and the waiting caller is notified.
         */
        public void run()
        {
            while (!_done)
            {
                LogEvent event = (LogEvent) QUEUE.dequeue();
                // Re-checked after waking so the shutdown event enqueued by done() is not
                // delivered.
                if (!_done)
                {
                    synchronized(s_consumers)
                    {
                        Iterator i = s_consumers.iterator();
                        while (i.hasNext())
                        {
                            LogConsumer consumer = (LogConsumer) i.next();
                            // One failing consumer is printed and skipped so the rest still get
                            // the event.
                            try { consumer.consume(event); } catch (Throwable t) { t.printStackTrace(); }
                        }
                    }
                }
            }
            synchronized (s_consumers)
            {
                Iterator i = s_consumers.iterator();
                while (i.hasNext())
                {
                    LogConsumer consumer = (LogConsumer) i.next();
                    // Each consumer is shut down before the set is cleared, stopping its own
                    // thread.
                    try { consumer.shutdown(); } catch (Throwable t) { t.printStackTrace(); }
                }
            }
            synchronized (s_consumers)
            {
                s_consumers.clear();
            }
            synchronized (s_queueProcessor)
            {
                // Wakes the caller of Logger.shutdown, which waits on this same object.
                s_queueProcessor.notify();
            }
       }


        /**
         * Cleanly shutdown the queue-processing thread by setting the
         * <em>_done</em> flag and enqueuing a final event to wake the
         * thread.
         */
        public void done()
        {
            _done = true;
            // The enqueue wakes the blocked dequeue so the loop can see _done.
            QUEUE.enqueue(new LogEvent("LogShutdown", INFO, MSG_LOG_SHUTDOWN_MESSAGE));
        }

    }

}
