package com.obnonor.client.netservice.impl;

import com.obnonor.client.net.MultipartResponseListener;
import com.obnonor.client.net.ResponseProcessingListener;
import com.obnonor.client.net.ResponseProcessor;
import com.obnonor.client.netservice.HttpResponse;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

/**
 * push connection to listen for server side pushes.
 */
public class PushConnection implements Runnable, MultipartResponseListener {

    /**
     * Replaced on every part, so only the most recent part can be waited on in onLastPart.
     */
    private PartProcessingListener _lastPartWatcher; // used to wait for processing of the last part of the multipart stream
    private ResponseProcessor _responseProcessor = null; // the processor that handles all the responses associated with this manager
    private SynchronizationServiceImpl _netServiceImpl; // underlying net service implementation
    private long _lastMessageReceiptTime; // last time any data was received on the push connection
    /**
     * Set by protocolClose; read in run's finally block and passed to the push manager so it can
     * tell a server-requested close from a failure.
     */
    private boolean _protocolCloseReceived = false; // did the push connection close because of a protocol close
    private boolean _abandoned = false; // is the push connection abandoned
    /**
     * Set by onParserException; onLastPart then skips waiting for the last part and asks for a
     * reconnect at once.
     */
    private boolean _exceptionInPushStream = false;
    private PushConnectionManager _pushManager = null;
    private InputStream _pushStream = null; // the incoming stream of the push connection
    private Log _log = null;
    private Thread _pushConnectionThread = null; // the thread for the active push connection

    public PushConnection(SynchronizationServiceImpl implementation, PushConnectionManager pushManager) {
        _netServiceImpl = implementation;
        _pushManager = pushManager;
        _responseProcessor = implementation._netServiceInfo.getResponseProcessor();
        _log = LogFactory.getLog("PushConnection");
    }

    public void recordConnectionLost() {
        _netServiceImpl.connectionLost();
    }

    public void recordReConnection() {
        _netServiceImpl.connectionGained();
    }

    public void setPushConnectionThread(Thread pushConnectionThread) {
        _pushConnectionThread = pushConnectionThread;
    }

    /**
     * Runs on the push thread; sendOpenPushConnection blocks while the stream is read, so the
     * finally block marks the end of this connection's life.
     */
    public void run() {
        try
        {
            _abandoned = false;
            stamp(); // set first received message time
            // A monitor is present only after an earlier connection, so a reconnection is recorded
            // only in that case.
            if (_pushManager.getPushConnectionMonitor() != null) {
                recordReConnection();   
            }
            _netServiceImpl.sendOpenPushConnection(this); // register the push connection with the server.
        }
        catch (Exception e) { 
            if (!_protocolCloseReceived) {
            }
        }
        finally {
            LogFactory.removeLogProvider(Thread.currentThread());
            if (_log.isDebug()) _log.debug("The push connection thread prepare end.");
            // Set before the manager is told, so callbacks arriving afterwards are ignored.
            _abandoned = true;
            recordConnectionLost();
            // Tell the push manager that the push connection closed.
            _pushManager.pushConnectionClosed(this, _protocolCloseReceived);
            if (_log.isDebug()) _log.debug("The push connection thread  end.");
        }
    }
    
    /**
     * isConnectionAlive returns false when the connection is abandoned.
     */
    public boolean isConnectionAlive() {
        return !_abandoned;
    }


    /**
     * Marks the connection abandoned and tells the push manager that it closed.
     */
    public void abort() {
        // Guards against telling the push manager twice about the same connection.
        if (_abandoned) {
            _log.debug("Already abandoned and abort called, exiting.");
            return;
        }
        _abandoned = true;
        _log.debug("Push connection aborted, asking server to re-establish new push connection.");

        // The flag passed is false, so an abort is reported to the manager the same way as an
        // unexpected close.
        _pushManager.pushConnectionClosed(this, false);

        if (_pushStream != null) {
            _log.debug("Closing response input stream.");
            try {
                _pushStream.close();
            }
            catch (IOException ie) {
                _log.debug("Error closing response input stream.");
            }
            _log.debug("Response input stream closed.");
        } else {
            _log.debug("No push stream available to clean up.");
        }
    }
    
    /**
     * Marks the connection abandoned and interrupts its thread.
     */
    public void setAbandoned() {
        _abandoned = true;
        // Throws NullPointerException if setPushConnectionThread was never called.
        _pushConnectionThread.interrupt();
        
    }

    /**
     * Response start occurs before any content begins to process. We return false if the response code is
     * neither 200 nor -1.
     * 
     * @param response
     * @return true for 200 or -1, false for any other response code.
     */
    public boolean onResponseStart(HttpResponse response, URLConnection connection) {
        // Returning false tells the multipart reader to stop before any part is processed.
        if (_abandoned) {
            // The connection was abandoned. Exit without allowing processing.
            if (_log.isDebug()) _log.debug("Push connection aborted and response start received - exiting");
            return false;
        }
        boolean success = false;
        if (_log.isDebug()) _log.debug("onResponseStart:" + Thread.currentThread().getName());
        if (response != null) {
            // accept 200 OK or unknown success (-1)
            success = (response.getResponseCode() == 200 || response.getResponseCode() == -1);
            
            DumpResponseHeaders(response);
            // get the push stream from the connection and store it in the member variable
            try {
                // If this fails, _pushStream keeps its earlier value, which may be null, and the
                // result still depends only on the response code.
                _pushStream = connection.getInputStream();
                if (_log.isDebug()) _log.debug("Set push stream member:" + _pushStream);
            }
            catch (IOException ie) {
                // Ignored.
            }
        }
        // update the timestamp for this part
        stamp();
        return success;
    }

    /**
     * Hands each part of the multipart response to the response processor asynchronously.
     * 
     * @param response a part of the multipart response
     * @return always true
     */
    public boolean onNextPart(HttpResponse response) {
        if (_abandoned) {
            // The connection was abandoned. Exit without allowing processing.
            if (_log.isDebug()) _log.debug("Push connection aborted and part received - exiting without processing");
            // Returns true even when abandoned, so the part is skipped without any processing.
            return true;
        }
        if (_log.isDebug()) _log.debug("onNextPart:" + Thread.currentThread().getName());
        if (response != null) {
            _lastPartWatcher = new PartProcessingListener(response);
            // Processing runs off this thread; stamp still runs afterwards, so the timestamp
            // tracks arrival, not the end of processing.
            _responseProcessor.processResponseAsynchronously(response, _lastPartWatcher);
        }
        if (_log.isDebug()) _log.debug("------------------Part boundary ------------:" + Thread.currentThread().getName());
        stamp();
        return true;
    }

    /**
     * Waits for the last part to be processed, unless the stream failed, and then asks the
     * push manager to re-establish the connection.
     */
    public void onLastPart() {
        if (_abandoned) {
            // The connection was abandoned. Exit without allowing processing.
            return;
        }

        if (_log.isDebug()) _log.debug("onLastPart:" + Thread.currentThread().getName());
        if (_exceptionInPushStream) {
            _log.debug("Asking push manager to re-establish push connection");
             // In both branches the manager is asked to reconnect; only the wait for the last part
             // differs.
             _pushManager.notifyPushConnectionException();
        } else {
            if (_lastPartWatcher != null) {
                _log.debug("Wait for last part to process.");
                // Blocks this thread until the processor reports the last part done, so a
                // reconnect cannot overtake pending updates.
                _lastPartWatcher.waitForPartProcessing();
                _log.debug("Last part processed.");
            }
            // Notify the push manager that the push connection has died so it can re-establish it.
            _pushManager.notifyPushConnectionException();
        }
    }

    public void onParserException(Exception e) {
        if( _abandoned ) {
            // The connection was abandoned. Exit without allowing processing.
            return;
        }
        if (_log.isDebug()) _log.exception("Exception occurred processing push stream:" + Thread.currentThread().getName(), e);
        // Only recorded here; the reconnect happens later in onLastPart.
        _exceptionInPushStream = true;
    }

    /**
     * Synchronized because the push thread writes this value and a monitor thread reads it.
     */
    private synchronized void stamp() {
        _lastMessageReceiptTime = System.currentTimeMillis();
    }

    synchronized long getLastResponsePartTimeStamp() {
        return _lastMessageReceiptTime;
    }
    
    public void protocolClose() {
        this._protocolCloseReceived = true;
    }

    /**
     * Use this implementation to wait for processing to finish on the last part.
     */
    public static class PartProcessingListener implements ResponseProcessingListener {
    
        private HttpResponse _response = null;
        private boolean _waiting = false;
        
        public PartProcessingListener(HttpResponse response) {
            _response = response;
        }

        public synchronized void responseProcessingCompleted(HttpResponse response) {
            // Only the response this listener was built for wakes a waiter, but _response is
            // cleared for any completion.
            if (response == _response) {
                // Notify only if waiting.
                if (_waiting == true) notifyAll();
            }
            // Set the member to null so waiting thread knows this happened - in case the two threads get out of sync.
            _response = null; 
        }
    
        /* Wait for last part to process, if it is still going
         */
        public synchronized void waitForPartProcessing() {
            // If processing already finished, _response is null and this returns at once instead
            // of waiting for a notify that has already happened.
            if (_response != null) {
                try {
                    _waiting = true;
                    // Woken only by notifyAll; an interrupt also ends the wait, leaving _waiting
                    // true.
                    wait();
                    _waiting = false;
                }
                // Ignore this - we just needed to wait.
                catch (InterruptedException e) {}
            }
        }
    }

    /* Header dumping is disabled; this does nothing. */
    private static void DumpResponseHeaders(HttpResponse response) {
    }
}
