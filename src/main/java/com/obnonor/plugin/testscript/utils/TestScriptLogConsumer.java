package com.obnonor.plugin.testscript.utils;

import com.obnonor.client.ClientSession;
import com.obnonor.util.LogConsumer;
import com.obnonor.util.LogEvent;

/**
 * This is an implementation of the LogConsumer interface 
 * that will print messages to a string buffer.
 *
 */
public class TestScriptLogConsumer implements LogConsumer
{

    /** A reference to Client Session object. */
    private ClientSession _session;
    private StringBuffer _log;
    
    public TestScriptLogConsumer()
    {        
    }
    
    /**
     * The buffer is created only here, so log calls made before init throw NullPointerException.
     */
    public void init(Object obj)
    {
        if (obj instanceof ClientSession) 
            _session = (ClientSession)obj;
        _log = new StringBuffer();
    }

    public void log(LogEvent event)
    {
    	_log.append(event.toString());
    }

    public void destroy()
    {
    }
    
    /**
     * Always leaves an empty new buffer, even when init was never called. A buffer taken from
     * getLog earlier is emptied too.
     */
    public void clearLog()
    {
    	if(_log!=null)
    	{
	    	int length = _log.length();
	    	_log.delete(0, length);
	    	_log = null;    		
    	}
    	// Re-instantiate StringBuffer
    	_log = new StringBuffer();    	
    }
    
    /**
     * Returns the live buffer, so appends after this call show up in it.
     */
    public StringBuffer getLog()
    {
    	return _log;
    }

}
