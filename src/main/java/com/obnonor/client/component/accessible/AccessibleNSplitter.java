package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NSplitter;

import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleNSplitter extends AccessibleNPanel {

    private NSplitter nsplitter;

    public AccessibleNSplitter(NSplitter nsplitter) {
        super(nsplitter);
        this.nsplitter = nsplitter;
    }

    /**
     * Returns the accessible role for this object.
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.SPLIT_PANE;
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
        // BUSY is reported while the splitter is being resized.
        if (nsplitter.isResizing()) {
            states.add(AccessibleState.BUSY);
        }
        // An orientation of 1 is reported as VERTICAL; every other value is reported as
        // HORIZONTAL, so a separator and a splitter use different codes.
        if (nsplitter.getOrientation() == NSplitter.VERTICAL) {
            states.add(AccessibleState.VERTICAL);
        } else {
            states.add(AccessibleState.HORIZONTAL);
        }
        return states;
    }
}
