package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleRole;

import com.obnonor.client.component.NPopupMenu;

/**
 * Accessible context for NPopupMenu. It shares the POPUP_MENU role of AccessibleNPopup but sends
 * no visibility or descendant events.
 */
public class AccessibleNPopupMenu extends AccessibleNPanel {
    NPopupMenu popupMenu;
    /**
     * @param c  component
     */
    public AccessibleNPopupMenu(NPopupMenu c) {
        super(c);
        popupMenu = c;
    }
    /**
     * Returns the accessibale role for this component.
     *
     * @return the accessiblie role for this component.
     * @see javax.accessibility.AccessibleRole
     */
    public javax.accessibility.AccessibleRole getAccessibleRole() {
        return AccessibleRole.POPUP_MENU;
    }
    /**
     * Returns the state for this component.
     *
     * @return an <code>AccessibleStateSet</code> that contains a description of
     *  the state of this component.
     * @see javax.accessibility.AccessibleStateSet
     */
    public javax.accessibility.AccessibleStateSet getAccessibleStateSet() {
        // Returns the inherited state set unchanged; no menu-specific states are added.
        return super.getAccessibleStateSet();
    }
}
