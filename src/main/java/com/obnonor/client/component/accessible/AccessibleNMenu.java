/*
 * Exposes a menu component to assistive technology as a menu with a 0-to-1 value and single-item
 * selection. The checked state, the value and the selection count all come from bit 0x40 of the
 * menu's style state, and PRESSED comes from the mouse-down style bit. Children are the popup
 * menu's button items, each wrapped on demand with the menu as its accessible parent. As a
 * registered state listener, it turns changes of that same bit into accessible property-change
 * events, using the selected field so events fire only when the bit flips.
 */
package com.obnonor.client.component.accessible;

import java.awt.Component;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleValue;

import com.obnonor.client.component.ComponentStateListener;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMenu;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.stylesheet.Style;

public class AccessibleNMenu extends AccessibleNButton implements AccessibleSelection, AccessibleValue, ComponentStateListener
{
   // VARIABLES
   private NMenu menu;
   /**
    * Changed only in stateChanged; it starts false even if the menu is already checked when this
    * context is built.
    */
   private boolean selected = false;  // hold selected state so we don't call firePropertyChange every time we get a select


   // CONSTRUCTOR
   public AccessibleNMenu (NMenu menu)
   {
      super (menu);
      // The menu is kept for popup lookups and style-state reads, and this object is then
      // registered for state callbacks from it.
      this.menu = menu;
      ((NPanel) this.menu).addComponentStateListener(this);
   }

   // ACCESSIBLE METHODS
   public AccessibleRole getAccessibleRole()
   {
      return AccessibleRole.MENU;
   }
   public AccessibleStateSet getAccessibleStateSet ()
   {
      // Builds on the inherited state set, adding PRESSED when the mouse-down style bit is set and
      // CHECKED when bit 0x40 is set.
      AccessibleStateSet warehouseStates = super.getAccessibleStateSet ();
      
      if (isPressed())
         warehouseStates.add (AccessibleState.PRESSED);
      if (isChecked())
         warehouseStates.add (AccessibleState.CHECKED);

      // OPAQUE and MULTI_LINE are removed after the additions, so the menu never reports them,
      // whatever the parent set contained.
      warehouseStates.remove (AccessibleState.OPAQUE);
      warehouseStates.remove (AccessibleState.MULTI_LINE);
      
      return warehouseStates;
   }
   public int getAccessibleChildrenCount ()
   {
      int count = 0;
	  // Children are exposed only when the menu has a popup menu; otherwise the count is 0.
	  if (!menu.hasPopupMenu())
	     return 0;

      // Even when hasPopupMenu is true, a null popup leaves the count at 0.
      NPopupMenu popup = menu.getPopupMenu();
      if (popup != null)
         count = popup.getComponentCount ();

      return count;
   }
   public Accessible getAccessibleChild (int i)
   {
	  if (!menu.hasPopupMenu())
	     return null;

      NPopupMenu popup = menu.getPopupMenu();
      if (popup != null)
      {
         // i is expected to lie within 0 to getAccessibleChildrenCount() minus one.
         Component child = popup.getComponent (i);
         if (child instanceof NButton)
         {
            // Only NButton items are wrapped. Other popup children, such as separators, yield null. A
            // new wrapper is built on every call.
            JMenuItemAccessibleWrapper wrap = new JMenuItemAccessibleWrapper ((NButton) child);
            if (wrap != null)
            {
               AccessibleContext ac = wrap.getAccessibleContext();
               // Setting the menu as parent lets a tool that walks upward from an item reach this
               // menu.
               if (ac != null)
                  ac.setAccessibleParent (menu);
               return wrap;
            }
         }
      }
      return null;
   }
   public AccessibleSelection getAccessibleSelection ()
   {
      return this;
   }
   
   // ACCESSIBLESELECTION METHODS
   public int getAccessibleSelectionCount ()
   {
      // At most one selection is reported: 1 when bit 0x40 of the style state is set, else 0,
      // whatever the popup holds.
      int count = 0;

      if (isChecked())
         count = 1;

      return count;
   }
   /**
    * Unlike getAccessibleChildrenCount, this skips the hasPopupMenu check and only guards against
    * a null popup.
    */
   protected int getItemCount()
   {
      int count = 0;

      NPopupMenu popup = menu.getPopupMenu();
      if (popup!=null)
         count = popup.getComponentCount();

      return count;
   }
   protected int getSelectedItemIndex()
   {
      int ndx = -1;
      
      // Returns -1 unless the menu has a popup menu, else the index of the popup's highlighted item.
      if (menu.hasPopupMenu())
         ndx = menu.getPopupMenu().getHighlightedIndex();
      
      return ndx;
   }
   public Accessible getAccessibleSelection (int i)
   {
   	int itemCount = getItemCount();
   	if (i < 0 || i >= itemCount)
   		return null;

      return null;
			 
   }
   public boolean isAccessibleChildSelected (int i)
   {
      // True only for the popup's highlighted index; with no popup the index is -1, so every i
      // other than -1 gives false.
      return getSelectedItemIndex()==i;
   }

   // since we only have one selected item at a time, not handling these methods
   public void addAccessibleSelection (int i) {}
   public void removeAccessibleSelection (int i) {}
   public void clearAccessibleSelection () {}
   public void selectAllAccessibleSelection() {}
   
   // STATE LISTENER METHODS
   public void stateChanged (NPanel component, int flags)
   {
      // This is the same bit that isChecked reads from the style state. Because of the selected
      // field, two calls in a row with the bit set fire one batch of events, not two.
      if ((flags & 0x40) != 0)
      {
         if (!selected)
         {
            selected = true;
            // The batch announces SELECTED, a value change from 0 to 1, visible data, CHECKED and
            // then FOCUSED, in that order.
            firePropertyChange (ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.SELECTED);             
            firePropertyChange (ACCESSIBLE_VALUE_PROPERTY, new Integer(0), new Integer(1));             
            firePropertyChange(ACCESSIBLE_VISIBLE_DATA_PROPERTY, false, true); 
            firePropertyChange (ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.CHECKED);

            firePropertyChange (ACCESSIBLE_STATE_PROPERTY, null, AccessibleState.FOCUSED);
         }
      }
      else if (selected)
      {
         // The clearing path mirrors the set path, but no FOCUSED removal is fired, and visible
         // data is still reported as false to true.
         selected = false;
         firePropertyChange (ACCESSIBLE_STATE_PROPERTY, AccessibleState.SELECTED, null);             
         firePropertyChange (ACCESSIBLE_VALUE_PROPERTY, new Integer(1), new Integer(0));             
         firePropertyChange(ACCESSIBLE_VISIBLE_DATA_PROPERTY, false, true); 
         firePropertyChange (ACCESSIBLE_STATE_PROPERTY, AccessibleState.CHECKED, null);
      }
   }

   // OTHER PRIVATE METHODS
   private boolean isPressed()
   {
       // The STYLE_MOUSEDOWN bit in the menu's style state drives the PRESSED state.
       int styles = ((NPanel) this.menu).getStyleState();
       boolean bool = false;
       if ((styles & Style.STYLE_MOUSEDOWN) != 0)
          bool = true;
          
       return bool;
   }
   private boolean isChecked()
   {
       int styles = ((NPanel) this.menu).getStyleState();
       boolean bool = false;
       if ((styles & 0x40) != 0)
          bool = true;
          
       return bool;
   }

// ACCESSIBLEVALUE METHODS
   public AccessibleValue getAccessibleValue ()
   {
      return this;
   }
   public Number getCurrentAccessibleValue ()
   {
      // The value mirrors isChecked: 1 when bit 0x40 is set and 0 otherwise, within the 0 to 1
      // range given by the minimum and maximum methods.
      if (isChecked())
         return new Integer (1);
      else
         return new Integer (0);
   }

   public boolean setCurrentAccessibleValue (Number n)
   {
      // Null returns false. Any other number selects the menu unless its intValue is 0, so 0.7
      // truncates to 0 and deselects, while 5 or -1 selects.
      if (n == null)
         return false;
      else if (n.intValue() == 0)
         ((NPanel) menu).setSelectedState (false);
      else
         ((NPanel) menu).setSelectedState (true);
      return true;
   }
   public Number getMinimumAccessibleValue ()
   {
      return new Integer (0);
   }
   public Number getMaximumAccessibleValue ()
   {
      return new Integer (1);
   }      
}
