/*
 * Namespace URIs held as interface fields, which Java makes public, static and final without
 * saying so.
 */
package com.obnonor.xml;

public interface NamespaceConstants
{
    static final String MCO_NAMESPACE = "http://obnonor.com/mco";
    static final String MACRO_NAMESPACE = "http://obnonor.com/macro";

    static final String XINCLUDE_NAMESPACE = "http://obnonor.com/xinclude";
    static final String XUPDATE_NAMESPACE = "http://obnonor.com/xupdate";
}
