package com.obnonor.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Class that represents an individual log event.
 * Contains information about the log message, timestamp, thread name,
 * exception and log name.
 */
public class LogEvent {
    
    /**
     * Uses only the type, time and message; a custom format may also use thread name {2} and log
     * name {4}.
     */
    public static final String DEFAULT_LOG_FORMAT = "[{0}-{1}: {3}]";

    public static final String DEFAULT_DATE_FORMAT = "HH:mm:ss";
    
    /**
     * Public and mutable, but the shared formatter below is built from it only once, when the
     * class loads.
     */
    public static String LOG_FORMAT = DEFAULT_LOG_FORMAT;
    
    public static String DATE_FORMAT = DEFAULT_DATE_FORMAT;
    
    private static final String E_TYPE = "ERROR";
    
    private static final String D_TYPE = "DEBUG";
    
    private static final String I_TYPE = "INFO";
    
    private static final String EX_TYPE = "EXCEPTION";
    
    private static final String U_TYPE = "UNKNOWN";
    
    /**
     * Appends a newline to every formatted entry, for example "[INFO-12:30:05: started]\n". Shared
     * static MessageFormat and SimpleDateFormat instances are used for every event.
     */
    protected static MessageFormat s_messageFormat = 
				new MessageFormat(LOG_FORMAT + "\n");
    
    protected static SimpleDateFormat s_dateFormat = 
    			new SimpleDateFormat(DATE_FORMAT);
                
    private short _type = 1;
    
    private String _msg = null;
    
    private Throwable _throwable = null;
    
    private String _threadName = null;
    
    private long _timestamp = System.currentTimeMillis();
    
    private String _finalFormat = null;
    
    private String _sourceLog = null;
    
    private Object _object = null;
    
    private boolean _consumed = false;
    
    /**
     * The thread name is captured here, so it is the thread that created the event, not the one
     * that formats it.
     */
    public LogEvent (String name, short type, String msg, Throwable t, Object object) {
        _sourceLog = name;
        _type = type;
        _msg = msg;
        _throwable = t;
        _threadName = Thread.currentThread().getName();
        _object = object;
    }
    
    /**
     * Gets the object attached to this LogEvent.
     */
    public Object getAttachedObject () {
        return _object;
    }
    
    /**
     * When a LogConsumer consumes a LogEvent using this method, no other
     * LogConsumers will receive the LogEvent, and processing for this LogEvent
     * stops.
     */
    public void consume () {
        _consumed = true;
    }
    
    /**
     * Whether this LogEvent has been consumed by any other LogConsumer.
     */
    public boolean isConsumed () {
        return _consumed;
    }
    
    /**
     * Gets the name of the Log that sent this LogEvent.
     */
    public String getLogName () {
        return _sourceLog;
    }
    
    public short getType () {
        return _type;
    }
    
    public String getMessage () {
        return _msg;
    }
    
    public String getThreadName () {
        return _threadName;
    }
    
    public long getTimestamp () {
        return _timestamp;
    }
    
    public Throwable getThrowable () {
        return _throwable;
    }
    
    /**
     * Gets the formatted log with the specified format.  If null, the
     * default format is used.  If the format has more format
     * parameters than the default format, they will not cause error.
     *
     * @param messageFormat The format to use for the formatted
     *                          message.
     * @return String  The formatted message.
     */
    public String getLogString (MessageFormat messageFormat) {
        return getLogString(messageFormat, false);
    }
    
    /**
     * Convenience method that returns a formatted message with
     * <code>XmlUtils.encode</code> applied to the thread name, message,
     * logger name, and stack trace.
     *
     * @param messageFormat The format string to use for the formatted message.
     * @return String  The formatted message.
     */
    public String getXmlEncodedLogString (MessageFormat messageFormat) {
        return getLogString(messageFormat, true);
    }
    
    /**
     * Gets the formatted log string with the default format string.
     * @return String  The formatted message.
     */
    public synchronized String getLogString () {
        // The default string is cached after its first use; formats passed in by callers are never
        // cached.
        if (_finalFormat == null) {
            _finalFormat = getLogString(null);
        }
        return _finalFormat;
    }
    
    /**
     * Overriden to simply return the log string.
     */
    public String toString () {
        return getLogString();
    }
    
    /**
     * Maps levels 1 to 4 to labels; any other value is labelled UNKNOWN.
     */
    private String getLogString (MessageFormat messageFormat,
            boolean shouldEncode) {
        
        switch (_type) {
        
            case 1:
                return getFormattedDebugMessage(messageFormat, shouldEncode);
                
            case 2:
                return getFormattedInfoMessage(messageFormat, shouldEncode);
                
            case 3:
                return getFormattedExceptionMessage(messageFormat,
                    shouldEncode);
                    
            case 4:
                return getFormattedErrorMessage(messageFormat, shouldEncode);

            default:
                return getFormattedUnknownTypeMessage(messageFormat,
                    shouldEncode);
        }
    }
    
    /**
     * Returns debug message formatted by format.
     */
    private String getFormattedDebugMessage (MessageFormat format,
            boolean shouldEncode) {
            
        return getFormattedMessage(format, D_TYPE, _msg, shouldEncode);
    }
    
    /**
     * Returns info message formatted by format.
     */
    private String getFormattedInfoMessage (MessageFormat format,
            boolean shouldEncode) {
            
        return getFormattedMessage(format, I_TYPE, _msg, shouldEncode);
    }
    
    /**
     * Returns error message formatted by format.
     */
    private String getFormattedErrorMessage (MessageFormat format,
            boolean shouldEncode) {
            
        return getFormattedMessage(format, E_TYPE, _msg, shouldEncode);
    }
    
    /**
     * Returns exception message formatted by format, including a stack trace
     * of the exception.
     */
    private String getFormattedExceptionMessage (MessageFormat format,
            boolean shouldEncode) {
            
        // Exception entries combine the message and the full stack trace, each followed by a
        // newline.
        StringBuffer msg = new StringBuffer();
        
        if (_msg != null) {
            msg.append(_msg).append("\n");
        }
        if (_throwable != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            _throwable.printStackTrace(pw);
            msg.append(sw.toString()).append("\n");
        }
        
        return getFormattedMessage(format, EX_TYPE, msg.toString(),
            shouldEncode);
    }
    
    /**
     * Returns message of unknown type, formatted by format.
     */
    private String getFormattedUnknownTypeMessage (MessageFormat format,
            boolean shouldEncode) {
            
        return getFormattedMessage(format, U_TYPE, _msg, shouldEncode);
    }
    
    /**
     * Formats the message with the given format, or the default format if
     * null. The format arguments are type, time, thread name, message and
     * log name.
     *
     * @param messageFormat - The MessageFormat instance for the formatted message.
     * @param type - The type of the message (U_TYPE, I_TYPE, etc.).
     * @param message - The message to be formatted.
     * @return String  The formatted message.
     */
    private String getFormattedMessage (MessageFormat messageFormat,
            String type, String message, boolean shouldEncode) {

        String result = null;
        
        if (shouldEncode) {
            if (messageFormat != null) {
                // Arguments are {0} type, {1} time, {2} thread, {3} message and {4} log name; the
                // type and time are never encoded.
                result = messageFormat.format(new String[]{ type, getTime(),
                    XmlUtils.encode(_threadName), XmlUtils.encode(message),
                    XmlUtils.encode(getLogName()) });
            }
            else {
                result =  s_messageFormat.format(new String[]{ type,
                    getTime(), XmlUtils.encode(_threadName),
                    XmlUtils.encode(message), XmlUtils.encode(getLogName()) });
            }
        }
        else {
            if (messageFormat != null) {
                result = messageFormat.format(new String[]{ type, getTime(),
                    _threadName, message, getLogName() });
            }
            else {
                result =  s_messageFormat.format(new String[]{ type, getTime(),
                    _threadName, message, getLogName() });
            }
        }
        
        return result;
    }
    
    /**
     * Gets the event's timestamp in the date format.
     *
     * @return String  The timestamp in date format.
     */
    private String getTime () {
        // Formats with HH:mm:ss, so the date itself is dropped, for example "12:30:05".
        synchronized (s_dateFormat) {
            return s_dateFormat.format(new Date(_timestamp));
        }
    }
}
