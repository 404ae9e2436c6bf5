package com.obnonor.platforminstaller;

import com.obnonor.exceptions.ObnonorException;

import java.io.IOException;

/**
 * Actions execute to perform a file related task.
 */
public interface Action extends Comparable
{
    /**
     * Performs this action.
     */
    public void execute() throws ObnonorException, IOException;
}
