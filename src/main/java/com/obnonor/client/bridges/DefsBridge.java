/*
 * Hands each child element of this tag's element, in order, to the session's UI content handler
 * for parsing.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.PluginDocumentHandler;
import com.obnonor.xml.Element;

import java.util.Vector;

public class DefsBridge extends AbstractTagImpl
{
    public void init ()
    {
        // The cast assumes the session is a ClientSessionImpl; any other session type throws
        // ClassCastException here.
        PluginDocumentHandler uiDocHandler = ((ClientSessionImpl) getSession ()).getUiContentHandler ();
        // process the children only
        Vector defChildren = getElement ().getChildren ();
        for (int i = 0; i < defChildren.size (); i++)
        {
            uiDocHandler.parseChild ((Element) defChildren.elementAt (i));
        }
    }

    public String[] getUrlAttributeNames ()
    {
        // Returns null, not an empty array.
        return null;
    }
}
