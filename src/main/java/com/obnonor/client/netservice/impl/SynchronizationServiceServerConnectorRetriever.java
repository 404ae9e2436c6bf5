package com.obnonor.client.netservice.impl;

/**
 * Class which is able to retrieve the underlying
 * {@link SharedDocumentRegistry}.
 */
public interface SynchronizationServiceServerConnectorRetriever
{
    /**
     * Retrieves the underlying SharedDocumentRegistry
     * @return the shared document registry
     */
    public SharedDocumentRegistry getSharedDocumentRegistry();
}
