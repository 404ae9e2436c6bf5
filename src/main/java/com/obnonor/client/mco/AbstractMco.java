package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;

/**
 * AbstractMco provides the default implementation of an MCO that keeps
 * track of its client session and of its name in the container.
 */
public abstract class AbstractMco implements ContainerLifecycleObject
{
	private ClientSession _session = null;
	private String _name = null;
	
	/**
	 * Gets the client session.  Most MCOs operate relative to a particular
	 * session, so this method will return the current session, if this MCO has access
	 * to the client session.
	 * 
	 * @return  the current ClientSession of the MCO.
	 */
	public final ClientSession getSession() {
		// The session is cached after the first lookup that finds one; a null lookup result is
		// tried again on the next call.
		if(_session != null) {
			return _session;
		}
		
		// Look the session up lazily from the McoContainer.
		_session = McoContainer.getClientSessionFromMco(this);
		return _session;
	}

	/**
	 * Sets the session.  This is set when the MCO is added to a container
	 * and should not normally be called explicitly by the middleware developer.
	 * 
	 * @param  session  The client session.
	 */
	public final void setSession(ClientSession session) {
		_session = session;
	}
	
	/**
	 * Gets the name of the MCO as known to the Container in which the MCO
	 * is contained.
	 * 
	 * @return  A String containing the name of the MCO.
	 */
	public final String getName() {
		return _name;
	}
	
	/**
	 * Sets the name of the MCO.  Normally this does not need to be called
	 * explicitly by the middleware developer as it will be set when the MCO
	 * is added to a Container.
     * @param name the name of the MCO to be set.
	 */
	final void setName(String name) {
		_name = name;
	}
	
	/**
     * Called when the MCO is removed from its container.
     */
    public void unload()
    {
    }

    /**
     * Called by Container.put, so the session and name always follow the latest container that
     * added this object.
     */
    public void addedToContainer(Container container, String name)
    {
        setSession(container.getSession());
        setName(name);
    }

    /**
     * Removal only calls unload; the session and name are kept.
     */
    public void removedFromContainer(Container container, String name)
    {
        unload();
    }
}
