/*
 * Addresses a named cluster within a domain, the middle level between Domain and Server. Its
 * address has the form NX.domain.cluster.ALL.ALL and is cached on first request. contains finds
 * the cluster and domain of the given cluster, server or application, checks the cluster name,
 * then lets the domain decide. Equality needs both the domain and the name to match.
 */
package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;
import com.obnonor.util.ResourceDictionary;

public final class Cluster extends Destination {
    /**
     * Built from Domain.LOCAL_DOMAIN; if that is null, the constructor's null check throws
     * NullPointerException during class initialization.
     */
    public static final Cluster LOCAL_CLUSTER = new Cluster(Domain.LOCAL_DOMAIN, Configuration.getString("/server/clustering/cluster"));

    private Domain _domain = null;
    private String _addressString = null;
    
    Cluster(Domain pDomain, String pName) {
        super(pName);
        if (pDomain == null) {
            throw new NullPointerException(ResourceDictionary.getMessage(MSG_NULL_DOMAIN, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass));
        }
        _domain = pDomain;
    }

    /**
     * Trailing fields are ALL, so parseAddress maps this string back to a Cluster; for example,
     * domain d and cluster c give "NX.d.c.ALL.ALL".
     */
    public synchronized String getAddressString() {
        if (_addressString == null) {
            StringBuffer buff = new StringBuffer();
            buff.append(ADDRESS_PREFIX)
            .append(ADDRESS_FIELD_DELIMITER)
            .append(_domain.getName())
            .append(ADDRESS_FIELD_DELIMITER)
            .append(getName())
            .append(ADDRESS_FIELD_DELIMITER)
            .append(ALL_ADDRESS_TOKEN)
            .append(ADDRESS_FIELD_DELIMITER)
            .append(ALL_ADDRESS_TOKEN);
            _addressString = buff.toString();
        }
        return _addressString;
    }

    /* @see com.obnonor.server.messaging.Destination.contains() */
    public boolean contains(Destination pDestination) {
        // Any destination type other than these three, including ALL and Domain, is not contained.
        Domain d = null;
        Cluster c = null;
        if (pDestination instanceof Cluster) {
            c = (Cluster)pDestination;
            d = c.getDomain();
        }
        else if (pDestination instanceof Server) {
            c = ((Server)pDestination).getCluster();
            d = c.getDomain();
        }
        else if (pDestination instanceof Application) {
            c = ((Application)pDestination).getServer().getCluster();
            d = c.getDomain();
        }
        else {
            return false;
        }
        // For example, cluster ALL in domain d contains server s of cluster c in domain d, because
        // d contains d.
        if (ALL_ADDRESS_TOKEN.equals(getName()) || getName().equals(c.getName())) {
            return getDomain().contains(d);
        }
        else {
            return false;
        }
    }
    
    Domain getDomain() {
        return _domain;
    }

    /**
     * The hash ignores the domain, which equals still allows because equal clusters have equal
     * names.
     */
    public int hashCode() {
        return getName().hashCode();
    }

    public boolean equals(Object pObj) {
        if (pObj == null || !(pObj instanceof Cluster)) {
            return false;
        }
        Cluster other = (Cluster)pObj;
        return _domain.equals(other._domain) && getName().equals(other.getName());
    }

    static Class classForName(String pName) {
        try {
            return Class.forName(pName);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
    static Class destinationClass;
}
