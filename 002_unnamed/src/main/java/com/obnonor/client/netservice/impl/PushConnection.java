/*
 * Keeps one push request alive through NetServiceImpl and reports its life to a
 * PushConnectionManager. connect builds a MethodPoller for run, and run chains this object with
 * the transport listener and sends the request. As the request's listener, it buffers the two
 * latest responses, marks itself established on acceptResponse, and on notifyComplete checks the
 * buffer for a close message, resets its flags, wakes waiters and may restart the manager's
 * monitor. state is 0 when scheduled, 1 while run sends, 3 after the send returns and 2 once
 * notifyComplete runs; connect(true) and stop(true) block on separate locks until completion or a
 * response.
 */
package com.obnonor.client.netservice.impl;

import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import unnamed.HttpListener;
import unnamed.ListenerChain;
import unnamed.MethodPoller;

public class PushConnection implements Runnable, HttpListener {
    private boolean cancelled;
    private boolean awaitingResponse;
    private boolean established;
    private boolean closed;
    private boolean failed;
    private boolean persistent;
    /**
     * Set by every accepted response and cleared when the monitor is restarted, so a failed
     * connection restarts the monitor only if it had answered since the last restart.
     */
    private boolean needsMonitor;
    private int state;
    private long lastActivityTime;
    /**
     * Longest idle time in milliseconds before isActive reports false; the manager passes its
     * monitor interval, 45000 by default.
     */
    private long timeout;
    private Object stopLock = new Object();
    private Object responseLock = new Object();
    private MethodPoller task;
    private HttpListener transport;
    private HttpListener connection;
    private PushConnectionManager manager;
    private NetServiceImpl netService;
    /**
     * Two newest responses, index 0 newest; hasClosePushMessage empties it after each check.
     */
    HttpResponse[] recentResponses;

    public PushConnection(NetServiceImpl n, HttpListener l, long timeout, PushConnectionManager pcm) {
        this.task = null;
        this.lastActivityTime = 0;
        this.cancelled = false;
        this.awaitingResponse = false;
        this.timeout = 0;
        this.failed = false;
        this.established = false;
        this.closed = false;
        this.state = 0;
        this.persistent = false;
        this.needsMonitor = false;
        this.manager = null;
        this.recentResponses = new HttpResponse[2];
        this.transport = l;
        this.netService = n;
        this.timeout = timeout;
        // Reverse polling makes the connection persistent: isDone then waits for an explicit
        // close, and a normal completion restarts the monitor.
        this.persistent = n.isReversePolling();
        this.manager = pcm;
    }

    public void run() {
        try {
            state = 1;
            // Any chain left by an earlier run has this object subtracted before a new chain is
            // combined, so repeated runs don't stack it; run shares the monitor on this with the
            // activity-time accessors.
            synchronized (this) {
                if (connection != null) connection = ListenerChain.subtract(connection, (HttpListener) this);
                connection = ListenerChain.combine((HttpListener) this, transport);
            }
            netService.sendPushRequest(connection);
            state = 3;
        } catch (Exception e) {
            // Only reported when stop has not closed the connection and the manager is not already
            // in the lost state, so listeners are not told twice.
            if (!closed && !manager.isConnectionLost()) manager.notifyConnectionLost(e);
        }
    }

    public boolean isActive() {
        // A stop issued before completion counts as active, so connectIfNeeded and the monitor
        // start no new attempt meanwhile.
        if (cancelled) return true;
        // Zero activity time, as after reset, skips the idle check; with timeout 45000 and the
        // last activity 50000 ms ago the result is false.
        if (getLastActivityTime() != 0 && System.currentTimeMillis() - getLastActivityTime() > timeout) return false;
        return (awaitingResponse || established) && isTaskRunning();
    }

    public boolean isTaskRunning() {
        return task != null && task.isRunning();
    }

    public void connect(boolean wait) {
        try {
            if (wait) {
                synchronized (responseLock) {
                    connectIfNeeded();
                    try {
                        // Waits until acceptResponse or notifyComplete signals; the checks under
                        // the lock avoid waiting forever when either already happened.
                        if (awaitingResponse && state < 2) responseLock.wait();
                    } catch (InterruptedException e) {
                        // An interrupted wait cancels the pending task instead of leaving it to
                        // run unobserved.
                        if (task != null) task.cancel();
                        e.printStackTrace();
                    }
                }
            } else connectIfNeeded();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    private void connectIfNeeded() throws NoSuchMethodException {
        if (isActive()) return;
        scheduleConnect();
    }

    private void scheduleConnect() throws NoSuchMethodException {
        // reset zeroes the activity time, so it is stamped again only after the flags are set.
        reset();
        state = 0;
        awaitingResponse = true;
        task = new MethodPoller(this, "run", null);
        setLastActivityTime(System.currentTimeMillis());
    }

    public void stop(boolean wait) {
        // cancelled marks a stop that arrived before notifyComplete; completion clears it again.
        if (state < 2) cancelled = true;
        if (wait) {
            synchronized (stopLock) {
                closed = true;
                // task must be non-null here; the manager only calls stop while isTaskRunning
                // holds.
                task.cancel();
                try {
                    // Waits only while completion is pending, since a notify sent earlier would
                    // otherwise be missed forever.
                    if (state < 2) stopLock.wait();
                    task = null;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } else {
            closed = true;
            task.cancel();
            task = null;
        }
    }

    public boolean acceptResponse(HttpResponse r) {
        boolean success = false;
        failed = false;
        needsMonitor = true;
        // 200 and -1 count as success and null as failure, but in all cases the manager hears
        // established and waiters are woken.
        if (r != null) success = r.getResponseCode() == 200 ||
                r.getResponseCode() == -1;
        if (success) established = true;
        setLastActivityTime(System.currentTimeMillis());
        manager.notifyConnectionEstablished();
        synchronized (responseLock) {
            awaitingResponse = false;
            responseLock.notify();
        }
        return success;
    }

    public boolean filterResponse(HttpResponse r) {
        synchronized (recentResponses) {
            // Shifts the older entry down, so index 1 always holds the response before index 0.
            recentResponses[1] = recentResponses[0];
            recentResponses[0] = r;
        }
        setLastActivityTime(System.currentTimeMillis());
        return true;
    }

    public void notifyComplete() {
        if (!closed) {
            // Without a close message, the 500 ms sleep delays the reset and any monitor restart.
            if (hasClosePushMessage()) {
                manager.notifyConnectionClosed();
                closed = true;
            } else {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
            }
        } else
            manager.notifyConnectionClosed();
        established = false;
        cancelled = false;
        awaitingResponse = false;
        // state 2 is the completion mark that connect and stop test under their locks before
        // waiting.
        state = 2;
        synchronized (responseLock) {
            responseLock.notify();
        }
        synchronized (stopLock) {
            stopLock.notify();
        }
        // Restarts the monitor after 500 ms when a persistent connection ended neither closed nor
        // failed, or when it failed after having answered.
        if ((persistent && !closed && !failed) || (failed && needsMonitor)) {
            manager.stopMonitor();
            manager.startMonitor(500);
            needsMonitor = false;
        }
    }

    /**
     * Parses each buffered response body as XML and stops at the first that holds
     * csp:close-push-connection; parse errors only skip that response, and the finally block
     * empties the buffer so the next check sees only new responses.
     */
    private boolean hasClosePushMessage() {
        boolean hasClose = false;
        synchronized (recentResponses) {
            try {
                for (int i = 0; i < recentResponses.length; i++) {
                    HttpResponse r = recentResponses[i];
                    if (r != null && r.getContent() != null && r.getContent().length > 0) {
                        String content = new String(r.getContent());
                        try {
                            hasClose = containsElement(ParserFactory.getParser().parseXml(content).getRootElement(),
                                    "csp:close-push-connection");
                            if (hasClose) break;
                        } catch (ParserException e) {
                            e.printStackTrace();
                        }
                    }
                }
            } finally {
                for (int i = 0; i < recentResponses.length; i++) recentResponses[i] = null;
            }
        }
        return hasClose;
    }

    /**
     * Depth first, comparing only elements without children, as prefix:localName ignoring case; an
     * element whose children are all text yields false without being compared.
     */
    private boolean containsElement(Element e, String elementRef) {
        boolean found = false;
        int numChildren;
        if ((numChildren = e.getChildCount()) > 0) {
            for (int i = 0; i < numChildren; i++) {
                Object child = e.getChildAt(i);
                if (child instanceof Element)
                    if ((found = containsElement((Element) e.getChildAt(i), elementRef))) break;

            }

        } else {
            String s = e.getPrefix() + ":" + e.getLocalName();
            return s.equalsIgnoreCase(elementRef);
        }
        return found;
    }

    public void notifyError(Exception e) {
        if (!manager.isConnectionLost()) manager.notifyConnectionLost(e);
        // failed keeps isDone false for a non-persistent connection and decides the monitor
        // restart in notifyComplete.
        failed = true;
    }

    /**
     * Persistent: done only once closed. Otherwise done unless it failed and is still open; for
     * example failed and not closed gives false, so the monitor reconnects.
     */
    public boolean isDone() {
        if (persistent) return closed;
        return !failed || closed;
    }

    private void reset() {
        failed = false;
        lastActivityTime = 0;
        established = false;
        closed = false;
        awaitingResponse = false;
        cancelled = false;
    }

    private synchronized void setLastActivityTime(long lastActivityTime) {
        this.lastActivityTime = lastActivityTime;
    }

    private synchronized long getLastActivityTime() {
        return lastActivityTime;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void markClosed() {
        closed = true;
    }

    public boolean isAwaitingResponse() {
        return awaitingResponse;
    }
}
