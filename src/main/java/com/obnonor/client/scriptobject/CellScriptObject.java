package com.obnonor.client.scriptobject;

/**
 * NexaApplication Cell Script Object
 */
public class CellScriptObject extends ElementScriptObject {

	CellScriptObject(Object listItemElement) {
		super(listItemElement);
	}

	/**
	 * Returns true if the cell is editable.
	 */
	public boolean isEditable() {
		boolean bReturn = false;

		if (_element != null) {
			String strValue = _element.getAttribute("editable");
			// Only the exact, case-sensitive value "true" counts as editable; a missing attribute
			// means false.
			if (strValue != null && strValue.equals("true")) {
				bReturn = true;
			}
		}

		return bReturn;
	}

	/**
	 * Returns the text String for the element.
	 */
	public String getText() {
		String strReturn = null;

		if (_element != null) {
			// This is null when there is no element or when the attribute is absent.
			strReturn = _element.getAttribute("text");
		}

		return strReturn;
	}

	/**
	 * Returns the value String for the element.
	 */
	public String getValue() {
		String strReturn = null;

		if (_element != null) {
			strReturn = _element.getAttribute("value");
		}

		return strReturn;
	}
}
