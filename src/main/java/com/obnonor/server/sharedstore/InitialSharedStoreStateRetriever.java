package com.obnonor.server.sharedstore;

import com.obnonor.common.util.Configuration;
import com.obnonor.server.clustering.appnode.AppNode;
import com.obnonor.server.clustering.appnode.AppNodeEvent;
import com.obnonor.server.clustering.appnode.AppNodeImpl;
import com.obnonor.server.clustering.appnode.AppNodeListener;
import com.obnonor.server.clustering.appnode.AppNodeManager;
import com.obnonor.server.clustering.util.RpcExecutor;
import com.obnonor.server.messaging.Application;
import com.obnonor.server.messaging.MessagingConstants;
import com.obnonor.server.messaging.MessagingException;
import com.obnonor.server.messaging.Server;
import com.obnonor.server.services.ServiceManager;
import com.obnonor.server.util.MethodCallChain;
import com.obnonor.server.util.MethodCallException;
import com.obnonor.server.util.SetXmlWrapper;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.xml.ParserException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/***
 *  InitialSharedStoreStateRetriever is the class that retrieves initial shared stores' 
 *  states from the oldest running node if the local node is a newcomer. 
 */
public class InitialSharedStoreStateRetriever implements AppNodeListener 
{
    //-------- constants --------
    private static final String MAX_STATE_RETRIEVAL_ATTEMPTS_XPATH = "/server/shared-store-manager/max-state-retrieval-attempts";
    /**
     * Read once when the class loads. Defaults to 3 when the setting is absent.
     */
    private static final int MAX_STATE_RETRIEVAL_ATTEMPTS = Configuration.getInteger(
            MAX_STATE_RETRIEVAL_ATTEMPTS_XPATH, "obnonor.xml", 3);         

    /***
     *  Log message keys
     */
    private static final String STATE_RETRIEVAL_SUCCESS = "stateRetrievalSuccess"; 
    private static final String STATE_RETRIEVAL_FAILURE = "stateRetrievalFailure"; 
    private static final String LOCAL_NODE = "localNode"; 
    private static final String OLDEST_NODE = "oldestNode"; 
    private static final String NODE_LEFT = "nodeLeft";
    private static final String STORE_COUNT = "storeCount";
    private static final String NULL_STORE_SET = "nullStoreSet";
    
    //-------- variables --------
    private static AppNodeManager s_appNodeManager = null; 
    private static SharedStoreManager s_sharedStoreManager = null;

    //-------- constructor --------
    /***
     *  Constructor has no side effects. 
     */
    public InitialSharedStoreStateRetriever() {}
    
    //-------- AppNodeListener implementation --------
    /***
     *  When a local node joins, the shared state of all shared stores is initialized by 
     *  retrieving the state from the oldest application node present in the cluster (unless
     *  the local node itself is the oldest). 
     *  
     *  @param event. If the node that joined is not a local node, the response is a no-op. 
     */
    public void onNodeJoined(AppNodeEvent event) { 
        AppNode joinedNode = event.getAppNode(); 
        AppNode localNode = getAppNodeManager().getLocalAppNode(); 
        // Only the local node's own join starts a retrieval; joins of other nodes are ignored.
        if (localNode.equals(joinedNode)) {
            retrieveInitialState();             
        }
    }

    /***
     *  Logs the departure of a node. 
     */
    public void onNodeLeft(AppNodeEvent event) {
        Log log = getSharedStoreManager().getLog(); 
        if (log.isDebug()) {
            log.debug(ResourceDictionary.getMessage(NODE_LEFT, InitialSharedStoreStateRetriever.class, event.getAppNode().toString()));             
        }
    }

    //-------- private methods --------
    /***
     *  retrieves the shared store state from the oldest node. 
     *  
     *  A failed retrieval is retried until the state is retrieved or the max number
     *  of attempts is reached. The causes of failed attempts are collected and logged
     *  if all attempts fail. 
     */
    private void retrieveInitialState() {
        AppNode localNode = getAppNodeManager().getLocalAppNode(); 
        int attempts = 0; 
        boolean success = false; 
        Set exceptions = new HashSet(); 
        AppNode retrievedFromAppNode = null; 
        // If the configured maximum is zero or less, no attempt is made and the failure is logged
        // with an empty cause list.
        while (!success && attempts < MAX_STATE_RETRIEVAL_ATTEMPTS) {
            ++attempts; 
            // The oldest node is looked up again on every attempt, so a retry targets the new
            // oldest node if the previous one has left.
            AppNode oldestNode = getAppNodeManager().getOldestAppNode();
            // When the local node is the oldest there is nothing to fetch, and this counts as
            // success without any remote call.
            if (localNode.equals(oldestNode)) {
                if (getLog().isDebug()) {
                    getLog().debug(ResourceDictionary.getMessage(LOCAL_NODE, InitialSharedStoreStateRetriever.class, localNode.toString()));
                }
                retrievedFromAppNode = localNode; 
                success = true;
                continue; 
            }
            if (getLog().isDebug()) {
                getLog().debug(ResourceDictionary.getMessage(OLDEST_NODE, InitialSharedStoreStateRetriever.class, oldestNode.toString()));
            }
            try {
                retrieveInitialStateFrom(oldestNode); 
                retrievedFromAppNode = oldestNode; 
                success = true; 
            }
            catch (StateRetrievalException e) {
                // Stack traces are kept as strings and other throwables as objects. Because this
                // is a HashSet, repeated identical traces collapse into one entry.
                String stackTrace = e.getStackTraceAsString(); 
                getLog().debug(stackTrace);
                exceptions.add(stackTrace);
            }
            catch (Throwable e) {
                getLog().debug(e.toString()); 
                exceptions.add(e);
            }
        } // end while
        if (success) {
            // Reports the source address and the attempt count, for example 2 when the first
            // attempt failed.
            if (getLog().isDebug()) 
                getLog().debug(ResourceDictionary.getMessage(STATE_RETRIEVAL_SUCCESS, InitialSharedStoreStateRetriever.class, 
                        new String[] {     
                        retrievedFromAppNode.getApplicationAddress(), 
                        String.valueOf(attempts)}));
        }
        else { 
            getLog().error(ResourceDictionary.getMessage(STATE_RETRIEVAL_FAILURE, InitialSharedStoreStateRetriever.class, 
                    new String[] {
                    String.valueOf(MAX_STATE_RETRIEVAL_ATTEMPTS),
                    exceptions.size() != 0 ? exceptions.toString() : ""
            }));
        }
    }

    /***
     *  Retrieves the state of all shared stores from the given node through a remote
     *  method call chain and sets it on the local shared store manager. 
     */
    private void retrieveInitialStateFrom(AppNode oldestNode) throws StateRetrievalException {
        // The timer starts before the try and stops in finally, so every attempt is measured
        // whether it succeeds or throws.
        Token tok = getSharedStoreManager().getPerformanceMeter().start("retrieveInitialState():" + oldestNode.getApplicationAddress());
        MethodCallChain chain = null;
        try {
            // Assumes the node is an AppNodeImpl. Any other type throws ClassCastException, which
            // the caller records and retries.
            Application app = ((AppNodeImpl) oldestNode).getApplication(); 
            Server remoteServer = app.getServer(); 
            // One argument array per method in the chain, in call order: both methods take no
            // arguments.
            List argSequence = new ArrayList(); 
            argSequence.add(new Object[0]);  // arguments of getSharedStoresWrapper()
            argSequence.add(new Object[0]);  // arguments of toXml()
            Log log = getSharedStoreManager().getLog(); 
            chain = new MethodCallChain("SharedStoreManager.getSharedStoresWrapper.toXml", argSequence); // will return SetXmlWrapper.toXml()
            SetXmlWrapper setWrapper = null; 
            Object ret = RpcExecutor.execute(chain, remoteServer, MessagingConstants.REQUEST_TIMEOUT);  // will rethrow MethodCallEx        
            // A null or non-String result is turned into a StateRetrievalException so that it
            // counts as a failed attempt.
            if (!(ret instanceof String)) 
                throw new StateRetrievalException("unexpectedReturnValue", new String[] {chain.getMethodChain(), "String", ret == null ? "null" : ret.getClass().getName()});
            setWrapper = new SetXmlWrapper((String) ret); 
            Set sharedStores = setWrapper.getSet(); 
            // A null set leaves the local stores untouched but still counts as a successful
            // retrieval.
            if (sharedStores != null) { 
                if (log.isDebug())
                    log.debug(ResourceDictionary.getMessage(STORE_COUNT, InitialSharedStoreStateRetriever.class, Integer.toString(sharedStores.size())));
                // getting the shared store manager to set the shared stores
                SharedStoreManagerImpl ssm = (SharedStoreManagerImpl) ServiceManager.getSharedStoreManager(); 
                ssm.setSharedStores(sharedStores); 
            }
            else 
                if (log.isDebug()) 
                    log.debug(ResourceDictionary.getMessage(NULL_STORE_SET, InitialSharedStoreStateRetriever.class));
        }
        catch (MethodCallException e) {
            // Each checked failure is wrapped with its message key and the method chain, so the
            // caller can record it and retry.
            throw new StateRetrievalException("methodCallError", chain.getMethodChain(), e);
        }
        catch (MessagingException e) {
            throw new StateRetrievalException("messagingError", chain.getMethodChain(), e);
        }
        catch (ParserException e) {
            throw new StateRetrievalException("parsingError", chain.getMethodChain(), e);
        }
        finally {
            getSharedStoreManager().getPerformanceMeter().stop(tok);
        }
    }
    
    /***
     *  lazy-loading methods for the static fields ...
     */
    private SharedStoreManager getSharedStoreManager() {
        // The lazy lookup is not synchronized. Concurrent first calls may each look up the service
        // before the static field is set.
        if (s_sharedStoreManager != null)
            return s_sharedStoreManager;
        s_sharedStoreManager = (SharedStoreManager) ServiceManager.getServiceByInterface(SharedStoreManager.class);
        return s_sharedStoreManager;
    }
        
    private AppNodeManager getAppNodeManager() {
        if (s_appNodeManager != null)
            return s_appNodeManager;
        s_appNodeManager = (AppNodeManager) ServiceManager.getServiceByInterface(AppNodeManager.class);
        return s_appNodeManager;
    }
    
    private Log getLog() {
        return getSharedStoreManager().getLog(); 
    }
}
