package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.NToggleButton;
import java.awt.Image;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleIcon;
import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRelationSet;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleValue;
import javax.swing.ImageIcon;

/**
 * Base Implementation of the Accessibility Classes for Toggle Button Components
 * <p>
 * 
 */
public class AccessibleNToggleButton extends AccessibleNButton implements AccessibleValue, ItemListener {
    private NToggleButton ntogglebutton;

    /**
     * Registers as an item listener so selection changes are re-fired as accessible property
     * changes.
     */
    public AccessibleNToggleButton(NToggleButton ntogglebutton) {
        super(ntogglebutton);
        this.ntogglebutton = ntogglebutton;
        ntogglebutton.addItemListener(this);
    }

    /**
     * Get the accessible role as CHECK_BOX, RADIO_BUTTON, or TOGGLE_BUTTON
     */
    public AccessibleRole getAccessibleRole() {
        boolean box = ntogglebutton.isCheckbox() || ntogglebutton.isCheckboxMenuItem();
        boolean radio = ntogglebutton.isRadioButton();
        return box ? AccessibleRole.CHECK_BOX : (radio ? AccessibleRole.RADIO_BUTTON : AccessibleRole.TOGGLE_BUTTON);
    }

    /**
     * Get the state of this object.
     * 
     * @return an instance of AccessibleState containing the current state
     *         of the object
     * @see AccessibleState
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet states = super.getAccessibleStateSet();
        if (ntogglebutton.isSelected()) {
            states.add(AccessibleState.CHECKED);
        }
        return states;
    }

    /**
     * Get the AccessibleValue (1 selected, or 0 not selected) associated with this
     * object.
     * 
     * @return AccessibleValue interface
     */
    public AccessibleValue getAccessibleValue() {
        return this;
    }

    /**
     * Get the value (1 selected, or 0 not selected) of this object as a Number
     * 
     * @return Integer
     */
    public Number getCurrentAccessibleValue() {
        int i = ntogglebutton.isSelected() ? 1 : 0;
        return new Integer(i);
    }

    /**
     * Set the selected value of this object as a Number
     * 
     * @see #setCurrentAccessibleValue(Number)
     */
    public boolean setCurrentAccessibleValue(Number n) {
        if (n instanceof Integer) {
            int i = n.intValue();
            if (i == 1) {
                ntogglebutton.setSelected(true, true);
            } else if (i == 0) {
                ntogglebutton.setSelected(false, true);
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Get the minimum value of this object as a Integer (0)
     */
    public Number getMinimumAccessibleValue() {
        return new Integer(0);
    }

    /**
     * Get the maximum value of this object as a Integer (1)
     */
    public Number getMaximumAccessibleValue() {
        return new Integer(1);
    }

    /**
     * Invoked when the item's state has been changed.
     */
    public void itemStateChanged(ItemEvent e) {
        if (ntogglebutton.isSelected()) {
            firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.SELECTED);
            firePropertyChange(AccessibleContext.ACCESSIBLE_VALUE_PROPERTY, new Integer(0), new Integer(1));
        } else {
            firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY, AccessibleState.SELECTED, null);
            firePropertyChange(AccessibleContext.ACCESSIBLE_VALUE_PROPERTY, new Integer(1), new Integer(0));
        }
    }

    /**
     * Get the AccessibleRelationSet for this object
     * 
     * @return AccessibleRelationSet containing MEMBER_OF for the ButtonGroup, if
     *         this object is a radio button
     */
    public AccessibleRelationSet getAccessibleRelationSet() {
        if (ntogglebutton.isRadioButton()) {
            AccessibleRelationSet relationSet = super.getAccessibleRelationSet();
            if (!relationSet.contains(AccessibleRelation.MEMBER_OF)) {
                NButtonGroup group = ntogglebutton.getButtonGroup();
                if (group != null) {
                    // If part of a ButtonGroup, get the other members
                    Object membervector[] = group.getMembers().toArray();
                    AccessibleRelation relation = new AccessibleRelation(AccessibleRelation.MEMBER_OF);
                    relation.setTarget(membervector);
                    relationSet.add(relation);
                }
            }
            return relationSet;
        }
        return super.getAccessibleRelationSet();
    }

    /**
     * Get the AccessibleIcon
     */
    public AccessibleIcon[] getAccessibleIcon() {
        Vector result = new Vector(2);
        Image imgEntry = ntogglebutton.getImage(0);
        if (imgEntry != null) {
            result.addElement(new ImageIcon(imgEntry).getAccessibleContext());
        }
        imgEntry = ntogglebutton.getImage(4);
        if (imgEntry != null) {
            result.addElement(new ImageIcon(imgEntry).getAccessibleContext());
        }
        if (result.size() != 0) {
            return (AccessibleIcon[]) result.toArray(new AccessibleIcon[result.size()]);
        }
        return null;
    }

}
