/*
 * Bridges check box, radio button and check box menu item elements to a BooleanCell, picking the
 * cell type from the element's local name. Attribute sets and removals on the element update the
 * selection, the group membership and four image slots. User toggles flow the other way: they
 * write the selected attribute back and fire select and state-change events. Group membership
 * lives in the session's selection groups, which this bridge joins when a group attribute is set
 * and leaves on unload.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.BooleanCell;
import unnamed.EditorStrings;
import unnamed.SelectionModel;

/**
 * Bridges the check box, radio button and check box menu item.
 */
public class ToggleButtonBridge extends ButtonBridge implements ItemListener, FormComponent  {
    private static final String radioButtonType = "radioButton".intern();
    private static final String checkBoxType = "checkBox".intern();
    private static final String checkBoxMenuItemType = "checkBoxMenuItem".intern();

    public void unload() {
        BooleanCell boolcell = (BooleanCell)getUiComponent();
        boolcell.removeItemListener(this);
        Element element = getElement();
        if (element != null) {
            String groupName = element.getAttribute(EditorStrings.GROUP);
            if (groupName != null) {
                ClientSessionImpl session = (ClientSessionImpl)getSession();

                // Leaves the named selection group and drops the group from the session once its
                // last member is gone, so an emptied group does not stay registered.
                SelectionModel group = session.getSelectionGroups().getGroup(groupName);
                group.removeMember(boolcell);
                if (group.isEmpty())
                    session.getSelectionGroups().removeGroup(groupName);
            }
        }
        super.unload();
    }

    protected void createUiComponent() {
        // The null check means a second call keeps the existing cell and does not add the item
        // listener twice.
        if (getUiComponent() == null) {
            BooleanCell boolcell = new BooleanCell(getApplicationContext());
            setUiComponent(boolcell);
            boolcell.setBridge(this);
            boolcell.addItemListener(this);
            setType(boolcell);
        }
    }

    protected void setType(BooleanCell boolcell) {
        String localName = getElement().getLocalName();

        // A local name that matches none of the three types leaves the cell type unchanged.
        if (localName.equals(checkBoxType)) {
            boolcell.setCellType(5);
        } else if (localName.equals(radioButtonType)) {
            boolcell.setCellType(4);
        } else if (localName.equals(checkBoxMenuItemType)) {
            boolcell.setCellType(7);
        }
    }

    public void attributeSet(AttributeChangeEvent event) {
        String name = event.getName();
        String value = event.getNewValue();
        BooleanCell booleanCell = (BooleanCell)getUiComponent();

        // Names are compared by reference against the EditorStrings constants. Setting a group
        // only adds the cell to that group; leaving a group happens in unload.
        if (name == EditorStrings.GROUP) {
            ClientSessionImpl session = (ClientSessionImpl)getSession();
            SelectionModel group = session.getSelectionGroups().getGroup(value);
            group.addMember(booleanCell);
        } else if (name == EditorStrings.SELECTED) {
           // Only a value equal to EditorStrings.TRUE selects; every other value deselects.
           if (value.equals(EditorStrings.TRUE)) {
               booleanCell.setSelected(true, false);
           } else {
               booleanCell.setSelected(false, false);
           }
        } else if (name == EditorStrings.IMAGE) {
            setImage(value, 4);
        } else if (name == EditorStrings.SELECTED_IMAGE) {
                setImage(value, 5);
        } else if (name == EditorStrings.DISABLED_IMAGE) {
                setImage(value, 6);
        } else if (name == EditorStrings.SELECTED_DISABLED_IMAGE) {
                setImage(value, 7);
        } else {
            super.attributeSet(event);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent event) {
        String name = event.getName();
        if (name == EditorStrings.SELECTED) {
            ((BooleanCell)getUiComponent()).setSelected(false, false);
        } else if (name == EditorStrings.IMAGE) {
            // Only removal of the main image is followed by refreshStyles; the other three slots
            // are just cleared.
            setImage(null, 4);
            refreshStyles();
        } else if (name == EditorStrings.SELECTED_IMAGE) {
            setImage(null, 5);
        } else if (name == EditorStrings.DISABLED_IMAGE) {
            setImage(null, 6);
        } else if (name == EditorStrings.SELECTED_DISABLED_IMAGE) {
            setImage(null, 7);
        } else {
            super.onAttributeRemoved(event);
        }
    }

    public void itemStateChanged(ItemEvent e) {
        ClientEvent clientEvent = new ClientEvent(getElement());
        boolean internalEvent = false;

        // An item that is the string "internal_event" marks a change raised from inside the
        // client. The attribute is still written back, but neither onSelect nor onStateChange
        // fires.
        if (e.getItem() != null && e.getItem() instanceof String && "internal_event".equals(e.getItem())) {
            internalEvent = true;
        }

        // Deselection removes the selected attribute rather than writing false, and fires only
        // onStateChange. Selection writes TRUE and fires onSelect before onStateChange, and both
        // events carry the same ClientEvent.
        if (e.getStateChange() == ItemEvent.DESELECTED) {
            clientEvent.setParameter(EditorStrings.SELECTED, EditorStrings.FALSE);
            writeBackRemoveAttribute(EditorStrings.SELECTED);
        } else {
            clientEvent.setParameter(EditorStrings.SELECTED, EditorStrings.TRUE);
            writeBackAttribute(EditorStrings.SELECTED, EditorStrings.TRUE);
            if(!internalEvent) {
                fireEvent(EditorStrings.ON_SELECT, clientEvent);
            }
        }
        if(!internalEvent) {
            fireEvent(EditorStrings.ON_STATE_CHANGE, clientEvent);
        }
    }

    protected void resetImages() {
        // Reapplies each image attribute present on the element to its slot and skips absent ones,
        // then lets the superclass reset its own images.
        Element element = getElement();
        String value = element.getAttribute(EditorStrings.IMAGE);
        if (value != null) {
            setImage(value, 4);
        }
        value = element.getAttribute(EditorStrings.SELECTED_IMAGE);
        if (value != null) {
            setImage(value, 5);
        }
        value = element.getAttribute(EditorStrings.DISABLED_IMAGE);
        if (value != null) {
            setImage(value, 6);
        }
        value = element.getAttribute(EditorStrings.SELECTED_DISABLED_IMAGE);
        if (value != null) {
            setImage(value, 7);
        }
        super.resetImages();
    }

    public String[] getFormValues() {
        BooleanCell cell = (BooleanCell) getUiComponent();
        // Same layout as TextFieldBridge.prepareFormValues, with the selection state in place of
        // text: a selected box named "agree" with no alternate name yields {"agree",
        // EditorStrings.TRUE}.
        String display = getElement().getAttribute(EditorStrings.ALTERNATE_NAME);
        String[] values;
        if (display != null) values = new String[4];
        else values = new String[2];
        values[0] = getElement().getAttribute(EditorStrings.NAME);
        values[1] = (cell.isSelected()) ? EditorStrings.TRUE : EditorStrings.FALSE;
        if (display != null) {
            values[2] = display;
            values[3] = (cell.isSelected()) ? EditorStrings.TRUE : EditorStrings.FALSE;
        }
        return values;
    }
}
