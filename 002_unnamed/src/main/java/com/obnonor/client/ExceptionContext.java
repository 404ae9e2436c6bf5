package com.obnonor.client;

/**
 * Describes one reported exception: a numeric type from the constants below, the exception and the
 * name of the service that raised it.
 */
public class ExceptionContext {
    
    /**
     * This type indicates that a type was not defined for the exception encountered
     */
    public static final int CUSTOM_TYPE      = -1;
    
    /**
     * Exception occurred during the parsing of page or stylesheet
     */
    public static final int PARSER_EXCEPTION = 1;
    
    /**
     * Exception occurred loading the style sheet for a page
     */
    public static final int STYLE_SHEET_LOADING_ERROR = 2;
    
    /**
     * Exception occurred loading the tag mapping
     */
    public static final int TAG_MAPPING_LOADING_ERROR = 3;
    
    /**
     * Exception occurred while validating the session
     */
    public static final int SESSION_REJECTED = 4;
    
    /**
     * Exception occurred during the server event handling
     */
    public static final int SERVER_EVENT_HANDLER_FAILURE = 5;
    
    /**
     * Exception occurred during the classpath event handling
     */
    public static final int CLASSPATH_EVENT_HANDLER_FAILURE = 6;
    
    /**
     * Exception occurred during the mco:// event handling
     */
    public static final int MCO_EVENT_HANDLER_FAILURE = 7;
    
    /**
     * Exception occurred during the macro:// event handling
     */
    public static final int MACRO_EVENT_HANDLER_FAILURE = 8;
    
    /**
     * Exception occurred resolving the X-Include directive
     */
    public static final int XINCLUDE_RESOLUTION_FAILURE = 9;
    
    /**
     * Exception occurred when loading an image
     */
    public static final int IMAGE_LOADING_ERROR = 10;
    
    /**
     * Exception occurred when declaring a mco
     */
    public static final int MCO_DELCARATION_ERROR = 11;
    
    /**
     * Exception occurred during a NetService request
     */
    public static final int NET_SERVICE_REQUEST_EXCEPTION = 12;
    
    /**
     * Exception occurred while handling a tag
     */
    public static final int TAG_HANDLING_EXCEPTION = 13;
    
    /**
     * Invalid XML was encountered
     */
    public static final int INVALID_XML_EXCEPTION = 14;
    
    /**
     * Exception occurred during a SoundService request
     */
    public static final int SOUND_SERVICE_EXCEPTION = 15;
    
    
    /**
     * Exception occurred during a PrintService request
     */
    public static final int PRINT_SERVICE_EXCEPTION = 16;
    
    
    /**
     * Exception occurred requesting the start page
     */
    public static final int REQUEST_STARTPAGE_FAILURE = 17;
    
    /**
     * Exception occurred obtaining plug-ins and/or resolving plug-in tags
     */
    public static final int PLUGIN_MAPPING_ERROR = 18;
    
    /**
     * Exception occurred while performing a resolution on a component.
     */
    public static final int RESOLVER_ERROR = 19;
    
    
    
    /**
     * Indicates the max range of exceptions
     */
    public static final int MAX_RANGE = RESOLVER_ERROR;
    
    
    private int _exceptionType;
    private Exception _exception;
    private String _serviceName;
    
    /**
     * Package-private, so only classes in this package create contexts.
     */
    ExceptionContext(int exceptionType,String serviceName, Exception exception) {
        _exceptionType = exceptionType;
        _exception = exception;
        _serviceName = serviceName;
        // A null service name is replaced with "Client", so getServiceName never returns null.
        if (serviceName == null) {
            _serviceName = "Client";
        }
    }
    
    /**
     * An exception instance that occurred
     * @return the exception
     */
    public Exception getException() {
        return _exception;
    }
    
    /**
     * The type of the exception indicates a generic representation of what occurred.
     * @return One of the defined exception type constants (-1 if not defined)
     */
    public int getExceptionType() {
        return _exceptionType;
    }
    
    /**
     * The service that encountered the exception
     * @return The service name (non-null)
     */
    public String getServiceName() {
        return _serviceName;
    }
    
}
