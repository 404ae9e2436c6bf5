package com.obnonor.client.component;

import java.awt.ItemSelectable;

/**
 * An editor for in-place editing.
 */
public interface NEditor extends ItemSelectable {

    /**
     * Message to the editor to begin editing a value.
     * @param value the value to be edited
     */
    public void beginEditing(String value);
}
