/*
 * Exposes an NToggleButton to scripts, reading and setting its selected state and wrapping its
 * button group through ScriptObjectManager.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NToggleButton;

public class ToggleButtonScriptObject extends ButtonScriptObject
{

	ToggleButtonScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public boolean getChecked()
	{
		// Reports unchecked when no toggle button is present.
		boolean retValue = false;
		NToggleButton toggleButton = getToggleButton();

		if (toggleButton != null)
		{
			retValue = toggleButton.isSelected();
		}

		return retValue;
	}

	public void setChecked(boolean check)
	{
		NToggleButton toggleButton = getToggleButton();
		if (toggleButton != null)
			toggleButton.setSelected(check, false);
	}

	public Object getButtonGroup()
	{
		Object objButtonGroup = getToggleButton().getButtonGroup();
		return ScriptObjectManager.createScriptObject(objButtonGroup);
	}

	private NToggleButton getToggleButton()
	{
		return (NToggleButton) _componentObject;
	}

}
