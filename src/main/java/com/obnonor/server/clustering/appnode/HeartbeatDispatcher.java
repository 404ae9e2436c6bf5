/*
 * Broadcasts the local app node's state to every server in the cluster on a fixed period.
 * scheduleHeartbeatTask puts a HeartbeatTask on the shared timer, first firing after
 * CLUSTER_SYNCHRONIZATION_DELAY and then every HEARTBEAT_PERIOD. On each tick it only hands a
 * HeartbeatSender to the thread pool. The sender marks the manager's heartbeat as started,
 * refreshes the local node's info and dispatches the node's XML on HEARTBEAT_TOPIC. The
 * AppNodeManagerImpl is looked up lazily through ServiceManager and cached in a static shared by
 * all instances.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Dispatcher;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;

import java.util.Date;
import java.util.TimerTask;

public class HeartbeatDispatcher implements AppNodeConstants{
    
  /**
   * Resolved on first use by getAppNodeManagerImpl and kept for the life of the class.
   */
  private static AppNodeManagerImpl s_appNodeManager = null;

  // cached class object of the AppNodeManager interface
  static Class appNodeManagerClass;
  
  /**
   * Loads the AppNodeManager interface by name once, asks ServiceManager for the service
   * registered under it, and casts the result to AppNodeManagerImpl.
   */
  private static AppNodeManagerImpl getAppNodeManagerImpl()
  {
    if (s_appNodeManager == null)
      s_appNodeManager = (AppNodeManagerImpl) ServiceManager.getServiceByInterface(appNodeManagerClass == null ? (appNodeManagerClass = loadClass("com.obnonor.server.clustering.appnode.AppNodeManager")) : appNodeManagerClass);
    return s_appNodeManager;
  }

  private Dispatcher _dispatcher = null;
  private TimerTask _heartbeatTask = null;
  private PerformanceMeter _perfMeter = null;

  HeartbeatDispatcher(Dispatcher dispatcher, PerformanceMeter perfMeter){
    _dispatcher = dispatcher;
    _perfMeter = perfMeter;
  }
  
  /**
   * Each call creates a new task and overwrites the field, so cancelHeartbeatTask reaches only the
   * most recently scheduled one.
   */
  void scheduleHeartbeatTask(){
    _heartbeatTask = new HeartbeatTask ();
    Date startDate = new Date(System.currentTimeMillis() + CLUSTER_SYNCHRONIZATION_DELAY);
    // Timer.schedule with a Date and period repeats with fixed delay measured from each run's
    // actual start.
    SharedTimer.TIMER.schedule(_heartbeatTask, startDate, HEARTBEAT_PERIOD);
  }

  /**
   * Does nothing before scheduling; cancel stops future ticks, but senders already handed to the
   * pool still run.
   */
  void cancelHeartbeatTask(){
    if (_heartbeatTask != null)
      _heartbeatTask.cancel();
  }

  private void sendHeartbeatMessage(){
    Token tok = _perfMeter.start ("HeartbeatDispatcher.sendHeartbeatMessage()");

    // The first heartbeat sent flips the manager's flag; later sends see it already set.
    if (!getAppNodeManagerImpl().isHeartbeatStarted())
      getAppNodeManagerImpl().setHeartbeatStarted(true);

    try{
      AppNodeImpl localNode = (AppNodeImpl)getAppNodeManagerImpl().getLocalAppNode();
      // Refreshed before serializing so the message carries current uptime, sessions and memory.
      localNode.updateInfo();

      // The content is the node's XML string, which is the form HeartbeatSubscriber accepts.
      Message msg = new Message(Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER, HEARTBEAT_TOPIC, localNode.toXml());
      try{
            _dispatcher.dispatch(msg);
      }
      catch (MessageDispatchException e){
            // A failed dispatch is only logged; the timer keeps the task scheduled, so the next
            // period tries again.
            s_log.exception(e);
      }
    }finally{
      _perfMeter.stop(tok);
    }
  }

  /**
     An inner class that periodically triggers sending of heartbeat messages.
  */
  private final class HeartbeatTask extends TimerTask{

    HeartbeatTask(){}

    /**
       This is the timer task execution method. Once called, this method
       submits a heartbeat sender task to the thread pool, where one of
       its threads will execute it.
    */
    public void run(){
      // Sending runs on a pool thread so the shared timer thread is never held up by dispatching.
      ThreadPool.submit(new HeartbeatSender());
    }

    private final class HeartbeatSender implements Runnable{
      public void run(){
        sendHeartbeatMessage();
      }
    }
  }
  
  /**
   * Converts the checked ClassNotFoundException into an Error so callers need not declare it.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
}
