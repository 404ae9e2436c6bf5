package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleRole;

import unnamed.ni;

public class AccessibleNGlassPane extends AccessibleNPanel
{
	/**
	 * Stops listening to the component's events right after the superclass registers this as a
	 * component listener.
	 */
	public AccessibleNGlassPane (ni component)
	{
		super (component);
		component.removeComponentListener (this);
	}

	public AccessibleRole getAccessibleRole ()
	{
		return AccessibleRole.GLASS_PANE;
	}
}
