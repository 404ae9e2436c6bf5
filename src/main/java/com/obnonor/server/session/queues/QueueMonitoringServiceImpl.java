/*
 * Singleton service that passes each drop from an incoming-message queue to every registered
 * QueueListener. onDrop resolves the session id through a SessionManager that is fetched lazily
 * and then cached, and stops early if the session is gone or the event is null. The listener set
 * is guarded by its own monitor, so adding, removing and notifying never run at the same time.
 */
package com.obnonor.server.session.queues;

import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.session.ServerSession;
import com.obnonor.server.session.SessionManager;
import com.obnonor.util.ResourceDictionary;

import java.util.HashSet;
import java.util.Iterator;

public class QueueMonitoringServiceImpl extends ServiceImpl implements QueueMonitoringService 
{
	private static final String DESCRIPTION =  
		ResourceDictionary.getMessage("description", QueueMonitoringServiceImpl.class); 

    /**
     * Created eagerly; the constructor is private, so getInstance is the only way to reach this
     * object.
     */
    private static QueueMonitoringServiceImpl s_instance = new QueueMonitoringServiceImpl(); 

	public static QueueMonitoringServiceImpl getInstance () {
		return s_instance; 
	}
    
    //-------- variables -------
    private HashSet _listeners = new HashSet();  
    private SessionManager _sessionManager = null; 
	
    //-------- constructor -------
    private QueueMonitoringServiceImpl() {}
    
    //-------- public methods -------
    protected void init() {}
    
    protected String getStatusDetails() {
        return "Managing " + _listeners.size() + " listeners.";
    }

    public String getDescription() {
        return DESCRIPTION;
    }
    
    public void addQueueListener(QueueListener listener) {
        // Locks the same monitor that onDrop holds while iterating, so a registration made during
        // a notification waits instead of breaking the iterator.
        synchronized(_listeners) {
            _listeners.add(listener);
        }
    }

    public boolean removeQueueListener(QueueListener listener) {
        synchronized(_listeners) {
            return _listeners.remove(listener);
        }
    }

    /***
     *  onDrop() is invoked when an entry is dropped from an incoming-message queue. 
     *  All registered listeners are notified with the recipient session and the event.
     */  
    public void onDrop(String sessionId, DropEvent event) {
        ServerSession session = getSession(sessionId); 
        // An id with no matching session means the recipient is gone; the drop is skipped and
        // logged only at debug level.
        if (session == null) {
            if (getLog().isDebug()) {
                getLog().debug(ResourceDictionary.getMessage("sessionGone", QueueMonitoringServiceImpl.class));
            }
            return;
        }
        if (event == null) {
            getLog().error(ResourceDictionary.getMessage("nullEvent", QueueMonitoringServiceImpl.class));
            return; 
        }
        
        // Listeners run while the lock is held, so a slow listener also delays any thread that
        // calls addQueueListener or removeQueueListener.
        synchronized(_listeners) {
            Iterator iterator = _listeners.iterator(); 
            while (iterator.hasNext()) {
                QueueListener listener = (QueueListener) iterator.next(); 
                try {
                    listener.onEntryDropped(session, event); 
                }
                catch (Throwable t) {
                    getLog().exception(ResourceDictionary.getMessage("continuingGracefully", QueueMonitoringServiceImpl.class), t);
                }
            }
        }
    }

    //-------- private methods
    private ServerSession getSession(String sessionId) {
        return getSessionManager().findById(sessionId); 
    }

    /**
     * Synchronized on the instance so that concurrent first calls perform one lookup; a null
     * result is not cached and is looked up again on the next call.
     */
    private synchronized SessionManager getSessionManager() {
        if (_sessionManager == null) {
            _sessionManager = ServiceManager.getSessionManager(); 
        }
        return _sessionManager; 
    }


}  // end of class
