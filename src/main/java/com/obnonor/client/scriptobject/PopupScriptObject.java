/*
 * Reports whether the wrapped NPopup is a text tooltip by asking the application's PopupManager,
 * and reads the tooltip text from its single child label.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.PopupManager;

public class PopupScriptObject extends PanelScriptObject
{
	PopupScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	/**
	 * Returns false when the application context has no PopupManager.
	 */
	public boolean isTextTooltip()
	{
		boolean bReturn = false;

		PopupManager popupManager =
			_componentObject.getApplicationContext().getPopupManager();

		if (popupManager != null)
		{
			bReturn = popupManager.isTextTooltip(getPopup());
		}

		return bReturn;
	}

	/**
	 * Returns null unless the popup is a text tooltip holding exactly one child, and that child is
	 * an NRichLabel.
	 */
	public String getTooltipText()
	{
		String strReturn = null;

		if (isTextTooltip())
		{
			NPopup popup = getPopup();

			if (popup.getComponentCount() == 1)
			{
				Object objLabel = popup.getComponent(0);
				if (objLabel != null && objLabel instanceof NRichLabel)
				{
					strReturn = ((NRichLabel)objLabel).getText();
				}
			}
		}

		return strReturn;
	}

	protected NPopup getPopup()
	{
		return (NPopup)_componentObject;
	}
}
