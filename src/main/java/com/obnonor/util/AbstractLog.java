package com.obnonor.util;

import java.util.Vector;

/**
 * Convenience class that handles basic log management of log consumers and log levels.
 */
public abstract class AbstractLog implements Log {
    
    /**
     * Consumers are called in reverse order of addition, so the one added last is asked first.
     */
    private Vector _logConsumers = new Vector();
    // 2 is the info level
    private short _level = 2;
    private String _name;
    
    public AbstractLog (String name) {
        _name = name;
    }
    
    public String getName () {
        return _name;
    }
    
    /**
     * Levels are 1 debug, 2 info, 3 exception and 4 error; an event is logged if its level is at
     * or above the current one.
     */
    public boolean shouldLog (short logEventType) {
        return (logEventType >= _level);
    }
    
    public void addLogConsumer (LogConsumer logConsumer) {
        // A consumer is added only once, even if added repeatedly.
        if (!_logConsumers.contains(logConsumer)) {
            _logConsumers.addElement(logConsumer);
        }
    }
    
    public void removeLogConsumer (LogConsumer logConsumer) {
        _logConsumers.removeElement(logConsumer);
    }
    
    public void log (short logEventType, String msg) {
        log(logEventType, msg, null);
    }
    
    public void log (short logEventType, Throwable t) {
        log(logEventType, null, t);
    }
    
    public void log (short logEventType, String msg, Throwable t) {
        log(logEventType, msg, t, null);
    }
    
    public short getLevel () {
        return _level;
    }
    
    public void setLevel (short level) {
        _level = level;
    }
    
    /**
     * Utility method that sends the debug message to {@link #log log}
     * with the debug level (1).
     *
     * @param msg The message to send the log.
     */
    public void debug (String msg) {
        log((short) 1, msg);
    }
    
    /**
     * Utility method that sends the error message to {@link #log log}
     * with the error level (4).
     *
     * @param msg The message to send the log.
     */
    public void error (String msg) {
        log((short) 4, msg);
    }
    
    /**
     * Utility method that sends the message to {@link #log log}
     * with the info level (2).
     *
     * @param msg The message to send the log.
     */
    public void info (String msg) {
        log((short) 2, msg);
    }
    
    /**
     * Utility method that sends the message to {@link #log log}
     * with the exception level (3).
     *
     * @param msg The message to send the log.
     */
    public void exception (String msg, Throwable t) {
        log((short) 3, msg, t);
    }
    
    /**
     * Utility method that sends the throwable to {@link #log log}
     * with the exception level (3).
     *
     * @param t The throwable to send the log.
     */
    public void exception (Throwable t) {
        log((short) 3, t);
    }
    
    /**
     * Whether the log logs at the debug level.
     */
    public boolean isDebug () {
        return shouldLog((short) 1);
    }
    
    /**
     * Sets the level of the log to the debug level if true, and the info level if false.
     */
    public void setDebug (boolean shouldDebug) {
        setLevel(shouldDebug ? (short) 1 : (short) 2);
    }

    /**
     * Subclasses decide how the event is built and delivered, and should apply shouldLog
     * themselves.
     */
    public abstract void log(short logEventType, String msg, Throwable t, Object attachedObject);
    
    /**
     * Returns the live list, not a copy.
     */
    protected Vector getLogConsumers () {
        return _logConsumers;
    }
}
