package com.obnonor.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

/**
 * The abstract base class for all implementing command protocol Executors
 */
public abstract class ProtocolExecutor
{
    /**
     * Static and shared by all subclasses, so every executor logs under the single Protocol
     * category rather than under its own class.
     */
    protected static  Log s_log = LogFactory.getLog("Protocol");

    /**
     * Executes the given protocol command.
     *
     * @param command the xml command for which the child class will execute the
     * protocol command.
     */
    public abstract void executeCommand( Element command, DocumentRegistry xmldoc ) throws ObnonorException;
}
