/*
 * Gives an NTextField the role TEXT, or PASSWORD_TEXT when the field reports itself as a password
 * field; all other behavior comes from the rich-label context it extends.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NTextField;

import javax.accessibility.AccessibleRole;

public class AccessibleNTextField extends AccessibleNRichLabel {

    private NTextField ntextfield;

    public AccessibleNTextField(NTextField ntextfield) {
        super(ntextfield);
        this.ntextfield = ntextfield;
    }

    /**
     * Returns the accessible role for this object.
     * 
     * @see AccessibleRole
     */
    public AccessibleRole getAccessibleRole() {
        // The field is asked on every call, so the role follows later changes.
        if (!ntextfield.isPasswordField()) {
            return AccessibleRole.TEXT;
        } else {
            return AccessibleRole.PASSWORD_TEXT;
        }
    }

}
