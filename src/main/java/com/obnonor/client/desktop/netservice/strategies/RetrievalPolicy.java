package com.obnonor.client.desktop.netservice.strategies;

/**
 * Enumerated list of retrieval policy types.  This type is
 * used in conjunction with the {@link RetrievalStrategy}
 * interface and the {@link RetrievalStrategyRegistryImpl} factory.
 *
 */
public final class RetrievalPolicy {

    /**
     * Retrieve from the local filesystem only; no server round trip occurs.
     */
    public final static RetrievalPolicy LOCAL = new RetrievalPolicy(0);

    /**
     * Retrieve from the server only.
     */
    public final static RetrievalPolicy REMOTE = new RetrievalPolicy(1);

    /**
     * Retrieve from the local filesystem; but, if not found round trip
     * to the server.
     */
    public final static RetrievalPolicy LOCAL_THEN_REMOTE = new RetrievalPolicy(2);

    /**
     * Retrieve from the server; but, if that fails, fall back to the
     * local filesystem.
     */
    public final static RetrievalPolicy REMOTE_THEN_LOCAL = new RetrievalPolicy(3);

    /**
     * Only this id decides equality, so each constant equals only itself.
     */
    private int  _id;

    private RetrievalPolicy(int id) {
        _id = id;
    }

    public boolean equals(Object other) {
        if(other != null && other instanceof RetrievalPolicy) {
            RetrievalPolicy that = (RetrievalPolicy)other;
            return _id == that._id;
        }
        return false;
    }

    public int hashCode() {
        // XOR of a value with itself is always 0, so every policy hashes alike; HashMap lookup
        // still works through equals, with all four entries sharing one bucket.
        return _id ^ _id;
    }
}
