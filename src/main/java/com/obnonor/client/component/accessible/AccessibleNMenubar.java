package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NToolbar;

import javax.accessibility.AccessibleRole;

/**
 * Context of a toolbar that acts as a menu bar: the MENU_BAR role.
 */
public class AccessibleNMenubar extends AccessibleNPanel
{
    public AccessibleNMenubar(NToolbar menuBar)
    {
        // Only the role differs from a plain panel; children and states come from
        // AccessibleNPanel.
        super(menuBar);
    }

    public AccessibleRole getAccessibleRole()
    {
        return AccessibleRole.MENU_BAR;
    }
}
