/*
 * Service contract for the backup session copies held on this node: lookup, removal, counting and
 * membership tests by session id. isFailoverEnabled also requires this service.
 */
package com.obnonor.server.clustering.backup.repository;

import com.obnonor.server.services.Service;
import com.obnonor.server.session.ServerSession;

import java.util.Set;

public interface BackupRepositoryManager extends Service {


    public ServerSession findBackupSession(String sessionId);



    public Set findBackupsForLocalSessions();


    Set getBackupSessions();


    void removeBackupSessionRecord(String sessionId);


    int getBackupSessionCount();

    boolean containsBackupSession(String sessionId);
}
