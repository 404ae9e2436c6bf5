/*
 * Topic on which shared-store sync actions are published and answered.
 */
package com.obnonor.server.sharedstore;

import com.obnonor.server.messaging.Topic;

public interface SynchronousSharedStoreConstants
{
    public final static Topic SYNC_SHARED_STORE_TOPIC = new Topic("SYNC-SHAREDSTORE-TOPIC");

}
