package com.obnonor.client.tags;

import com.obnonor.client.component.FocusManager;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

public class SwingBridgeFocusTask implements Runnable {
    
    private MouseEvent _mouseEvent;
    private FocusManager _focusManager;
    private SwingBridgeFocusListener _bridge;
    
    public SwingBridgeFocusTask(MouseEvent event, FocusManager focusManager, SwingBridgeFocusListener bridge) {
        _mouseEvent = event;
        _focusManager = focusManager;
        _bridge = bridge;
    }
    
    public void setMouseEvent(MouseEvent mouseEvent) {
        _mouseEvent = mouseEvent;
    }
    
    public boolean isChildOfCurrentMouseEvent(Component component) {
        // Throws a ClassCastException if the source of the current mouse event is not a
        // JComponent.
        return ((JComponent) _mouseEvent.getSource()).isAncestorOf(component);
    }
    
    /**
     * The press is forwarded to the focus manager before the bridge is notified, so the old focus
     * owner is released before the new one takes focus.
     */
    public void run() {
        // if the current focus owner has focus (it's swing component/bridge) and the new mco is not a child of the one with focus,
        // then kill focus for the current bridge.
        
        Component cmp = _focusManager.getFocusedComponent();
        if (cmp != null) {
            // only send unclick/unfocus event if this view is not a child of the one with focus.. it's the last one.
            if (((JComponent) _mouseEvent.getSource()).isAncestorOf(cmp) == false) {
                _focusManager.processMousePressed(_mouseEvent);
            }
        }
        // Runs even when nothing has focus, so the bridge is always told about the change.
        _bridge.onBridgeFocusChange();
    }
    
    
    
}
