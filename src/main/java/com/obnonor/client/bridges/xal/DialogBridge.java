/*
 * Creates an NDialog that is modal only when the modal attribute equals TRUE. After the superclass
 * has parsed the element copy, parseInitialAttributes applies the same check to that copy again.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NDialog;
import com.obnonor.xml.Element;

public class DialogBridge extends WindowBridge {
	protected void createUiComponent() {
		Element currentElement = getElement();
		boolean modal = false;
		String attrValue = currentElement.getAttribute(MODAL);
		if (attrValue != null && attrValue.equals(TRUE))
			modal = true;

		NDialog dialog = new NDialog(
				getApplicationContext(), modal);
		setUiComponent(dialog);
	}

	protected void parseInitialAttributes(Element elementCopy) {
		super.parseInitialAttributes(elementCopy);

		String attrValue = elementCopy.getAttribute(MODAL);
		if (attrValue != null && attrValue.equals(TRUE))
			((NDialog) getUiComponent()).setModal(true);
	}
}
