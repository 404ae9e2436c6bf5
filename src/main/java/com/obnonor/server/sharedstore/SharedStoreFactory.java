package com.obnonor.server.sharedstore;

/***
 *  SharedStoreFactory provides shared stores by name. 
 */
public abstract class SharedStoreFactory 
{
    /**
     * Protected, so instances come only from concrete subclasses.
     */
    protected SharedStoreFactory() {}
    /***
     *  getSharedStore() obtains a reference to the shared store with the specified name. 
     *  
     *  @param name. The name of the shared store the client wants to obtain. 
     *  @return a shared store with the specified name. 
     */
    public abstract SharedStore getSharedStore(String name); 
}
