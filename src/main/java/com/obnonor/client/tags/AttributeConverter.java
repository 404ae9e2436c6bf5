/*
 * Converts attribute strings from markup into Java values: booleans, tri-states, numbers, number
 * and string lists, percentages, dates, colors, cursors, enumerations and references to other
 * elements. Every method is static and keeps no state beyond the constant lookup tables. Malformed
 * input is reported by throwing AttributeConversionException, carrying the offending value and a
 * description of the expected type. Lists are split on commas, and the fixed-count list methods
 * share one rule: a single token is copied into every slot, otherwise the token count must match
 * exactly. Reference conversions strip a leading "#" and look up the element id through the
 * session's document registry or a given Document.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSession;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.GradientBridge;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.SystemColor;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Utility class for converting string values to various other types.
 */
public class AttributeConverter {

    /**
     * Tri-state codes returned by toTriState and read back by toBooleanFromTriStateInt; NOT_SET
     * stands for an absent or empty attribute.
     */
    public static final int NOT_SET = -1;
    public static final int FALSE = 0;
    public static final int TRUE = 1;



    //
    // Convenience methods for converting the value in a particular datatype.
    // These methods all take in a string and convert it to either a primitive
    // type or a more complex type such as a Color or Cursor.
    //
    // All these methods take in a string and may throw an
    // AttributeConversionException if the format of the string argument
    // supplied is invalid.

    private final static Color[] s_colorValues = {
        Color.black,
        Color.blue,
        Color.cyan,
        Color.darkGray,
        Color.gray,
        Color.green,
        Color.lightGray,
        Color.magenta,
        Color.orange,
        Color.pink,
        Color.red,
        Color.white,
        Color.yellow,
        SystemColor.activeCaptionBorder,
        SystemColor.activeCaption,
        SystemColor.control,
        SystemColor.activeCaptionText,
        SystemColor.inactiveCaptionBorder,
        SystemColor.inactiveCaptionText,
        SystemColor.controlHighlight,
        SystemColor.infoText,
        SystemColor.info,
        SystemColor.menu,
        SystemColor.menuText,
        SystemColor.controlDkShadow,
        SystemColor.desktop,
        SystemColor.scrollbar,
        SystemColor.textHighlightText,
        SystemColor.textHighlight,
        SystemColor.window,
        SystemColor.windowText,
        SystemColor.controlShadow,
        SystemColor.inactiveCaption,
    };


    /**
     * Parallel to XmlTokens.CURSOR_NAMES: the cursor name at index i maps to the constant at index
     * i, so both arrays must keep the same order.
     */
    private final static int[] s_cursorConstants = {
            java.awt.Cursor.HAND_CURSOR,
            java.awt.Cursor.CROSSHAIR_CURSOR,
            java.awt.Cursor.E_RESIZE_CURSOR,
            java.awt.Cursor.W_RESIZE_CURSOR,
            java.awt.Cursor.S_RESIZE_CURSOR,
            java.awt.Cursor.N_RESIZE_CURSOR,
            java.awt.Cursor.NE_RESIZE_CURSOR,
            java.awt.Cursor.NW_RESIZE_CURSOR,
            java.awt.Cursor.SE_RESIZE_CURSOR,
            java.awt.Cursor.SW_RESIZE_CURSOR,
            java.awt.Cursor.TEXT_CURSOR,
            java.awt.Cursor.MOVE_CURSOR,
            java.awt.Cursor.DEFAULT_CURSOR,
            java.awt.Cursor.WAIT_CURSOR,
    };

    /**
     * Returns the predefined AWT cursor whose name matches exactly (case-sensitive); null, empty
     * and unknown names all throw.
     */
    public static Cursor toCursor(String cursorName)
        throws AttributeConversionException {

        if (isEmptyOrNull(cursorName)) {
            throw new AttributeConversionException(cursorName, "cursor", null);
        }

        if (cursorName.equals("")) {
            return null;
        }
        // Linear scan by index into the parallel s_cursorConstants table.
        for (int i = 0; i < XmlTokens.CURSOR_NAMES.length; ++i) {
            if (cursorName.equals(XmlTokens.CURSOR_NAMES[i]))
                return java.awt.Cursor.getPredefinedCursor(s_cursorConstants[i]);
        }

        throw new AttributeConversionException(cursorName, "cursor", null);
    }


    /**
     * Boolean parsing yields true only for "true" in any letter case; any other non-empty text
     * such as "yes" yields false rather than throwing.
     */
    public static boolean toBoolean(String value)
        throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, "boolean", null);
        }
        return (new Boolean(value)).booleanValue();
    }

    /**
     * Unlike toBoolean, an absent value is not an error here; it maps to NOT_SET so callers can
     * fall back to a default.
     */
    public static int toTriState(String value)
        throws AttributeConversionException {

        if (isEmptyOrNull(value) )
            return NOT_SET;


        if (value.equals(XmlTokens.TRUE) )
            return TRUE;
        if (value.equals(XmlTokens.FALSE) )
            return FALSE;

        throw new AttributeConversionException(value, "tristate", null);
    }

    /**
     * Maps TRUE and FALSE to their booleans; NOT_SET or any other int leaves the supplied default
     * unchanged, e.g. (NOT_SET, true) returns true.
     */
    public static boolean toBooleanFromTriStateInt(int val, boolean defalt) {
        switch(val) {
            case FALSE:
                defalt = false;
                break;
            case TRUE:
                defalt = true;
                break;
            default:
                break;
        }
        return defalt;
    }

    public static boolean toBooleanFromTriState(String value, boolean defalt)
        throws AttributeConversionException {

        return toBooleanFromTriStateInt(toTriState(value), defalt);
    }

    /**
     * Only ParseException is converted; the pattern and leniency come entirely from the caller's
     * dateFormat.
     */
    public static Date toDate(String value, SimpleDateFormat dateFormat)
        throws AttributeConversionException {

        try {
            return dateFormat.parse(value);
        }
        catch (ParseException ex) {
            throw new AttributeConversionException(value, "date", ex);
        }
    }


    /**
     * Any failure, including null or surrounding spaces such as " 2", is reported as a conversion
     * exception without the cause.
     */
    public static int toInteger(String value)
            throws AttributeConversionException {
        try {
            return new Integer(value).intValue();
        }
        catch (Exception e) {
            throw new AttributeConversionException(value, "integer", null);
        }
    }

    public static float toFloat(String value)
            throws AttributeConversionException {
        try {
            return new Float(value).floatValue();
        }
        catch (Exception e) {
            throw new AttributeConversionException(value, "float", null);
        }
    }

    /**
     * Example with number 4: "5" gives {5,5,5,5}, "1,2,3,4" gives {1,2,3,4}, and "1,2" throws.
     * Tokens are not trimmed, so "1, 2" fails inside toInteger.
     */
    public static int[] toIntegers(String value, int number)
            throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value,
                                                   "" + number + " integers",
                                                   null);
        }

        // StringTokenizer skips empty tokens, so "1,,2" counts as two tokens.
        StringTokenizer st = new StringTokenizer(value, ",");
        int inputnum = st.countTokens();
        int[] ret = new int[number];
        if (inputnum == 1) {
            int val = toInteger(st.nextToken());
            for (int i = 0; i < number; i++)
                ret[i] = val;
        }
        else if (inputnum == number) {
            for (int i = 0; i < inputnum; i++) {
                ret[i] = toInteger(st.nextToken());
            }
        }
        else
            throw new AttributeConversionException(value,
                                                   "" + number + " integers",
                                                   null);
        return ret;
    }

    /**
     * Returns as many floats as there are comma-separated tokens; each token is trimmed, so "0.5,
     * 1" gives {0.5, 1.0}.
     */
    public static float[] toFloats(String value)
        throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, "float array", null);
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        int inputnum = st.countTokens();
        float[] ret = new float[inputnum];

        try {
            for (int i = 0; i < inputnum; i++) {
                ret[i] = (new Float(st.nextToken().trim())).floatValue();
            }
            return ret;
        }
        catch (Exception e) {
            throw new AttributeConversionException(value, "float array", null);
        }
    }


    /**
     * Variable-length counterpart of toIntegers(String, int): tokens are trimmed, so "1, 2, 3"
     * gives {1,2,3}.
     */
    public static int[] toIntegers(String value)
        throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, "integer array", null);
        }
        StringTokenizer st = new StringTokenizer(value, ",");
        int inputnum = st.countTokens();
        int[] ret = new int[inputnum];

        try {
            for (int i = 0; i < inputnum; i++) {
                ret[i] = Integer.parseInt(st.nextToken().trim());
            }
            return ret;
        }
        catch (Exception e) {
            throw new AttributeConversionException(value, "integer array", null);
        }
    }

    /**
     * Converts a string in the form of "n%" to a float value between 0.f and 1.f.
     */
    public static float toPercentage(String value)
            throws AttributeConversionException {
        // Requires a trailing "%" and at least one character before it, so "%" alone is rejected.
        if (value == null || !value.endsWith("%") || value.length() <= 1) {
            throw new AttributeConversionException(value, "percentage", null);
        }
        try {
            // Example: "50%" becomes "50", then 50/100 = 0.5; "150%" fails the range check below.
            value = value.substring(0, value.length() - 1);
            Float i = new Float(value);
            if (i < 0f || i > 100f) {
                // This throw is caught by the handler below and rethrown with the value already
                // stripped of its "%".
                throw new AttributeConversionException(value, "percentage", null);
            }
            float val = i.floatValue()/100.0f;
            //ensure value is between 0 and 1.
            return Math.min(1f, Math.max(val, 0f));
        }
        catch (Exception e) {
            throw new AttributeConversionException(value, "percentage", null);
        }
    }



    /**
     * May return null when the value is the transparent token, so callers must accept a null
     * color.
     */
    public static Color toColor(String value)
            throws AttributeConversionException {

        try {
            return toColorInternal(value);
        } catch (java.lang.IllegalArgumentException iae) {
            throw new AttributeConversionException(value, "color", null);
        }

    }


    /**
     * Signals failure with IllegalArgumentException so toColor and toPattern can each translate or
     * recover from it differently.
     */
    private static Color toColorInternal(String value)
            throws java.lang.IllegalArgumentException {

        if (isEmptyOrNull(value)) {
            throw new  java.lang.IllegalArgumentException();
        }

        try {
            if (value.equals(XmlTokens.TRANSPARENT)) {
                return null;
            }
            // could be a hex value
            else if (value.startsWith("#") && value.trim().length() == 7) {
                return Color.decode(value);
            }
            // could be a string color
            for (int i = 0; i < XmlTokens.COLOR_NAMES.length; ++i) {
                if (value.equals(XmlTokens.COLOR_NAMES[i]))
                    return s_colorValues[i];
            }
            // better be a list of three tokens
            StringTokenizer st = new StringTokenizer(value, ",");
            Integer r = new Integer(st.nextToken());
            Integer g = new Integer(st.nextToken());
            Integer b = new Integer(st.nextToken());
            return new Color(r.intValue(), g.intValue(), b.intValue());
        }
        catch (Exception e) {
            // Any failure from decoding, tokenizing or constructing the Color is reported
            // uniformly as IllegalArgumentException.
            throw new java.lang.IllegalArgumentException();
        }
    }

    /**
     * Returns the entry of the values array at the index of the name that
     * equals the given string.
     */

    public static int toIntFromEnum(String value, String[] names, int[] values)
            throws AttributeConversionException {

        // Iterates over values.length and indexes names with the same i, so names must be at least
        // as long as values.
        for (int i = 0; i < values.length; i++) {
            if (names[i].equals(value))
                return values[i];
        }

        // something went wrong, build the error message.
        StringBuffer stringBuffer = new StringBuffer("enumeration of{ ");
        // Lists every accepted name, e.g. names {"a","b"} produce "enumeration of{ a b }".
        for (int i = 0; i < names.length; i++) {
            stringBuffer.append(names[i]);
            stringBuffer.append(' ');
        }
        stringBuffer.append('}');

        throw new AttributeConversionException(value, stringBuffer.toString(),
                                               null);
    }

    /**
     * Same lookup as toIntFromEnum but returns an arbitrary object from a parallel array.
     */
    public static java.lang.Object toObjectFromEnum(String value, String[] names,
                                                    java.lang.Object[] values)
            throws AttributeConversionException {

        for (int i = 0; i < values.length; i++) {
            if (names[i].equals(value))
                return values[i];
        }

        StringBuffer stringBuffer = new StringBuffer("enumeration of{ ");
        for (int i = 0; i < names.length; i++) {
            stringBuffer.append(names[i]);
            stringBuffer.append(' ');
        }
        stringBuffer.append('}');

        throw new AttributeConversionException(value, stringBuffer.toString(),
                                               null);
    }

    /**
     * This will parse and return an array of colors
     */
    public static Color[] toColors(String value, int number)
            throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value,
                                                   "" + number + " colors",
                                                   null);
        }

        // Because tokens are split on commas first, an "r,g,b" triple cannot be used here; each
        // token must be a name or "#RRGGBB" value.
        StringTokenizer st = new StringTokenizer(value, ",");
        int inputnum = st.countTokens();
        Color[] ret = new Color[number];
        if (inputnum == 1) {
            Color val = toColor(st.nextToken());
            for (int i = 0; i < number; i++)
                ret[i] = val;
        }
        else if (inputnum == number) {
            for (int i = 0; i < inputnum; i++) {
                ret[i] = toColor(st.nextToken());
            }
        }
        else
            throw new AttributeConversionException(value,
                                                   "" + number + " colors",
                                                   null);
        return ret;
    }

    /**
     * Expects "#id"; the id after the "#" is resolved in the given document, and both lookup
     * exceptions and a missing element are reported with the same message.
     */
    public static Element toElement(String value, Document d)
            throws AttributeConversionException {
        String errorString =
                "element reference (check element being referenced is declared before being referenced).";
        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, errorString, null);
        }
        if (!value.startsWith("#")) {
            throw new AttributeConversionException(value, errorString, null);
        }
        Element e = null;

        try {
            e = d.getElementById(value.substring(1));
        }
        catch (Exception ex) {
            throw new AttributeConversionException(value, errorString, null);
        }
        if (e != null) {
            return e;
        }
        throw new AttributeConversionException(value, errorString, null);

    }

    /**
     * Resolves "#id" in the document registered as "nxml", then asks the session for the element's
     * handler and returns its AWT component.
     */
    public static Component toComponent(String value, ClientSession session,
            Class componentClass, String logicalClassName)
            throws AttributeConversionException {
        String errorString =
                "element reference (check element being referenced is declared before being referenced).";
        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, errorString, null);
        }
        if (!value.startsWith("#")) {
            throw new AttributeConversionException(value, errorString, null);
        }
        Element e = null;
        try {
            e = session.getDocumentRegistry().findDocument("nxml").getElementById(
                    value.substring(1));
        }
        catch (Exception ex) {
            throw new AttributeConversionException(value, errorString, null);
        }
        if (e != null) {
            Object o = session.getUiContentHandler().getHandlerForElement(e);
            // A handler that is not an AwtComponentBridge, or an element with no handler, falls
            // through to the generic reference error below.
            if (o instanceof AwtComponentBridge) {
                Component popup = ((AwtComponentBridge)o).getUiComponent();
                // Rejects components not assignable to componentClass, reporting the
                // caller-supplied logicalClassName instead of the reference message.
                if (!componentClass.isAssignableFrom(popup.getClass())) {
                    throw new AttributeConversionException(value, logicalClassName + " reference.", null);
                }
                return popup;                
            }
        }
        throw new AttributeConversionException(value, errorString, null);
    }

    /**
     * Returns either a Color or a gradient object, so callers must check the result type.
     */
    public static Object toPattern(String value, ClientSession session)
        throws AttributeConversionException {
        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value, "pattern", null);
        }

        //either a color or a gradient handler
        if (value.equals("transparent")) {
            return Style.TRANSPARENT_COLOR;
        }
        try {
            // Color forms take priority: "#A0B0C0" decodes as a hex color, while "#grad1" fails
            // decoding and falls through to the element lookup.
            return toColorInternal(value);
        } catch (java.lang.IllegalArgumentException iae) {
            //ignore this exception. Now lets look for a gradient or pattern
            try {
                // Only "#id" references are tried; a referenced handler that is not a
                // GradientBridge reaches the final throw.
                if (value.startsWith("#")) {
                    Element e = session.getDocumentRegistry().findDocument("nxml").getElementById(value.substring(1));
                    Object o = session.getUiContentHandler().getHandlerForElement(e);
                    if (o instanceof GradientBridge) {
                        return ((GradientBridge)o).getGradient();
                    }
                }
            } catch (Exception ex) {
                throw new AttributeConversionException(value, "pattern", null);
            }
        }
        throw new AttributeConversionException(value, "pattern", null);
    }

    /**
     * Same one-or-exact-count rule as the other list methods, e.g. number 2: "a" gives {"a","a"},
     * "a,b" gives {"a","b"}, "a,b,c" throws.
     */
    public static String[] toStrings(String value,
                                     int number,
                                     String[] validValues)
            throws AttributeConversionException {

        if (isEmptyOrNull(value)) {
            throw new AttributeConversionException(value,
                                                   "" + number + " strings",
                                                   null);
        }

        StringTokenizer st = new StringTokenizer(value, ",");
        int inputnum = st.countTokens();
        String[] ret = new String[number];

        if (inputnum == 1) {
            String w = st.nextToken();
            for (int i = 0; i < number; i++)
                ret[i] = w;
        }
        else if (inputnum == number) {
            for (int i = 0; i < inputnum; i++) {
                // Only the multi-token path interns its strings; the broadcast single token is
                // stored as returned by the tokenizer.
                ret[i] = st.nextToken().intern();
            }
        }
        else
            throw new AttributeConversionException(value,
                                                   "" + number + " strings",
                                                   null);

        // now if there is a list of valid values check against them too.
        if (validValues != null) {
            for (int i = 0; i < ret.length; i++) {
                boolean wasValid = false;
                for (int z = 0; z < validValues.length && !wasValid; z++) {
                    if (ret[i].equals(validValues[z]))
                        wasValid = true;
                }
                if (!wasValid)
                    throw new AttributeConversionException(value,
                                                   "" + number + " strings",
                                                   null);
            }
        }
        return ret;
    }



    /**
     * Whitespace-only strings such as " " are not treated as empty.
     */
    public static boolean isEmptyOrNull(String value) {
        if ((value == null) || (value.equals(""))) {
            return true;
        }
        return false;
    }

}
