/*
 * Describes one tab of an NTabbedPane to assistive technology as a page tab, whose only possible
 * child is the tab's content view. The constructor makes the pane the tab's accessible parent and
 * the tab the view's accessible parent. It also listens to the tab's item events, so selection
 * changes are fired as state, selection and name property changes. State, index and key binding
 * are read live from the pane and the tab on each call.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NTabbedPane;

import java.awt.Component;
import java.awt.event.ComponentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleExtendedComponent;
import javax.accessibility.AccessibleKeyBinding;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

/**
 * <P>Support for ADA - the class to provide accessibility for
 * {@link com.obnonor.client.component.NTabbedPane.NTab NTab}
 * Implements AccessibleExtendedComponent and ItemListener interfaces.
 */
public class AccessibleNTab extends AccessibleNPanel implements ItemListener,AccessibleExtendedComponent
{
    /**
     * Taken from the tab at construction; the state set and index lookups query it.
     */
    private NTabbedPane  _tabbedPane;
    private NTabbedPane.NTab ntab;
    /**
     * The name reported at the previous selection, sent as the old value of the next name change;
     * it is null until the first selection.
     */
    private String lastSelectedName;


    public AccessibleNTab(NTabbedPane.NTab ntab)
    {
	super(ntab);
        
        this.ntab = ntab;
        _tabbedPane = ntab.getTabbedPane();
        ntab.addItemListener(this);
	setAccessibleParent(_tabbedPane);

	// Set the accessible parent for the content Component.
	Component comp = ntab.getView();
       
	if (comp != null)
	{
	    if (comp instanceof Accessible)
	    {
		AccessibleContext ac = ((Accessible)comp).getAccessibleContext();
		if (ac != null)
		{
		    ac.setAccessibleParent(ntab);
                    // For an NPanel view, its accessible context is removed as a component
                    // listener. The cast needs that context to be a ComponentListener; otherwise a
                    // ClassCastException is thrown.
                    if (comp instanceof NPanel) {
                        ((NPanel)comp).removeComponentListener((ComponentListener) ac);
                    }
		}
	    }
	}
    }

    public AccessibleRole getAccessibleRole() {
	return AccessibleRole.PAGE_TAB;
    }

    public String getAccessibleName()
    {
        if (accessibleName != null) {
            return accessibleName;
        }
        else {
            return ntab.getText();
        }
    }
  
    public AccessibleStateSet getAccessibleStateSet() {
	// Starts from the parent's state set rather than a set of this tab's own, then adds
	// SELECTABLE, and adds SELECTED only while this tab is the pane's selected tab.
	AccessibleStateSet states = getAccessibleParent().getAccessibleContext().getAccessibleStateSet();
	states.add(AccessibleState.SELECTABLE);
	if ((_tabbedPane != null) && (ntab.equals(_tabbedPane.getSelectedTab())))
	{
	    states.add(AccessibleState.SELECTED);	    
	}
	return states;
    }
 
    public int getAccessibleIndexInParent() {
	// A linear search by identity, run under the pane's tree lock. For example, the third tab in
	// the list returns 2, and a tab that is absent, or a null tab list, gives -1.
	synchronized (_tabbedPane.getTreeLock())
	    {
	        NTabbedPane.NTab tab = null;
		Vector tabVector = _tabbedPane.getTabs();
		
                if (tabVector != null)
		{
		    tab = null;
		    int size = tabVector.size();
		    for (int i=0; i<size; i++)
		    {
			tab = (NTabbedPane.NTab) tabVector.elementAt(i);
			if ((tab != null) && (ntab == tab))	
			{			
			    return (i);
			}
		    }
		}
		return -1;
	    }
    }
  
    /*
     * The implementation of this method assumes
     * that the number of accessible children is 0 or 1.
     */ 
    public int getAccessibleChildrenCount()
    {
	// The count is 1 only when a view exists and is Accessible; otherwise it is 0.
	Component comp = ntab.getView();
       
	if (comp != null)
	{
	    if (comp instanceof Accessible)
	    {
		return (1);		
	    }	    
	}
	else return  0;
	return 0;
    }
   
    public Accessible getAccessibleChild(int i)
    {
	// The index i is ignored, and the view is returned for any i when it is Accessible.
	Component comp = ntab.getView();
       
	if (comp != null)
	{
	    if (comp instanceof Accessible)
	    {
		return (Accessible)comp; 
	    }	    
	}
	return null;
    }

    public void itemStateChanged(ItemEvent e)
    {
        if (e.getStateChange()==ItemEvent.SELECTED)
	{
	    firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.SELECTED);
	    firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY, null, e.getSource());	    
	  
	    // The name change is fired only for a non-null name, but lastSelectedName is updated even
	    // when the name is null.
	    String currName = getAccessibleName();
	    if (currName != null) {
		firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_NAME_PROPERTY,
			     lastSelectedName, currName);
	    }
	    lastSelectedName  = currName;
	}
        else
	{
            // Deselection fires only the removal of SELECTED, with no selection or name event.
            firePropertyChange(javax.accessibility.AccessibleContext.ACCESSIBLE_STATE_PROPERTY, AccessibleState.SELECTED, null);
	}
 
    }
    
    public String getToolTipText()
    {
	return null;
    }
      
    public String getTitledBorderText()
    {
	return null;
    }
  
    public AccessibleKeyBinding getAccessibleKeyBinding()
    {
	char  keyChar = ntab.getAccessKey();
        // A '\0' access key means the tab has none, so no key binding is reported.
        return (keyChar == '\0') ? null : AccessibleNFactory.createAccessibleNTabKeyBinding(keyChar);
    }


}
