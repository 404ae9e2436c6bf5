package com.obnonor.client.xml;

import com.obnonor.protocol.util.DomChangeList;
import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Hashtable;
import java.util.Vector;

/**
 * An extension on ThreadBasedSynchronizer that defers all change handling until requested.
 */
public class CollapsingSynchronizer extends ThreadBasedSynchronizer {
    
    // A queue of name->value pairs
    private Hashtable _keysToChanges = new Hashtable();
    /**
     * Keeps insertion order for the keys, because the Hashtable cannot; the updates string is
     * emitted in this order.
     */
    private Vector _keysVector = new Vector();
    /**
     * Incremented for every structure change, so each one gets a key that is never collapsed with
     * another.
     */
    private int _changeNumber = 0; // only used to make unique numbers for collation

    public CollapsingSynchronizer(String sessionId) {
        super(sessionId, null);
        // Starts with an empty queue.
        reset();
    }

	/** Changes are collected by the listener methods instead, so this
	 *  method is not expected to be called.
	 */
    protected void onChange(String change) {
        // Changes arrive through the listener methods, so reaching this only prints a stack trace
        // and does not throw.
        try {
            // this shouldn't ever happen
            throw new Exception("Got an onchange should not have");
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
        
    /**
     * Gets the queue as a string in update format.
     */
    public String getAsUpdatesString () {
        // Reading and then resetting happen under one lock, so no change can slip in between and
        // be lost.
        synchronized (CHANGE_LOCK) {
            // Returns null rather than an empty string when nothing is queued.
            if (_keysToChanges.size() == 0) return null;
            StringBuffer buf = new StringBuffer();
            
            // iterate over all elements in the queue
            for (int i = 0; i < _keysVector.size(); i++) {
                Object key = _keysVector.elementAt(i);
                // A key can still be in the vector after its entry was replaced, so a missing
                // value is skipped.
                String str = (String)_keysToChanges.get(key);
                if (str != null)
                    buf.append(str);
            }
            // Draining the queue is the only place changes are cleared after being sent.
            reset();
            
            return buf.toString();
        }
    }
    
    /**
     * Resets the queue to an empty state.
     */
    public void reset () {
        _keysToChanges.clear();
        _keysVector.removeAllElements();
    }

    // COLLATION

    public void onChildAdded(StructureChangeEvent event) 
    {
        // Changes that arrive while synchronization is disabled are dropped, not queued.
        if (!isSynchronizationEnabled()) {
            // PENDING(???): We do not keep changes we received while sync was disabled.
            //               Is this right or should we collect them and send them
            //               away so they are ready when enabled?
            return;
        }
        
        synchronized (CHANGE_LOCK) {
	   	    Element sourceElement = event.getSourceElement();
			Object key;
	   	    String keyChangeId=sourceElement.getAttribute("id");
			String val;
            // type 1 is a text node
            if (event.getType() == 1) 
            {
                // Text children are wrapped as CDATA; element children are serialized without the
                // XML declaration.
                val = getStructureInsertAtFormat().format(new String[] {
                sourceElement.getAttribute("id"),
                String.valueOf(event.getIndex()),
                DomChangeList.CDATA.format(new String[]{((String)event.getChange()).replace("]]>", "]]]]><![CDATA[>")})
                });
            } else {
                // NeXMLVM node
                val = getStructureInsertAtFormat().format(new String[] {
                	sourceElement.getAttribute("id"),  
                    String.valueOf(event.getIndex()),
                    ((Element)event.getChange()).toXml(false)
                });
            }
			// Structure changes are never collapsed, because their order and indices depend on one
			// another.
			key=createStructureChangeKey(keyChangeId);
			addEntry(key, val);   
        }
    }

    public void onChildRemoved(StructureChangeEvent event) 
    {
        if (!isSynchronizationEnabled()) {
            // PENDING(???): We do not keep changes we received while sync was disbled.
            //               Is this right or should we collect them and send them
            //               away so they are ready when enabled?
            return;
        }

        synchronized (CHANGE_LOCK) {      

        	Element sourceElement= event.getSourceElement();
            Element changeElement = null;
			Object key;
				
            String val = "";
            String keyChangeId=sourceElement.getAttribute("id");
            // type 1 is a text node
            if (event.getType() == 1) 
            {
                // The text index is sent one-based, so index 0 is sent as 1.
                val = getStructureRemoveTextFormat().format(new String[] { 
                    sourceElement.getAttribute("id"),
                    String.valueOf(event.getIndex() + 1)
                });
            } else {
                // event.getChange() is a NeXMLVM node
                changeElement = (Element)event.getChange();
                // An element removal is addressed by the removed child's id, while the key uses
                // the parent's id.
                val = getStructureRemoveElementFormat().format(new String[] {
                	changeElement.getAttribute("id")
                });
            }
			key=createStructureChangeKey(keyChangeId);
			addEntry(key, val);   
        }
    }
		
    public void onAttributeSet(AttributeChangeEvent event) 
    {
        if (!isSynchronizationEnabled()) {
            // PENDING(???): We do not keep changes we received while sync was disbled.
            //               Is this right or should we collect them and send them
            //               away so they are ready when enabled?
            return;
        }

        // Don't bother setting an attribute that's already set
        // to this value.
        
        if (event.getOldValue() == event.getNewValue()) return;
                
        synchronized (CHANGE_LOCK) {      
 
		    String keyChangeId=event.getSourceElement().getAttribute("id");
			Object key;  

			// first remove if any elements in queue for this attribute already
            removeOldAttributeSets(keyChangeId, event.getName());
           
            String val = getAttributeSetFormat().format(new String[] { 
            keyChangeId,
            event.getName(),
            XmlUtils.encode(event.getNewValue())
            });
			key=createAttributeChangeKey(keyChangeId,event.getName(),false);
			addEntry(key, val);   
        }
    }
            
    public void onAttributeRemoved(AttributeChangeEvent event) 
    {
        if (!isSynchronizationEnabled()) {
            // PENDING(???): We do not keep changes we received while sync was disbled.
            //               Is this right or should we collect them and send them
            //               away so they are ready when enabled?
            return;
        }
        synchronized (CHANGE_LOCK) {      

		    Element sourceElement= event.getSourceElement();

			Object key;  
		    String keyChangeId=sourceElement.getAttribute("id");

           	String val = getAttributeRemoveFormat().format(new String[] { 
           	sourceElement.getAttribute("id"),
            event.getName()
         	});
			// Unlike a set, a remove does not first clear an earlier set of the same attribute, so
			// both are sent, set first.
			key=createAttributeChangeKey(keyChangeId,event.getName(),true);
			addEntry(key, val);   
        }
    }

    /**
     * Removes any old attribute set events that match this attribute set event.
     */
    private void removeOldAttributeSets(String srcId, String attributeName) 
    {
		Object key;  
       	key=createAttributeChangeKey(srcId,attributeName,false);
	 	_keysToChanges.remove(key);
	 	_keysVector.removeElement(key);
			
		// also try removing possible remove attribute operation for this attribute
       	key=createAttributeChangeKey(srcId,attributeName,true);
	 	_keysToChanges.remove(key);
	 	_keysVector.removeElement(key);

    }
    
    /**
     * Key form is "id:name:s" for a set or "id:name:r" for a remove, for example "btn1:color:s".
     */
    private Object createAttributeChangeKey	(String elementId, String attributeName, boolean remove) 
    {
    	
    	StringBuffer keyBuff=new StringBuffer().append(elementId);
    	keyBuff.append(":").append(attributeName).append(remove?":r":":s");
    	return keyBuff.toString();     
    }
    
    /**
     * Synchronized on this object, not on CHANGE_LOCK, so the counter increments atomically on its
     * own.
     */
    private synchronized Object createStructureChangeKey (String elementId)
    {
    	// Every structure change gets its own unique key, so none are collapsed.
    	return new Integer(_changeNumber++);    	
    }

    /**
     * Adding a key that is already present appends it to the vector a second time.
     */
    private void addEntry(Object key, String val){   		
	 	_keysToChanges.put(key, val);
	 	_keysVector.addElement(key);		
    }

}
