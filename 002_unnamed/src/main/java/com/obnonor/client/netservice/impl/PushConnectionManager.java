/*
 * Owns at most one PushConnection at a time, forwards its events to registered
 * PushConnectionListener objects, and runs a monitor that reconnects it. connect stops the
 * previous connection and builds a new one whose idle timeout is the monitor interval; when
 * blocking it throws NetServiceException if the connection is not active after the wait. The
 * monitor is a MethodPoller calling monitorConnection by name on a ScheduledCall. connectionLost
 * lets a connection report loss once until an established notice clears it.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.NetServiceException;
import com.obnonor.client.netservice.PushConnectionListener;

import java.util.Vector;

import unnamed.HttpListener;
import unnamed.MethodPoller;
import unnamed.ScheduledCall;

public class PushConnectionManager {
    /**
     * Milliseconds; also each new connection's idle timeout, while monitor steps use a fifth of
     * it, 9000 ms by default.
     */
    private long monitorInterval = 45000;
    NetServiceImpl netService = null;
    private Vector listeners = new Vector();
    private PushConnection connection = null;
    private MethodPoller monitorTask = null;
    private boolean connectionLost = false;

    private PushConnectionManager() {
    }

    public PushConnectionManager(NetServiceImpl ns) {
        netService = ns;
    }

    private long getMonitorInterval() {
        return monitorInterval;
    }

    boolean isConnectionLost() {
        return connectionLost;
    }

    void notifyConnectionLost(Exception e) {
        // Set before listeners run so a connection checking isConnectionLost during a callback
        // does not report again.
        connectionLost = true;
        for (int i = 0; i < listeners.size(); i++)
            ((PushConnectionListener) listeners.elementAt(i)).pushConnectionLost(e);
    }

    void notifyConnectionEstablished() {
        connectionLost = false;
        for (int i = 0; i < listeners.size(); i++)
            ((PushConnectionListener) listeners.elementAt(i)).pushConnectionEstablished();
    }

    public boolean isConnecting() {
        return connection != null && connection.isAwaitingResponse();
    }

    public void addPushConnectionListener(PushConnectionListener l) {
        listeners.add(l);
    }

    public boolean removePushConnectionListener(PushConnectionListener l) {
        return listeners.removeElement(l);
    }

    /**
     * Each call replaces the tracked connection; the previous one is stopped first.
     */
    public void connect(HttpListener l, boolean block) throws NetServiceException {
        try {
            // Only stops the old connection while its task still runs; a finished one is simply
            // replaced.
            disconnect();
            connection = new PushConnection(netService,
                    l, getMonitorInterval(), this);
            connection.connect(block);
            if (block) {
                // After the blocking wait, an idle, failed or unanswered connection is reported as
                // a failure.
                if (!connection.isActive())
                    throw new NetServiceException("netServicePushConnectionFailure", new String[]{});
            }
        } catch (Exception e) {
            // Other exceptions are wrapped under the same message key, so callers see only
            // NetServiceException.
            if (e instanceof NetServiceException)
                throw (NetServiceException) e;
            else
                throw new NetServiceException("netServicePushConnectionFailure", e);
        }
    }

    public void disconnect() {
        if (connection != null) {
            if (connection.isTaskRunning())
                connection.stop(false);
        }
    }

    public boolean isConnected() {
        return connection != null && connection.isActive();
    }

    public void scheduleMonitor() {
        startMonitor(getMonitorInterval() / 5);
    }

    public void startMonitor(long delay) {
        try {
            ScheduledCall sc = new ScheduledCall();
            sc.setTimestamp(delay);
            // A fifth of the interval with a 1000 ms floor; for example an interval of 3000 gives
            // 600, raised to 1000.
            sc.setDuration(((getMonitorInterval() / 5 < 1000) ?
                    1000 : (getMonitorInterval() / 5)));
            monitorTask = new MethodPoller(this, "monitorConnection", null, sc);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    public void monitorConnection() {
        // Calling the monitor before any connect is a usage error.
        if (connection == null) throw new IllegalStateException("PushConnection is null.");
        if (connection.isActive()) return;
        else if (connection.isDone() && !connection.isTaskRunning()) stopMonitor();
        else {
            // The blocking stop waits for completion before the same connection object starts a
            // new attempt.
            if (connection.isTaskRunning()) connection.stop(true);
            for (int i = 0; i < listeners.size(); i++)
                ((PushConnectionListener) listeners.elementAt(i)).pushConnectionAttemptingReconnect();
            connection.connect(true);
        }
    }

    public void stopMonitor() {
        // A poller that has stopped running is not cancelled, and its reference is kept.
        if (monitorTask != null && monitorTask.isRunning()) {
            monitorTask.cancel();
            monitorTask = null;
        }
    }

    public boolean isMonitorRunning() {
        return monitorTask != null && monitorTask.isRunning();
    }

    public boolean isConnectionCancelled() {
        return connection != null && connection.isCancelled();
    }

    public void shutdown() {
        // The monitor is stopped first so it cannot reconnect after the disconnect; the pause
        // gives a running check time to finish.
        stopMonitor();
        try {
            Thread.sleep(500);
        } catch (Exception e) {
        }
        disconnect();
    }

    void notifyConnectionClosed() {
        for (int i = 0; i < listeners.size(); i++)
            ((PushConnectionListener) listeners.elementAt(i)).pushConnectionClosed();
    }

    public void closeConnection() {
        // A closed mark makes the connection's completion report closed and skip the monitor
        // restart.
        if (connection != null) connection.markClosed();
    }

    public void setMonitorInterval(long l) {
        // Affects only later connections and monitor schedules; an existing connection keeps the
        // timeout it was built with.
        monitorInterval = l;
    }
}
