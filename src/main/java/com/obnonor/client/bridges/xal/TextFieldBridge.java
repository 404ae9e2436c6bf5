/*
 * Bridges a text-field element to an NTextField, listening for its text events and handing its
 * text in as form values. A mask attribute is applied to the component only when the text is not a
 * node. Defaults chosen by the element's local name are set before the inherited attributes are
 * parsed.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextField;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;

public class TextFieldBridge extends LabelBridge
                             implements FormComponent
{
	protected void createUiComponent()
	{
		NRichLabel textField = new NTextField(
			getApplicationContext());
		// listen for change events
		textField.addNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
		setUiComponent(textField);
	}

	public NRichLabel getLabelComponent()
	{
		return (NRichLabel)getUiComponent();
	}

  public void unload()
  {
  	getLabelComponent().removeNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
    super.unload();
  }

  protected void parseInitialAttributes(Element elem)
  {
    // set up the default values, if any
    getLabelComponent().setComponentDefaults(
			elem.getLocalName());
    // Defaults are applied first, so attributes parsed afterwards can override them.
    super.parseInitialAttributes(elem);
  }

	public static String[] prepareFormValues(Element elem, String text)
	{
		if (text == null)
			text = "";
    String name = elem.getAttribute(XalTokens.NAME);  // optional

    // When the name attribute is null the array holds the id and the text; otherwise it also holds
    // a name/text pair. For example, id "f1", name "q" and null text give ["f1", "", "q", ""].
    String[] values =
			new String[name == null ? 2 : 4];
    values[0] = elem.getAttribute(XalTokens.ID);
    values[1] = text;
    if (name != null) // set name/value pair
    {
      values[2] = name;
      values[3] = text;
    }
		return values;
	}

  public String[] getFormValues()
  {
    return prepareFormValues(getElement(),
			getLabelComponent().getText());
  }

	protected boolean setComponentAttribute(NRichLabel component,
		String name, String val) throws AttributeConversionException
	{
		if (name == XalTokens.MASK)
		{
			// The mask is refused with false when _textIsNode is set; otherwise it is applied and
			// true is returned, and any other attribute goes to the superclass.
			if (_textIsNode)
				return false;
			component.setMask(val);
			return true;
		}
		return super.setComponentAttribute(component, name, val);
	}
}
