/*
 * Runs the inherited updates execution while the current thread is registered in the shared
 * ThreadRegistry.
 */
package com.obnonor.server.protocol;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.protocol.UpdatesExecutor;
import com.obnonor.server.protocol.util.ThreadRegistry;
import com.obnonor.xml.DocumentRegistry;
import com.obnonor.xml.Element;

public class ServerUpdatesExecutor extends UpdatesExecutor{

    /**
     * Registry in which the executing thread is registered while
     * a command runs.
     */
    private ThreadRegistry _registry = ThreadRegistry.getInstance();

    public void executeCommand(Element command, DocumentRegistry registry) throws ObnonorException
    {
        _registry.registerThread(Thread.currentThread());
        try{
            super.executeCommand(command, registry);
        }finally{
            // This runs in finally, so the thread is unregistered even when the command throws.
            _registry.unregisterThread(Thread.currentThread());
        }
    }

}
