/*
 * Accessibility context for a toolbar: it keeps the behavior inherited from AccessibleNPanel and
 * changes only the role reported to assistive technology.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NToolbar;

import javax.accessibility.AccessibleRole;

/**
 * Panel context with the TOOL_BAR role.
 */
public class AccessibleNToolbar extends AccessibleNPanel
{
    public AccessibleNToolbar(NToolbar toolbar)
    {
        super(toolbar);
    }

    public AccessibleRole getAccessibleRole()
    {
        return AccessibleRole.TOOL_BAR;
    }
}
