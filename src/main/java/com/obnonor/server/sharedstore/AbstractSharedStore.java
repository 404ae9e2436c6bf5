package com.obnonor.server.sharedstore;

import com.obnonor.server.util.EncodingConstants;
import com.obnonor.server.util.ObjectUtils;
import com.obnonor.util.Base64;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.XmlSerializable;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;
import com.obnonor.xml.ParserFactory;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/***
 *  This is the base class of all shared stores. It provides package-private methods 
 *  that change the local store contents and notify the subscribed listeners.
 */
public abstract  class AbstractSharedStore implements SharedStore, Serializable, XmlSerializable, EncodingConstants 
{
	//-------- variables ----------
	/***
	 *  listeners is a transient field, so listeners are never serialized with the store.
	 */ 
	private transient Set _listeners = null; 
	private String _name = null;
	/**
	 * _hash is a synchronized map, so each single call is atomic, but iterating keySet() or
	 * values() is not guarded by its lock.
	 */
	protected Map _hash = null;
    
	protected static Log s_log = LogFactory.getLog("SharedStoreManager"); 
	//-------- constructor and initializer -------
	public AbstractSharedStore() {
		// This constructor leaves _name null, so getName(), toString() and toXml() report a null
		// name until fromXml sets one.
		_listeners = Collections.synchronizedSet(new HashSet()); 			
		_hash = Collections.synchronizedMap(new HashMap()); 
	}

	public AbstractSharedStore(String name) {
		_hash = Collections.synchronizedMap(new HashMap()); 
		_listeners = Collections.synchronizedSet(new HashSet()); 			
		_name = name; 
	}
    
    //-------- public methods -------
    /***
     *   Methods for changing the store's contents are implemented by the subclass.
	 */	
    public abstract Object put(Object key, Object value) throws SharedStoreException; 
    public abstract Object remove(Object key) throws SharedStoreException; 
    public abstract void clear() throws SharedStoreException; 
	public abstract void putAll(Map entries) throws SharedStoreException; 


	/**
	 * Listeners sit in a HashSet, so adding the same listener twice keeps one entry and it is
	 * notified once.
	 */
	public void addListener(SharedStoreListener listener) {
		_listeners.add(listener); 
	}
	
	public void removeListener(SharedStoreListener listener) {
		_listeners.remove(listener); 	
	}

	/**
	 * Returns the live key view of the map, not a copy, so later store changes show up in it.
	 */
	public Set keySet() {
		return _hash.keySet();
	}
	
	public boolean isEmpty() {
		return _hash.isEmpty();
	}
	
	public int	size() {
		return _hash.size(); 
	}
	
	public Object get(Object key) {
		return _hash.get(key); 	
	}
	
	public boolean containsKey(Object key) {
		return _hash.containsKey(key); 
	}
	
	public boolean contains(Object value) {
		return _hash.containsValue(value); 	
	}

	public Collection values() {
		return _hash.values(); 	
	}
	
	public String getName() {
		return _name; 	
	}
    
    public String toString() {
        return "[SharedStore: name=" + getName() + ", contents:" + _hash.toString() + "]"; 
    }

    /**
     * Writes name first and hash second; fromXml reads the children by position, so this order
     * must stay.
     */
    public String toXml() {
        StringBuffer b = new StringBuffer("<shared-store>"); 
        byte[] hashBuffer = null; 
        String encodedStr = ""; 
        try {
            // converts the _hash to array of bytes and then encodes it in BASE64
            hashBuffer = ObjectUtils.objectToByteBuffer(_hash); 
            encodedStr = new String(Base64.encode(hashBuffer), "UTF-8"); 
            b.append("<name>").append(getName()).append("</name>")
                .append("<hash>");
            b.append("<![CDATA[").append(encodedStr).append("]]>");
            b.append("</hash>")
                .append("</shared-store>"); 
        }
        catch (IOException e) {
            s_log.exception(e);
            // Rethrown unchecked because toXml declares no checked exceptions.
            throw new RuntimeException("Unable to serialize shared store " + getName(), e);
        }
        catch (ClassNotFoundException e) {
            s_log.exception(e);
        }
        return b.toString();
    }
    
    public void fromXml(String xml) throws ParserException {
        Document eventDoc = ParserFactory.getParser().parseXml(xml);
        Element root = eventDoc.getRootElement();
        // Children are taken by index: 0 must be name and 1 must be hash, as toXml writes them.
        Element nameElement = (Element) root.getChildAt(0); 
        Element hashElement = (Element) root.getChildAt(1); 
        _name = nameElement.getFirstTextChild(); 
        try {
            String encodedTxt = hashElement.getFirstTextChild(); 
            // If the hash element has no text, the current _hash is kept unchanged.
            if (encodedTxt != null) {
                byte[] encoded = encodedTxt.getBytes("UTF-8"); 
                byte[] decoded = Base64.decode(encoded); 
                _hash = (Map) ObjectUtils.objectFromByteBuffer(decoded); 
            }
        }
        catch (IOException e) {
            s_log.exception(e);
        }
        catch (ClassNotFoundException e) {
            s_log.exception(e);
        }
    }

	/***
	 *  Sends the signal to all subscribed listeners that an entry was set with the specified
	 *  key and value
	 *  
	 *  @param key the entry of the key
	 *  @param value the value of the new element  
	 */
	protected void notifyListenersEntrySet(Object key, Object value) {
		// Holding the set's lock keeps add and remove calls from changing the set mid-loop; a
		// listener that blocks holds up every other notify, addListener and removeListener call.
		synchronized(_listeners) {
			Iterator iter = _listeners.iterator();
			while (iter.hasNext()) {
				SharedStoreListener listener = (SharedStoreListener) iter.next(); 
				listener.entrySet(key, value); 
			}
		}
	}

	/***
	 *  Sends the signal to all subscribed listeners that an entry with the specified key was removed. 
	 *  The value associated with that key is already lost by the time this signal is sent.
	 *  
	 *  @param key the key of the removed entry
	 */
	protected void notifyListenersEntryRemoved(Object key) {
		synchronized(_listeners) {
			Iterator iter = _listeners.iterator();
			while (iter.hasNext()) {
				SharedStoreListener listener = (SharedStoreListener) iter.next(); 
				listener.entryRemoved(key); 
			}
		}
	}

	/***
	 *  Sends the signal to all subscribed listeners that the specified entries were added to 
	 *  the store. 
	 *  
	 *  @param newEntries the newly-set entries 
	 */
	protected void notifyListenersContentsSet(Map newEntries) {
		synchronized(_listeners) {
			Iterator iter = _listeners.iterator();
			while (iter.hasNext()) {
				SharedStoreListener listener = (SharedStoreListener) iter.next(); 
				listener.contentsSet(newEntries);
			}
		}
	}

	/***
	 *  Sends the signal to all subscribers that the store was cleared. 
	 */
	protected void notifyListenersContentsCleared() {
		synchronized(_listeners) {
			Iterator iter = _listeners.iterator();
			while (iter.hasNext()) {
				SharedStoreListener listener = (SharedStoreListener) iter.next(); 
				listener.contentsCleared(); 
			}
		}
	}

	/***
	 *  putAllLocal uses Map's built-in method to insert all elements into this store's _hash
	 *  and notifies the listeners.
	 *  
	 *  @param newEntries the elements to be put into the store
	 */
	void putAllLocal(Map newEntries) {
		// The map is changed before listeners are told, so a listener reading the store already
		// sees the new entries.
		_hash.putAll(newEntries);
		notifyListenersContentsSet(newEntries); 
	}
	
	void putLocal(Object key, Object value) {
		_hash.put(key, value); 
		notifyListenersEntrySet(key, value); 	
	}

	void removeLocal(Object key) {
		// Listeners are notified even when the key was not present.
		_hash.remove(key);
		notifyListenersEntryRemoved(key); 	
	}

	void clearLocal() {
		_hash.clear(); 
		notifyListenersContentsCleared();
	}
	
	/***
	 *  Reinitializes the transient fields of this instance.  
	 */
	void initializeTransientFields() {
		// Needed after deserialisation: _listeners is transient and comes back null, so any notify
		// call before this throws NullPointerException.
		_listeners = Collections.synchronizedSet(new HashSet());
	}

}
