package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NScrollbar;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ResourceBundle;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleValue;

/**
 * Implementation of the <code>AccessibleContext</code> associated with an
 * <code>NScrollbar</code>. See {@link AccessibleNComponent AccessibleNComponent} 
 */

public class AccessibleNScrollbar extends AccessibleNPanel implements AccessibleValue, PropertyChangeListener {

    private NScrollbar nscrollbar;

    /**
     * Slider-style scroll bars are made focusable so they can be reached and driven from the
     * keyboard.
     */
    public AccessibleNScrollbar(NScrollbar nscrollbar) {
        super(nscrollbar);
        this.nscrollbar = nscrollbar;
        if (nscrollbar.isSlider()) {
            nscrollbar.setFocusable(true);
        }
        // Names the top, thumb and bottom buttons from the resource bundle; a button whose
        // accessible context is null keeps no name.
        ResourceBundle rsb = getResourceBundle();
        AccessibleContext ac = null;
        ac = nscrollbar.getTopButton().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Top"));
        }
        ac = nscrollbar.getThumbButton().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Thumb"));
        }
        ac = nscrollbar.getBottomButton().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Bottom"));
        }
    }

    /**
     * Returns the accessible role for this object.
     * 
     * @see AccessibleRole
     */
    public AccessibleRole getAccessibleRole() {
        AccessibleRole ret = AccessibleRole.SCROLL_BAR;
        if (nscrollbar.isSlider()) {
            ret = AccessibleRole.SLIDER;
        }
        return ret;
    }

    /**
     * Get the state of this object.
     * 
     * @return an instance of AccessibleState containing the current state of the
     *         object
     * @see AccessibleState
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet states = super.getAccessibleStateSet();
        // BUSY is reported while the user is still dragging, so assistive tools can wait for the
        // final value.
        if (nscrollbar.getValueIsAdjusting()) {
            states.add(AccessibleState.BUSY);
        }
        // An orientation of 2 is reported as VERTICAL; every other value is reported as
        // HORIZONTAL.
        if (nscrollbar.getOrientation() == NScrollbar.VERTICAL) {
            states.add(AccessibleState.VERTICAL);
        } else {
            states.add(AccessibleState.HORIZONTAL);
        }
        return states;
    }

    /**
     * Get the AccessibleValue associated with this object.
     * 
     * @return AccessibleValue interface
     */
    public AccessibleValue getAccessibleValue() {
        return this;
    }

    /**
     * Get the value of this object as a Number
     * 
     * @return Integer value
     */
    public Number getCurrentAccessibleValue() {
        return new Integer(nscrollbar.getValue());
    }

    /**
     * Set the value of this object as a Number
     * 
     * @see #setCurrentAccessibleValue(Number)
     */
    public boolean setCurrentAccessibleValue(Number n) {
        if (n == null) {
            return false;
        }
        nscrollbar.setValue(n.intValue());
        return true;
    }

    /**
     * Get the minimum value of this object as a Number
     */
    public Number getMinimumAccessibleValue() {
        return new Integer(nscrollbar.getMinimum());
    }

    /**
     * Get the maximum value of this object as a Number
     */
    public Number getMaximumAccessibleValue() {
        return new Integer(nscrollbar.getMaximum());
    }

    /**
     * This method gets called when a bound property is changed.
     * 
     * @param e A PropertyChangeEvent object describing the event source and the
     *          property that has changed.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if ("scrollValue".equals(e.getPropertyName())) {
            firePropertyChange(AccessibleContext.ACCESSIBLE_VALUE_PROPERTY, (Integer) e.getOldValue(), (Integer) e.getNewValue());
        }
    }

}
