package com.obnonor.client;

/**
 * Shows the Exception and the type of the Exception.
 * 
 */
public class ExceptionContext {

	/**
	 * The exception type is a custom type.
	 */
	public static final int CUSTOM_TYPE = -1;
	
	/**
	 * A parsing error occured
	 */
	public static final int PARSER_EXCEPTION = 1;

	/**
	 * An exception was thrown while loading a style sheet
	 */
	public static final int STYLE_SHEET_LOADING_ERROR = 2;

	/**
	 * An exception was thrown while loading a tag mapping.
	 */
	public static final int TAG_MAPPING_LOADING_ERROR = 3;

	/**
	 * The session creation was halted or rejected
	 */
	public static final int SESSION_REJECTED = 4;

	/**
	 * Exception fired by a server event handler
	 */
	public static final int SERVER_EVENT_HANDLER_FAILURE = 5;

	/**
	 * Exception fired by a classpath resource event handler
	 */
	public static final int CLASSPATH_EVENT_HANDLER_FAILURE = 6;

	/**
	 * Exception fired by an Mco event handler
	 */
	public static final int MCO_EVENT_HANDLER_FAILURE = 7;

	/**
	 * Exception fired by a macro object event handler
	 */
	public static final int MACRO_EVENT_HANDLER_FAILURE = 8;

	/**
	 * Exception fired by an XML include resolver.
	 */
	public static final int XINCLUDE_RESOLUTION_FAILURE = 9;

	/**
	 * Exception fired upon failure loading an image.
	 */
	public static final int IMAGE_LOADING_ERROR = 10;

	/**
	 * Exception fired during MCO declaration.
	 */
	public static final int MCO_DELCARATION_ERROR = 11;

	/**
	 * Exception fired in the NetService
	 */
	public static final int NET_SERVICE_REQUEST_EXCEPTION = 12;

	/**
	 * Exception fired during the Tag Handling
	 */
	public static final int TAG_HANDLING_EXCEPTION = 13;

	/**
	 * Exception fired when StartPage is not a valid xml
	 */
	public static final int INVALID_XML_EXCEPTION = 14;

	/**
	 * Exception Fired when we encounter a Sound Service Exception.
	 * 
	 */
	public static final int SOUND_SERVICE_EXCEPTION = 15;

	/**
	 * Exception Fired when we encounter a Print Service Exception.
	 * 
	 */
	public static final int PRINT_SERVICE_EXCEPTION = 16;

	/**
	 * Codes 17 through 19 have no description.
	 */
	public static final int REQUEST_STARTPAGE_FAILURE = 17;
	
	public static final int PLUGIN_MAPPING_ERROR = 18;

	public static final int RESOLVER_ERROR = 19;

	/**
	 * MAX_RANGE equals the highest defined code. Raise it whenever a new code is added after
	 * RESOLVER_ERROR.
	 */
	public static final int MAX_RANGE = 19;

	private int _exceptionType;
	private Exception _exception;
	private String _serviceName;

	/**
	 * The constructor is package-private, so only classes in this package create contexts. A null
	 * service name is replaced with "Client", so getServiceName never returns null.
	 */
	ExceptionContext(int type, String serviceName, Exception exception) {
		_exceptionType = type;
		_exception = exception;
		_serviceName = serviceName;
		if (serviceName == null) {
			_serviceName = "Client";
		}
	}

	/**
	 * @return the exception that is thrown
	 */
	public Exception getException() {
		return _exception;
	}

	/**
	 * @return the type of exception.
	 */
	public int getExceptionType() {
		return _exceptionType;
	}

	/**
	 * @return the name of the service that reported the exception.
	 */
	public String getServiceName() {
		return _serviceName;
	}

}
