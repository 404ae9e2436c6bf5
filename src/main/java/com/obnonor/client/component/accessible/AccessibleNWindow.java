package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NWindow;

import java.util.ResourceBundle;

import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

public class AccessibleNWindow extends AccessibleNPanel {

    private NWindow _nwindow;

    /**
     * Names the maximize, minimize, close and title bar icons from the resource bundle; icons
     * without an accessible context are skipped.
     */
    public AccessibleNWindow(NWindow nwindow) {
        super(nwindow);
        _nwindow = nwindow;
        ResourceBundle rsb = getResourceBundle();
        AccessibleContext ac = null;
        ac = nwindow.getMaxIcon().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Maximize"));
        }
        ac = nwindow.getMinIcon().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Minimize"));
        }
        ac = nwindow.getCloseIcon().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("Close"));
        }
        ac = nwindow.getTitlebarIcon().getAccessibleContext();
        if (ac != null) {
            ac.setAccessibleName(rsb.getString("TitlebarIcon"));
        }
    }

    /**
     * Returns the accessible role for this object.
     * @see AccessibleRole
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.WINDOW;
    }

    /**
     * Returns the accessible name of this object based on title.
     * If no title is specified, the accessible name is determined by the default implementation of a super class.
     */
    public String getAccessibleName() {
        if (accessibleName != null) {
            return accessibleName;
        }
        String result;
        result = _nwindow.getTitle();
        if (result == null) {
            return super.getAccessibleName();
        } else {
            return result;
        }
    }

    /**
     * Get the state of this object.
     * @return an instance of AccessibleState containing the current state of the object
     * @see AccessibleState
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet states = super.getAccessibleStateSet();
        if (_nwindow.isResizable()) {
            states.add(AccessibleState.RESIZABLE);
        }
        return states;
    }

}
