/*
 * Addresses a domain, the top level of the destination hierarchy. LOCAL_DOMAIN is read once from
 * configuration, defaulting to the local host name. Its address has the form NX.name.ALL.ALL.ALL
 * and is cached on first request. A domain named ALL contains everything; otherwise contains walks
 * up from a cluster, server or application to its domain and compares it by name.
 */
package com.obnonor.server.messaging;

import com.obnonor.common.util.Configuration;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class Domain extends Destination {
    private static Domain _localDomain = null;
	public static final Domain LOCAL_DOMAIN;
    static {
        try {
            String host = InetAddress.getLocalHost().getHostName();
            // periods are the address field delimiter and are not allowed in names
            host = host.replace('.', '-');
            _localDomain = new Domain(Configuration.getString("/server/clustering/domain", host));
        }
        catch (UnknownHostException t) {
            // If the host name can't be resolved the fallback default name is Obnonor.
            _localDomain = new Domain(Configuration.getString("/server/clustering/domain", "Obnonor"));
        }
        catch (Throwable t) {
            // Any other failure, such as a configured name containing a period, is printed and
            // leaves LOCAL_DOMAIN null.
            t.printStackTrace();
        }
        LOCAL_DOMAIN = _localDomain;
    }

    private String _addressString = null;
    
    Domain(String pName) {
        super(pName);
    }

    public synchronized String getAddressString() {
        if (_addressString == null) {
            StringBuffer buff = new StringBuffer();
            buff.append(ADDRESS_PREFIX)
                .append(ADDRESS_FIELD_DELIMITER)
                .append(getName())
                .append(ADDRESS_FIELD_DELIMITER)
                .append(ALL_ADDRESS_TOKEN)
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
        // Returns true for any argument, including null and destinations that are not part of the
        // hierarchy.
        if (ALL_ADDRESS_TOKEN.equals(getName())) {
            return true;
        }
        else {
            if (pDestination instanceof Domain) {
                // Each branch compares this domain with the domain at the top of the given
                // destination's chain.
                return this.equals(pDestination);
            }
            else if (pDestination instanceof Cluster) {
                return this.equals(((Cluster)pDestination).getDomain());
            }
            else if (pDestination instanceof Server) {
                return this.equals(((Server)pDestination).getCluster().getDomain());
            }
            else if (pDestination instanceof Application) {
                return this.equals(((Application)pDestination).getServer().getCluster().getDomain());
            }
            else {
                return false;
            }
        }
    }

    public int hashCode() {
        return getName().hashCode();
    }

    /**
     * Domains are equal when their names are equal; Cluster and Server equality rely on this
     * through their domain fields.
     */
    public boolean equals(Object pObj) {
        if (pObj == null || !(pObj instanceof Domain)) {
            return false;
        }
        return getName().equals(((Domain)pObj).getName());
    }
}
