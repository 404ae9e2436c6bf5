/*
 * Holds one stylesheet rule: the tag names and dotted class names it applies to, plus attribute
 * values grouped by visual state such as normal, mouseOver or disabled. parseStyle builds a rule
 * from a style element by splitting its applyTo list and reading each state child's attributes
 * into per-state tables. Lookups then pass a state Integer. A static font cache also backs
 * getFont's resolution of comma-separated family lists.
 */
package com.obnonor.client.stylesheet;

import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.Element;
import com.obnonor.xml.ParserException;

import java.awt.Font;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class Style {
    
    /**
     * A name is a class name when it starts with a dot; the empty string is neither a class nor a
     * tag.
     */
    public static boolean isClass(String name) {
        if (name.length() > 0 && name.charAt(0) == '.') {
            return true;
        }
        return false;
    }
    
    // PENDING: refactor so that stylesheet manager can just detect what type
    // of style we have.
    public static boolean isTag(String name) {
        if (name.length() > 0 && name.charAt(0) != '.') {
            return true;
        }
        return false;
    }
    
    /**
     * Dispatches on the first character, so ".button" is checked only against class names and
     * "panel" only against tag names; returns false when the relevant list was never created.
     */
    public boolean appliesTo(String name) {
        if (name.length() == 0) {
            return false;
        }
        char c = name.charAt(0);
        if (c == '.') {
            return (classVector == null) ? false : classVector.contains(name);
        }
        else {
            return (tagVector == null) ? false : tagVector.contains(name);
        }
    }
    
    private static final String APPLY_TO = "applyTo";
    /**
     * Maps a state Integer to a Hashtable of property name to value string; Integer keys match by
     * value, so any Integer equal to a STYLE_INTEGER constant finds the same table.
     */
    protected Hashtable attributes = new Hashtable(); 
    
    protected Vector tagVector = null;
    protected Vector classVector = null;
    
    
    public Style(String applyTo) {
        parseApplyToString(applyTo);
    }
    
    public Style() {
    }
    
    /**
     * Returns null, not an empty enumeration, when nothing was set for the state.
     */
    public Enumeration getAttributeNames(Integer state) {
        Hashtable h = (Hashtable)attributes.get(state);
        if (h == null) {
            return null;
        }
        return h.keys();
    }
    
    public Vector getTags() {
        return tagVector;
    }
    
    public Vector getClasses() {
        return classVector;
    }
    
    /**
     * Splits on commas and trims, so ".button, panel" adds ".button" to the classes and "panel" to
     * the tags; repeat calls append rather than replace.
     */
    public void parseApplyToString(String applyTo) {
        StringTokenizer st = new StringTokenizer(applyTo, ",");
        while (st.hasMoreTokens()) {
            String token = st.nextToken().trim();
            if (isClass(token)) {
               if (classVector == null) {
                   classVector = new Vector();
               }
               classVector.addElement(token);
            }
            else {
                if (tagVector == null) {
                    tagVector = new Vector();
                }
                tagVector.addElement(token);
            }
        }
    }
    
    public static Style parseStyle(Element e) throws ParserException {
        if (!e.getLocalName().equals("style")) {
            throw new ParserException("Expected tag <style...> on " + e.toXmlWithoutAutoAssignedIds(true));
        }
        
        Style style = new Style();
        
        String tags = e.getAttribute(APPLY_TO);
        // A blank or absent applyTo is rejected before the attribute count check, so that case
        // gets its own message.
        if (tags == null || tags.trim().equals("")) {
            throw new ParserException("Missing applyTo string (check case) on:" + e.toXmlWithoutAutoAssignedIds(true));
        }
        
        // Requires exactly two attributes as reported by getAttributeCount; any other count fails
        // parsing.
        if (e.getAttributeCount() != 2) {
            throw new ParserException("Style definition should only contain 'applyTo' on: " + e.toXmlWithoutAutoAssignedIds(true));
        }
        
        style.parseApplyToString(tags);
        
        Vector v = e.getChildren();
        if (v == null || v.size() == 0) {
            return style;
        }
        
        // Each recognized child element names a state; children with any other local name are
        // skipped without error.
        for (int i = 0 ; i < v.size(); i++) {
            Integer state = null;
            Element childE = (Element)v.elementAt(i);
            if (childE.getLocalName().equals("normal")) {
                state = STYLE_INTEGER_NORMAL;
            }
            else if (childE.getLocalName().equals("mouseOver")) {
                state = STYLE_INTEGER_MOUSEOVER;
            }
            else if (childE.getLocalName().equals("mouseDown")) {
                state = STYLE_INTEGER_MOUSEDOWN;
            }
            else if (childE.getLocalName().equals("disabled")) {
                state = STYLE_INTEGER_DISABLED;
            }
            else if (childE.getLocalName().equals("selected")) {
                state = STYLE_INTEGER_SELECTED;
            }
            else if (childE.getLocalName().equals("highlighted")) {
                state = STYLE_INTEGER_HIGHLIGHTED;
            }
            else if (childE.getLocalName().equals("focused")) {
                state = STYLE_INTEGER_FOCUSED;
            }
            else {
                // fall through without tragedy
                continue;
            }
    
            Enumeration attributes = childE.getAttributeNames();
            while (attributes.hasMoreElements()) {
                String attributeName = (String)attributes.nextElement();
                String attributeValue = childE.getAttribute(attributeName);
                // Values are interned so equal strings share one instance; a later child for the
                // same state overwrites earlier values property by property.
                style.setAttribute(attributeName, attributeValue.intern(), state);
            }
        }
    
        return style;
    }
    
    public String toString() {
        return "STYLE : " + tagVector + " : " + classVector + " : " + attributes;
    }
    
    /**
     * A distinct object equal only to itself, usable as a marker that no real color value can
     * match.
     */
    public static final Object TRANSPARENT_COLOR = new Object();
    
        
    /**
     * Each state is its own bit, so states can be combined in an int mask.
     */
    public static final int STYLE_NORMAL      = (1 << 0); // 1
    public static final int STYLE_MOUSEDOWN   = (1 << 1); // 2
    public static final int STYLE_MOUSEOVER   = (1 << 2); // 4
    public static final int STYLE_DISABLED    = (1 << 3); // 8
    public static final int STYLE_SELECTED    = (1 << 4); // 16
    public static final int STYLE_FOCUSED     = (1 << 5); // 32
    public static final int STYLE_HIGHLIGHTED = (1 << 6); // 64
    
    
    public static final Integer STYLE_INTEGER_NORMAL      = new Integer(STYLE_NORMAL);
    public static final Integer STYLE_INTEGER_MOUSEDOWN   = new Integer(STYLE_MOUSEDOWN);
    public static final Integer STYLE_INTEGER_MOUSEOVER   = new Integer(STYLE_MOUSEOVER);
    public static final Integer STYLE_INTEGER_DISABLED    = new Integer(STYLE_DISABLED);
    public static final Integer STYLE_INTEGER_SELECTED    = new Integer(STYLE_SELECTED);
    public static final Integer STYLE_INTEGER_FOCUSED     = new Integer(STYLE_FOCUSED);
    public static final Integer STYLE_INTEGER_HIGHLIGHTED = new Integer(STYLE_HIGHLIGHTED);
    
    /**
     * Lists all seven states in a fixed order ending with normal; s_styleIntegerStates holds the
     * same states in the same order, so an index means the same state in both.
     */
    public static final int[] s_styleStates = 
    {
        STYLE_DISABLED,
        STYLE_FOCUSED,    
        STYLE_HIGHLIGHTED,
        STYLE_SELECTED,   
        STYLE_MOUSEDOWN,  
        STYLE_MOUSEOVER,  
        STYLE_NORMAL,    
    };
    
    public static final Integer[] s_styleIntegerStates =
    {
        STYLE_INTEGER_DISABLED,
        STYLE_INTEGER_FOCUSED,    
        STYLE_INTEGER_HIGHLIGHTED,
        STYLE_INTEGER_SELECTED,   
        STYLE_INTEGER_MOUSEDOWN,  
        STYLE_INTEGER_MOUSEOVER,  
        STYLE_INTEGER_NORMAL,    
    };
    
    public void setAttribute(String property, String value) {
        setAttribute(property, value, STYLE_INTEGER_NORMAL);
    }
    
    /**
     * Creates the state's table on first use; putting a property again replaces its value, and a
     * null property or value makes Hashtable throw NullPointerException.
     */
    public void setAttribute(String property, String value, Integer state) {

        Hashtable h = (Hashtable)attributes.get(state);
        if (h == null) {
            h = new Hashtable();
            attributes.put(state, h);
        }
        h.put(property, value);
    
    }
    
    public String getAttribute(String property, Integer state) {

        Hashtable h = (Hashtable)attributes.get(state);
        if (h == null) {
            return null;
        }
        return (String)h.get(property);

    }
    
    /**
     * Side indices 0 to 3, in top, right, bottom, left order.
     */
    public static int top  = 0;
    public static int right  = 1;
    public static int bottom = 2;
    public static int left   = 3;

    /**
     * Integer codes 0 to 8 with matching bit flags below; iFONT has no Integer counterpart here.
     */
    public final static Integer BACKGROUND   = new Integer(0);
    public final static Integer FOREGROUND   = new Integer(1);
    public final static Integer BORDER_WIDTH = new Integer(2);
    public final static Integer BORDER_COLOR = new Integer(3);
    public final static Integer BORDER_STYLE = new Integer(4);
    public final static Integer FONT_NAME    = new Integer(5);
    public final static Integer FONT_STYLE   = new Integer(6);
    public final static Integer FONT_SIZE    = new Integer(7);
    public final static Integer MARGIN       = new Integer(8);

    public static final int iBACKGROUND  = (1 << 0); // 1
    public static final int iFOREGROUND  = (1 << 1); // 2
    public static final int iBORDER_WIDTH= (1 << 2); // 4
    public static final int iBORDER_COLOR= (1 << 3); // 8
    public static final int iBORDER_STYLE= (1 << 4); // 16
    public static final int iFONT_NAME = (1 << 5); // 32
    public static final int iFONT_STYLE= (1 << 6); // 64
    public final static int iFONT_SIZE = (1 << 7); // 128
    public final static int iMARGIN    = (1 << 8); // 256
    public final static int iFONT      = (1 << 9); // 512
    
    /**
     * Shared by all callers and keyed by lowercased name plus style plus size, so "Arial", 1, 12
     * becomes "arial112".
     */
    public static Hashtable fontCache = new Hashtable(10);
    
    // ----------------------------------------------------------------------------------
    // Font cache.
    //

    private static Font _getFont(String name, int style, int size)
    {
        // A null name falls back to the SansSerif logical font.
        if (name == null)
            name = "SansSerif";
        
        String key = name + style + size;
        key = key.toLowerCase();
        
        Font f = (Font)fontCache.get(key);
        if(f==null)
        {
            f = new Font(name, style, size);
            fontCache.put(key,f);    
        }
        return f;
    }

    /**
     * Walks a comma-separated family list left to right and returns the first font whose family
     * matches the requested name. For "Arial, Helvetica, SansSerif", Arial is tried first; if the
     * created font's family is not arial, the call recurses on "Helvetica, SansSerif", and so on.
     * The last name has no comma after it and is returned without the family check.
     */
    public static Font getFont(String names, int style, int size)
    {
                //on JDK1.1 we take last familly name
        if (PlatformInfo.isJvm11() ) {
            // On a 1.1 JVM only the text after the last comma is kept, so the list shrinks to its
            // final name before the comma handling below.
            int commaIndex = names.lastIndexOf(',');
            if (-1 < commaIndex)
                names = names.substring(commaIndex+1);
        }
                
                int commaIndex = (names == null) ? -1 : names.indexOf(',');
                if (commaIndex != -1) {
                    String firstName = names.substring(0, commaIndex).trim();
                    Font f = _getFont(firstName, style, size);
                    //if the font family isn't the requested one, try the next name in the list
            if (isRequestedFont(f, firstName.toLowerCase())) {
                return f;
            } else {
                System.out.println("Rejecting unreal font " + firstName);
                // Each recursion drops one name, so the depth is at most the number of commas.
                return getFont(names.substring(commaIndex+1).trim(), style, size); // recurse!
                    }
                } else {
                    return _getFont(names, style, size);
                }
            }
            
    // logical font names are always accepted as requested
    private static boolean isRequestedFont(Font f, String lcname) {
        if (f == null) {
            return false;
        }
        // A name is accepted when it occurs anywhere in this run of logical names, so "dialog" and
        // "monospaced" pass without comparing families.
        if (-1 < "sansserifmonospacedialoginput".indexOf(lcname)) {
            return true;
        }
        // Otherwise the created font's family must equal the name ignoring case, since the name
        // arrives lowercased.
        return f.getFamily().toLowerCase().equals(lcname);
    }
    /**
     * Position codes 1 to 6, separate from the 0 to 3 side indices above.
     */
    public static final int ABOVE_TOP = 1;
    public static final int ABOVE_BOTTOM = 2;
    public static final int TOP = 3;
    public static final int BOTTOM = 4;
    public static final int BELOW_TOP = 5;
    public static final int BELOW_BOTTOM = 6;
    
}
