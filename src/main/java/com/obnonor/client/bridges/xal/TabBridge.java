/*
 * Binds a tab element to an NTabbedPane.NTab widget and keeps toggle-button behaviour from its
 * superclass. createUiComponent builds the tab and hands it to setUiComponent, which also
 * registers this bridge for the tab's property changes; unload detaches every listener before the
 * superclass unloads. When the tab's placement property changes, the element's class attribute is
 * rewritten so that it carries the class for the new placement. Child bridges become the tab's
 * view when added and stop being it when removed.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

public class TabBridge extends ToggleButtonBridge
                       implements PropertyChangeListener
{
	public void createUiComponent()
	{
		NTabbedPane.NTab tab =
			new NTabbedPane.NTab(getApplicationContext());
		// Item and action listeners are added here and removed in unload, so the two places must
		// stay matched.
		tab.addItemListener(this);
		tab.addActionListener(this);
    setUiComponent(tab);
	}

	public void setUiComponent(NPanel uiComponent)
	{
		// Only the first component is accepted and later calls are ignored, so the property
		// listener is registered once; the argument must be an NTab or the cast throws
		// ClassCastException.
		if (getUiComponent() == null)
		{
			super.setUiComponent(uiComponent);
		((NTabbedPane.NTab)uiComponent).add11PropertyChangeListener(this);
		}
	}

  public void unload()
  {
    NTabbedPane.NTab tab =
      (NTabbedPane.NTab)getUiComponent();
    tab.remove11PropertyChangeListener(this);
    tab.removeItemListener(this);
    tab.removeActionListener(this);
    super.unload();
  }

	public void propertyChange(PropertyChangeEvent evt)
	{
		// Only the tab-placement property is handled; its old and new values must be non-null
		// Integers, or intValue throws.
		if (evt.getPropertyName().equals(
			XalTokens.TAB_PLACEMENT))
		{
			Integer newVal =
				(Integer)evt.getNewValue();
			Integer oldVal =
				(Integer)evt.getOldValue();
			adjustClassNamesForTabPlacement(
				oldVal.intValue(), newVal.intValue());
		}
	}

	// placements: 1 = top, 2 = bottom, 3 = right, 4 = left
	private void adjustClassNamesForTabPlacement(int oldTabPlacement, int newTabPlacement)
	{
		Element elem = getElement();
		String className = elem.getAttribute(
			XalTokens.CLASSNAME);
		// The old placement's class is removed first and the new one is then prepended. For
		// example, moving from top to left drops TAB_TOP and puts TAB_LEFT at the front; a
		// placement matching no branch leaves the string unchanged at that step.
		if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP)
			className = PanelBridge.
				removeClassName(className, XalTokens.TAB_TOP);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM)
			className = PanelBridge.
				removeClassName(className, XalTokens.TAB_BOTTOM);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_LEFT)
			className = PanelBridge.
				removeClassName(className, XalTokens.TAB_LEFT);
		else if (oldTabPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT)
			className = PanelBridge.
				removeClassName(className, XalTokens.TAB_RIGHT);
		if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_TOP)
			className = PanelBridge.
				prependClassName(className, XalTokens.TAB_TOP);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_BOTTOM)
			className = PanelBridge.
				prependClassName(className, XalTokens.TAB_BOTTOM);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_LEFT)
			className = PanelBridge.
				prependClassName(className, XalTokens.TAB_LEFT);
		else if (newTabPlacement == NTabbedPane.TAB_PLACEMENT_RIGHT)
			className = PanelBridge.
				prependClassName(className, XalTokens.TAB_RIGHT);
		elem.setAttribute(XalTokens.CLASSNAME,
			className);
	}

	/**
	 * The added child's container replaces whatever view the tab had before.
	 */
	public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge childBridge)
	{
		((NTabbedPane.NTab)getUiComponent()).setView(
			childBridge.getUiComponent());
	}

	public void componentBridgeRemoved(StructureChangeEvent evt, AwtComponentBridge childBridge)
	{
		NTabbedPane.NTab parent =
			(NTabbedPane.NTab)getUiComponent();
		Container cont =
			childBridge.getUiComponent();
		// The view is cleared only if it is still the removed child's container, so a view that a
		// later child set stays in place.
		if (parent.getView() == cont)
			parent.setView(null);
	}
}
