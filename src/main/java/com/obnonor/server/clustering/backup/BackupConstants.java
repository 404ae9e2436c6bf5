package com.obnonor.server.clustering.backup;

import com.obnonor.server.messaging.Topic;

import java.text.MessageFormat;

/**
 * Interface that defines common constants which are needed by many 
 * different classes which are part of the backup (failover) implementation.
 */
public interface BackupConstants
{
   
   /** The prefix used by all backup-related topics */
   public static final String SESSION_BACKUP_PREFIX = "session-backup";
   
   /** Wildcard that matches all backup-related topics. */
   public static final Topic SESSION_BACKUP_TOPIC_WILDCARD 
      = new Topic( SESSION_BACKUP_PREFIX + ".**" );
  
   /** Format of the 'per session' backup topics. */
   public static final MessageFormat SESSION_BACKUP_FORMAT 
      = new MessageFormat( SESSION_BACKUP_PREFIX + ".{0}.{1}" );
}
