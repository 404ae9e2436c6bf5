package com.obnonor.client.component.accessible;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NPopup;

/**
 * Accessible context for NPopup with the POPUP_MENU role. Its component callbacks turn show and
 * hide into accessibility events.
 */
public class AccessibleNPopup extends AccessibleNPanel implements ComponentListener {
    private NPopup popup;
    /**
     * @param c  the component
     */
    public AccessibleNPopup(NPopup c) {
        super(c);
        popup = c;
    }
    /**
     * Returns the accessibale role for this component.
     * @return the accessiblie role for this component.
     * @see javax.accessibility.AccessibleRole
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.POPUP_MENU;
    }
  
  public void componentResized(ComponentEvent e)
  {
  }
  /**
   * Invoked when this component has been moved.
   * @param e  an event object
   */
  public void componentMoved(ComponentEvent e)
  {
  }
  /**
   * Invoked when this component's hidden state changes to shown.
   * @param e  an event object
   */
  public void componentShown(ComponentEvent e)
  {
    // Visibility is announced before the active descendant, so a listener sees the popup shown
    // before any child is reported.
    firePropertyChange("AccessibleState",null, AccessibleState.VISIBLE);
    updateActiveDescendant();
  }
  /**
   * Invoked when this component's hidden state changes to hidden.
   * @param e  an event object
   */  
  public void componentHidden(ComponentEvent e)
  {
    // Hiding only fires the state change; no active-descendant event is sent.
    firePropertyChange("AccessibleState", AccessibleState.VISIBLE, null);
  }
   
  private void updateActiveDescendant()
  {
    int cnt = popup.getComponentCount();

    /**cycle children looking for a component that 
      is an activeDescendant.  If one is found, set it
      but the property is null if one is not found.*/
    
     for (int inx = 0;inx < cnt; inx++)
     {
      Component aKid = popup.getComponent(inx);
      // Only NButton children are considered, and the first active one in component order wins.
      if ((aKid!=null) && (aKid instanceof NButton))
      {
       NButton aChild = (NButton)aKid;
       if (aChild.isActiveDescendant())
       {
           firePropertyChange("AccessibleActiveDescendant", null, aChild);
           return;
       }
      }
     }
   // With no active NButton child the new value is null. The old value is always null here, so
   // listeners cannot compare against a previous descendant.
   firePropertyChange("AccessibleActiveDescendant", null, null);
  }

}
