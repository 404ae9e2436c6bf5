/*
 * Base of the destination address hierarchy: NX, then domain, cluster, server and application
 * names joined by periods. parseAddress splits such a string, builds the Domain, Cluster, Server
 * and Application chain in order, and returns the least specific object whose trailing fields are
 * all ALL. Results are cached by exact input string, so repeated parses of one string return the
 * same shared object. Subclasses supply contains and getAddressString, and every name is checked
 * in the constructor to be non-null and free of periods.
 */
package com.obnonor.server.messaging;

import com.obnonor.util.ResourceDictionary;

import java.io.Serializable;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class Destination implements MessagingConstants, Cloneable, Serializable {
    static final String ADDRESS_PREFIX                 = "NX";
    static final String MSG_NULL_DOMAIN                = "nullDomain";
    static final String MSG_NULL_CLUSTER               = "nullCluster";
    static final String MSG_NULL_SERVER                = "nullServer";

    /**
     * Used both as an address field value and as a destination name meaning every member at that
     * level.
     */
    protected static final String ALL_ADDRESS_TOKEN    = "ALL";
    protected static final String ADDRESS_FIELD_DELIMITER = ".";

    /**
     * Matches what parseAddress would return ALL for: the prefix followed by four ALL fields.
     */
    private static final String ALL_ADDRESS            = "NX.ALL.ALL.ALL.ALL";
    private static final String MSG_MALFORMED_ADDRESS  = "malformedAddress";
    private static final String MSG_MALFORMED_NAME     = "malformedName";
    private static final String MSG_NULL_NAME          = "nullName";
    private static final String MSG_NULL_ADDRESS       = "nullAddress";

    /**
     * Contains every non-null destination of any type, and returns the fixed all-ALL address.
     */
    public static final Destination ALL = new Destination(ALL_ADDRESS_TOKEN) {
            public boolean contains(Destination pDestination) {
                if (pDestination == null) {
                    return false;
                }
                else {
                    return true;
                }
            }
            
            public String getAddressString() {
                return ALL_ADDRESS;
            }
        };

    /**
     * Parses "NX.d.c.s.a" style strings. Null throws NullPointerException, and fewer than five
     * fields throw IllegalArgumentException. Fields after the fifth are ignored, and
     * StringTokenizer drops empty fields, so "NX..d.c.s.a" parses like "NX.d.c.s.a". The first
     * field is not compared with the prefix.
     */
    public static Destination parseAddress(String pAddress) {
        if (pAddress == null) {
            throw new NullPointerException(ResourceDictionary.getMessage(MSG_NULL_ADDRESS, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass));
        }
        // The cache is a synchronized map, but concurrent first parses of one address may each
        // build an object.
        Destination d = (Destination)s_addressStringToAddress.get(pAddress);
        if (d != null) {
            return d;
        }
        StringTokenizer toker = new StringTokenizer(pAddress, ADDRESS_FIELD_DELIMITER);
        // Checked before any object is built, so nextToken below cannot run out.
        if (toker.countTokens() < 5) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_MALFORMED_ADDRESS, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass, pAddress));
        }
        Domain domain = null;
        Cluster cluster = null;
        Server server = null;
        Application app = null;
        boolean domainAll = false;
        boolean clusterAll = false;
        boolean serverAll = false;
        boolean appAll = false;
        // token 0 is the address prefix and is skipped
        for (int i = 0; i < 5; i++) {
            String name = toker.nextToken();
            switch (i) {
                case 1:
                    domain = new Domain(name);
                    domainAll = ALL_ADDRESS_TOKEN.equals(name);
                    break;
                case 2:
                    // Each level takes the object from the previous case, so the cases must run in
                    // this order.
                    cluster= new Cluster(domain, name);
                    clusterAll = ALL_ADDRESS_TOKEN.equals(name);
                    break;
                case 3:
                    server = new Server(cluster, name);
                    serverAll = ALL_ADDRESS_TOKEN.equals(name); 
                    break;
                case 4:
                    app = new Application(server, name);
                    appAll = ALL_ADDRESS_TOKEN.equals(name);
                    break;
                default:
                    break;
            }   
        }

        // Only the trailing ALL fields choose the type. "NX.d.ALL.ALL.ALL" gives Domain d,
        // "NX.d.c.s.ALL" gives Server s, and "NX.d.ALL.s.a" still gives Application a, inside a
        // cluster named ALL.
        if (domainAll && clusterAll && serverAll && appAll) {
            s_addressStringToAddress.put(pAddress, ALL);
            return ALL;
        } 
        else if (clusterAll && serverAll && appAll) {
            s_addressStringToAddress.put(pAddress, domain);
            return domain;
        }
        else if (serverAll && appAll) {
            s_addressStringToAddress.put(pAddress, cluster);
            return cluster;
        }
        else if (appAll) {
            s_addressStringToAddress.put(pAddress, server);
            return server;
        }
        else {
            s_addressStringToAddress.put(pAddress, app);
            return app;
        }
    }
    
    /**
     * Never cleared, and keyed by the exact input, so different spellings of one address each take
     * an entry.
     */
    private static final Map s_addressStringToAddress = Collections.synchronizedMap(new HashMap());
    
    private String _name = null;

    /**
     * checkName runs before the field is set, so a constructed Destination always has a valid
     * name.
     */
    Destination(String pName) {
        checkName(pName);
        _name = pName;
    }
    public abstract boolean contains(Destination pDestination);

    public abstract String getAddressString();
    
    String getName() {
        return _name;
    }

    public String toString() {
        return getAddressString();
    }
    
    private void checkName(String pName) {
        if (pName == null) {
            throw new NullPointerException(ResourceDictionary.getMessage(MSG_NULL_NAME, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass));
        }
        // A period would add an address field, and the name could no longer round-trip through
        // parseAddress.
        if (pName.indexOf(ADDRESS_FIELD_DELIMITER) >= 0) {
            throw new IllegalArgumentException(ResourceDictionary.getMessage(MSG_MALFORMED_NAME, destinationClass == null ? (destinationClass = classForName("com.obnonor.server.messaging.Destination")) : destinationClass, new String[] { pName, ADDRESS_FIELD_DELIMITER}));
        }
    }
    
    /**
     * Loads the class named by pName, turning a missing class into an unchecked
     * NoClassDefFoundError.
     */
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
