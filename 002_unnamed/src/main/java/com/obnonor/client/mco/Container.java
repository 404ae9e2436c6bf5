package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Generic MCO container class - parent class for McoContainer,
 * MacroContainer, and DocumentContainer.
 */
public class Container
{
    public static final String MCO_CONTAINER      = "mco";
    public static final String MACRO_CONTAINER    = "macro";
    public static final String DOCUMENT_CONTAINER = "document";
    /**
     * The map of names to MCOs and the map of MCOs to names
     */

    private Hashtable _namesToObjects = new Hashtable();
    /**
     * Reverse map of object to name. Objects put without a name map to UNNAMED, so every stored
     * object has an entry here.
     */
    private java.util.Hashtable _objectsToNames = new java.util.Hashtable();
    private ClientSession   _clientSession;

    /**
     * Empty name used in {@link #_objectsToNames}.
     */
    private static final String UNNAMED = "";
        
	/**
	 * Constructs a new MCO container and associate it with specified
	 * <code>ClientSession</code>.
	 * @param clientSession the clientSession to which this container associates
	 */
    
    public Container(ClientSession clientSession)
    {
		_clientSession = clientSession;
    }

    /**
     *  Gets the ref of the MCO with the given name.
     *  @param  name    The name of the MCO to get.
     *  @return  The MCO with the given name and <code>null</code> if no such MCO exists.
     */
    public synchronized Object get(String name)
    {
        return _namesToObjects.get(name);
    }

    /**
     * Put the given MCO with the given name.
     * If there's already an MCO with the given name, the old one is returned
     * and the new one added.
     *
     * @param name  The name of the MCO to put in the container.
     * @param o The MCO itself.
     * @return The Object that has been replaced
     */
    public synchronized Object put(String name, Object o)
    {
		Object origObj = null;

        // A null name stores the object only in the reverse map, so get cannot find it, but
        // getObjects, removeValue and destroy can.
        if (name != null) // add a given name
        {
            // The same object under the same name is left as it is; one stored under another
            // name is renamed.
            String oldName = (String)_objectsToNames.get(o);
            if (o == _namesToObjects.get(name))
                return o;
            if (oldName != null && oldName != UNNAMED)
                _namesToObjects.remove(oldName);

            origObj = _namesToObjects.put(name, o);

            // The displaced object is told it was removed before its reverse entry is dropped and
            // the new object is told it was added.
            if (origObj != null)
            {
                if (origObj instanceof ContainerLifecycleObject)
                    ((ContainerLifecycleObject)origObj).removedFromContainer(this, name);
                _objectsToNames.remove(origObj); // remove an old name association
            }

            _objectsToNames.put(o, name);
        }
        else // do not add a name
		{
			_objectsToNames.put(o, UNNAMED);
		}

        if (o instanceof ContainerLifecycleObject)
        	((ContainerLifecycleObject)o).addedToContainer(this, name);

        return origObj;
    }

	/**
	 *  Gets the names associated with the given object. The search is based
	 *  on equality.
	 *  
	 *  @param  object The object to get a name for.
	 *  @return The name of the object in the container.
	 */
	public synchronized String getName(Object object)
	{
		String name = (String) _objectsToNames.get(object);
		// Compares by reference: only the shared UNNAMED constant means "no name", so a mapped
		// name that merely equals "" is still returned.
		if (name == UNNAMED)
			name = null;

		return name;
	}

	/**
	 *  Returns an array of all the Strings used as names in the container.
	 *  @return The names of all values of the container.
	 */
	public synchronized String[] getNames()
	{
		String[] names = new String[ _namesToObjects.size() ];
		Enumeration ixNames = _namesToObjects.keys();

		for(int i=0; i<_namesToObjects.size(); ++i)
			names[i] = (String)ixNames.nextElement();

		return names;
	}


    /**
     *  Tests to see if an MCO is in the container. The search is based
     *  on equality.
     *  
     *  @param container    The MCO to look for.
     *  @return <code>true</code> if the MCO is in the container.
     */
    public synchronized boolean containsValue(Object container)
    {
        return _objectsToNames.containsKey(container);
    }

    /**
     * Removes an MCO from the container by value, as opposed to 
     * {@link #remove}, which removes an MCO by name. 
     * The search is based on equality.
     * 
     * @param c The MCO to remove.
     * @return <code>true</code> if the MCO was found, and <code>false</code>
     *      otherwise.
     */
    public synchronized boolean removeValue(Object c)
    {
		String name = (String) _objectsToNames.remove(c);
		if (name != null)
		{
			// Unnamed objects exist only in the reverse map, so there is no name entry to remove.
			if (name != UNNAMED) _namesToObjects.remove(name);

            if (c instanceof ContainerLifecycleObject)
            	((ContainerLifecycleObject)c).removedFromContainer(this, name);

            return true;
		}
		
		return false;
	}

    /**
     * Removes an MCO from the container by name, as opposed to 
     * removeValue, which removes an MCO by value. 
     *  
     * @param name  Name of the MCO to remove.
     * @return The MCO removed.
     */
    public synchronized Object remove(String name)
    {
        Object rVal = null;
    	if(name != null)
    	{
    		if((rVal = _namesToObjects.get(name)) != null)
    		{
				_namesToObjects.remove(name);
				_objectsToNames.remove(rVal);
	            if (rVal instanceof ContainerLifecycleObject)
	            	((ContainerLifecycleObject)rVal).removedFromContainer(this, name);
    		}
    	}
        
        return rVal;
    }
    
	/**
	 *  Return an array of all the MCOs in the container.
	 *  @return The array of all the MCOs in the container.
	 */
	public synchronized Object[] getObjects()
	{
		// Lists everything in the reverse map, including unnamed objects, which getNames does not
		// return.
		Object[] objects = new Object[ _objectsToNames.size() ];
		Enumeration ixObjects = _objectsToNames.keys();

		for(int i=0; ixObjects.hasMoreElements(); ++i)
			objects[i] = ixObjects.nextElement();

		return objects;
	}
    
    /**
     * Return number of objects currently in container.
     * @return The number of objects currently in container.
     */
    public int size()
    {
    	// Counts unnamed objects too, so it can be larger than getNames().length.
    	return _objectsToNames.size();
    }
	
	/**
	 * Gets current session
	 * @return The session associated with the container.
	 */
	public ClientSession getSession()
	{
		return _clientSession;
	}
	
	public synchronized void destroy()
	{
		// Takes a snapshot first, because removeValue changes the maps during the loop.
		Object[] stuff = getObjects();
		
		for(int i = 0; i < stuff.length; i++)
		{
			removeValue(stuff[i]);
		}
	}
}
