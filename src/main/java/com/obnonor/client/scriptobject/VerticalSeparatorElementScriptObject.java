/*
 * Script-facing view of a vertical separator list item: it reads the element's lineColor
 * attribute, returns null when no element is wrapped, and always reports being a separator.
 */
package com.obnonor.client.scriptobject;

public class VerticalSeparatorElementScriptObject extends ElementScriptObject {

    VerticalSeparatorElementScriptObject (Object listItemElement) {
        super(listItemElement);
    }

    public String getLineColor () {
        String strReturn = null;
        if (_element != null) {
            strReturn = _element.getAttribute("lineColor");
        }
        return strReturn;
    }

    public boolean isSeparator () {
        return true;
    }
   
}
