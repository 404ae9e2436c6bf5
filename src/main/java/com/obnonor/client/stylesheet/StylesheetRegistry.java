/*
 * Keeps an ordered list of stylesheets and a list of listeners, and informs every listener by
 * sheet name after each add or remove. collectRules gathers matching rules across sheets in list
 * order, so rules from sheets later in the list come later and, in StyleCache, override earlier
 * ones.
 */
package com.obnonor.client.stylesheet;

import java.util.Vector;

import unnamed.StyleSheet;

public class StylesheetRegistry {

   private Vector  stylesheets = new Vector();
   private Vector listeners = new Vector();


   public void addListener(StylesheetListener listener) {
      // Duplicates by equals are ignored, so a listener is notified once per change.
      if (listeners.contains(listener)) {
         return;
      }

      listeners.addElement(listener);
   }

   public void removeListener(StylesheetListener listener) {
      listeners.removeElement(listener);
   }

   public StyleSheet getStylesheet(int index) {
      return (StyleSheet) stylesheets.elementAt(index);
   }

   public StyleSheet findStylesheet(String uri) {
      // A probe StyleSheet built from the uri is matched through Vector.indexOf, which uses
      // equals, so a sheet is found only when StyleSheet equality matches on what the uri sets.
      StyleSheet temp = new StyleSheet(uri);

      int index = stylesheets.indexOf(temp);
      if (index >= 0) {
         return (StyleSheet) stylesheets.elementAt(index);
      }
      return null;
   }

   public int getStylesheetCount() {
      return stylesheets.size();
   }

    public void addStylesheet(StyleSheet stylesheet) {
      // Re-adding an equal sheet moves it to the end, giving its rules the highest precedence.
      if (stylesheets.contains(stylesheet)) {
         stylesheets.removeElement(stylesheet);
      }

      stylesheets.addElement(stylesheet);

      for (int i = 0; i < listeners.size(); i++) {
         ((StylesheetListener) listeners.elementAt(i)).stylesheetAdded(stylesheet.getName());
      }
   }

    public void removeStylesheet(StyleSheet stylesheet) {
      stylesheets.removeElement(stylesheet);

      // Listeners are notified even if the sheet was not in the list.
      for (int i = 0; i < listeners.size(); i++) {
         ((StylesheetListener) listeners.elementAt(i)).stylesheetRemoved(stylesheet.getName());
      }
   }

   // Returns a Vector of the style rules for the selector from all stylesheets
   public Vector collectRules(String selectorBuff) {
      StyleSheet styleSheet;
      Vector rules = new Vector();
      Vector temp;

      // Collect all rules for selector buffer
      for (int i = 0; i < stylesheets.size(); i++) {
         styleSheet = (StyleSheet) stylesheets.elementAt(i);
         temp = styleSheet.getRules(selectorBuff);
         for (int j = 0; j < temp.size(); j++) {
            rules.addElement(temp.elementAt(j));
         }
      }
      return rules;
   }

   // Returns a Vector of StyleRule objects
   public Vector collectPrefixedRules(String selectorBuff, String namespace) {
      String fullSelector;
      if (namespace == null) {
         fullSelector = selectorBuff;
      } else {
         // For example, tag "rect" in namespace "ns" is looked up as "ns:rect"; a null namespace
         // uses the bare tag.
         fullSelector = namespace + ":" + selectorBuff;
      }

      return collectRules(fullSelector);
   }
}
