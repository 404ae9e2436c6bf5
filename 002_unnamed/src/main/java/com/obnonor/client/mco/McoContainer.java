/*
 * Holds a session's MCOs by name on top of Container, and keeps a static table from every live
 * container to the session passed to its constructor, so code holding only an MCO object can find
 * its session. The constructor adds the entry and destroy removes it; a container that is never
 * destroyed stays in the table along with its session.
 */
package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;

import java.util.Enumeration;
import java.util.Hashtable;

public class McoContainer extends Container
{
    private static Hashtable s_mcoContainersToSessions = new Hashtable();

    /**
     * Scans the containers one by one and returns the session of the first container holding the
     * object as a value, or null when none does.
     */
    public static ClientSession getClientSessionFromMco(Object mco)
    {
        for (Enumeration enumeration = s_mcoContainersToSessions.keys(); enumeration.hasMoreElements();)
        {
            McoContainer mcoContainer = (McoContainer) enumeration.nextElement();
            if (mcoContainer.hasMco(mco))
            {
                return (ClientSession) s_mcoContainersToSessions.get(mcoContainer);
            }
        }
        return null;
    }

    public McoContainer(ClientSessionImpl impl)
    {
        super(impl);
        s_mcoContainersToSessions.put(this, impl);
    }

    public void addMco(String name, Object mco)
    {
        super.put(name, mco);
    }

    public String getName(Object object)
    {
        return super.getName(object);
    }

    public void removeMco(String name)
    {
        super.remove(name);
    }

    public void removeMco(Object object)
    {
        super.removeValue(object);
    }

    public Object[] getMcos()
    {
        return super.getObjects();
    }

    public Object getMco(String name)
    {
        return super.get(name);
    }

    public String[] getMcoNames()
    {
        return super.getNames();
    }

    public boolean hasMco(Object object)
    {
        return super.containsValue(object);
    }

    public void destroy()
    {
        super.destroy();
        s_mcoContainersToSessions.remove(this);
    }

}
