/*
 * Exposes a text area to scripts by treating the component as an NScrollPane and reaching the
 * NRichLabel shown in its viewport. Clearing delegates to the inherited clearText.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.scrollpane.NScrollPane;

import java.awt.Component;

/**
 * Script object for a text area: a scroll pane whose view is an NRichLabel.
 */

public class TextAreaScriptObject extends LabelScriptObject
{

	TextAreaScriptObject(Object componentObject)
	{
		super(componentObject);
	}

	public void clear()
	{
		clearText();
	}

	public int getMaxLength()
	{
		return getRichLabel().getMaxLength();
	}

	protected NRichLabel getRichLabel()
	{
		NRichLabel richLabel = null;
		Component view = ((NScrollPane) _componentObject).getViewport().getView();
		// Null is returned when the viewport shows anything other than an NRichLabel, so
		// getMaxLength relies on that view being present.
		if (view != null && view instanceof NRichLabel)
		{
			richLabel = (NRichLabel) view;
		}
		return richLabel;
	}
}
