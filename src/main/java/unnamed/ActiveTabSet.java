/*
 * Keeps an ordered set of ToggleButton tabs and records at most one of them as active. addTab
 * first detaches a tab from any earlier group. setActive deselects the old tab before selecting
 * the new one. The previous and next lookups follow insertion order.
 */
package unnamed;

import java.util.Vector;

public class ActiveTabSet
{
    private Vector tabs = new Vector();
    private ToggleButton active = null;

    public void setActive(ToggleButton tab, boolean fire)
    {
        if (active != null)
        {
            // The field is cleared before the old tab is deselected, so anything that deselection
            // triggers sees no active tab.
            ToggleButton a = active;
            active = null;
            a.applySelected(false,fire);
        }
        active = tab;
        active.applySelected(true,fire);
    }

    public void addTab(ToggleButton tab)
    {
        if (tab.getGroup() != null)
            tab.getGroup().removeTab(tab);
        tab.setGroup(this);
        tabs.addElement(tab);
        // A tab that arrives already selected becomes the active one, and the previous active tab
        // is deselected without firing.
        if (tab.isSelected())
        {
            if (active != null)
                active.applySelected(false,false);
            active = tab;
        }
    }

    public void removeTab(ToggleButton tab)
    {
        tabs.removeElement(tab);
        tab.setGroup(null);
        if (active == tab)
            active = null;
    }

    public ToggleButton getActive()
    {
        return active;
    }

    ToggleButton getPreviousTab(ToggleButton tab)
    {
        int idx = tabs.indexOf(tab);
        if (idx > 0)
            return (ToggleButton)tabs.elementAt(idx-1);
        return null;
    }

    ToggleButton getNextTab(ToggleButton tab)
    {
        int idx = tabs.indexOf(tab);
        if (idx < tabs.size()-1)
            return (ToggleButton)tabs.elementAt(idx+1);
        return null;
    }

    public boolean isEmpty() {
        return tabs.size() == 0;
    }

}
