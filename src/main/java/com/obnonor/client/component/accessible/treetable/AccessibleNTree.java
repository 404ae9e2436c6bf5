package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.accessible.AccessibleNFactory;
import com.obnonor.client.component.accessible.AccessibleNScrollPane;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableExpansionListener;
import com.obnonor.client.component.treetable.NTreeTableListener;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;

/**
 * Exposes an NTreeTable as a tree with one child, its root node; selection is not tracked.
 */
public class AccessibleNTree extends AccessibleNScrollPane
                                     implements
                                                       AccessibleSelection,
                                                       NTreeTableExpansionListener,
                                                       NTreeTableListener
{
  private NTreeTable ntree;
  
  
  public AccessibleNTree(NTreeTable component)
  {
    super(component);
    this.ntree = component;
    // Registers for expansion events so expand and collapse become accessible state changes.
    ntree.addExpansionListener(this);
  }
  
  
  
  // Implementaion of Java 2 Accessibility
  
  
  public AccessibleRole getAccessibleRole()
  {
    return AccessibleRole.TREE;
  }
  
  
  //
  // AccessibleSelection methods
  //
  
  /**
   * Get the AccessibleSelection associated with this object.  In the
   * implementation of the Java Accessibility API for this class,
   * return this object, which is responsible for implementing the
   * AccessibleSelection interface on behalf of itself.
   *
   * @return this object
   */
  public AccessibleSelection getAccessibleSelection()
  {
    return this;
  }
  
  
  /**
   * Selection is not tracked; always returns 0.
   *
   * @return 0
   */
  public int getAccessibleSelectionCount()
  {
    return 0;
  }
  
  
  /**
   * Selection is not tracked; always returns null.
   *
   * @param i the zero-based index of selected items
   * @return null
   */
  public Accessible getAccessibleSelection(int i)
  {
    if (i == 0)
    {
      return null;
    }
    else
    {
      return null;
    }
  }
  
  
  /**
   * Selection is not tracked; always returns false.
   *
   * @return false
   */
  public boolean isAccessibleChildSelected(int i)
  {
    if (i == 0)
    {
      return false;
    }
    else
    {
      return false;
    }
  }
  
  
  /**
   * Does nothing.
   *
   * @param i the zero-based index of selectable items
   */
  public void addAccessibleSelection(int i)
  {
  }
  
  
  /**
   * Does nothing.
   *
   * @param i the zero-based index of selectable items
   */
  public void removeAccessibleSelection(int i)
  {
  }
  
  
  /**
   * Does nothing.
   */
  public void clearAccessibleSelection()
  {
  }
  
  
  /**
   * Does nothing.
   */
  public void selectAllAccessibleSelection()
  {
  }
  
  
  //
  // Child management support
  //
  
  /**
   * Returns the number of accessible children in the object: 1 when
   * the tree has a root row, otherwise 0.
   *
   * @return the number of accessible children in the object
   */
  public int getAccessibleChildrenCount()
  {
    NRow row = ntree.getRootRowData();
    // The whole tree is reached through one child, the root node.
    return (row != null) ? 1 : 0;
  }
  
  
  /**
   * Returns the root tree node for index 0, otherwise null.
   *
   * @param i zero-based index of child
   * @return the nth Accessible child of the object
   */
  public Accessible getAccessibleChild(int i)
  {
    Accessible acc = null;
    
    if (i==0)
    {
      NRow row = ntree.getRootRowData();
      // A new node object is built on every call for index 0; other indices give null.
      acc = AccessibleNFactory.createAccessibleTreeNode(ntree,row,ntree);
    }
    return acc;
  }
  
  
  /**
   * Fires the active descendant change when the active row moved, then a selection change.
   */
  public void fireTreeTableSelectionChange()
  {
    NRow current = ntree.getActiveRow();
    // Compares row identity, so only a different active row object triggers an active-descendant
    // event.
    if (lastActive != current)
    {
      // The previous node is kept so listeners get both old and new values.
      Accessible oldTN = lastActiveAccessible;
      if (current != null)
        lastActiveAccessible = AccessibleNFactory.createAccessibleTreeNode(ntree,current,null);
      else
        lastActiveAccessible = null;
      lastActive = current;
      firePropertyChange(AccessibleContext.ACCESSIBLE_ACTIVE_DESCENDANT_PROPERTY,
          oldTN, lastActiveAccessible);
    }
    
    // A selection change is announced on every call, even when the active row is unchanged.
    firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY,
        false, true);
  }
  
  
  // dummy methods to satisfy interfaces
  public void onColumnsReordered(NTreeTable tree, Vector vec)
  {
  }
  
  
  public boolean onColumnSorted(NTreeTable tree, NColumn column)
  {
    return true;
  }
  
  
  // dummy methods to satisfy interfaces
  public void onCellMouseDown(MouseEvent me, NTreeTable tree, NRow row, NColumn column, Object data)
  {
  }
  
  
  public void onCellMouseUp(MouseEvent me, NTreeTable tree, NRow row, NColumn column, Object data)
  {
  }
  
  
  public void onCellClicked(MouseEvent me, NTreeTable tree, NRow row, NColumn column, Object data)
  {
  }
  
  
  public void onAfterSort(NTreeTable tree)
  {
  }
  
  
  public void onRowActivated(NTreeTable tree, NRow row, boolean fromMouse)
  {
  }
  
  
  // dummy methods to satisfy interfaces
  public void onCellActivated(NTreeTable tree, NRow row, int cellLoc, boolean inEditMode)
  {
  }
  
  
  /**
   * Not yet implemented
   */
  
  public void onColumnSelectionChanged(NTreeTable tree, boolean fromMouse)
  {
  }
  
  
  /**
   * Not yet implemented
   */
  
  public void onRowSelectionChanged(NTreeTable tree, boolean fromMouse)
  {
  }
  
  
  /**
   * Not yet implemented
   */
  
  public void onCellSelectionChanged(NTreeTable tree, boolean fromMouse)
  {
  }
  
  
  public void onCellEdited(NTreeTable nt, NRow row, NColumn col, String assignedValue)
  {
  }
  
  
  public void onCellEditStart(NTreeTable nt, NRow row, NColumn col, String originalValue, String assignedValue)
  {
  }
  
  
  public void onCellEditComplete(NTreeTable nt, NRow row, NColumn col, String originalValue, String assignedValue, boolean cancelled)
  {
  }
  
  
  
  /**
   * Active row and node from the last fireTreeTableSelectionChange call; null before the first.
   */
  NRow lastActive = null;
  Accessible lastActiveAccessible = null;
  
  
  public void onExpand(NTreeTable source, NRow row)
  {
    Accessible accRow = AccessibleNFactory.createAccessibleTreeNode(ntree,row,null);
    // The new value is a whole PropertyChangeEvent whose source is the affected node, so listeners
    // can tell which row expanded.
    firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
        null,
        new PropertyChangeEvent(accRow,
        AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
        AccessibleState.COLLAPSED,
        AccessibleState.EXPANDED));
  }
  
  
  public void onCollapse(NTreeTable source, NRow row)
  {
    Accessible accRow = AccessibleNFactory.createAccessibleTreeNode(ntree,row,null);
    // Same event shape as onExpand, with the states reversed.
    firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
        null,
        new PropertyChangeEvent(accRow,
        AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
        AccessibleState.EXPANDED,
        AccessibleState.COLLAPSED));
  }
  
  
  public void onFirstExpand(NTreeTable source, NRow row)
  {
  }
  
  
  public void fireVisibleDataPropertyChange()
  {
    firePropertyChange(AccessibleContext.ACCESSIBLE_VISIBLE_DATA_PROPERTY,
        false, true);
  }
  
  
  public void firePropertyChange(String propertyName, Object oldvalue,
      Object newvalue)
  {
    if (newvalue instanceof AccessibleTreeNode)
    {
    }
    super.firePropertyChange(propertyName, oldvalue, newvalue);
  }
  
  
  public void activeFocusGained(NFocusEvent nfe)
  {
    InputEvent ie = nfe.getRootCause();
    boolean isScrollBarMouseEvent = isScrollBarMouseEvent(ie);
    
    // Focus reached by keyboard or by the scroll bars is moved onto the tree itself.
    if (ie instanceof KeyEvent || isScrollBarMouseEvent)
    {
      ntree.requestFocusInWindow();
      System.out.println(this+"activeFocusGained()");
    }
    
  }
  
  
  protected boolean isScrollBarMouseEvent(InputEvent ie)
  {
    boolean rc = false;
    
    if (ie instanceof MouseEvent)
    {
      Component comp = (Component) ie.getSource();
      NTreeTable table = ntree;
      NScrollbar hscrollbar = table.getHorizontalScrollBar();
      NScrollbar vscrollbar = table.getVerticalScrollBar();
      if ((hscrollbar.isAncestorOf(comp)) || (vscrollbar.isAncestorOf(comp)))
        rc = true;
    }
    return rc;
  }
  

}
