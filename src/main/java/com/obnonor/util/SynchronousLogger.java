/*
 * Logs by building a LogEvent on the calling thread and handing it straight to the consumers.
 */
package com.obnonor.util;

import java.util.Vector;

/**
 * A Log that logs events synchronously.
 */
public class SynchronousLogger extends AbstractLog {
    
    public SynchronousLogger (String name) {
        super(name);
    }
    
    public void log (short logEventType, String msg, Throwable t,
            Object attachedObject) {
            
        // Events below the current level are dropped before a LogEvent is built.
        if (!shouldLog(logEventType)) {
            return;
        }
        // With no message, the throwable's message is used instead.
        if (msg == null && t != null) {
            msg = t.getMessage();
        }
        fireLogEvent(new LogEvent(getName(), logEventType, msg, t,
            attachedObject));
    }
    
    protected void fireLogEvent (LogEvent logEvent) {
        Vector logConsumers = getLogConsumers();
        // Walks consumers newest first, so with A added before B, B sees the event first, and if B
        // consumes it, A never does.
        for (int i = logConsumers.size()-1; i >= 0; --i) {
            LogConsumer lc = (LogConsumer)logConsumers.elementAt(i);
            
            lc.log(logEvent);
            if (logEvent.isConsumed()) {
                return;
            }
        }
    }
}
