/*
 * Builds one strategy chain per RetrievalPolicy at construction and then serves lookups from a
 * map, so repeated calls for a policy return the same chain. LOCAL and REMOTE each end in a
 * NullRetrievalStrategy. LOCAL_THEN_REMOTE runs local, then remote, then null; REMOTE_THEN_LOCAL
 * runs remote, then local, then null. Each chain gets its own strategy instances.
 */
package com.obnonor.client.desktop.netservice;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.desktop.DesktopClientSessionImpl;

import java.util.HashMap;
import java.util.Map;

public class RetrievalStrategyRegistryImpl implements RetrievalStrategyRegistry {
  private Map _retrievalStrategies = new HashMap();

  public RetrievalStrategyRegistryImpl(ClientSessionImpl clientSession) {
    _retrievalStrategies.put(RetrievalPolicy.LOCAL, createLocalRetrievalStrategy(clientSession));
    _retrievalStrategies.put(RetrievalPolicy.REMOTE, createRemoteRetrievalStrategy(clientSession));
    _retrievalStrategies.put(RetrievalPolicy.LOCAL_THEN_REMOTE, createLocalThenRemoteRetrievalStrategy(clientSession));
    _retrievalStrategies.put(RetrievalPolicy.REMOTE_THEN_LOCAL, createRemoteThenLocalRetrievalStrategy(clientSession));
  }

  public RetrievalStrategy getRetrievalStrategy(RetrievalPolicy retrievalPolicy) {
    // Returns null for a policy with no entry, including null.
    return (RetrievalStrategy)_retrievalStrategies.get(retrievalPolicy);
  }

  private RetrievalStrategy createLocalRetrievalStrategy(ClientSessionImpl clientSession) {
    // The session also serves as the ResourceLoader, so it must be a DesktopClientSessionImpl or
    // construction throws ClassCastException.
    return new LocalRetrievalStrategy(new NullRetrievalStrategy(), (DesktopClientSessionImpl)clientSession, clientSession);
  }

  private RetrievalStrategy createRemoteRetrievalStrategy(ClientSessionImpl clientSession) {
    return new RemoteRetrievalStrategy(new NullRetrievalStrategy(), clientSession);
  }

  private RetrievalStrategy createLocalThenRemoteRetrievalStrategy(ClientSessionImpl clientSession) {
    return new LocalRetrievalStrategy(createRemoteRetrievalStrategy(clientSession), (DesktopClientSessionImpl)clientSession, clientSession);
  }

  private RetrievalStrategy createRemoteThenLocalRetrievalStrategy(ClientSessionImpl clientSession) {
    return new RemoteRetrievalStrategy(createLocalRetrievalStrategy(clientSession), clientSession);
  }
}
