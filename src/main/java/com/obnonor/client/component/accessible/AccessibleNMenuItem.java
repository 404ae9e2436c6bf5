package com.obnonor.client.component.accessible;

import javax.accessibility.AccessibleValue;

import com.obnonor.client.component.ComponentStateListener;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.stylesheet.Style;

public class AccessibleNMenuItem extends AccessibleNButton implements AccessibleValue, ComponentStateListener {
	private NButton menuItem;
	private boolean armed = false;
	private boolean focused = false;
	private boolean pressed = false;
	private boolean checked = false;
public AccessibleNMenuItem(NMenu c) {
	// The cast only selects the NButton constructor, so a menu item built from an NMenu is set up
	// the same way.
	this((NButton) c);
}
public AccessibleNMenuItem(NButton c) {
	super(c);
	menuItem = c;
	((NPanel) menuItem).addComponentStateListener(this);
}
/**
 * Returns the accessibale role for this component.
 *
 * @return the accessiblie role for this component.
 * @see javax.accessibility.AccessibleRole
 */
public javax.accessibility.AccessibleRole getAccessibleRole() {
	return javax.accessibility.AccessibleRole.MENU_ITEM;
}
/**
 * Returns the state for this component.
 *
 * @return an <code>AccessibleStateSet</code> that contains a description of
 *  the state of this component.
 * @see javax.accessibility.AccessibleStateSet
 */
public javax.accessibility.AccessibleStateSet getAccessibleStateSet() {
	javax.accessibility.AccessibleStateSet s = super.getAccessibleStateSet();
	if (focused) {
		s.add(javax.accessibility.AccessibleState.FOCUSED);
	}
	if (pressed) {
		s.add(javax.accessibility.AccessibleState.PRESSED);
	}
	// isChecked reads STYLE_SELECTED, not the bit that stateChanged uses for the armed state.
	if (checked || isChecked()) {
		s.add(javax.accessibility.AccessibleState.CHECKED);
	}
	if (armed) {
		s.add(javax.accessibility.AccessibleState.ARMED);
	}

	// Only MULTI_LINE is dropped; unlike the menu context, OPAQUE stays in the set.
	s.remove(javax.accessibility.AccessibleState.MULTI_LINE);
	return s;
}
/**
 * Tracks the armed flag bit of the menu item and fires the matching
 * accessible state notifications when it changes.
 */
public void stateChanged(NPanel source, int flagsChanged) {
	// 0x40 is the armed flag
	if ((flagsChanged & 0x40) != 0) {
		// The armed field makes events fire only on a transition, so repeated updates with the
		// same bit are silent.
		if (!armed) {
			armed = true;
			firePropertyChange("AccessibleVisibleData", false, true); //$NON-NLS-2$//$NON-NLS-1$
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				null,
				javax.accessibility.AccessibleState.ARMED);
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				null,
				javax.accessibility.AccessibleState.FOCUSED);
		}
	} else {
		if (armed) {
			armed = false;
			firePropertyChange("AccessibleVisibleData", false, true); //$NON-NLS-1$
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				javax.accessibility.AccessibleState.ARMED,
				null);
			// Both transitions report FOCUSED as a new state; neither removes it.
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				null,
				javax.accessibility.AccessibleState.FOCUSED);
		}
	}
}
 private boolean isChecked() {
 	boolean selected = false;
 	// 0x10 is the selected flag
 	if ((((NPanel) menuItem).getStyleState() & Style.STYLE_SELECTED) != 0){
 		selected=true;
 	}
	 return selected;
 }
/**
 * Returns the AccessibleValue associated with this component.  In the
 * implementation of the Java Accessibility API for this class,
 * return this object, which is responsible for implementing the
 *  AccessibleValue interface on behalf of itself.
 *
 * @return this object
 */
public javax.accessibility.AccessibleValue getAccessibleValue() {
	return this;
}
/**
 * Get the value of this object as a Number.
 *
 * @return An Integer of 0 if this isn't selected or an Integer of 1 if
 * this is selected.
 * @see javax.accessibility.AccessibleValue#getCurrentAccessibleValue
 */
public Number getCurrentAccessibleValue() {
	// The value follows STYLE_SELECTED, not the armed bit tracked by stateChanged.
	if (isChecked()) {
		return new Integer(1);
	} else {
		return new Integer(0);
	}
}
/**
 * Set the value of this object as a Number.
 *
 * @return True if the value was set; else False
 * @see javax.accessibility.AccessibleValue#setCurrentAccessibleValue
 */
public boolean setCurrentAccessibleValue(Number n) {
	if (n == null) {
		return false;
	}

	// intValue truncates, so 0.5 gives 0 and unselects, while -1 selects. The return is true for
	// any non-null input.
	if (n.intValue() == 0) {
		((NPanel) menuItem).setSelectedState(false);
		
	} else {
		((NPanel) menuItem).setSelectedState(true);
	}
	return true;
}
/**
 * Get the minimum value of this object as a Number.
 *
 * @return An Integer of 0.
 * @see javax.accessibility.AccessibleValue#getMinimumAccessibleValue
 */
public Number getMinimumAccessibleValue() {
	return new Integer(0);
}
/**
 * Get the maximum value of this object as a Number.
 *
 * @return An Integer of 1.
 * @see javax.accessibility.AccessibleValue#getMaximumAccessibleValue
 */
public Number getMaximumAccessibleValue() {
	return new Integer(1);
}
}
