/*
 * Names the messaging topic and factory used for backup synchronization messages.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.server.messaging.Topic;

public interface SynchronizationConstants
{
  static final Topic SYNC_TOPIC = new Topic("sync");
  static final String SYNC_FACTORY_NAME = "BackupSyncMessages";
}
