package com.obnonor.client.tags;

/**
 * A SwingBridgeFocusListener works together with a SwingFocusBridge in order to make it possible for a bridge
 * to get focus when it's UI component gets a focus event. SwingFocusBridge value's from 
 * the onMouseFocusChangeAware functions becomes a SwingBridgeFocusListener event.
 */
public interface SwingBridgeFocusListener {
    
    /**
     * This function is called whenever the MCO should set it's focus.
     */
    public void onBridgeFocusChange();
}
