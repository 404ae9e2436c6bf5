/*
 * Keeps backup session records in memory, in a synchronized HashMap keyed by the id of each
 * record's session.
 */
package com.obnonor.server.clustering.backup.repository;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class InMemoryBackupStore implements BackupStore {

  /**
   * Wrapped with Collections.synchronizedMap in the constructor, so single calls are atomic, but
   * iteration needs a lock on the map itself.
   */
  private Map    _idToBackupSessionRecord = null;

  public InMemoryBackupStore(){
    _idToBackupSessionRecord = Collections.synchronizedMap(new HashMap());
  }

  public BackupSessionRecord getRecord(String backupSessionId){
    return (BackupSessionRecord)_idToBackupSessionRecord.get(backupSessionId);
  }

  public boolean containsRecord(String backupSessionId){
    return _idToBackupSessionRecord.containsKey(backupSessionId);
  }

  /**
   * The key is taken from the record's session, so storing a second record for the same session
   * replaces the first.
   */
  public void storeRecord(BackupSessionRecord backupSessionRec){
    String backupSessionId = backupSessionRec.getSession().getSessionId();
    _idToBackupSessionRecord.put(backupSessionId, backupSessionRec);
  }

  public BackupSessionRecord removeRecord(String backupSessionId){
    return (BackupSessionRecord)_idToBackupSessionRecord.remove(backupSessionId);
  }

  public void clear(){
    _idToBackupSessionRecord.clear();
  }

  public int size(){
    return _idToBackupSessionRecord.size();
  }
  
  /**
   * Returns the live synchronized map, not a copy; callers iterating it must hold the map's lock.
   */
  public Map getRecordMap(){
    return _idToBackupSessionRecord;
  }

  public Set getAllRecords(){
    Set recordSet = null;
    if(_idToBackupSessionRecord != null){
        //In-memory backup store
        synchronized(_idToBackupSessionRecord){
            recordSet = new HashSet(_idToBackupSessionRecord.values());
        }
    }
    return recordSet;
  }

}
