/*
 * Accessibility context for a glass-pane panel that reports the GLASS_PANE role.
 */
package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleRole;

import com.obnonor.client.component.NPanel;

public class AccessibleNGlassPane extends AccessibleNPanel
{
	public AccessibleNGlassPane (NPanel component)
	{
		super (component);
		// Unregisters this context as a component listener on the panel.
		component.removeComponentListener (this);
	}

	public AccessibleRole getAccessibleRole ()
	{
		return AccessibleRole.GLASS_PANE;
	}
}
