package com.obnonor.util;

/**
 * Simple log consumer that prints out the log strings to the standard 
 * out and err.
 */
public class ConsoleLogConsumer implements LogConsumer {
    
	public void init (Object configuration) {
		
	}
	
    /**
     * Prints with print rather than println, because the formatted string already ends in a
     * newline.
     */
    public void log (LogEvent logEvent) {
        // 4 is the error level, 3 the exception level
        if (logEvent.getType() == 4 || 
            logEvent.getType() == 3) {
            
            System.err.print(logEvent.getLogString());
        }
        else {
            System.out.print(logEvent.getLogString());
        }
    }
    
    public void destroy () {
        
    }
}
