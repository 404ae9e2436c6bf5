/*
 * Service contract that keeps SessionSynchronizationRecord objects keyed by session id, in two
 * separate groups: local records and backup records. Its methods add document names and attribute
 * keys to resend lists, remove them from waiting lists and request resends. The records themselves
 * hold those lists.
 */
package com.obnonor.server.clustering.backup.sync;

import com.obnonor.server.services.Service;

public interface BackupSynchronizationManager extends Service {


    void createLocalSynchronizationRecord(String sessionId);



    void createBackupSynchronizationRecord(String sessionId);



    SessionSynchronizationRecord getLocalSynchronizationRecord(String sessionId);


    void addDocumentToResendList(String sessionId, String documentName);


    void addSessionAttributeToResendList(String sessionId, String attributeKey);


    void removeAttributeFromWaitingList(String sessionId, String attributeKey);



    void removeDocumentNameFromWaitingList(String sessionId, String documentName);


    SessionSynchronizationRecord getBackupSynchronizationRecord(String sessionId);



    void removeBackupSynchronizationRecord(String sessionId);


    void removeLocalSynchronizationRecord(String sessionId);


    void requestSessionAttributeResend(String sessionId, String attributeKey);



    void requestDocumentResend(String sessionId, String documentName);
}
