package com.obnonor.client.util;

import java.lang.reflect.Method;

/** Callback for the results of ThreadHelper invocations. */
public interface ThreadHelperListener
{
    /**
     * These are called on the helper thread, once for each invocation.
     */
    public void invocationCompleted(Method method, Object[] params, Object result);
    public void invocationFailed(Method method, Object[] params, Throwable thrown);
}
