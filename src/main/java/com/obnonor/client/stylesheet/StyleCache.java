/*
 * Caches, per element kind, the merged normal-state style attributes drawn from the session's
 * stylesheet set. Lookups walk three nested tables: namespace URI, then tag local name, then the
 * raw classNames string. Only on a miss is the map computed with getNormalStylesheetAttributeMap.
 * The cache registers itself as a stylesheet listener when constructed and empties itself whenever
 * a stylesheet is added or removed.
 */
package com.obnonor.client.stylesheet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class StyleCache implements StylesheetListener {
    
    private ClientSessionImpl _session;
    
    /**
     * Sentinel keys for a missing namespace URI or class list, because Hashtable rejects null
     * keys.
     */
    private static final Object NO_NAMESPACE = new Object();
    private static final Object NO_CLASSNAMES = new Object();
    
    private Hashtable _namespaceTable = new Hashtable();

    public StyleCache(ClientSession session) {
        _session = (ClientSessionImpl)session;
        _session.getStylesheetSet().addStylesheetListener(this);
    }
    
    /**
     * Collects tag styles first, then class styles in the order given, and copies their
     * normal-state attributes into one map. Later puts win, so a class style overrides a tag style
     * and a later class overrides an earlier one.
     */
    public static Hashtable getNormalStylesheetAttributeMap(ClientSessionImpl session, Element e, String classNames) {
        StylesheetSet stylesheetSet = session.getStylesheetSet();
        Hashtable newStyleAttributes = new Hashtable();
        Vector styles = stylesheetSet.getStylesForTagName(e.getLocalName(), e.getNamespaceUri());
        if (classNames != null) {
            StringTokenizer st = new StringTokenizer(classNames, ",");
            while (st.hasMoreTokens()) {
                String className = st.nextToken();
                // Class names may be given with or without the dot: "button" becomes ".button".
                if (!className.startsWith(".")) {
                    className = "." + className;
                }
                Vector classStyles = stylesheetSet.getStylesForClassName(className);
                for (int i = 0 ; i < classStyles.size(); i++) {
                    styles.addElement(classStyles.elementAt(i));
                }
            }
        }
        for (int j = 0 ; j < styles.size(); j++) {
            Style style = (Style)styles.elementAt(j);
            Enumeration attributeNames = style.getAttributeNames(Style.STYLE_INTEGER_NORMAL);
            while (attributeNames != null && attributeNames.hasMoreElements()) {
                Object attributeObject = attributeNames.nextElement();
                if (!(attributeObject instanceof String)) {
                    // PENDING: Throw a warning that we've got a non-String attribute?
                    continue;
                }
                String attributeName = (String)attributeObject;
                String value = style.getAttribute(attributeName, Style.STYLE_INTEGER_NORMAL);
                newStyleAttributes.put(attributeName, value);
            }
        }
        return newStyleAttributes;
    }
        
    public Hashtable getCachedNormalStylesheetAttributeMap(Element e, String classNames) {
        Object classKey = NO_CLASSNAMES;
        Object namespaceKey = NO_NAMESPACE;
        Object tagNameKey = e.getLocalName();
        // The class key is the string as passed, so "a,b" and "b,a" are cached separately and,
        // because later classes win, can hold different values.
        if (classNames != null) {
            classKey = classNames;
        }
        if (e.getNamespaceUri() != null) {
            namespaceKey = e.getNamespaceUri();
        }
        Hashtable tagMap = (Hashtable)_namespaceTable.get(namespaceKey);
        if (tagMap == null) {
            tagMap = new Hashtable();
            _namespaceTable.put(namespaceKey, tagMap);
        }
        Hashtable classNameMap = (Hashtable)tagMap.get(tagNameKey);
        if (classNameMap == null) {
            classNameMap = new Hashtable();
            tagMap.put(tagNameKey, classNameMap);
        }
        Hashtable attributeMap = (Hashtable)classNameMap.get(classKey);
        // On a hit the stored map itself is returned, so every caller for the same key shares one
        // Hashtable.
        if (attributeMap != null) {
            return attributeMap;
        }
        Hashtable newStyleAttributes = getNormalStylesheetAttributeMap(_session, e, classNames);
        classNameMap.put(classKey, newStyleAttributes);
        return newStyleAttributes;
    }
    
    public String getNormalStyleSheetAttributeValueForElement(Element e, String classNames, String attributeName) {
        return (String)getCachedNormalStylesheetAttributeMap(e, classNames).get(attributeName);
    }
    
    /**
     * Any stylesheet change can alter every merged map, so the whole cache is emptied rather than
     * patched; both listener methods ignore the name.
     */
    public void stylesheetAdded(String stylesheetName) {
        _namespaceTable.clear();
    }
    
    public void stylesheetRemoved(String stylesheetName) {
        _namespaceTable.clear();
    }

}
