/*
 * Accessibility context for a layered pane: inherited panel behaviour, with LAYERED_PANE as the
 * role.
 */
package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleRole;

import com.obnonor.client.component.NLayeredPane;

public class AccessibleNLayeredPane extends AccessibleNPanel
{
	public AccessibleNLayeredPane (NLayeredPane layeredPane)
	{
		super (layeredPane);
	}
	
	public AccessibleRole getAccessibleRole()
	{
		return AccessibleRole.LAYERED_PANE;
	}
}
