package com.obnonor.client.component;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;

/**
 * Replacement for FocusEvent which carries its own opposite component
 * and the input event that caused the focus change.
 */

public class NFocusEvent extends FocusEvent {

    /**
     * The opposite component of the focus change.
     */
    private Component _oppositeComponent = null;

    /**
     * This is the input event that caused the focus change. It may be null.
     */
    private InputEvent _rootCause = null;

    /**
     * Creates a focus event with the given opposite component and the
     * input event that caused it.
     */
    public NFocusEvent(Component source, int id, Component opposite, InputEvent cause) {
        super(source, id);
        _oppositeComponent = opposite;
        _rootCause = cause;
    }

    /**
     * Return a Component reference, without requiring the caller to perform a
     * cast.
     */
    public Component getOppositeComponent() {
        return _oppositeComponent;
    }


    public InputEvent getRootCause() {
        return _rootCause;
    }


}
