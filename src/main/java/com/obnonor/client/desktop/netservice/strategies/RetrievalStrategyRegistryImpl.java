/*
 * Builds one retrieval chain per RetrievalPolicy when constructed and hands the chains out by
 * policy. Each chain ends in NullRetrievalStrategy: LOCAL is local then null, REMOTE is remote
 * then null, LOCAL_THEN_REMOTE is local, remote, null, and REMOTE_THEN_LOCAL is remote, local,
 * null. Lookups return the same instance each time, so the chains, and each local strategy's image
 * cache, live as long as the registry. The four chains share no strategy instances.
 */
package com.obnonor.client.desktop.netservice.strategies;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.desktop.DesktopClientSessionImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * Provides the ability to obtain strategies for retrieving HTTP
 * resources from a local or remote filesystem.
 *
 */
public class RetrievalStrategyRegistryImpl  {


    private Map _retrievalStrategies = new HashMap();

    public RetrievalStrategyRegistryImpl(ClientSessionImpl clientSession) {
        _retrievalStrategies.put(RetrievalPolicy.LOCAL,
                                 createLocalRetrievalStrategy(clientSession));
        _retrievalStrategies.put(RetrievalPolicy.REMOTE,
                                 createRemoteRetrievalStrategy(clientSession));
        _retrievalStrategies.put(RetrievalPolicy.LOCAL_THEN_REMOTE,
                                 createLocalThenRemoteRetrievalStrategy(clientSession));
        _retrievalStrategies.put(RetrievalPolicy.REMOTE_THEN_LOCAL,
                                 createRemoteThenLocalRetrievalStrategy(clientSession));
    }

    public RetrievalStrategy getRetrievalStrategy(RetrievalPolicy retrievalPolicy) {
        // Keys match by RetrievalPolicy.equals, which compares ids; a null policy returns null.
        return (RetrievalStrategy)_retrievalStrategies.get(retrievalPolicy);
    }

    private RetrievalStrategy createLocalRetrievalStrategy(ClientSessionImpl clientSession) {
        // The session is cast to DesktopClientSessionImpl and used as the ResourceLoader, so a
        // non-desktop session fails here with a ClassCastException during construction.
        return new LocalRetrievalStrategy(new NullRetrievalStrategy(),
                                          (DesktopClientSessionImpl)clientSession,
                                          clientSession);
    }

    private RetrievalStrategy createRemoteRetrievalStrategy(ClientSessionImpl clientSession) {
        return new RemoteRetrievalStrategy(new NullRetrievalStrategy(), clientSession);
    }

    private RetrievalStrategy createLocalThenRemoteRetrievalStrategy(ClientSessionImpl clientSession) {
        return new LocalRetrievalStrategy(createRemoteRetrievalStrategy(clientSession),
                                          (DesktopClientSessionImpl)clientSession,
                                          clientSession);
    }

    private RetrievalStrategy createRemoteThenLocalRetrievalStrategy(ClientSessionImpl clientSession) {
        return new RemoteRetrievalStrategy(createLocalRetrievalStrategy(clientSession), clientSession);
    }
}
