package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NDialog;

import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/**
 * This class is used for NDialog.
 * <ul>
 * <li> Override the getAccessibleRole() to provide
 * DIALOG role for NDialog</li>
 * <li> Override the getAccessibleStateSet() to provide
 * ACTIVE state, and MODAL state when NDialog is modal.</li>
 * </ul>
 */
public class AccessibleNDialog extends AccessibleNWindow {
    //
    //
    // Construction
    //
    //
    /**
     * Constructor
     */
    public AccessibleNDialog(NDialog componentToWrap) {
        super(componentToWrap);
        // The field is declared below, but instance field initializers run before this constructor
        // body, so the null initializer cannot overwrite this value.
        ndialog = componentToWrap;
    }

    //
    //
    // Public interface
    //
    //
 
    private NDialog ndialog = null;

    /**
     * @return the role of the object, which is DIALOG
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.DIALOG;
    }

    /**
     * @return States defined for AccessibleNDialog
     */
    public AccessibleStateSet getAccessibleStateSet() {
        AccessibleStateSet set = super.getAccessibleStateSet();
        // ACTIVE is added on every call, whether the dialog has focus or not; MODAL is added only
        // while the dialog is modal.
        set.add(AccessibleState.ACTIVE);
        if (ndialog.isModal()){
            set.add(AccessibleState.MODAL);
        }
        return set;
    }

}
