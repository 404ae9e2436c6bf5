/*
 * Keeps one registry of named shared stores for the whole process and keeps their contents in step
 * across a cluster. Stores are created on first request by a factory whose class is read from
 * configuration. Callers such as SynchronousSharedStore pass each local change to
 * sendActionSynchronously, which publishes it on the sync topic. The inner responder applies each
 * action that arrives from another server to the local copy through executeSharedStoreRequest.
 * Cluster-wide removal runs removeSharedStoreLocal through RpcExecutor. init must run before any
 * other method, because it builds the map, messaging endpoints and factory that the rest use;
 * deinit shuts the responder and drops the map.
 */
package com.obnonor.server.sharedstore;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.Message;
import com.obnonor.server.messaging.MessageDispatchException;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingException;
import com.obnonor.server.messaging.MessagingFactory;
import com.obnonor.server.messaging.RequestHandler;
import com.obnonor.server.messaging.RequestTimedOutException;
import com.obnonor.server.messaging.Requester;
import com.obnonor.server.messaging.Responder;
import com.obnonor.server.messaging.Topic;
import com.obnonor.server.services.ServiceException;
import com.obnonor.server.services.ServiceImpl;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.SetXmlWrapper;
import com.obnonor.server.util.SingleObjectIterator;
import com.obnonor.server.util.Token;
import com.obnonor.util.ResourceDictionary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SharedStoreManagerImpl
	extends ServiceImpl
	implements SharedStoreManager, SynchronousSharedStoreConstants
	{
	/** Service description for this service */
	private final String SERVICE_DESCRIPTION =
		ResourceDictionary.getMessage(
			"serviceDescription",
			SharedStoreManagerImpl.class);

	/** Xpath to manager XML config entry */
	private final String SHARED_STORE_MANAGER_XPATH = "/server/shared-store-manager";

	/** Xpath to shared store factory class */
	private final String SHARED_STORE_FACTORY_CLASS_XPATH =
		SHARED_STORE_MANAGER_XPATH + "/shared-store-factory/@class";

	/** The default shared store factory */
	private final String DEFAULT_SHARED_STORE_FACTORY_CLASS =
		"com.obnonor.server.sharedstore.SynchronousSharedStoreFactory";

	/**
	 * Message ids looked up in ResourceDictionary against this class; FACTORY_IN_USE_MSGID takes
	 * the factory class name as its single argument.
	 */
	private final static String FACTORY_IN_USE_MSGID = "factoryInUse";

	private final static String STATUS_DETAILS_HEADER_MSGID = "statusDetailsHeader";

	private final static String UNKNOWN_REQUEST_TYPE_MSGID = "unknownRequestType";

	private final static String DETAILS_MSGID = "serviceDetails";

	
	/**
	 * Created eagerly, but the private constructor sets nothing, so the instance cannot serve
	 * stores until init has run.
	 */
	private static SharedStoreManagerImpl
		s_instance = new SharedStoreManagerImpl();
	
	public static SharedStoreManagerImpl getInstance()
	{
		return s_instance;
	}
	
	/** The store map itself */
	private Map _storeMap = null;

	/** The responder used to receive requests from the cluster */
	private Responder _responder = null;

	/** The requester used to send requests to the cluster */
	private Requester _requester = null;

	/** The factory used to construct SharedStore objects */
	private SharedStoreFactory _sharedStoreFactory = null;

	/** Hidden constructor */
	private SharedStoreManagerImpl()
		{
		}

	public void init() throws ServiceException
	{
		// Single get and put calls on the wrapped map are atomic, but iteration and check-then-put
		// still have to lock on the map itself, as getStatusDetails and getSharedStore do.
		_storeMap = Collections.synchronizedMap(new HashMap());
		// The requester and the responder both come from the messaging factory registered under
		// "SharedStore".
		MessagingFactory f = MessagingFactory.getFactory("SharedStore");
		_requester = f.getRequester();
		_responder = f.getResponder(new SharedStoreResponder());
		// Throws ServiceException if the configured class cannot be loaded or instantiated, so
		// init fails before the debug log runs.
		_sharedStoreFactory = getSharedStoreFactoryFromConfig();
		if(getLog().isDebug())
		{
			getLog().debug(
				ResourceDictionary.getMessage(FACTORY_IN_USE_MSGID, getClass(),
											  new String[]
				{
				_sharedStoreFactory.getClass().getName()
				}));
		}
	}

	public void deinit()throws ServiceException
	{
		// Lets deinit run even when init never created a responder.
		if(_responder != null)
		{
			_responder.shutdown();
		}
		// Once the map is null, methods that use it need init to run again.
		_storeMap = null;
	}

	public String getStatusDetails()
	{
		StringBuffer buff = new StringBuffer(ResourceDictionary.getMessage(STATUS_DETAILS_HEADER_MSGID, getClass()));
		// Iterating a synchronized map requires holding its lock, or a concurrent put could break
		// the iterator.
		synchronized(_storeMap)
		{
			for(Iterator i = _storeMap.keySet().iterator(); i.hasNext();)
			{
				String name = (String)i.next();
				SharedStore store = (SharedStore)_storeMap.get(name);
				// Each entry is tab-indented and formatted from the store name, entry count and
				// key list; a store "cart" with keys a and b passes "cart", "2" and "[a, b]".
				buff.append("\t").append(ResourceDictionary.getMessage(DETAILS_MSGID, getClass(),
																	   new String[]
				{
				name, Integer.toString(store.size()),
				store.keySet().toString()
				}));
				// A newline goes only between entries, so the result has no trailing line break.
				if(i.hasNext())
				{
					buff.append("\n");
				}
			}
		}
		return buff.toString();
	}

	public String getDescription()
	{
		return SERVICE_DESCRIPTION;
	}

	/**
	 * Creates and registers the store on first request, so a lookup never returns null. The check
	 * and put happen while holding the map lock, so only one store is created for each name.
	 */
	public SharedStore getSharedStore(String name)
		{
		Token token = getPerformanceMeter().start("getSharedStore()");
		try
			{
			synchronized (_storeMap)
				{
			SharedStore store = (SharedStore) _storeMap.get(name);
			
			if (store == null)
				{
				// The factory chooses the concrete store type; with the default factory this is a
				// SynchronousSharedStore.
				store = _sharedStoreFactory.getSharedStore(name);					
				_storeMap.put(name, store);
				}
				
			return store;
				}
			}
		finally
			{
			getPerformanceMeter().stop(token);
			}
		}

	public void removeSharedStore(String storeName)
		{
		// Now that we are clustered, upon an across-the-cluster trigger,
		// a SharedStore is truly removed from the 
		// aplication
		List argSequence = new ArrayList();
		// One Object[] per call in the chain; here there is a single call whose only argument is
		// the store name.
		argSequence.add(new Object[] { storeName });
		try
			{
			MethodCallChain seq =
				new MethodCallChain(
					"SharedStoreManager.removeSharedStoreLocal",
					argSequence);
			// Failures are logged and not thrown, so a caller cannot tell whether the removal
			// reached the cluster.
			RpcExecutor.execute(seq, MessagingConstants.REQUEST_TIMEOUT);
			}
		catch (MethodCallException e)
			{
			getLog().exception(e);
			}
		catch (MessageDispatchException e)
			{
			getLog().exception(e);
			}
		catch (RequestTimedOutException e)
			{
			getLog().exception(e);
			}
		}

	public void setSharedStores(Set stores)
		{
		Token token = getPerformanceMeter().start("setSharedStores()");
		try
			{
			// Replaces the whole registry: every existing entry is dropped first, and a later
			// store with a repeated name overwrites the earlier one.
			_storeMap.clear();
			Iterator iter = stores.iterator();
			while (iter.hasNext())
				{
				AbstractSharedStore store =
					(AbstractSharedStore) iter.next();
				// Rebuilds the store's transient fields before registering it; each element must
				// be an AbstractSharedStore, or the cast throws ClassCastException.
				store.initializeTransientFields();
				_storeMap.put(store.getName(), store);
				}
			}
		finally
			{
			getPerformanceMeter().stop(token);
			}
		}

	public Set getSharedStores()
		{
		Token token = getPerformanceMeter().start("getSharedStores()");
		try
			{				
			// Returns a new set, so changes to it do not alter the registry.
			return new HashSet(_storeMap.values());
			}
		finally
			{
			getPerformanceMeter().stop(token);
			}
		}
	
	public SetXmlWrapper getSharedStoresWrapper()
		{
		Token token = getPerformanceMeter().start("getShareStoreSetWrapper()");
		try
			{
			synchronized(_storeMap) 
				{
				// Copies the values while holding the map lock, so the values view is not read
				// while another thread changes the map.
				return new SetXmlWrapper(new HashSet(_storeMap.values()));
				}
			}
		finally 
			{
			 getPerformanceMeter().stop(token);
		}
	}
		
	public void removeSharedStoreLocal(String storeName)
		{
		// Affects only this server's registry; removeSharedStore is the cluster-wide path.
		getStoreMap().remove(storeName);
		}

	
	public void executeSharedStoreRequest(SharedStore store, SharedStoreAction request)
		{
			// Every store is expected to be an AbstractSharedStore, and the action is applied
			// through its Local operations; an exception from them is logged here and not
			// rethrown, so onRequest still acknowledges.
			AbstractSharedStore abstractStore = (AbstractSharedStore)store;
			try
				{
				switch(request.getType())
					{
				case SharedStoreAction.PUT:
					abstractStore.putLocal(request.getKey(), request.getValue());
					break;
				case SharedStoreAction.REMOVE:
					abstractStore.removeLocal(request.getKey());
					break;
				case SharedStoreAction.CLEAR:
					abstractStore.clearLocal();
					break;
				case SharedStoreAction.PUT_ALL:
					abstractStore.putAllLocal((Map)request.getValue());
					break;
				// An unknown action type is only logged and changes nothing.
				default:
					getLog().error(ResourceDictionary.getMessage(UNKNOWN_REQUEST_TYPE_MSGID, getClass(),
																 new String[]
						{
						request.type2String(request.getType())
						}));
					break;
					}
				}
			catch (Exception e)
				{
				getLog().exception(e);
				}
		}


	protected void sendActionSynchronously(SharedStoreAction action)
		throws MessagingException
		{
		Token token = getPerformanceMeter().start("sendActionSynchronously()");
			// Don't sync off of the cluster if we don't have the 
			// store on this server

			try
				{
						
				String storeName = action.getSharedStoreName();
				if (getStoreMap().containsKey(storeName))
					{
					Message msg =
						createSharedStoreRequestMessage(
							action,
							SYNC_SHARED_STORE_TOPIC);
					// Sent with REQUEST_TIMEOUT; a MessagingException goes to the caller, which
					// SynchronousSharedStore wraps in a SharedStoreException.
					_requester.request(msg, MessagingConstants.REQUEST_TIMEOUT);
					}
				}
			finally 
				{
				getPerformanceMeter().stop(token);
				}
		}

	/**
	 * Registered in init as the handler for incoming sync requests; it applies actions sent by
	 * other servers to this server's stores.
	 */
	private final class SharedStoreResponder implements RequestHandler
		{
		public Topic[] getTopics()
			{
			// Only this topic is handled, and it matches the topic that sendActionSynchronously
			// publishes on.
			return new Topic[] { SYNC_SHARED_STORE_TOPIC };
			}

		public Iterator onRequest(Message msg)
			{
			//if request comes from the local server, it has already been processed in sendActionSynhronously
			if(msg.getSourceApplication().equals(Application.LOCAL_APPLICATION))
			{
				return new SingleObjectIterator(new Message(Boolean.TRUE));
			}
			Token token = getPerformanceMeter().start("onRequest()");
			try
				{				
				// A message on any other topic is answered with an iterator over null instead of
				// an acknowledgment.
				if (msg
					.getTopic()
					.equals(SYNC_SHARED_STORE_TOPIC))
					{	
					SharedStoreAction req = 
						(SharedStoreAction) msg.getContent();
					String storeName = req.getSharedStoreName();
					SharedStore store = (SharedStore) getStoreMap().get(storeName);
					if (store == null)
						{
						// A store not known here is created on demand, so an action for a store
						// first made on another server still takes effect.
						store = getSharedStore(storeName);
						}
					executeSharedStoreRequest(store, req);
					// The reply is TRUE even when executeSharedStoreRequest logged a failure.
					return new SingleObjectIterator(new Message(Boolean.TRUE));
					}
				else
					{
					return new SingleObjectIterator(null);
					}
				}
			catch (IOException e)
				{
				// On a failure while handling the request, the exception is logged and sent back
				// as the reply content.
				getLog().exception(e);
				return new SingleObjectIterator(new Message(e));
				}
			catch (ClassNotFoundException e)
				{
				getLog().exception(e);
				return new SingleObjectIterator(new Message(e));
				}
			finally
				{
				getPerformanceMeter().stop(token);
				}
			}
		}

	private Message createSharedStoreRequestMessage(
		SharedStoreAction request,
		Topic topic)
		{
		// The message is addressed to this application on every server, which is why onRequest has
		// to recognise and skip requests from the local source.
		Message msg =
			new Message(
				Application.THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER,
				topic,
				request);
		return msg;
		}

	private Map getStoreMap()
		{
		return _storeMap;
		}

	private SharedStoreFactory getSharedStoreFactoryFromConfig()
		throws ServiceException
		{
		// The factory class is read from obnonor.xml and falls back to
		// SynchronousSharedStoreFactory. The class needs a public no-arg constructor.
		String
			factoryClassName =
				Configuration.getStringFromConfig(
					SHARED_STORE_FACTORY_CLASS_XPATH,
					"obnonor.xml",
					DEFAULT_SHARED_STORE_FACTORY_CLASS);
		try
			{

			Class factoryClass = Class.forName(factoryClassName);

			return (SharedStoreFactory) factoryClass.newInstance();
			}

		catch (Exception e)
			{
			getLog().exception(e);
			// Any failure to load the class, instantiate it or cast it becomes a ServiceException,
			// which makes init fail.
			throw new ServiceException("initializationFailure", "SharedStoreManager", e);
			}
		}

	}
