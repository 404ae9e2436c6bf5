/*
 * Defines the message keys and two log-level values used by the HTTP client's debug logging, plus
 * static entry points that all funnel into the five-argument debugLog. A call supplies either
 * literal message text, or a key with the class to look it up against and optional string
 * arguments. The logAlways overloads always pass LOG_ALL. The shorter debugLog overloads pass the
 * shared logState, so setLogState decides the level those calls carry from then on.
 */
package com.obnonor.client.net.impl;

/**
 * <code>HttpClientDebugInfo</code> holds the debug message keys and logging entry points.
 *
 */
public class HttpClientDebugInfo
{
    /**
     * These are the two level values passed as the state argument; no other values are defined
     * here.
     */
    public static final int NO_LOG   = 0;
    public static final int LOG_ALL  = 1;

    public static final boolean ALLOW_LOG = false;

    /**
     * It is static, so one level is shared by every caller in the JVM. It starts at NO_LOG, so the
     * short debugLog overloads pass NO_LOG until setLogState is called.
     */
    private static int logState = NO_LOG;

    /**
     * Stores any int without checking it, so values other than NO_LOG and LOG_ALL are passed
     * through to debugLog as given.
     */
    public static void setLogState(int s)
    {
        logState = s;
    }

    /**
     * Message keys below are looked up against the class passed as debugInfoClass, so renaming
     * a string value changes which message is found.
     */
    public static final String UNEXPECTED_ERROR = "unexpectedError";

    public static final String READ_LOCK_STATE = "readLockState";
    public static final String READ_LOCK_REMOVE = "readLockRemove";
    public static final String BEFORE_READ_RESPONSE_HEADER = "beforeReadResposneHeader";
    public static final String AFTER_SUCCESS_READ_HEADERS = "afterSuccessReadHeaders";
    public static final String AFTER_READ_UNKNOWN_HEADERS = "afterReadUnknownHeaders";

    public static final String REQUEST_THROW_ONE_EXCEPTION = "requestThrowOneException";
    public static final String ASYNC_THREAD_INTERRUPTED = "asyncThreadInterrupted";
    public static final String THREAD_IS_INTERRUPTED = "threadInterrupted";
    public static final String NET_SERVICE_START_REQUEST = "netserviceStartRequest";

    public static final String AVAILABLE_CONTENT_LENGTH = "availableContentLength";
    public static final String NET_SERVICE_START_RESPONSE = "netserviceStartResponse";
    public static final String BEFORE_CHECKING_AVAILABLE = "beforeCheckAvailable";
    public static final String CHECK_AVAILABLE_AFTER_SLEEP = "checkAvailableAfterSleep";
    public static final String ERROR_STREAM_NOT_AVAILABLE = "errorStreamNotAvailable";
    /**
     * Constant names and key strings do not always match, as here, so callers should reference the
     * constant rather than retype the string.
     */
    public static final String AVAILABLE_IS = "availableDataLengthIs";
    public static final String BEFORE_GET_INPUTSTREAM = "beforeGetInputStream";
    public static final String AFTER_GET_INPUTSTREAM = "afterGetInputStream";
    public static final String BEFORE_CREATE_PARSER= "beforeCreateParser";
    public static final String BEFORE_CLOSE_INPUTSTREAM = "beforeCloseInputStream";
    public static final String AFTER_CREATE_PARSER = "afterCreateParser";
    public static final String AFTER_CLOSE_INPUTSTREAM = "afterCloseInputStream";
    public static final String BEFORE_CALL_PARSEREQUEST = "beforeCallParseRequest";
    public static final String AFTER_CALL_PARSEREQUEST = "afterCallParseRequest";

    public static final String TOTAL_PART_COUNT_IS = "totalPartCountIs";
    public static final String RESPONSE_STATUS_CODE_IS = "responseStatusCodeIs";
    public static final String URLCONNECTION_TYPE_IS = "urlConnectionTypeIs";
    public static final String RESPONSE_CODE_LIKELY_IS = "responseCodeLikelyIs";
    public static final String CANT_GUESS_RESPONSE_CODE = "cantGuessResponseCode";
    public static final String ALL_STREAM_CLOSED = "allStreamClosed";
    public static final String EXTRACTED_BOUNDARY_IS = "boundaryIs";
    public static final String CONTENT_TYPE_IS = "contentTypeIs";
    public static final String AFTER_PROCESS_TWO_PARTS = "afterProcessTwoParts";
    public static final String BEFORE_PROCESS_TWO_PARTS = "beforeProcessTwoParts";
    public static final String NET_SERVICE_ERROR = "netserviceError";
    public static final String ERROR_RESPONSE_IS = "errorResponseIs";


    public static final String PUSH_CONNECTION_CREATED = "pushConnectionCreated";
    public static final String PUSH_CONNECTION_CLOSED = "pushConnectionClosed";

    // Multi-part Parser
    public static final String PRINT_MULTIPART_PARSER_EXCEPTION = "multipartException";
    public static final String ON_NEXT_START = "onNextPart";
    public static final String ON_RESPONSE_START = "onResponseStart";
    public static final String ON_LAST_START = "onLastPart";

    public static final String PRINT_A_HEADER = "printAHeader";


    //***************************   IMPLEMENTATION   ***************************

    public static void debugLog(String message, String key, Class debugInfoClass, String args[], int state)
    {
    }

    /**
     * Raw text form: no key, class or args, and the level is fixed at LOG_ALL regardless of
     * logState.
     */
    public static void logAlways(String message)
    {
        debugLog(message, null, null, null, LOG_ALL);
    }

    /**
     * Key form without arguments; the key is resolved against debugInfoClass, which HttpEngineBase
     * fills with this class itself.
     */
    public static void logAlways(String key, Class debugInfoClass)
    {
        debugLog(null, key, debugInfoClass, null, LOG_ALL);
    }

    /**
     * Same as the two-argument form, but args is passed along with the key.
     */
    public static void logAlways(String key, Class debugInfoClass, String args[])
    {
        debugLog(null, key, debugInfoClass, args, LOG_ALL);
    }

    /**
     * Same shapes as the logAlways overloads, except the level is read from logState at call time,
     * so a later setLogState changes what subsequent calls pass.
     */
    public static void debugLog(String message)
    {
        debugLog(message, null, null, null, logState);
    }

    public static void debugLog(String key, Class debugInfoClass)
    {
        debugLog(null, key, debugInfoClass, null, logState);
    }

    public static void debugLog(String key, Class debugInfoClass, String args[])
    {
        debugLog(null, key, debugInfoClass, args, logState);
    }

}
