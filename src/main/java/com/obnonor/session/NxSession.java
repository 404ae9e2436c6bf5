package com.obnonor.session;

import com.obnonor.xml.DocumentProvider;
import com.obnonor.xml.DocumentRegistry;

/**
 * Interface that concrete sessions need to implement.
 */
public interface NxSession {

    /**
     * Returns the application context path in which this session is existing
     *
     * @return the application context path in which this session is existing
     */
    public String getApplicationContextPath();

    /**
     * Returns this session's id.
     *
     * @return this session's id
     */
    public String getSessionId();


    /**
     * Returns information about the client the session is being shared by.
     *
     * @return information about the client the session is being shared by
     */
    public ClientInfo getClientInfo();

    /**
     * Returns the document provider for this session
     *
     * @return the document provider
     */
    public DocumentProvider getDocumentProvider();


    /**
     * Returns the document registry for this session
     *
     * @return the document registry
     */
    public DocumentRegistry getDocumentRegistry();


    /**
     * Returns the session configuration for this session
     *
     * @return the session configuration
     */
    public SessionConfig getSessionConfig();
}
