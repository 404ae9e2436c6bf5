/*
 * Reports the VIEWPORT role for an NViewport and otherwise relies on the panel context it extends,
 * keeping no reference of its own.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.scrollpane.NViewport;

import javax.accessibility.AccessibleRole;

public class AccessibleNViewport extends AccessibleNPanel {

    public AccessibleNViewport(NViewport nviewport) {
        super(nviewport);
    }

    /**
     * Returns the accessible role for this object.
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.VIEWPORT;
    }
}
