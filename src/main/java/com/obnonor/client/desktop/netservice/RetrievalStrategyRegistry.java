/*
 * Maps a RetrievalPolicy to the strategy chain that implements it.
 */
package com.obnonor.client.desktop.netservice;

public interface RetrievalStrategyRegistry {
  public RetrievalStrategy getRetrievalStrategy(RetrievalPolicy retrievalPolicy);
}
