package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NDesktopPane;

import javax.accessibility.AccessibleRole;

/**
 * This class overrides getAccessibleRole() to provide
 * DESKTOP_PANE role for NDesktopPane
 */
public class AccessibleNDesktopPane extends AccessibleNPanel {
    //
    //
    // Construction
    //
    //
    /**
     * Constructor
     */
    public AccessibleNDesktopPane(NDesktopPane componentToWrap) {
        super(componentToWrap);
    }

    //
    //
    // Public interface
    //
    //

    /**
     * @return the role of the object, which is DESKTOP_PANE.
     */
    public AccessibleRole getAccessibleRole() {
        // Only the role changes; children and state come from AccessibleNPanel.
        return AccessibleRole.DESKTOP_PANE;
    }
}
