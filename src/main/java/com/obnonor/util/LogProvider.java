package com.obnonor.util;

import java.util.Enumeration;

/**
 * A Factory that produces Logs.
 * The LogProvider will only create one Log for any given name.
 */
public interface LogProvider {
    
    /**
     * Gets a Log with the specified name.
     * 
     * @param name - The name of the Log, often a fully qualified Class name.
     * @return com.obnonor.util.Log  The Log associated with the name 
     */
    public Log getLog (String name);
    
    /**
     * Adds a LogConsumer to this LogProvider.
     *
     * @param logConsumer The LogConsumer to add.
     */
    public void addLogConsumer (LogConsumer logConsumer);
    
    /**
     * Removes a LogConsumer from this LogProvider.
     *
     * @param logConsumer The LogConsumer to remove.
     */
    public void removeLogConsumer (LogConsumer logConsumer);
    
    /**
     * Gets the Logs being produced by this LogProvider.
     *
     * @return java.util.Enumeration  Enumeration of Logs created.
     */
    public Enumeration getLogs ();

    /**
     * Sets the default level of any new log that will be returned from
     * this LogProvider.
     *
     * @param defaultLogLevel The default log level of Logs from this LogProvider.
     */
    public void setDefaultLogLevel (short defaultLogLevel);
}
