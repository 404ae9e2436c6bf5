package com.obnonor.client.stylesheet;

import java.util.Vector;

import unnamed.Stylesheet;

/**
 * Registry of stylesheets, with collecting methods
 */
public class StylesheetRegistry {
    private Vector stylesheets = new Vector();
    private Vector listeners = new Vector();    // StylesheetListeners


    public void addListener(StylesheetListener listener) {
        // Duplicates are ignored so one listener is not notified twice per change.
        if(listeners.contains(listener)) return;
        listeners.addElement(listener);
    }
    public void removeListener(StylesheetListener listener) {
        listeners.removeElement(listener);
    }

    public Stylesheet getStylesheet(int i) {
        return (Stylesheet)stylesheets.elementAt(i);
    }

    public Stylesheet findStylesheet(String name) {
        // Relies on Stylesheet equality matching by name, so a probe with only a name finds the
        // registered sheet.
        Stylesheet key = new Stylesheet(name, null);
        int i = stylesheets.indexOf(key);
        if(i >= 0) return (Stylesheet)stylesheets.elementAt(i);
        return null;
    }

    public int getStylesheetCount() {
        return stylesheets.size();
    }

    public void addStylesheet(Stylesheet sheet) {
        // Re-adding an equal sheet moves it to the end, which puts its rules last in collectRules
        // and lets them win over earlier sheets.
        if(stylesheets.contains(sheet)) {
            stylesheets.removeElement(sheet);
        }
        stylesheets.addElement(sheet);
        // Listeners are told after the list changes, so a cache reloading on notification sees the
        // new sheet.
        for(int i=0; i < listeners.size(); i++) {
            ((StylesheetListener)listeners.elementAt(i)).stylesheetAdded(sheet.getName());
        }
    }

    public void removeStylesheet(Stylesheet sheet) {
        // Listeners are notified even if the sheet was not registered.
        stylesheets.removeElement(sheet);
        for(int i=0; i < listeners.size(); i++) {
            ((StylesheetListener)listeners.elementAt(i)).stylesheetRemoved(sheet.getName());
        }
    }

    /**
     * Returns a vector of rule objects that are in scope for the specified element name in the
     * specified namespace, collected from every registered stylesheet matching that namespace.
     */
    public Vector collectRules(String elementName, String namespace) {
        // A fresh vector is returned so callers may append to it without touching stylesheet
        // state.
        Vector result = new Vector();
        int i;

        // First we must collect any matching rulesets from the set of stylesheets
        for(i = 0; i < stylesheets.size(); i++) {
            Stylesheet sheet = (Stylesheet)stylesheets.elementAt(i);
            if(sheet.matchesNamespace(namespace)) { // check namespace first
                // Namespace matched, so collect rules
                Vector selectorApplicable = sheet.getRules(elementName);
                for(int j = 0; j < selectorApplicable.size(); j++) {
                    result.addElement(selectorApplicable.elementAt(j));
                }
            }
            // Else stylesheet cannot apply due to namespace
        }

        return result;
    }
}
