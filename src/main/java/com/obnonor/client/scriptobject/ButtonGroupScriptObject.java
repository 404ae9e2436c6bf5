package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.NToggleButton;

import java.util.Vector;

/**
 * NexaApplication ButtonGroup Script Object
 */
public class ButtonGroupScriptObject {
	NButtonGroup _buttonGroup;

	ButtonGroupScriptObject(Object componentObject) {
		_buttonGroup = (NButtonGroup) componentObject;
	}

	/**
	 * Returns the number of buttons in the button group.
	 */
	public int getNumberOfButtons() {
		int size = 0;
		// A null member list counts as zero buttons.
		Vector members = _buttonGroup.getMembers();
		if (members != null) {
			size = members.size();
		}

		return size;
	}

	/**
	 * Returns a list of the toggle button objects in the button group.
	 */
	public Vector getButtons() {
		Vector vReturn = new Vector();
		Vector members = _buttonGroup.getMembers();
		if (members != null) {
			Object buttonObj = null;

			int size = members.size();
			for (int i=0; i<size; i++) {
				buttonObj = members.elementAt(i);

				// Null members are skipped, so the result may be shorter than getNumberOfButtons.
				if (buttonObj != null) {
					vReturn.add(ScriptObjectManager.createScriptObject(buttonObj));
				}
			}

		}

		return vReturn;
	}

	/**
	 * Returns the toggle button at the specified index.
	 */
	public Object getButtonAt(int index) {
		Object retObject = null;

		Vector members = _buttonGroup.getMembers();
		if (members != null) {
			Object buttonObj = null;

			int size = members.size();
			// An index out of range, or a null member there, yields null.
			if (index >= 0 && index < size) {
				buttonObj = members.elementAt(index);

				if (buttonObj != null) {
					retObject = ScriptObjectManager.createScriptObject(buttonObj);
				}
			}

		}

		return retObject;
	}

	/**
	 * Returns the currently selected button, <code>null</code> if none.
	 */
	public Object getSelectedButton() {
		Object retObject = null;

		Object objButton = _buttonGroup.getSelectedButton();
		if (objButton != null) {
			retObject = ScriptObjectManager.createScriptObject(objButton);
		}

		return retObject;
	}

	/**
	 * Returns true if the passed button is selected.
	 */
	public boolean isButtonSelected(Object button) {
		boolean bReturn = false;

		// Only toggle button script objects are accepted; any other argument yields false.
		if (button != null && (button instanceof ToggleButtonScriptObject)) {
			NToggleButton buttonObj = (NToggleButton) ((ToggleButtonScriptObject) button)._componentObject;

			if (buttonObj != null) {
				bReturn = _buttonGroup.isSelected(buttonObj);
			}
		}

		return bReturn;
	}
}
