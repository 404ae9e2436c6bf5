package com.obnonor.client.mco;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A McoContainer is a logically independent group of MCO's.  Macro
 * expressions can reference MCO's by container name.  For instance, the MCO foo
 * in the container macrotest could be referenced as follows
 * <pre>
 * &lt;nxml:text nxml:macrofunction="macrotest://foo.bar(arg1,arg2)"/&gt;
 * </pre>
 * 
 */
public class McoContainer extends com.obnonor.client.mco.Container {
	/**
	 * Maps every live container to the session that owns it; an entry lives from construction
	 * until destroy().
	 */
	private static Hashtable s_mcoContainersToSessions = new Hashtable();

	/**
	 * Returns the session of the first container holding o, found by a linear scan, or null when
	 * no container holds it.
	 */
	public static ClientSession getClientSessionFromMco (Object o) {
		Enumeration e = s_mcoContainersToSessions.keys();
		while (e.hasMoreElements()) {
			McoContainer c = (McoContainer) e.nextElement();
			if (c.hasMco (o)) {
				return (ClientSession) s_mcoContainersToSessions.get (c);
			} // End if
		} // End while
		return null;
	}

	public McoContainer(ClientSessionImpl session) {
		super (session);
		s_mcoContainersToSessions.put (this, session);
	}

  public void addMco (String name, Object bean) {
    super.put (name, bean);
  }

	public String getName (Object mco) {
		return super.getName (mco);
	}

  public void removeMco(String name) { 
    super.remove (name); 
  }

	public void removeMco (Object mco) {
		super.removeValue (mco);
	}

  public Object[] getMcos() { 
    return super.getObjects(); 
  }

  public Object getMco(String name) { 
    return super.get (name); 
  }

  public String[] getMcoNames() { 
    return super.getNames(); 
  }

	public boolean hasMco (Object o) {
		return super.containsValue (o);
	}

	public void destroy() {
		super.destroy();
		// Must run so the static map does not keep the container and its session reachable after
		// destruction.
		s_mcoContainersToSessions.remove (this);
	}

}
