/*
 * Receives heartbeat messages from other cluster nodes and forwards each sender's state to the
 * AppNodeManagerImpl. onMessage returns at once after handing the message to the thread pool.
 * There, HeartbeatProcessor rebuilds an AppNodeImpl from the string content and calls
 * onHeartbeatReceived. Null or non-string content is logged through ResourceDictionary messages.
 * Parse, I/O and class-loading failures are logged, and that heartbeat is dropped without reaching
 * the caller. The manager and the class objects used for message lookup are resolved lazily and
 * cached in statics.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.Subscriber;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.io.IOException;

public class HeartbeatSubscriber implements Subscriber, AppNodeConstants{

  /**
   * Keys looked up in ResourceDictionary, not literal log text.
   */
  private static final String NULL_HEARTBEAT_CONTENT = "nullHeartbeatContent";
  private static final String UNEXPECTED_HEARTBEAT_CONTENT = "unexpectedHeartbeatContent";
 
  private static AppNodeManagerImpl s_appNodeManager = null;

  // cached class objects, resolved on first use
  static Class appNodeManagerClass;
  /**
   * Loaded by name the first time an error message is logged, then reused.
   */
  static Class heartbeatSubscriberClass;
  
  private static AppNodeManagerImpl getAppNodeManagerImpl()
  {
    // Finds the manager by its AppNodeManager interface through ServiceManager and casts it to
    // AppNodeManagerImpl, the same way HeartbeatDispatcher does.
    if (s_appNodeManager == null)
      s_appNodeManager = (AppNodeManagerImpl) ServiceManager.getServiceByInterface(appNodeManagerClass == null ? (appNodeManagerClass = loadClass("com.obnonor.server.clustering.appnode.AppNodeManager")) : appNodeManagerClass);
    return s_appNodeManager;
  }

  private PerformanceMeter _perfMeter = null;

  HeartbeatSubscriber(PerformanceMeter perfMeter){
    _perfMeter = perfMeter;
  }

   /**
    * Subscribes only to the heartbeat topic; a fresh array is returned on each call.
    */
   public Topic[] getTopics(){
      return new Topic[] {HEARTBEAT_TOPIC};
   }

   public void onMessage(Message msg){
      // Processing is moved off the messaging thread; the message reference is kept for the pool
      // thread to read later.
      ThreadPool.submit(new HeartbeatProcessor(msg));
   }

  final private class HeartbeatProcessor implements Runnable{
    Message _msg = null;
    HeartbeatProcessor(Message msg){ _msg = msg; }

    public void run(){
      Token tok = _perfMeter.start ("HeartbeatProcessor.run()");
      try{

        AppNode node = null; // node that sent the heartbeat message

        // fetch heartbeat message
        Object content = _msg.getContent();

        // Null content is logged and nothing is passed on to the manager.
        if (content == null)
          s_log.error(ResourceDictionary.getMessage(NULL_HEARTBEAT_CONTENT, heartbeatSubscriberClass == null ? (heartbeatSubscriberClass = loadClass("com.obnonor.server.clustering.appnode.HeartbeatSubscriber")) : heartbeatSubscriberClass));

        else if (content instanceof String){

          // extract AppNode from the heartbeat message
          node = new AppNodeImpl ((String)content);
          // The node built from the sender's XML reaches the manager only if parsing succeeded.
          getAppNodeManagerImpl().onHeartbeatReceived(node);
        }
        else
          s_log.error(ResourceDictionary.getMessage(UNEXPECTED_HEARTBEAT_CONTENT, heartbeatSubscriberClass == null ? (heartbeatSubscriberClass = loadClass("com.obnonor.server.clustering.appnode.HeartbeatSubscriber")) : heartbeatSubscriberClass, content.getClass().getName()));

      }
      catch (IOException e){
        // These checked failures from building or handling the node are logged, and that heartbeat
        // is lost.
        s_log.exception(e);
      }
      catch (ClassNotFoundException e){
        s_log.exception(e);
      }
      catch (ParserException e){
        s_log.exception(e);
      }
      finally{
        // Stops the timing token whichever branch ran, including the exception paths.
        _perfMeter.stop(tok);
      }
    }
  }
  
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException e){
      throw new NoClassDefFoundError(e.getMessage());
    }
  }  
}
