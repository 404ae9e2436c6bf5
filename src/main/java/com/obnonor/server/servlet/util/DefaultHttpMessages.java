package com.obnonor.server.servlet.util;

import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * A quick and dirty class that will pull HTTP response message strings
 * from a properties file.
 */
public class DefaultHttpMessages {

    /**
     * Resolved relative to this class's package by getResourceAsStream, so the file must sit
     * beside this class.
     */
    private static final String PROPERTIES_FILE = "DefaultHttpStatusMessages.properties";

    // only accessed from the synchronized getMessage()
    private static HashMap s_codeToMessageMap = null;

    private static Log s_log = LogFactory.getLog("ObnonorServlet");


    /**
     * Retrieve a default http response message corresponding to
     * the passed http response code. If the code does not have
     * a known corresponding message, null will be returned.
     *
     * @param code HTTP Response code
     *
     * @return Corresponding response message
     */
    public static synchronized String getMessage(int code) {
        // The map is built once, on the first call. A load failure still leaves a non-null map, so
        // the load is never retried and every later lookup returns null.
        if (s_codeToMessageMap == null) {
            populateMapFromProperties();
        }

        // The properties keys are strings, so the code is looked up by its decimal text, for
        // example 404 becomes "404".
        return (String)s_codeToMessageMap.get(String.valueOf(code));
    }


    private static void populateMapFromProperties() {
        s_codeToMessageMap = new HashMap();
        InputStream data = DefaultHttpMessages.class.getResourceAsStream(PROPERTIES_FILE);

        Properties props = new Properties();
        try {
            // If the resource is absent, data is null and load throws a NullPointerException out
            // of getMessage, leaving the map empty but non-null.
            props.load(data);
        }
        catch (IOException ioe) {
            s_log.exception(ioe);
        }

        s_codeToMessageMap.putAll(props);
    }
}
