package unnamed;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

/**
 * An item with display properties, a selection state and a parent
 * TreeTable. Changes of the selection state are reported to the
 * registered property change listeners.
 */

public class StyledObject {

   /**
    * The tool tip text displayed over the object
    */
   private String tooltip;

   /**
    * The parent tree table holding the tree object
    */
   private TreeTable parent = null;

   /**
    * Is the styled object selected?
    */
   private boolean selected = false;

   /**
    * Is the object enabled?
    */
   private boolean enabled = false;

   /**
    * Is the tree object visible at this time?
    */
   private boolean visible = false;

   /**
    * The name or tag assigned to the tree object
    */
   private String name;

   /**
    * The object value associated with the tree object
    */
   private Object value;

   /**
    * The row position in the tree table
    */
   private int rowIndex = -1;

   /**
    * The column position in the tree table
    */
   private int colIndex = -1;

   /**
    * The left inset or indentation value for this object
    */
   private int leftInset = -1;

   /**
    * The top inset or indentation value for this object
    */
   private int topInset = -1;

   /**
    * The color of the text
    */
   private Color color;

   /**
    * The change support object management
    */
   private PropertyChangeSupport changeSupport;

   /**
    * Fallback lock used only while the object has no parent.
    */
   private final Object lock = new Object();

   /**
    * The element editor for this object
    */
   private ElementEditor listener;
   private ElementEditor secondaryListener;

   public StyledObject() {
      changeSupport = new PropertyChangeSupport(this);
   }

   /**
    * Adds a property change listener
    *
    *@param listener The property change listener
    */
   public void addListener(PropertyChangeListener listener) {
      changeSupport.addPropertyChangeListener(listener);
   }

   /**
    * Removes a property change listener
    *
    *@param listener The property change listener to remove
    */
   public void removeListener(PropertyChangeListener listener) {
      changeSupport.removePropertyChangeListener(listener);
   }

   /**
    * Fires a property change event
    * @param property The property to fire the value on
    * @param oldValue The old value
    * @param newValue The new value
    */
   public void fireChange(String property, Object oldValue, Object newValue) {
      changeSupport.firePropertyChange(property, oldValue, newValue);
   }

   public void markDirty() {}

   public void fireUpdate() {}

   /**
    * Get the AWT tree lock of the parent, or an own lock when there is no parent
    */
   public Object getTreeLock() {
      Component parent = getParent();
      if (parent != null) {
         // This assumes the TreeTable parent is an AWT Component, since its tree lock is used.
         return parent.getTreeLock();
      }
      return lock;
   }

   /**
    * Update the enabled state of the tree object
    * @param isEnabled The enabled state of the tree object
    */
   public void setEnabled(boolean isEnabled) {
      this.enabled = isEnabled;
   }

   /**
    * Determine the enabled state of the tree object
    * @return The enabled state of the tree object
    */
   public boolean isEnabled() {
      return this.enabled;
   }

   /**
    * Update the visible state of the tree object
    * @param isVisible The visible state of the tree object
    */
   public void setVisible(boolean isVisible) {
      this.visible = isVisible;
   }

   /**
    * Determine the visible state of the tree object
    * @return boolean True if the object is visible
    */
   public boolean isVisible() {
      return this.visible;
   }

   /**
    * Update the current color of the tree object
    * @param c The current color of the object
    */
   public void setColor(Color c) {
      this.color = c;
      // Color and value changes skip markDirty; position and name changes call both hooks.
      fireUpdate();
   }

   /**
    * Get the current color of the object
    * @return Color The current color of the object
    */
   public Color getColor() {
      return this.color;
   }

   /**
    * Update the value object associated with this styled object
    * @param valueObject The value object associated with this styled object
    */
   public void setValue(Object valueObject) {
      this.value = valueObject;
      fireUpdate();
   }

   /**
    * Get the object associated with this styled object
    * @return The value object associated with this styled object
    */
   public Object getValue() {
      return this.value;
   }

   /**
    * Update the name associated with this styled object
    * @param name The styled objec name
    */
   public void setName(String name) {
      this.name = name;
      markDirty();
      fireUpdate();
   }

   /**
    * Get the styled object name
    * @return The styled object name
    */
   public String getName() {
      return this.name;
   }

   /**
    * Update the styled row position of the this styled object
    * @param row The row position of the this styled object
    */
   public void setRowIndex(int row) {
      this.rowIndex = row;
      markDirty();
      fireUpdate();
   }

   /**
    * Get the object's row position
    * @return The row position of this styled object
    */
   public int getRowIndex() {
      return this.rowIndex;
   }

   /**
    * Set the top inset position of this object
    * @param topPosition The top inset position of this object
    */
   public void setTopInset(int topPosition) {
      this.topInset = topPosition;
      markDirty();
      fireUpdate();
   }

   /**
    * Get the top inset position of this object
    * @return The top inset position of this object
    */
   public int getTopInset() {
      return this.topInset;
   }

   /**
    * Update the left inset of this styled tree object
    * (i.e., the visual indentation level).
    */
   public void setLeftInset(int leftPosition) {
      this.leftInset = leftPosition;
      markDirty();
      fireUpdate();
   }

   /**
    * Get the left inset of this styled tree object
    * @return The left inset of this styled tree object
    */
   public int getLeftInset() {
      return this.leftInset;
   }

   /**
    * Set the styled object's column index
    *
    * @param colPosition The new column position
    */
   public void setColIndex(int colPosition) {
      this.colIndex = colPosition;
      markDirty();
      fireUpdate();
   }

   /**
    * Get the column position of the styled object
    *
    * @return The column position of the styled object
    */
   public int getColIndex() {
      return this.colIndex;
   }

   /**
    * Update the selected state of the object
    * @param isSelectedState Update the selected state of the object
    */
   public boolean setSelected(boolean isSelectedState) {
      return applySelection(isSelectedState, false);
   }

   /**
    * acceptAnyNumber is passed to the parent when selecting, which may refuse the selection.
    */
   public boolean applySelection(boolean isSelectedState,
                                 boolean acceptAnyNumber) {
      if (this.selected == isSelectedState) {
         // No change means no parent call and no event.
         return isSelectedState;
      }
      boolean wasSelected = selected;
      TreeTable parent = getParent();
      if (parent == null) {
         selected = isSelectedState;
      } else if (!isSelectedState) {
         parent.deselectItem(this);
         selected = false;
      } else {
         // The parent decides the final state, so a request to select can leave the object
         // unselected.
         selected = parent.selectItem(this, acceptAnyNumber);
      }
      if (wasSelected != selected) {
         // The event fires only on a real change, carrying old and new states as Boolean.
         fireChange("selected", new Boolean(wasSelected), new Boolean(selected));
      }
      return selected;
   }

   public void setListener(ElementEditor l) {
      listener = l;
   }

   public ElementEditor getListener() {
      return listener;
   }

   public void setSecondaryListener(ElementEditor l) {
      secondaryListener = l;
   }

   public void setTooltip(String t) {
      tooltip = t;
   }

   public boolean isSelected() {
      return selected;
   }

   /**
    * Get the parent container of this styled object
    * @return The parent container of this styled object
    */
   public TreeTable getParent() {
      return parent;
   }

   /**
    * Set the parent of this styled object
    * @param parentObject The new parent tree table
    */
   void setParent(TreeTable parentObject) {
      // Editors are attached when a non-null parent is set; clearing the parent leaves them
      // attached.
      parent = parentObject;
      if (parent != null) {
         if (listener != null) {
            listener.attachTo(parent);
         }
         if (secondaryListener != null) {
            secondaryListener.attachTo(parent);
         }
      }
   }
}
