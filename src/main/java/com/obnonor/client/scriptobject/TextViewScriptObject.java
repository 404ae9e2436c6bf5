/*
 * Gives the label script behaviour access to the NRichLabel inside an NScrollPane's viewport,
 * returning null when the view is absent or is some other component.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.scrollpane.NScrollPane;

import java.awt.Component;

public class TextViewScriptObject extends LabelScriptObject
{

	TextViewScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	protected NRichLabel getRichLabel()
	{
		NRichLabel richLabel = null;
		Component view = ((NScrollPane) _componentObject).getViewport().getView();
		if (view != null && view instanceof NRichLabel)
		{
			richLabel = (NRichLabel) view;
		}
		return richLabel;
	}
}
