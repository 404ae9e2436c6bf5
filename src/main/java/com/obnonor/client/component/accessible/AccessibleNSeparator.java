package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NSeparator;

import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleNSeparator extends AccessibleNComponent {

    private NSeparator nseparator;

    public AccessibleNSeparator(NSeparator nseparator) {
        super(nseparator);
        this.nseparator = nseparator;
    }

    /**
     * Returns the accessible role for this object.
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.SEPARATOR;
    }

    /**
     * Get the state of this object.
     * <p>
     * 
     * @return an instance of AccessibleState containing the current state of the
     *         object
     * @see AccessibleState
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet states = super.getAccessibleStateSet();
        // An orientation of 200 is reported as VERTICAL; every other value is reported as
        // HORIZONTAL.
        if (nseparator.getOrientation() == NSeparator.VERTICAL) {
            states.add(AccessibleState.VERTICAL);
        } else {
            states.add(AccessibleState.HORIZONTAL);
        }
        return states;
    }
}
