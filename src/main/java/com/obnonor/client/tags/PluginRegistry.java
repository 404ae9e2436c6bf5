/*
 * Finds the definition element registered for a tag, namespace and document.
 */
package com.obnonor.client.tags;

import com.obnonor.xml.Element;

public interface PluginRegistry
{
    public Element getPluginDefinition( String tagName, String nameSpace, String documentName );
}
