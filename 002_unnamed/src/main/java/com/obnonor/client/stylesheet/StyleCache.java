/*
 * Computes the style properties for an element from tag rules plus class-selector rules, and
 * caches each result by namespace, local name and selector string. It registers itself with the
 * session's stylesheet registry on construction and clears the whole cache whenever a stylesheet
 * is added or removed, so such a change forces every table to be recomputed on next lookup.
 */
package com.obnonor.client.stylesheet;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import unnamed.StyleRule;

public class StyleCache implements StylesheetListener {

   private ClientSessionImpl session;
   /**
    * Sentinels stand in for a null namespace or selector because Hashtable rejects null keys.
    */
   private static final Object nullNamespaceKey = new Object();
   private static final Object nullSelectorKey = new Object();
   /**
    * Three levels: namespace key to local name to selector key to the property table.
    */
   private Hashtable computedStyles = new Hashtable();

   public StyleCache(ClientSession session) {
      // The cast means a session of any other ClientSession type fails here with
      // ClassCastException.
      this.session = (ClientSessionImpl) session;
      this.session.getStyleSheetCache().addListener(this);
   }

   // Returns a Hashtable of styles (Strings) for the current node and selectors
   public static Hashtable collectStyles(ClientSessionImpl session,
                                         Element element, String selectorBuff) {

      StylesheetRegistry styleSheetCache = session.getStyleSheetCache();
      Hashtable attrs = new Hashtable();
      // A namespaced element matches tag rules written as "namespace:tag".
      Vector rules = styleSheetCache.collectPrefixedRules(element.getLocalName(), element.getNamespaceUri());

      if (selectorBuff != null) {
         StringTokenizer selectorTokenizer = new StringTokenizer(selectorBuff, ",");
         while (selectorTokenizer.hasMoreTokens()) {
            String selector = selectorTokenizer.nextToken();
            // Tokens are not trimmed: "a,b" becomes ".a" and ".b", while "a, b" yields ". b"; a
            // token that already starts with a dot is kept as is.
            if (!selector.startsWith(".")) {
               selector = "." + selector;
            }
            Vector classRules = styleSheetCache.collectRules(selector);
            for (int i = 0; i < classRules.size(); i++) {
               rules.addElement(classRules.elementAt(i));
            }
         }
      }

      // Rules are applied in order, tag rules first and then each class in selector order, and put
      // overwrites, so a later rule's value for the same property wins.
      for (int i = 0; i < rules.size(); i++) {
         StyleRule styleRule = (StyleRule) rules.elementAt(i);
         Enumeration keys = styleRule.keysFor(StyleRule.STATE_NORMAL);
         while ((keys != null) && keys.hasMoreElements()) {
            Object obj = keys.nextElement();
            if (!(obj instanceof String))
               continue;
            String key = (String) obj;
            attrs.put(key,
                  styleRule.getProperty(key, StyleRule.STATE_NORMAL));
         }
      }

      return attrs;
   }

   // Returns a cached Hashtable of styles (Strings) for the current node and selectors
   public Hashtable getStyles(Element element, String selectorBuff) {

      Object selectorKey = nullSelectorKey;
      Object namespaceKey = nullNamespaceKey;
      String localName = element.getLocalName();

      // The raw selector string is the key, so "a,b" and "b,a" are cached separately even though
      // they name the same classes.
      if (selectorBuff != null)
         selectorKey = selectorBuff;
      if (element.getNamespaceUri() != null)
         namespaceKey = element.getNamespaceUri();

      Hashtable namespaceTable = (Hashtable) computedStyles.get(namespaceKey);
      if (namespaceTable == null) {
         namespaceTable = new Hashtable();
         computedStyles.put(namespaceKey, namespaceTable);
      }

      Hashtable elementTable = (Hashtable) namespaceTable.get(localName);
      if (elementTable == null) {
         elementTable = new Hashtable();
         namespaceTable.put(localName, elementTable);
      }

      Hashtable styleTable = (Hashtable) elementTable.get(selectorKey);
      if (styleTable != null) {
         // The cached table itself is returned, so changes a caller makes to it persist for later
         // lookups.
         return styleTable;
      }

      styleTable = collectStyles(session, element, selectorBuff);
      elementTable.put(selectorKey, styleTable);

      return styleTable;
   }

   // Returns a style value
   public String getStyleValue(Element element, String selectorBuff, String property) {
      // Returns null when no collected rule sets the property.
      return (String) getStyles(element, selectorBuff).get(property);
   }

   public void stylesheetAdded(String uri) {
      computedStyles.clear();
   }

   public void stylesheetRemoved(String uri) {
      computedStyles.clear();
   }
}
