/*
 * Type-safe set of four retrieval policies, used as map keys by the strategy registry; the private
 * constructor makes these constants the only instances.
 */
package com.obnonor.client.desktop.netservice;

public final class RetrievalPolicy {
  public static final RetrievalPolicy LOCAL = new RetrievalPolicy(0);
  public static final RetrievalPolicy REMOTE = new RetrievalPolicy(1);
  public static final RetrievalPolicy LOCAL_THEN_REMOTE = new RetrievalPolicy(2);
  public static final RetrievalPolicy REMOTE_THEN_LOCAL = new RetrievalPolicy(3);
  private int _id;

  private RetrievalPolicy(int id) {
    _id = id;
  }

  /**
   * Two policies are equal exactly when their ids match.
   */
  public boolean equals(Object other) {
    if (other != null && other instanceof RetrievalPolicy) {
      RetrievalPolicy that = (RetrievalPolicy)other;
      return _id == that._id;
    }
    return false;
  }

  public int hashCode() {
    return _id ^ _id;
  }
}
