/*
 * Defines a lookup that returns a string parameter for a given key.
 */
package com.obnonor.client.util;

public interface ParameterMap {

    public String getParameter (String key);

}
