/*
 * Serializable record of one change to a named shared store: a type code, an optional key and an
 * optional value. It is built only through the package-private constructor and read through
 * getters; toString labels it with type2String.
 */
package com.obnonor.server.sharedstore;

import java.io.Serializable;

public class SharedStoreAction implements Serializable 
{
    //-------- constants --------
    static final int PUT = 1; 
    /**
     * Codes start at 1, so the field default 0 matches none of them and prints as <unknown>.
     */
    static final int REMOVE = 2; 
    static final int CLEAR = 3; 
    static final int PUT_ALL = 4; 
        
    //-------- variables --------
    /***
     * 	The default initialized to zero; this is 'invalid' action type
     */ 
    private int _requestType = 0; 
    private Object _key = null; 
    private Object _val = null; 
    private String _storeName = null;
    
    //-------- constructor --------
    SharedStoreAction(String storeName, int requestType, Object key, Object val) 
    {
    	_storeName = storeName; 
        _requestType = requestType;  
    	_key = key; 
    	_val = val; 
    }
    
    //-------- public methods --------
    public int getType() 
    {
    	return _requestType; 
    }

    public Object getKey() 
    {
	    return _key; 
	}

	public Object getValue() 
	{
	    return _val; 
	}
    
    public String toString() 
    {
        StringBuffer sb = new StringBuffer(); 
        sb.append(type2String(getType()));
        // Null parts print as NULL; for example, a CLEAR action with no key or value gives
        // CLEAR[SharedStoreAction: key=NULL,value=NULL].
        Object key = (_key == null) ? "NULL" : _key; 
        Object val = (_val == null) ? "NULL" : _val; 
        sb.append("[SharedStoreAction: key=").append(key).append(",value=")
            .append(val).append("]"); 
        return sb.toString();         
    }
    
    public String getSharedStoreName() 
    {
    	return _storeName; 
    }
    
    //-------- package-private methods --------
    String type2String(int type) {
        // The constructor does not check the code, so any value outside 1 to 4 reaches the default
        // branch.
        switch (type) {
            case PUT:           return "PUT";
            case REMOVE:        return "REMOVE";
            case CLEAR:         return "CLEAR";
            case PUT_ALL:       return "PUT_ALL"; 
            default:            return "<unknown>";
        }        
    }
}
