package com.obnonor.common.log;

/**
 * A simple LogConsumer that just prints the result of the
 * LogEvent.getLogString method to the console (as defined by
 * System.out).  This LogConsumer is special in that it is always in use
 * until another LogConsumer is registered with the Logger.  This
 * instance does have an <em>AsynchronousLogConsumer</em> as its ancestor,
 * since logging to the console is slow, and the number on ConsoleLog
 * instances can lend to high resource usage.
 */
public class ConsoleLogConsumer extends AsynchronousLogConsumer
{

    /**
     * The singleton instance of this log consumer.
     */
    private static ConsoleLogConsumer s_instance = null;


    /**
     * Gets, and possibly creates, the singleton instance of this class.
     *
     * @return The singleton instance of this class.
     */
    public static synchronized ConsoleLogConsumer getInstance()
    {
        // Synchronized so two threads cannot each build an instance and start two processor
        // threads.
        if (s_instance == null)
        {
            s_instance = new ConsoleLogConsumer();
        }
        return s_instance;
    }


    /**
     * Private constructor since this class should only ever have one
     * instance.
     */
    private ConsoleLogConsumer()
    {
    }


    /**
     * Prints the event to the console (as defined by System.out).
     */
    public void doConsume(LogEvent evt)
    {
        // Runs on the queue thread, so a slow console does not block the logging caller; print
        // adds no newline, so any line break must come from the log string.
        System.out.print(evt.getLogString());
    }


    /**
     * There is nothing that needs to be cleaned-up by this instance.
     */
    public void doShutdown()
    {
    }


}
