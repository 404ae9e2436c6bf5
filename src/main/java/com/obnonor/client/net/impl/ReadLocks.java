/*
 * Hands out one shared monitor object per URL key and counts holders until each one releases it.
 * The key is the lower-cased s_ExtractBaseUrl result. Each getALock must be paired with one
 * removeALock; all three public methods synchronize on this instance.
 */
package com.obnonor.client.net.impl;

import java.util.Hashtable;

public class ReadLocks{
	private static String READ_LOCK_STATE ="readLockState";
	private static String READ_LOCK_REMOVE ="readLockRemove";
	
	private Hashtable hashtable;
	/**
	 * Parallel to hashtable: the number of unreleased getALock calls per key.
	 */
	private Hashtable lockcount;
	
	public ReadLocks(){
		hashtable = new Hashtable();
		lockcount = new Hashtable();
	}
	
	public synchronized Object getALock(String key)
	{
		String localkey = HttpEngineUtil.s_ExtractBaseUrl(key).toLowerCase();
		Object o = hashtable.get(localkey);
		if(hashtable.get(localkey) == null){
			Object newObject = new Object();
		  	hashtable.put(localkey, newObject);
		  	Integer count = new Integer(1);
		  	lockcount.put(localkey, count);
		  	return newObject;
		}else{
		  	Integer count = (Integer) lockcount.get(localkey);
		  	count = new Integer(count.intValue() + 1);
		  	lockcount.put(localkey, count);
		  	return o;
		}
	}
	public synchronized void removeALock(String key)
	{
		String localkey = HttpEngineUtil.s_ExtractBaseUrl(key).toLowerCase();
		Integer count = (Integer) lockcount.get(localkey);
		// A count of 1 is the last holder, so both entries go. For example, after two acquires,
		// the first release leaves 1 and the second removes the key. A key never acquired throws
		// NullPointerException here.
		if(count.intValue() == 1){
			hashtable.remove(localkey);
			lockcount.remove(localkey);
		}else{
			Integer newcount = (Integer) lockcount.get(localkey);
			newcount = new Integer(newcount.intValue() - 1);
			lockcount.put(localkey, newcount);
		}
	}
	public synchronized void clear(){
		lockcount.clear();
		hashtable.clear();
	}
	
	private static Class httpClientDebugInfoClass;
	
	private void debugLog(String messageKey, String[] args)
	{
		HttpClientDebugInfo.debugLog(messageKey,
				(httpClientDebugInfoClass == null) ? (httpClientDebugInfoClass = loadClass("com.obnonor.client.net.impl.HttpClientDebugInfo")) : httpClientDebugInfoClass, args);
	}
	
	/**
	 * Turns ClassNotFoundException into NoClassDefFoundError.
	 */
	static Class loadClass(String className)
	{
		try
		{
			return Class.forName(className);
		}
		catch (ClassNotFoundException e)
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
	
}
