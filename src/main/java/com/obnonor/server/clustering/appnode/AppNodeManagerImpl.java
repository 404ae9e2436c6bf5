/*
 * Tracks which application nodes of a cluster are alive from the heartbeats they send, and tells
 * registered listeners when a node joins or leaves. init builds the shared state, loads listeners
 * from configuration, attaches a heartbeat subscriber to the messaging receiver and starts the
 * heartbeat dispatcher. Each heartbeat then goes through onHeartbeatReceived, which stores or
 * refreshes a record keyed by address and pushes back a per-node removal deadline. When a remote
 * node stays silent past that deadline, its NodeRemovalTask drops the record and a pooled runnable
 * calls each listener's onNodeLeft; joins are reported the same way. A separate timer task keeps
 * the local node's used-memory figure current.
 */
package com.obnonor.server.clustering.appnode;

import com.obnonor.common.util.Configuration;
import com.obnonor.common.util.SharedTimer;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.Receiver;
import com.obnonor.server.resourcepool.threads.ThreadPool;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.util.ConfigurationException;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;

public class AppNodeManagerImpl extends ServiceImpl implements AppNodeManager,
   AppNodeConstants
{
   /**
    * Built while the class loads; the class object is cached in appNodeManagerClass, which has no
    * initializer of its own, so the value set here is kept.
    */
   private static final String DESCRIPTION = ResourceDictionary.getMessage( "serviceDescription", AppNodeManagerImpl.appNodeManagerClass != null ? AppNodeManagerImpl.appNodeManagerClass : (AppNodeManagerImpl.appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )) );
   private static final String NULL_APPNODE_RECORD = "nullRecord";
   private static final String NULL_APPNODE = "nullAppNode";
   private static final String NULL_APPNODE_LISTENER = "nullAppNodeListener";
   private static final String APPNODE_LISTENER_ADD = "addAppNodeListener";
   private static final String WAITING_FOR_HEARTBEAT = "waitingForHeartbeat";
   private static final String NO_HEARTBEAT = "heartbeatMissed";
   private static final String SERVICE_DETAILS = "serviceDetails";
   private static final String CONFIGURATION_VALUES = "configValues";

   /**
    * Created eagerly when the class loads and shared through getInstance; the collections and the
    * local node exist only after init has run.
    */
   private static AppNodeManagerImpl s_instance = new AppNodeManagerImpl();

   /**
    * Time in milliseconds after a remote node's last heartbeat before it is removed; computed in
    * init.
    */
   private long _maxTimeWithoutHeartbeats = 0;
   private boolean _isHeartbeatStarted = false;
   private TimerTask _usedMemoryUpdateTask = null;
   private HeartbeatDispatcher _heartbeatDispatcher = null;
   private Receiver _receiver = null;
   /**
    * Records keyed by the node's application address string; the map is synchronized, but
    * iterating its views still needs an explicit lock on the map itself.
    */
   private Map _appNodeRecordMap = null;
   private Set _appNodeListeners = null;
   private AppNodeImpl _localApplicationNode = null;
   /**
    * The pending NodeRemovalTask for each remote node, keyed by the AppNode object, so that the
    * next heartbeat can cancel the previous deadline.
    */
   private Map _nodeRemovalTasks = null;

   public static AppNodeManagerImpl getInstance() { return s_instance; }

   protected void init() throws ServiceException
   {
      _appNodeRecordMap = Collections.synchronizedMap( new HashMap() );
      _localApplicationNode = new AppNodeImpl( Application.LOCAL_APPLICATION, getPerformanceMeter() );
      _appNodeListeners = Collections.synchronizedSet( new HashSet() );
      _nodeRemovalTasks = Collections.synchronizedMap( new HashMap() );

      MessagingFactory factory = MessagingFactory.getFactory( "AppNode" );

      _receiver = factory.getReceiver();

      try
      {
         // Listeners are registered before the subscriber and dispatcher start, so they receive
         // the first node-joined events.
         loadAppNodeListeners();
      }
      catch( ConfigurationException e )
      {
         throw new ServiceException( "initializationFailure", e );
      }

      // Both checks use constants from AppNodeConstants and report the allowed minimum as the
      // message argument.
      if( HEARTBEAT_PERIOD < MINIMUM_HEARTBEAT_PERIOD )
      {
         throw new AppNodeServiceException( AppNodeServiceException.INVALID_HEARTBEAT_PERIOD, Long.toString( MINIMUM_HEARTBEAT_PERIOD ) );
      }

      if( MAX_MISSED_HEARTBEATS < MINIMUM_MISSED_HEARTBEATS )
      {
         throw new AppNodeServiceException( AppNodeServiceException.INVALID_MAX_MISSED_HEARTBEATS, Integer.toString( MINIMUM_MISSED_HEARTBEATS ) );
      }

      // Example: a period of 5000 ms with 3 allowed misses gives 5000 * (3 + 1) = 20000 ms of
      // silence before removal.
      _maxTimeWithoutHeartbeats = HEARTBEAT_PERIOD * ( MAX_MISSED_HEARTBEATS + 1 );

      if( getLog().isDebug() )
      {
         getLog().debug( ResourceDictionary.getMessage( CONFIGURATION_VALUES, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), new String[] { Long.toString( HEARTBEAT_PERIOD ), Integer.toString( MAX_MISSED_HEARTBEATS ), Long.toString( CLUSTER_SYNCHRONIZATION_DELAY ) } ) );
      }

      HeartbeatSubscriber subscriber = new HeartbeatSubscriber( getPerformanceMeter() );
      _receiver.addSubscriber( subscriber );

      startUsedMemoryUpdateTask();

      _heartbeatDispatcher = new HeartbeatDispatcher( factory.getDispatcher(), getPerformanceMeter() );
      _heartbeatDispatcher.scheduleHeartbeatTask();
   }

   /**
    * Leaves getLocalAppNode returning null and the record map and listener set empty, and cancels
    * the heartbeat and used-memory tasks; a later init builds new collections.
    */
   protected void deinit()
   {
      _localApplicationNode = null;
      _appNodeRecordMap.clear();
      _appNodeListeners.clear();
      _heartbeatDispatcher.cancelHeartbeatTask();
      _usedMemoryUpdateTask.cancel();
   }

   public String getDescription() { return DESCRIPTION; }

   public String getStatusDetails()
   {
      StringBuffer buff = new StringBuffer();

      // The map is null before init; in that case only the local node, printed as "null", goes
      // into the message.
      if( _appNodeRecordMap != null )
      {
         synchronized( _appNodeRecordMap )
         {
            Iterator i = _appNodeRecordMap.values().iterator();
            while( i.hasNext() )
            {
               AppNodeRecord record = (AppNodeRecord)i.next();
               AppNode node = record.getApplicationNode();
               // The local node is passed separately as the first message argument, so it is
               // skipped in this list.
               if( !node.equals( getLocalAppNode() ) )
               {
                  buff.append( node.toString() ).append( "\n" );
               }
            }
         }
      }

      return ResourceDictionary.getMessage( SERVICE_DETAILS, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), new String[] { String.valueOf( getLocalAppNode() ), buff.toString() } );
   }

   public Set getAllAppNodes()
   {
      Set nodes = new HashSet();
      // Iterating a synchronizedMap view needs the map's own lock. The returned set is a new
      // HashSet, so callers may change it without touching the records.
      synchronized( _appNodeRecordMap )
      {
         Iterator iter = _appNodeRecordMap.values().iterator();
         AppNodeRecord rec = null;
         while( iter.hasNext() )
         {
            rec = (AppNodeRecord)iter.next();
            nodes.add( rec.getApplicationNode() );
         }
      }
      return nodes;
   }

   /**
    * Counts every record, including the local node's once a heartbeat for it has been recorded.
    */
   public int getClusterCardinality() { return _appNodeRecordMap.size(); }

   public Set getRemoteAppNodes()
   {
      Set nodes = new HashSet();
      synchronized( _appNodeRecordMap )
      {
         Iterator iter = _appNodeRecordMap.values().iterator();
         AppNodeRecord rec = null;
         AppNode node = null;

         while( iter.hasNext() )
         {
            rec = (AppNodeRecord)iter.next();
            node = rec.getApplicationNode();

            if( !node.equals( getLocalAppNode() ) )
            {
               nodes.add( rec.getApplicationNode() );
            }
         }
      }
      return nodes;
   }

   /**
    * A null listener throws IllegalArgumentException; adding one that the set already holds by
    * equals has no effect.
    */
   public void addAppNodeListener( AppNodeListener listener )
   {
      if( listener == null )
      {
         throw new IllegalArgumentException( ResourceDictionary.getMessage( NULL_APPNODE_LISTENER, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )) ) );
      }

      if( getLog().isDebug() )
      {
         getLog().debug( ResourceDictionary.getMessage( APPNODE_LISTENER_ADD, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), listener.getClass().getName() ) );
      }

      _appNodeListeners.add( listener );
   }

   public void removeAppNodeListener( AppNodeListener listener )
   {
      _appNodeListeners.remove( listener );
   }

   /**
    * Each call is timed by the performance meter; the token is stopped in finally, so the timing
    * is always closed.
    */
   public AppNode getLocalAppNode()
   {
      Token token = getPerformanceMeter().start( "getLocalAppNode()" );

      try
      {
         return _localApplicationNode;
      }
      finally
      {
         getPerformanceMeter().stop( token );
      }
   }

   /**
    * Returns null when no heartbeat from that address has been recorded, or after its record was
    * removed on timeout.
    */
   public AppNode getAppNode( Application app )
   {
      String addressStr = app.getAddressString();
      AppNodeRecord rec = (AppNodeRecord)_appNodeRecordMap.get( addressStr );
      if( rec != null ) { return rec.getApplicationNode(); }
      return null;
   }

   /**
    * Polls once per second until the heartbeat flag is set. It gives up after 20 minutes
    * (1,200,000 ms) or when interrupted, without throwing, so callers must check
    * isHeartbeatStarted to know which happened.
    */
   public void waitForHeartbeatToStart()
   {
      if( isHeartbeatStarted() ) { return; }

      long max = 20 * 60 * 1000L;
      long totalWait = 0;

      if( getLog().isDebug() )
      {
         getLog().debug( ResourceDictionary.getMessage( WAITING_FOR_HEARTBEAT, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), new String[] { Application.LOCAL_APPLICATION.getAddressString(), String.valueOf( max ) } ) );
      }
      while( !isHeartbeatStarted() )
      {
         try
         {
            Thread.sleep( 1000L );
            totalWait += 1000L;
         }
         catch( InterruptedException e )
         {
            break;
         }
         if( totalWait >= max ) { break; }
      }
   }

   /**
    * Picks the node with the greatest reported uptime. On a tie the node met first in iteration
    * stays, and an empty map gives null; every record must hold an AppNodeImpl for the cast to
    * succeed.
    */
   public AppNode getOldestAppNode()
   {
      AppNodeImpl oldest = null;

      synchronized( _appNodeRecordMap )
      {
         Iterator iter = _appNodeRecordMap.values().iterator();
         AppNodeRecord rec = null;
         AppNodeImpl node = null;
         long oldestUptime = 0L;

         while( iter.hasNext() )
         {
            rec = (AppNodeRecord)iter.next();
            node = (AppNodeImpl)rec.getApplicationNode();

            if( oldest == null ) { oldest = node; }
            else
            {
               oldestUptime = oldest.getInfo().getNodeUptime();
               if( node.getInfo().getNodeUptime() > oldestUptime )
               {
                  oldest = node;
               }
            }
         }
      }

      return oldest;
   }

   /**
    * Called for each heartbeat, the local node's included; a null node is logged and dropped. Work
    * for one address is serialized by locking its interned address string, which NodeRemovalTask
    * also locks, so a removal cannot interleave with a refresh of the same node.
    */
   void onHeartbeatReceived( AppNode node )
   {
      Token tok = getPerformanceMeter().start( new StringBuffer().append( "onHeartbeatReceived( " ).append( node == null ? null : node.getApplicationAddress() ).append( " )" ).toString() );

      try
      {
         AppNode localNode = getLocalAppNode();

         if( node == null )
         {
            getLog().error( ResourceDictionary.getMessage( NULL_APPNODE, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )) ) );
            return;
         }

         synchronized( node.getApplicationAddress().intern() )
         {
            updateNodeRecord( node );
            // Only remote nodes get a removal task, so the local node is never timed out by this
            // class.
            if( !localNode.equals( node ) )
            {
               rescheduleRemovalTask( node );
            }
         }
      }
      finally
      {
         getPerformanceMeter().stop( tok );
      }
   }

   /**
    * Read by waitForHeartbeatToStart and set from within the package through setHeartbeatStarted.
    */
   boolean isHeartbeatStarted() { return _isHeartbeatStarted; }

   void setHeartbeatStarted( boolean isStarted ) { _isHeartbeatStarted = isStarted; }

   /**
    * The first run comes one period after scheduling and then repeats every
    * USED_MEMORY_UPDATE_PERIOD ms; the task is kept in a field so deinit can cancel it.
    */
   private void startUsedMemoryUpdateTask()
   {
      _usedMemoryUpdateTask = new UsedMemoryUpdateTask( this );
      SharedTimer.TIMER.schedule( _usedMemoryUpdateTask, AppNodeConstants.USED_MEMORY_UPDATE_PERIOD, AppNodeConstants.USED_MEMORY_UPDATE_PERIOD );
   }

   /**
    * The first heartbeat from an address creates the record and fires a node-joined event; later
    * ones replace the stored node and reset its last-modified time without any event.
    */
   private void updateNodeRecord( AppNode node )
   {
      AppNodeRecord nodeRecord = getApplicationNodeRecord( node.getApplicationAddress() );
      if( nodeRecord == null )
      {
         AppNodeRecord rec = new AppNodeRecord( node );
         _appNodeRecordMap.put( node.getApplicationAddress(), rec );

         AppNodeEvent event = new AppNodeEvent( node );
         notifyListenersNodeJoined( event );
      }
      else { nodeRecord.update( node ); }
   }

   /**
    * Each heartbeat moves the deadline. Example with a 20000 ms timeout: a heartbeat at t=0
    * schedules removal at 20000; one at t=5000 cancels that task and schedules a new one at 25000.
    */
   private void rescheduleRemovalTask( AppNode node )
   {
      NodeRemovalTask task = (NodeRemovalTask)_nodeRemovalTasks.get( node );
      if( task != null ) { task.cancel(); }

      task = new NodeRemovalTask( this, node );
      _nodeRemovalTasks.put( node, task );

      Date executionTime = new Date( System.currentTimeMillis() + _maxTimeWithoutHeartbeats );
      task.setScheduledExecutionTime( executionTime );
      SharedTimer.TIMER.schedule( task, executionTime );
   }

   private AppNodeRecord getApplicationNodeRecord( String appAddressString )
   {
      return (AppNodeRecord)_appNodeRecordMap.get( appAddressString );
   }

   /**
    * Listeners run on the thread pool, so the heartbeat thread, which holds the address lock here,
    * does not wait for them.
    */
   private void notifyListenersNodeJoined( AppNodeEvent event )
   {
      ThreadPool.submit( new AppNodeListenerNotificationRunnable( event, AppNodeListenerNotificationRunnable.NODE_JOINED ) );
   }

   private void notifyListenersNodeLeft( AppNodeEvent event )
   {
      ThreadPool.submit( new AppNodeListenerNotificationRunnable( event, AppNodeListenerNotificationRunnable.NODE_LEFT ) );
   }

   private Set getApplicationNodeListeners() { return _appNodeListeners; }

   /**
    * Classes listed under the obnonor path are registered before those under the general path, and
    * each needs an accessible no-argument constructor. A class that cannot be found or created, or
    * is not an AppNodeListener, stops loading with a ConfigurationException naming the class and
    * the expected interface; listeners added before it stay registered.
    */
   private void loadAppNodeListeners() throws ConfigurationException
   {
      List listenerClasses = Configuration.getStrings( "/server/clustering/app-node-manager/app-node-listeners/obnonor/listener/@class", "obnonor.xml" );
      listenerClasses.addAll( Configuration.getStrings( "/server/clustering/app-node-manager/app-node-listeners/listener/@class", "obnonor.xml" ) );
      Iterator iter = listenerClasses.iterator();
      Class listenerClass = null;
      Object listener = null;
      String className = null;

      try
      {
         while( iter.hasNext() )
         {
            className = (String)iter.next();
            listenerClass = Class.forName( className );
            listener = listenerClass.newInstance();

            if( !( listener instanceof AppNodeListener ) )
            {
               throw new ConfigurationException( "invalidClass", new String[] { className, ( appNodeListenerClass != null ? appNodeListenerClass : (appNodeListenerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeListener" )) ).getName() } );
            }
            addAppNodeListener( (AppNodeListener)listener );
         }
      }
      catch( java.lang.InstantiationException e )
      {
         throw new ConfigurationException( "invalidClass", new String[] { className, ( appNodeListenerClass != null ? appNodeListenerClass : (appNodeListenerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeListener" )) ).getName() }, e );
      }
      catch( IllegalAccessException e )
      {
         throw new ConfigurationException( "invalidClass", new String[] { className, ( appNodeListenerClass != null ? appNodeListenerClass : (appNodeListenerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeListener" )) ).getName() }, e );
      }
      catch( ClassNotFoundException e )
      {
         throw new ConfigurationException( "invalidClass", new String[] { className, ( appNodeListenerClass != null ? appNodeListenerClass : (appNodeListenerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeListener" )) ).getName() }, e );
      }
   }

   /**
    * Delivers one event to every registered listener; the type field chooses between onNodeJoined
    * and onNodeLeft, and any other value calls neither.
    */
   private final class AppNodeListenerNotificationRunnable implements Runnable
   {
      static final int NODE_JOINED = 1;
      static final int NODE_LEFT = 2;

      private AppNodeEvent _event = null;
      private int _eventType = -1;

      AppNodeListenerNotificationRunnable( AppNodeEvent event, int type )
      {
         _event = event;
         _eventType = type;
      }

      public void run()
      {
         Set listeners = getApplicationNodeListeners();

         // The set's lock is held for the whole loop, as iteration over a synchronizedSet
         // requires, so addAppNodeListener and removeAppNodeListener wait until delivery finishes.
         synchronized( listeners )
         {
            Iterator iter = listeners.iterator();
            AppNodeListener l = null;
            while( iter.hasNext() )
            {
               l = (AppNodeListener)iter.next();
               try
               {
                  if( _eventType == NODE_JOINED )
                  {
                     l.onNodeJoined( _event );
                  }
                  else if( _eventType == NODE_LEFT )
                  {
                     l.onNodeLeft( _event );
                  }
               }
               catch( RuntimeException e )
               {
                  // The exception is logged and then rethrown, which ends the loop, so listeners
                  // after this one in iteration order do not receive the event.
                  s_log.exception( e );
                  throw e;
               }
            }
         }
      }
   }

   /**
    * Refreshes the local node's used-memory value on each tick of the shared timer.
    */
   private static final class UsedMemoryUpdateTask extends TimerTask
   {
      private final AppNodeManagerImpl manager;

      UsedMemoryUpdateTask(final AppNodeManagerImpl manager )
      {
         this.manager = manager;
      }

      public void run()
      {
         try
         {
            AppNodeImpl localNode = (AppNodeImpl)manager.getLocalAppNode();
            localNode.getInfo().updateUsedMemory();
         }
         catch( RuntimeException e )
         {
            // The failure is logged and not rethrown, so it does not escape to the shared timer's
            // thread and later ticks still run.
            s_log.exception( e );
         }
      }
   }

   /**
    * Runs once when a remote node's heartbeat deadline passes, unless a newer heartbeat cancelled
    * it first.
    */
   private static final class NodeRemovalTask extends TimerTask
   {
      private AppNode _node = null;
      Date _scheduledExecutionTime = null;

      private final AppNodeManagerImpl manager;

      public NodeRemovalTask(final AppNodeManagerImpl manager, AppNode node )
      {
         this.manager = manager;
         _node = node;
      }

      void setScheduledExecutionTime( Date scheduledExecutionTime ) { _scheduledExecutionTime = scheduledExecutionTime; }

      public void run()
      {
         // Same interned-string lock as onHeartbeatReceived, so the record cannot be refreshed
         // while it is being removed.
         synchronized( _node.getApplicationAddress().intern() )
         {
            try
            {
               AppNodeRecord rec = (AppNodeRecord)manager._appNodeRecordMap.remove( _node.getApplicationAddress() );
               AppNodeEvent event = new AppNodeEvent( _node );

               // When the record is already gone an error is logged instead, yet the node-left
               // event below is still sent.
               if( rec != null )
               {
                  s_log.info( ResourceDictionary.getMessage( NO_HEARTBEAT, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), new String[] { _node.toString(), String.valueOf( MAX_MISSED_HEARTBEATS ), String.valueOf( HEARTBEAT_PERIOD ), Long.toString( rec.getTimeSinceLastModified() ) } ) );
               }
               else { s_log.error( ResourceDictionary.getMessage( NULL_APPNODE_RECORD, appNodeManagerClass != null ? appNodeManagerClass : (appNodeManagerClass = classForName( "com.obnonor.server.clustering.appnode.AppNodeManagerImpl" )), _node.toString() ) ); }

               manager.notifyListenersNodeLeft( event );
               // Dropping its own entry means a later heartbeat from this node finds no task to
               // cancel and, with no record left, is reported as a new join.
               manager._nodeRemovalTasks.remove( _node );
            }
            catch( RuntimeException e )
            {
               s_log.exception( e );
            }
         }
      }
   }

   /**
    * Class objects used as ResourceDictionary message sources, filled on first use.
    */
   static Class appNodeManagerClass;
   static Class appNodeListenerClass;
   /**
    * Turns ClassNotFoundException into NoClassDefFoundError, so it can be called inside field
    * initializers and expressions without a throws clause.
    */
   static Class classForName( String className )
   {
      try { return Class.forName( className ); }
      catch( ClassNotFoundException e )
      {
         throw new NoClassDefFoundError(e.getMessage());
      }
   }

}
