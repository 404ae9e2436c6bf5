package com.obnonor.server.clustering.backup.repository;

import java.util.Map;
import java.util.Set;

/**
 * This is the storage abstraction for backup session records, with each record keyed by its
 * session id.
 */
public interface BackupStore
{
   /**
    * This returns a backup session record for the given session id
    * 
    * @param sessionId The session id
    * 
    * @return A BackupSessionRecord for the given session id
    */
   public BackupSessionRecord getRecord(String sessionId);
   
   /**
    * This checks wether a backup session record for the given session id
    * is stored in this backup repository
    * 
    * @param sessionId The session id
    * 
    * @return Whether a BackupSessionRecord for the given session id is stored
    */
   public boolean containsRecord(String sessionId);
   
   /**
    * This stores the given backup session record in this backup
    * repository
    * 
    * @param rec The <code>BackupSessionRecord</code> to be stored
    */
   public void storeRecord(BackupSessionRecord rec);
   
   /**
    * This removes the backup session record for the given session id
    * from this backup repository
    * 
    * @param sessionId The session id for which the backup session
    *                  record is to be removed
    * 
    * @return The removed <code>BackupSessionRecord</code> by above removal
    *         operation
    */
   public BackupSessionRecord removeRecord(String sessionId);
   
   /* Clears the backed up records */
   public void clear();
   
   /**
    * Return the number of backed up sessions
    */
   public int size();
   
   /**
    * This returns a Set holding all backup session records in this repository.
    * 
    * @return A Set holding all backup session records in this repository.
    */
   public Set getAllRecords();
   
   /**
    * This returns a Map holding all backup session records in this repository.
    * 
    * @return A Map holding all backup session records in this repository.
    */
   public Map getRecordMap();
}
