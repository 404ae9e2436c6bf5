/*
 * Creates and caches one Log per name through the subclass createLog. It also keeps a
 * provider-wide list of consumers, so every log it hands out is wired to each registered consumer.
 * Adding or removing a consumer updates the list and every existing log. All of these methods
 * synchronize on the provider itself.
 */
package com.obnonor.util;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Convenience class that handles basic log provider chores.
 */
public abstract class AbstractLogProvider implements LogProvider {
    
    private Vector _logConsumers = new Vector();
    private Hashtable _namesToLogs = new Hashtable();
    // 2 is the info level
    private short _defaultLogLevel = 2;
    
    /**
     * The result must be an AbstractLog, because getLog casts it.
     */
    protected abstract Log createLog (String name);
    
    public Log getLog (String name) {
        synchronized (this) {
            AbstractLog log = (AbstractLog)_namesToLogs.get(name);
            if (log == null) {
                log = (AbstractLog)createLog(name);
                // The default level applies only at creation, so a later setDefaultLogLevel leaves
                // existing logs at their old level.
                log.setLevel(_defaultLogLevel);
                _namesToLogs.put(name, log);
                // A new log receives every consumer registered so far; consumers added later reach
                // it through addLogConsumer.
                for (int i = 0; i < _logConsumers.size(); ++i) {
                    log.addLogConsumer((LogConsumer)_logConsumers.
                        elementAt(i));
                }
            }
            return log;
        }
    }

	/**
	 * Sets the default level of any new log that will be returned from this LogProvider.
	 */
	public void setDefaultLogLevel (short defaultLogLevel) {
	    _defaultLogLevel = defaultLogLevel;
	}

    public Enumeration getLogs () {
        synchronized (this) {
            return _namesToLogs.elements();
        }
    }
    
    public void addLogConsumer (LogConsumer logConsumer) {
        synchronized (this) {
            // Repeated adds are ignored here, and AbstractLog.addLogConsumer skips duplicates too.
            if (!_logConsumers.contains(logConsumer)) {
                _logConsumers.addElement(logConsumer);
            }
            // Existing logs are updated even if the consumer was already registered.
            Enumeration e = getLogs();
            while (e.hasMoreElements()) {
                ((AbstractLog)e.nextElement()).addLogConsumer(logConsumer);
            }
        }
    }
    
    public void removeLogConsumer (LogConsumer logConsumer) {
        synchronized (this) {
            _logConsumers.removeElement(logConsumer);
            Enumeration e = getLogs();
            while (e.hasMoreElements()) {
                ((AbstractLog)e.nextElement()).removeLogConsumer(logConsumer);
            }
        }
    }
}
