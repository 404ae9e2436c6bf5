package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleRole;

import unnamed.wv;

/**
 * Panel context that only overrides the role to LAYERED_PANE.
 */
public class AccessibleNLayeredPane extends AccessibleNPanel
{
	public AccessibleNLayeredPane (wv layeredPane)
	{
		super (layeredPane);
	}
	
	public AccessibleRole getAccessibleRole()
	{
		return AccessibleRole.LAYERED_PANE;
	}
}
