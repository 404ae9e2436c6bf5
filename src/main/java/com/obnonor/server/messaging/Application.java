/*
 * Addresses one named application on one server, the most specific level of the
 * domain.cluster.server.application hierarchy. Its address string has the form
 * NX.domain.cluster.server.name and is built on first request, then cached. Instances for other
 * servers are clones of LOCAL_APPLICATION with the server replaced. contains accepts only
 * applications and defers to the server's own containment once the names agree.
 */
package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.ResourceDictionary;

public final class Application extends Destination implements MessagingConstants {
	/**
	 * Must stay above the next field, because static initializers run in textual order and the
	 * cluster-wide variant clones this instance.
	 */
	public static final Application LOCAL_APPLICATION = new Application(Server.LOCAL_SERVER, Configuration.getString("/server/clustering/application"));
	public static final Application THIS_APPLICATION_ON_ALL_SERVERS_IN_CLUSTER = getApplicationOnAllServersInCluster();

    private Server _server = null;
    private String _addressString = null;

    /**
     * Returns the local application name on an ALL-named server in the local cluster; null is
     * returned only if cloning throws.
     */
    private static Application getApplicationOnAllServersInCluster() {
        try {
            Application a = (Application)LOCAL_APPLICATION.clone();
            Cluster c = a.getServer().getCluster();
            a._server = new Server(c, Destination.ALL_ADDRESS_TOKEN);
            return a;
        }
        catch (CloneNotSupportedException e) {
            s_log.exception(e);
            return null;
        }
    }
    
    public static Application getApplicationOnServer(Server pServer) {
        try {
            Application a = (Application)LOCAL_APPLICATION.clone();
            a._server = pServer;
            // The clone copies LOCAL_APPLICATION's cached address, which names the local server,
            // so it is cleared to be rebuilt from the new server.
            a._addressString = null;
            return a;
        }
        catch (CloneNotSupportedException e) {
            s_log.exception(e);
            return null;
        }
    }
    
    Application(Server pServer, String pName) {
        super(pName);
        // Null is rejected before assignment; getAddressString and contains dereference _server
        // without checks.
        if (pServer == null) {
            throw new NullPointerException(ResourceDictionary.getMessage(MSG_NULL_SERVER, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass));
        }
        _server = pServer;
    }

    /**
     * Synchronized so concurrent first calls build the cache once; for example, domain d, cluster
     * c, server s and name app give "NX.d.c.s.app".
     */
    public synchronized String getAddressString() {
        if (_addressString == null) {
            StringBuffer buff = new StringBuffer();
            buff.append(ADDRESS_PREFIX)
                .append(ADDRESS_FIELD_DELIMITER)
                .append(_server.getCluster().getDomain().getName())
                .append(ADDRESS_FIELD_DELIMITER)
                .append(_server.getCluster().getName())
                .append(ADDRESS_FIELD_DELIMITER)
                .append(_server.getName())
                .append(ADDRESS_FIELD_DELIMITER)
                .append(getName());
            _addressString = buff.toString();
        }
        return _addressString;
    }

    /* @see com.obnonor.server.messaging.Destination.contains() */
    public boolean contains(Destination pDestination) {
        Server s = null;
        Application a = null;
        // Only another Application can be contained. Either this name is ALL or the names must
        // match; for example, an application named ALL on server s contains application x wherever
        // server s contains x's server.
        if (pDestination instanceof Application) {
            a = (Application)pDestination;
            s = a.getServer();
        }
        else {
            return false;
        }
        if (ALL_ADDRESS_TOKEN.equals(getName()) || getName().equals(a.getName())) {
            return getServer().contains(s);
        }
        else {
            return false;
        }
    }

    public Server getServer() {
        return _server;
    }

    /**
     * Uses the name only, which stays consistent with equals; same-named applications on different
     * servers share a hash bucket.
     */
    public int hashCode() {
        return getName().hashCode();
    }

    public boolean equals(Object pObj) {
        if (pObj == null || !(pObj instanceof Application)) {
            return false;
        }
        Application other = (Application)pObj;
        return _server.equals(other._server) && getName().equals(other.getName());
    }
    
    /**
     * Turns a missing class into NoClassDefFoundError so callers need not handle a checked
     * exception.
     */
    static Class classForName(String pName) {
        try {
            return Class.forName(pName);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    /**
     * Filled on first use when building an error message; a race only loads the same Class twice.
     */
    static Class destinationClass;
}
