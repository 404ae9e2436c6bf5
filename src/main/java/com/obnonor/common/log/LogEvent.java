package com.obnonor.common.log;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.XmlUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogEvent {

    private static final String DEFAULT_LOG_FORMAT  = "[{0}-{1}: {3}]";
    private static final String DEFAULT_DATE_FORMAT = "HH:mm:ss";

    
    /**
     * Placeholders passed by getFormattedMessage: {0} type name, {1} time, {2} thread name, {3}
     * message, {4} log name.
     */
    public static String  LOG_FORMAT = Configuration.getString( 
        "/server/log-configuration/output-format/format", DEFAULT_LOG_FORMAT );

    public static String DATE_FORMAT = Configuration.getString(
        "/server/log-configuration/output-format/date-format", DEFAULT_DATE_FORMAT );


    /**
     * Updates LOG_FORMAT and DATE_FORMAT only; MSG and DATE_FORMATTER keep the patterns read at
     * class load.
     */
    public static void reloadConfig() {
        LOG_FORMAT = Configuration.getString(
            "/server/log-configuration/output-format/format", DEFAULT_LOG_FORMAT );
        DATE_FORMAT = Configuration.getString(
            "/server/log-configuration/output-format/date-format", DEFAULT_DATE_FORMAT );
    }

    
    
    
    
    private static final String  E_TYPE  = "ERROR";
    private static final String  D_TYPE  = "DEBUG";
    private static final String  I_TYPE  = "INFO";
    private static final String  EX_TYPE = "EXCEPTION";
    private static final String  U_TYPE  = "UNKNOWN";
    
    /**
     * Built once at class load from the LOG_FORMAT read then, so reloadConfig() does not change
     * this default format; a newline is appended so each formatted event ends its own line.
     */
    private static final MessageFormat  MSG = new MessageFormat( new StringBuffer().append( LOG_FORMAT ).append("\n").toString() );
    /**
     * Also fixed at class load; SimpleDateFormat is not thread-safe, so this shared instance is
     * only used while holding its own lock.
     */
    private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat( DATE_FORMAT );
    
    
    /**
     * Type codes: 0 debug, 1 info, 2 error, 3 exception; any other value formats as UNKNOWN.
     */
    private short      _type            = 0;
    private String     _msg             = null;
    private Throwable  _throwable       = null;
    private String     _threadName      = null;
    /**
     * Taken when the event is constructed, not when it is formatted.
     */
    private long       _timestamp       = System.currentTimeMillis();
    private String     _finalFormat     = null;
    private String     _sourceLog       = null;

    
    
    /**
     * Constructs an instance of this class with the given type
     * and message.
     *
     * @param sourceLog name of the log publishing this event.
     * @param type the type of log event to instantiate.
     * @param msg  the message to incorporate into the log.
     */
    public LogEvent( String sourceLog, short type, String msg ) {
      this( sourceLog, type, msg, null );
    }

    
    /**
     * Constucts an exception type instance of this class with the given
     * message and Throwable instance.
     *
     * @param sourceLog name of the log publishing this event.
     * @param msg message to incorporate into the log.
     * @param t   throwable containing stack trace information.
     */
    public LogEvent( String sourceLog, String msg, Throwable t ) {
      this( sourceLog, Logger.EXCEPTION, msg, t );
    }
    
    
    /**
     * Constructs an exception type instance of this class with the given
     * Throwable instance and no message.
     *
     * @param sourceLog name of the log publishing this event.
     * @param t   throwable containing stack trace information.
     */
    public LogEvent( String sourceLog, Throwable t ) {
      this( sourceLog, Logger.EXCEPTION, null, t );
    }
  
  

    private LogEvent( String sourceLog, short type, String msg, Throwable t ) {
	_sourceLog  = sourceLog;
	_type       = type;
	_msg        = msg; 
	_throwable  = t;
	// Records the constructing thread, so a consumer on another thread still reports the
	// publisher.
	_threadName = Thread.currentThread().getName();
    }
    
    
    
    
    /**
     * Method retrieves the name of the log file from where this LogEvent
     * is being published
     */
    public String getLogName() {
	return _sourceLog;
    }


    /**
     *
     * @return short The type of the log event
     *
     */
    public short getType() {
	return _type;
    }
    
    
    
    
    /**
     * Method retrieves the message.
     *
     * @return String the message.
     */
    public String getMessage() {
	return _msg;
    }
    
    
  
    /**
     * Method retrieves the name of the thread issuing the log event.
     *
     * @return String name of the thread that created the log event.
     */
    public String getThreadName() {
	return _threadName;
    }    

    
    
    /**
     * Method retrieves the time that the log event was raised.
     *
     * @return long create time of log event (in milliseconds).
     */
    public long getTimestamp() {
	return _timestamp;
    }
    
    
    /**
     * Method retrieves the throwable (containing the stack trace).
     *
     * @return Throwable exception containing the stack trace to be dumped to
     *         the log.
     */
    public Throwable getThrowable() {
	return _throwable;
    }
    

    public String getLogString( MessageFormat format ) {
	return getLogString( format, false );
    }
    
    
    public String getXmlEncodedLogString( MessageFormat format ) {
      return getLogString( format, true );
    }
    
    
    /**
     * Caches the first result under the lock; later calls return it even after reloadConfig().
     */
    public synchronized String getLogString() {
	if (_finalFormat == null) {
	  _finalFormat = getLogString( null );	  
	}
        
        return _finalFormat;
    }
    
    
    public String toString() {
      return getLogString();
    }

    
    /**
     * Selects the type label by _type; xmlEncode escapes thread name, message and log name but not
     * the type or time.
     */
    private String getLogString( MessageFormat format, boolean xmlEncode ) {

	switch (_type) {
	// Debug type 
	case Logger.DEBUG:
	    return getFormattedDebugMessage( format, xmlEncode );
			     
	// Information type      
	case Logger.INFO:
	    return getFormattedInfoMessage( format, xmlEncode );
			
	// Error type
	case Logger.ERROR:
	    return getFormattedErrorMessage( format, xmlEncode );
			    
	// Exception type
	case Logger.EXCEPTION:
	    return getFormattedExceptionMessage( format, xmlEncode );

	// Default type (i.e. invalid selection)
	default:
	    return getFormattedUnknownTypeMessage( format, xmlEncode );
	}
    }
    
    
    /**
     * Retrieves the formatted debug message.
     *
     * @return String containing the formatted debug message.
     */
    private String getFormattedDebugMessage( MessageFormat format, boolean xmlEncode ) {
	return getFormattedMessage(format, D_TYPE, _msg, xmlEncode);
    }
    
	
    /**
     * Retrieves the formatted information message.
     *
     * @return String containing the formatted information message.
     */
    private String getFormattedInfoMessage( MessageFormat format, boolean xmlEncode ) {
	return getFormattedMessage(format, I_TYPE, _msg, xmlEncode);
    }
   
    
    /**
     * Retrieves the formatted error message.
     *
     * @return String containing the formatted error message.
     */
    private String getFormattedErrorMessage( MessageFormat format, boolean xmlEncode ) {
	return getFormattedMessage(format, E_TYPE, _msg, xmlEncode);
    }
    
    
    /**
     * Retrieves the formatted exception message.
     *
     * @return String containing the formatted exception message.
     */
    private String getFormattedExceptionMessage( MessageFormat format, boolean xmlEncode ) {
	// Describe the message to be logged
	StringBuffer msg    =  new StringBuffer();
	
	// A null message is omitted, so the text holds only the stack trace.
	if (_msg!=null) {
	    msg.append( _msg ).append( "\n" );
	}
	
	if (_throwable!=null) {
	    StringWriter stacktrace = new StringWriter();
	    PrintWriter  writer     = new PrintWriter(stacktrace);
      _throwable.printStackTrace(writer);
	    msg.append( stacktrace.toString() ).append( "\n" );
	}
	
	
	// Message and stack trace each end in a newline before the format adds its own.
	return getFormattedMessage(format, EX_TYPE, msg.toString(), xmlEncode);
    }

    
    /**
     * Retrieves the message when the type is unknown.
     *
     * @return String containing the message type when type is unknown.
     */
    private String getFormattedUnknownTypeMessage( MessageFormat format, boolean xmlEncode ) {
	return getFormattedMessage(format, U_TYPE, _msg, xmlEncode);
    }
    
    
    private String getFormattedMessage( MessageFormat format, 
					String msgType, String msg,
					boolean xmlEncode) {
	// A null format falls back to the shared default MSG.
	if (xmlEncode) {
	  if (format!=null) {	  
  		return format.format( 
  			new String[] { 
  				msgType, 
  				getTime(), 
  				XmlUtils.encode( _threadName ), 
  				XmlUtils.encode( msg ),
  				XmlUtils.encode( getLogName() )
  				} );
  	}
  	else {
  		return MSG.format( new String[]
  			{
  				msgType, 
  				getTime(), 
  				XmlUtils.encode( _threadName ), 
  				XmlUtils.encode( msg ),
  				XmlUtils.encode( getLogName() )
  			} );
  	}
	}
	else {
      if (format!=null) {	  
		return format.format( 
			new String[] { 
				msgType, 
				getTime(), 
				_threadName, 
				msg, 
				getLogName() 
				} );
	}
	else {
		return MSG.format( new String[]
			{
				msgType, 
				getTime(), 
				_threadName, 
				msg, 
				getLogName()
			} );
	}
    }
	}
    
    
    /**
     * Retrieves the formatted time of the log event.
     *
     * @return String containing the formatted time.
     */
    private String getTime() {
      // Goes through the shared DATE_FORMATTER under its lock, so concurrent calls are serialized.
      synchronized (DATE_FORMATTER) {
        return DATE_FORMATTER.format( new Date( _timestamp ) );
      }
    }
}
