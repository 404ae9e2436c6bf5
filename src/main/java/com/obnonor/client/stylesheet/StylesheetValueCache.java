package com.obnonor.client.stylesheet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.StyleRule;

/**
 * Cache for property values on the client
 */
public class StylesheetValueCache implements StylesheetListener {
    private ClientSessionImpl session;

    /**
     * Hashtable rejects null keys, so a missing namespace is stored under this sentinel; a
     * separate object keeps it from colliding with any real URI string.
     */
    private static final Object nullNamespaceKey = new Object();
    /**
     * Likewise stands in for a null selector so that lookups without a class list still get their
     * own cache slot.
     */
    private static final Object nullSelectorKey = new Object();

    // Maps (Namespace -> (ElementName -> (Selector -> (PropertyName -> Value))))
    private Hashtable cache = new Hashtable();


    /**
     * Registers itself with the session's registry so every stylesheet add or remove clears the
     * cache; the session must be a ClientSessionImpl or the cast fails.
     */
    public StylesheetValueCache(ClientSession csession) {
        this.session = (ClientSessionImpl)csession;
        this.session.getStylesheetRegistry().addListener(this);
    }


    /**
     * Returns a hashtable containing all the properties in scope for elem. The keys in the hashtable
     * are property names, and the values are as returned by StyleRule.getPropertyValue.
     */
    public static Hashtable collectProperties(ClientSessionImpl session, Element elem, String selector) {
        StylesheetRegistry reg = session.getStylesheetRegistry();
        Hashtable result = new Hashtable();

        // Collect all the applicable rules
        Vector rules = reg.collectRules(elem.getLocalName(), elem.getNamespaceUri());

        // Collect any additional classname rules
        if(selector != null) {
            // A selector such as "a,b" becomes class lookups ".a" and ".b"; whitespace around
            // commas is not trimmed.
            StringTokenizer tok = new StringTokenizer(selector, ",");
            String classname;
            Vector classRuleList;

            while(tok.hasMoreTokens()) {
                classname = tok.nextToken();
                if(!classname.startsWith(".")) // To match up with the selectors in css files more directly
                    classname = "." + classname;
                classRuleList = reg.collectRules(classname, elem.getNamespaceUri());
                for(int i = 0; i < classRuleList.size(); i++) {
                    rules.addElement(classRuleList.elementAt(i));
                }
            }
        }

        // Build hash table
        StyleRule rule;
        Enumeration propnames;
        Object next;
        String propname;
        // Rules are applied in collection order, element rules first and then class rules in
        // selector order, so a later rule overwrites an earlier value for the same property name.
        for(int i = 0; i < rules.size(); i++) {
            rule = (StyleRule)rules.elementAt(i);
            propnames = rule.getPropertyNames(StyleRule.DEFAULT_STATE);
            while(propnames != null && propnames.hasMoreElements()) {
                next = propnames.nextElement();
                // Non-string property names are skipped so the cast below cannot fail.
                if(!(next instanceof String)) continue;
                propname = (String)next;
                result.put(propname, rule.getPropertyValue(propname, StyleRule.DEFAULT_STATE));
            }
        }

        return result;
    }

    /**
     * Returns a hashtable containing all the cached properties in scope for elem. The keys in the hashtable
     * are property names, and the values are as returned by StyleRule.getPropertyValue. If the property
     * set is not cached, a new set will be collected and placed in the cache
     */
    public Hashtable getCachedProperties(Element elem, String selector) {
        // The full selector string is the key, so "a,b" and "b,a" are cached separately even
        // though they may resolve differently.
        Object sel = nullSelectorKey;
        Object ns = nullNamespaceKey;
        String ename = elem.getLocalName();

        // Build names for the map keys
        if(selector != null) sel = selector;
        if(elem.getNamespaceUri() != null) ns = elem.getNamespaceUri();

        // Get namespace cache
        Hashtable namespaceCache = (Hashtable)cache.get(ns);
        if(namespaceCache == null) {
            namespaceCache = new Hashtable();
            cache.put(ns, namespaceCache);
        }

        // Get selector cache
        Hashtable selectorCache = (Hashtable)namespaceCache.get(ename);
        if(selectorCache == null) {
            selectorCache = new Hashtable();
            namespaceCache.put(ename, selectorCache);
        }

        // Get property cache
        Hashtable propertyCache = (Hashtable)selectorCache.get(sel);
        if(propertyCache != null) {
            // It was cached -- return it
            return propertyCache;
        }

        // It was not cached -- cache it and return it
        propertyCache = collectProperties(session, elem, selector);
        selectorCache.put(sel, propertyCache);

        return propertyCache;
    }

    /**
     * Returns the value of the requested property
     */
    public String getProperty(Element elem, String selector, String propName) {
        Hashtable cached = getCachedProperties(elem, selector);
        // Throws ClassCastException if the stored value is not a String.
        return (String)cached.get(propName);
    }


    // StylesheetListener methods
    public void stylesheetAdded(String sheetName) {
        // Any stylesheet change may alter any element's properties, so the whole cache is dropped
        // rather than patched.
        cache.clear();
    }
    public void stylesheetRemoved(String sheetName) {
        cache.clear();
    }
}
