/*
 * Holds a static registry of configuration documents grouped by name, with typed readers on top of
 * it. Every getter goes through value or evaluate: the XPath is compiled once and cached, then
 * tried on the layers from last to first, and the first non-empty node set wins. Nodes become
 * trimmed strings, which are then parsed into booleans, integers, doubles, millisecond intervals,
 * byte sizes or fractions. A missing value gives null, or the caller's default in the overloads
 * that take one. The layer map is guarded by the class lock and the XPath cache by its own lock.
 */
package com.obnonor.common.util;

import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.xpath.Attribute;
import com.obnonor.xml.xpath.Text;
import com.obnonor.xml.xpath.XPath;
import com.obnonor.xml.xpath.XPathFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * The server's layered configuration. Each document name ("obnonor.xml", "client.xml",
 * "desktop-client-deployment.xml") holds a list of layers in the order they were added (the
 * default in the jar first, the web application's own file last). A value is read from the last
 * layer in which the XPath matches anything, so later layers override earlier ones.
 */
public class Configuration
{
    /**
     * This is the document name used by every overload that takes no name argument.
     */
    public static final String OBNONOR_XML = "obnonor.xml";
    public static final String CLIENT_XML = "client.xml";

    /**
     * Maps each document name to its List of layers. It is only touched inside the synchronized
     * methods.
     */
    private static final Map s_documents = new HashMap();
    /**
     * Maps expression strings to compiled XPaths. clearConfiguration leaves this cache alone.
     */
    private static final Map s_xpaths = new HashMap();

    /**
     * Appends a layer and creates the list on first use; adding the same document twice stores it
     * twice.
     */
    public static synchronized void addConfiguration(String name, Document document)
    {
        List layers = (List) s_documents.get(name);
        if (layers == null) {
            layers = new ArrayList();
            s_documents.put(name, layers);
        }
        layers.add(document);
    }

    /**
     * Drops every layer of every name, but compiled XPaths stay cached.
     */
    public static synchronized void clearConfiguration()
    {
        s_documents.clear();
    }

    public static String getDefaultConfigurationName()
    {
        return OBNONOR_XML;
    }

    /** The layers of the named document, default first. */
    public static synchronized List getDocumentsByName(String name)
    {
        List layers = (List) s_documents.get(name);
        // A copy lets evaluate walk the layers outside the lock while other threads add layers.
        // With no layers it returns an immutable empty list.
        return layers == null ? Collections.EMPTY_LIST : new ArrayList(layers);
    }

    /** The nodes the XPath selects in the last layer where it selects any, or an empty Vector. */
    private static Vector evaluate(Object xpath, String name)
    {
        XPath compiled;
        // An already compiled XPath is used as is and not cached. Any other object is cast to
        // String, so another type throws ClassCastException.
        if (xpath instanceof XPath) {
            compiled = (XPath) xpath;
        } else {
            // Checking and filling the cache under one lock means each string is compiled at most
            // once.
            synchronized (s_xpaths) {
                compiled = (XPath) s_xpaths.get(xpath);
                if (compiled == null) {
                    compiled = XPathFactory.createXPath((String) xpath);
                    s_xpaths.put(xpath, compiled);
                }
            }
        }
        List layers = getDocumentsByName(name);
        // Walking backwards makes later layers win. With two layers where only the first matches,
        // the first layer's nodes are returned; if both match, only the second layer's nodes are
        // returned.
        for (int i = layers.size() - 1; i >= 0; i--) {
            Vector result = compiled.evaluate((Document) layers.get(i));
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        // A fresh empty Vector lets callers test isEmpty without a null check.
        return new Vector();
    }

    private static String value(Object xpath, String name)
    {
        Vector result = evaluate(xpath, name);
        // Only the first node of the winning layer is used.
        return result.isEmpty() ? null : string(result.elementAt(0));
    }

    private static String string(Object node)
    {
        String s = null;
        if (node instanceof Attribute) {
            s = ((Attribute) node).getValue();
        } else if (node instanceof Text) {
            s = ((Text) node).getText();
        } else if (node instanceof Element) {
            // An Element yields its first text child, so any nested markup before or after that
            // text is ignored.
            s = ((Element) node).getFirstTextChild();
        } else if (node != null) {
            s = node.toString();
        }
        // A node without text becomes "" rather than null, so an empty element counts as present
        // and suppresses the caller's default.
        return s == null ? "" : s.trim();
    }

    // ---- strings and elements

    public static String getString(String xpath)
    {
        return value(xpath, OBNONOR_XML);
    }

    public static String getString(String xpath, String defaultValue)
    {
        // The default applies only when no layer matches; a matching empty element gives "".
        String s = value(xpath, OBNONOR_XML);
        return s == null ? defaultValue : s;
    }

    public static String getStringFromConfig(Object xpath, String name)
    {
        return value(xpath, name);
    }

    /** com.obnonor.util.Utils finds this, getString(String) and the two String getBoolean by their exact signatures. */
    public static String getStringFromConfig(String xpath, String name)
    {
        return value(xpath, name);
    }

    public static String getStringFromConfig(Object xpath, String name, String defaultValue)
    {
        String s = value(xpath, name);
        return s == null ? defaultValue : s;
    }

    public static List getStrings(Object xpath)
    {
        return getStrings(xpath, OBNONOR_XML);
    }

    public static List getStrings(Object xpath, String name)
    {
        // Gives one trimmed string per node of the winning layer, in evaluate's order; nodes from
        // earlier layers are never merged in.
        Vector result = evaluate(xpath, name);
        List strings = new ArrayList(result.size());
        for (int i = 0; i < result.size(); i++) {
            strings.add(string(result.elementAt(i)));
        }
        return strings;
    }

    public static Element getElement(Object xpath, String name)
    {
        List elements = getElements(xpath, name);
        // This is the first Element in the winning layer; any attribute or text nodes selected
        // before it are skipped.
        return elements.isEmpty() ? null : (Element) elements.get(0);
    }

    public static List getElements(Object xpath, String name)
    {
        Vector result = evaluate(xpath, name);
        List elements = new ArrayList(result.size());
        for (int i = 0; i < result.size(); i++) {
            // Attribute and text nodes are dropped, so an XPath that selects only attributes gives
            // an empty list.
            if (result.elementAt(i) instanceof Element) {
                elements.add(result.elementAt(i));
            }
        }
        return elements;
    }

    // ---- booleans

    public static Boolean getBoolean(Object xpath)
    {
        return getBoolean(xpath, OBNONOR_XML);
    }

    public static Boolean getBoolean(Object xpath, boolean defaultValue)
    {
        return getBoolean(xpath, OBNONOR_XML, defaultValue);
    }

    public static Boolean getBoolean(String xpath, boolean defaultValue)
    {
        // The cast selects the Object overload directly instead of passing through the String one.
        return getBoolean((Object) xpath, OBNONOR_XML, defaultValue);
    }

    public static Boolean getBoolean(String xpath, String name, boolean defaultValue)
    {
        // Without the cast this call would pick this same overload and recurse endlessly.
        return getBoolean((Object) xpath, name, defaultValue);
    }

    public static Boolean getBoolean(Object xpath, String name)
    {
        String s = value(xpath, name);
        // Any present value other than true, yes or on gives FALSE. The result is null only when
        // nothing matched.
        return s == null ? null : parseBoolean(s);
    }

    public static Boolean getBoolean(Object xpath, String name, boolean defaultValue)
    {
        Boolean b = getBoolean(xpath, name);
        // The default is used only when nothing matches, so "maybe" reads as false rather than as
        // the default.
        return b == null ? Boolean.valueOf(defaultValue) : b;
    }

    // ---- numbers

    public static Integer getInteger(Object xpath)
    {
        return getInteger(xpath, OBNONOR_XML);
    }

    public static Integer getInteger(Object xpath, int defaultValue)
    {
        return getInteger(xpath, OBNONOR_XML, defaultValue);
    }

    public static Integer getInteger(Object xpath, String name)
    {
        // The value is parsed as a long and narrowed with intValue, so "4294967297" gives 1. Text
        // such as "12px" or "1.5" gives null.
        Long l = parseLong(value(xpath, name));
        return l == null ? null : Integer.valueOf(l.intValue());
    }

    public static Integer getInteger(Object xpath, String name, int defaultValue)
    {
        Integer i = getInteger(xpath, name);
        return i == null ? Integer.valueOf(defaultValue) : i;
    }

    public static Long getLong(Object xpath)
    {
        return getLong(xpath, OBNONOR_XML);
    }

    public static Long getLong(Object xpath, long defaultValue)
    {
        // This reads only obnonor.xml; the default applies when nothing matches or the text is not
        // an integer.
        Long l = getLong(xpath);
        return l == null ? Long.valueOf(defaultValue) : l;
    }

    public static Long getLong(Object xpath, String name)
    {
        return parseLong(value(xpath, name));
    }

    public static Double getDouble(Object xpath)
    {
        return parseDouble(value(xpath, OBNONOR_XML));
    }

    public static Double getDouble(Object xpath, double defaultValue)
    {
        Double d = getDouble(xpath);
        return d == null ? Double.valueOf(defaultValue) : d;
    }

    /** A percentage such as "15%" as a fraction (0.15); a value without '%' is taken as a fraction. */
    public static Double getPercentage(Object xpath)
    {
        String s = value(xpath, OBNONOR_XML);
        // Example: "15%" is parsed as 15.0 and becomes 0.15. "0.15" is returned unchanged, and
        // "abc%" gives null.
        if (s == null || !s.endsWith("%")) {
            return parseDouble(s);
        }
        Double d = parseDouble(s.substring(0, s.length() - 1));
        return d == null ? null : Double.valueOf(d.doubleValue() / 100.0);
    }

    public static Double getPercentage(Object xpath, double defaultValue)
    {
        Double d = getPercentage(xpath);
        return d == null ? Double.valueOf(defaultValue) : d;
    }

    public static Long getInterval(Object xpath)
    {
        return getInterval(xpath, OBNONOR_XML);
    }

    public static Long getInterval(Object xpath, long defaultValue)
    {
        return getInterval(xpath, OBNONOR_XML, defaultValue);
    }

    public static Long getInterval(Object xpath, String name)
    {
        String s = value(xpath, name);
        // Text that does not start with digits gives null, so the default overload falls back to
        // its default.
        return s == null ? null : parseInterval(s);
    }

    public static Long getInterval(Object xpath, String name, long defaultValue)
    {
        Long l = getInterval(xpath, name);
        return l == null ? Long.valueOf(defaultValue) : l;
    }

    public static Long getSize(Object xpath)
    {
        return getSize(xpath, OBNONOR_XML);
    }

    public static Long getSize(Object xpath, long defaultValue)
    {
        return getSize(xpath, OBNONOR_XML, defaultValue);
    }

    public static Long getSize(Object xpath, String name)
    {
        String s = value(xpath, name);
        // As with intervals, a value without leading digits gives null and lets the caller's
        // default apply.
        return s == null ? null : parseSize(s);
    }

    public static Long getSize(Object xpath, String name, long defaultValue)
    {
        Long l = getSize(xpath, name);
        return l == null ? Long.valueOf(defaultValue) : l;
    }

    // ---- parsing

    /** "true", "yes" and "on" (any case) are true; anything else, null included, is false. */
    public static Boolean parseBoolean(String s)
    {
        // A null argument gives FALSE here, unlike getBoolean, which returns null when nothing
        // matched.
        if (s == null) {
            return Boolean.FALSE;
        }
        s = s.trim();
        return Boolean.valueOf("true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "on".equalsIgnoreCase(s));
    }

    /**
     * An interval such as "500", "500 ms", "4 sec", "2 minutes", "1 h", "3 days" in milliseconds;
     * null when the text does not start with a number. An unknown suffix counts as milliseconds.
     */
    public static Long parseInterval(String s)
    {
        String[] parts = splitNumber(s);
        if (parts == null) {
            return null;
        }
        // parts[0] holds only an optional minus and digits. parseLong therefore fails only when
        // the digits exceed the long range, and it then throws NumberFormatException.
        long n = Long.parseLong(parts[0]);
        String suffix = parts[1].toLowerCase();
        // A trailing period is dropped, so "4 sec." reads like "4 sec".
        if (suffix.endsWith(".")) {
            suffix = suffix.substring(0, suffix.length() - 1);
        }
        long unit = 1;
        // The whole suffix must match a pattern. "4 secs" is 4000 and "90 m" is minutes, giving
        // 5400000. "500 ms" matches no pattern and stays 500.
        if (suffix.matches("s|sec|secs|second|seconds")) {
            unit = 1000L;
        } else if (suffix.matches("m|min|mins|minute|minutes")) {
            unit = 60 * 1000L;
        } else if (suffix.matches("h|hr|hrs|hour|hours")) {
            unit = 60 * 60 * 1000L;
        } else if (suffix.matches("d|day|days")) {
            unit = 24 * 60 * 60 * 1000L;
        } else if (suffix.matches("mon|month|months")) {
            // Months count as 30 days and years as 365 days, so "2 months" is 2 * 2592000000 =
            // 5184000000.
            unit = 30L * 24 * 60 * 60 * 1000L;
        } else if (suffix.matches("y|yr|yrs|year|years")) {
            unit = 365L * 24 * 60 * 60 * 1000L;
        }
        return Long.valueOf(n * unit);
    }

    /** A byte size such as "1024", "64k", "2m", "4g" (an optional "b" may follow); null if not a size. */
    public static Long parseSize(String s)
    {
        String[] parts = splitNumber(s);
        if (parts == null) {
            return null;
        }
        long n = Long.parseLong(parts[0]);
        String suffix = parts[1].toLowerCase();
        // Only the first letter of the suffix counts, so "64kb" and "64 kilo" both give 65536. An
        // unknown suffix such as "12x" leaves 12 bytes.
        if (suffix.startsWith("k")) {
            n *= 1024L;
        } else if (suffix.startsWith("m")) {
            n *= 1024L * 1024L;
        } else if (suffix.startsWith("g")) {
            n *= 1024L * 1024L * 1024L;
        }
        return Long.valueOf(n);
    }

    /** Splits "-12 sec" into {"-12", "sec"}; null when no digits lead the text. */
    private static String[] splitNumber(String s)
    {
        if (s == null) {
            return null;
        }
        s = s.trim();
        // A leading minus stays part of the number. A lone "-" or "+5" has no leading digits and
        // gives null.
        int i = s.startsWith("-") ? 1 : 0;
        int start = i;
        while (i < s.length() && Character.isDigit(s.charAt(i))) {
            i++;
        }
        if (i == start) {
            return null;
        }
        // Example: " 4 sec " is trimmed to "4 sec" and gives {"4", "sec"}; "12" gives {"12", ""}.
        return new String[] { s.substring(0, i), s.substring(i).trim() };
    }

    private static Long parseLong(String s)
    {
        try {
            // Any text that is not a plain integer, "64k" included, gives null instead of an
            // exception.
            return s == null ? null : Long.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static Double parseDouble(String s)
    {
        try {
            // Double.valueOf also accepts forms such as "1e3" or "NaN", and anything else it
            // rejects gives null.
            return s == null ? null : Double.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
