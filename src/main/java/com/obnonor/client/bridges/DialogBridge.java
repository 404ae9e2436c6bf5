/*
 * Creates a dialog that is modal only when the element's modal attribute equals the TRUE token at
 * creation time; an absent attribute or any other value gives a non-modal dialog.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NDialog;
import com.obnonor.xml.Element;

public class DialogBridge extends WindowBridge {
	protected void createUiComponent() {
		Element e = getElement();
		boolean modal = false;
		String modalString = e.getAttribute(XmlTokens.MODAL);
		if (modalString != null) {
			if (modalString.equals(XmlTokens.TRUE)) {
				modal = true;
			}
		}
		setUiComponent(new NDialog(getApplicationContext(), modal));
	}
	
}
