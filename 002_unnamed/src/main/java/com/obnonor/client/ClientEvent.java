package com.obnonor.client;

import com.obnonor.util.UrlUtils;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Holds an event source plus two maps: string parameters, which form the query string, and object
 * attributes, which never do.
 */
public class ClientEvent {
    private Object _source = null;
    private Hashtable _parameters = new Hashtable();
    private Hashtable _attributes = new Hashtable();

    /**
     * Constructor
     *
     * @param source the source of this event
     */
    public ClientEvent(Object source) {
        _source = source;
    }

    /**
     * Returns the source of an event.
     *
     * @return
     */
    public Object getSource() {
        return _source;
    }

    /**
     * Returns the value of a parameter.
     *
     * @param name
     * @return
     */
    public synchronized String getParameter(String name) {
        return (String) _parameters.get(name);
    }

    /**
     * Returns an enumeration of all parameter names.
     *
     * @return
     */
    public synchronized Enumeration getParameterNames() {
        return _parameters.keys();
    }

    /**
     * Sets the value of a parameter.
     *
     * @param name
     * @param value
     */
    public synchronized void setParameter(String name, String value) {
        // Nulls are dropped quietly, because Hashtable.put would throw on either a null name or a
        // null value.
        if (name == null)
            return;
        if (value == null)
            return;
        _parameters.put(name, value);
    }

    /**
     * Returns a query string containing the contents of the parameter list.
     *
     * @return a list of parameters that is formatted in an URL query string
     */
    public synchronized String getQueryString() {
        // With no parameters the result is the empty string. Pairs come out in Hashtable
        // enumeration order, not insertion order. For example, {a=1, b=x y} gives "a=1&b="
        // followed by the encoded "x y", or the same pairs in the other order.
        String qs = "";
        boolean hasBeenOnce = false;

        Enumeration keys = _parameters.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String val = (String) _parameters.get(key);

            // Only the first pair has no leading "&", so the result never starts with a separator.
            if (!hasBeenOnce) {
                qs = qs + UrlUtils.encode(key) + "=" + UrlUtils.encode(val);
            } else {
                qs = qs + "&" + UrlUtils.encode(key) + "=" + UrlUtils.encode(val);
            }

            hasBeenOnce = true;
        }

        return qs;
    }

    /**
     * Returns a named attribute of this event.
     *
     * @param name the name of the attribute
     * @return the value of the attribute, <code>null</code> if not set
     */
    public Object getAttribute(String name) {
        // This is not synchronized, unlike the parameter methods. It relies on Hashtable's own
        // locking.
        return _attributes.get(name);
    }

    /**
     * Sets a named attribute of this event.
     *
     * @param name
     * @param objValue
     */
    public void setAttribute(String name, Object objValue) {
        // A null name or value makes Hashtable throw here, because unlike setParameter nothing
        // filters nulls first.
        _attributes.put(name, objValue);
    }

    /**
     * Returns the string representation of this event.
     *
     * @return
     */
    public String toString() {
        // An event with no parameters prints as the empty string.
        return getQueryString();
    }
}
