/*
 * Script-facing wrapper for a vertical separator component that always reports itself as a
 * separator.
 */
package com.obnonor.client.scriptobject;

public class VerticalSeparatorScriptObject extends PanelScriptObject {

    VerticalSeparatorScriptObject (Object componentObject) {
        super(componentObject);
    }

    public boolean isSeparator () {
        return true;
    }

  
} // VerticalSeparatorScriptObject
