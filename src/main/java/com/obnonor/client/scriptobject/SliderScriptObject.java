/*
 * Gives sliders all of the scroll bar's script behavior without any changes.
 */
package com.obnonor.client.scriptobject;

public class SliderScriptObject extends ScrollBarScriptObject {
    SliderScriptObject(Object componentObject) {
        super(componentObject);
    }
}
