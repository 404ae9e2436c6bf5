package com.obnonor.server.util;

import com.obnonor.exceptions.ObnonorException;

import javax.servlet.ServletContext;

/**
 * Interface used for initial Obnonor Server components initialization and destruction.
 */
public interface ObnonorServerLifecycleListener
{

    /**
     * Executed while Obnonor Server gets active. All implemented components "on init"
     * @param context
     * @throws ObnonorException
     */
    void onInitialize(ServletContext context) throws ObnonorException;

    /**
     * Executed while Obnonor Server component gets destroyed. All implemented components "on destroy"
     * @param context
     * @throws ObnonorException
     */
    void onDestroy(ServletContext context) throws ObnonorException;

}
