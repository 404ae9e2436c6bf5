package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NTabbedPane;
import com.obnonor.client.component.NTabbedPane.NTab;
import com.obnonor.client.component.NToggleButton;

import java.awt.Point;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;

public class AccessibleNTabbedPane extends AccessibleNPanel implements AccessibleSelection {

    private NTabbedPane _tabPane;

    public AccessibleNTabbedPane(NTabbedPane nTabPane) {
        super(nTabPane);
        _tabPane = nTabPane;
    }

    /**
     * Returns the accessible role for this object.
     * 
     * @see AccessibleRole
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.PAGE_TAB_LIST;
    }

    /**
     * Returns the number of accessible children in the object. If all of the
     * children of this object implement Accessible, than this method should return
     * the number of children of this object.
     * 
     * @return the number of accessible children in the object.
     */
    public int getAccessibleChildrenCount() {
        return _tabPane.getTabs().size();
    }

    /**
     * Returns the nth Accessible child of the object.
     * 
     * @param i zero-based index of child
     * @return the nth Accessible child of the object
     */
    public Accessible getAccessibleChild(int i) {
        return getTab(i);
    }

    /**
     * Return the Accessible child, if one exists, contained at the local
     * coordinate Point. Otherwise return the selected tab.
     */
    public Accessible getAccessibleAt(Point p) {
        int tab = tabForPoint(p);
        if (tab == -1)
            return _tabPane.getSelectedTab();
        return getAccessibleChild(tab);
    }

    /** Returns the AccessibleSelection associated with this object. */
    public AccessibleSelection getAccessibleSelection() {
        return this;
    }

    /**
     * Returns the number of Accessible children currently selected. A tabbed pane
     * always reports one selected tab.
     * 
     * @return the number of items currently selected.
     */
    public int getAccessibleSelectionCount() {
        return 1;
    }

    /**
     * Returns an Accessible representing the selected tab.
     * 
     * @param i the zero-based index in selected children
     */
    public Accessible getAccessibleSelection(int i) {
        return _tabPane.getSelectedTab();
    }

    /**
     * Determines if the current child of this object is selected.
     * <p>
     * 
     * @return the the selection state of the ith child, true if selected
     * @param i the zero-based index of the child in this Accessible object.
     * @see AccessibleContext#getAccessibleChild
     */
    public boolean isAccessibleChildSelected(int i) {
        return getTab(i) == _tabPane.getSelectedTab();
    }

    /**
     * Adds the specified Accessible child of the object to the object's selection.
     * 
     * @param i the zero-based index of the child
     * @see AccessibleContext#getAccessibleChild
     */
    public void addAccessibleSelection(int i) {
        NToggleButton tab = getTab(i);
        if (tab != null) {
            tab.setSelected(true, false);
        }
    }

    /**
     * Removes the specified Accessible child of the object from the object's
     * selection. No support in AccessibleNTabbedPane.
     * 
     * @param i the zero-based index of the child
     * @see AccessibleContext#getAccessibleChild
     */
    public void removeAccessibleSelection(int i) {
    }

    /**
     * Clears the selection in the object, so that no children in the object are
     * selected. No support in AccessibleNTabbedPane.
     */
    public void clearAccessibleSelection() {
    }

    /**
     * Causes all children to be selected. No support in AccessibleNTabbedPane.
     */
    public void selectAllAccessibleSelection() {
    }

    /**
     * Returns the index of the first non-null tab containing the point, or -1 when none does or
     * the tab list is null.
     */
    protected int tabForPoint(Point p) {
        Vector tabs = _tabPane.getTabs();
        if (tabs != null) {
            int i = 0;
            int len = tabs.size();
            while (i < len) {
                NTab t = (NTab) tabs.elementAt(i);
                if (t != null && t.contains(p)) {
                    return i;
                }
                i += 1;
            }
        }
        return -1;
    }

    /**
     * Returns null for a null tab list or an index outside 0 to size minus 1 instead of throwing.
     */
    protected NTab getTab(int i) {
        NTab tab = null;
        Vector tabs = _tabPane.getTabs();
        if (tabs != null) {
            int len = tabs.size();
            if (i >= 0 && i < len) {
                tab = (NTab) tabs.elementAt(i);
            }
        }

        return tab;
    }
}
