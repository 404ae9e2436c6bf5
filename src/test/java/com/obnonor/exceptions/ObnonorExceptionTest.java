/*
 * Checks that the checked and the unchecked project exception both hand their cause to getCause,
 * and that a printed stack trace holds the cause's message exactly once.
 */
package com.obnonor.exceptions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import org.junit.Test;

public class ObnonorExceptionTest {

    /** The causal throwable is the standard cause too, and a full trace shows it once. */
    @Test
    public void causeIsTheStandardCause() {
        IOException cause = new IOException("disk gone");
        // The empty bodies make anonymous subclasses, so each constructor taking a message and a
        // cause is reached directly.
        ObnonorException checked = new ObnonorException("failed", cause) { };
        ObnonorRuntimeException unchecked = new ObnonorRuntimeException("failed", cause) { };
        assertSame(cause, checked.getCause());
        assertSame(cause, unchecked.getCause());
        StringWriter trace = new StringWriter();
        checked.printStackTrace(new PrintWriter(trace, true));
        // split with limit -1 keeps trailing empty parts, so n occurrences always give n + 1
        // parts; the trace itself is the failure message.
        assertEquals(trace.toString(), 1, trace.toString().split("disk gone", -1).length - 1);
    }
}
