package com.obnonor.server.util;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Stack trace helpers.
 */
public class StackUtils {

    /**
     * Returns the stack trace of the given throwable as text.
     */
    public static String getStackTrace(Throwable t) {
        // The text includes the cause chain as printStackTrace writes it. A null throwable throws
        // NullPointerException.
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
