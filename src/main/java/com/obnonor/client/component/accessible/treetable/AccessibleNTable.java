/*
 * Exposes an NTreeTable to the Java Accessibility API as a flat grid. Its rows are the direct
 * children of the table's root row, and its cells are numbered row-major as r * columnCount + c.
 * Counts, cell text and selection are read live from the table on every call, and cell objects are
 * built on demand through AccessibleNFactory. Selection queries branch on bits of the table's
 * selection mode. Focus and table state changes are turned into accessibility property change
 * events, and the last active cell is remembered so an active-descendant event fires only when
 * that cell moves.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.ComponentStateListener;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.accessible.AccessibleNFactory;
import com.obnonor.client.component.accessible.AccessibleNScrollPane;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.client.stylesheet.Style;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleTable;

/**
 * Serves as its own AccessibleContext, AccessibleSelection and AccessibleTable. Of the listener
 * methods, only stateChanged and the focus callbacks do any work; the tree-table and
 * property-change callbacks here have empty bodies.
 */
public class AccessibleNTable extends AccessibleNScrollPane
                                     implements AccessibleSelection,
                                                AccessibleTable,
                                                NTreeTableListener,
                                                PropertyChangeListener,
                                                ComponentStateListener
{
  
  /**
   * The wrapped table. Caption, summary, descriptions, the last active cell and the last panel
   * state are the only values kept here; everything else is queried from this table.
   */
  private NTreeTable ntable;
  
  
  /**
   * Keeps a typed reference next to the superclass copy so table-specific calls need no cast.
   */
  public AccessibleNTable(NTreeTable component)
  {
    super(component);
    this.ntable = component;
  }
  
  
  
  public AccessibleStateSet getAccessibleStateSet()
  {
    return super.getAccessibleStateSet();
  }
  
  
  public AccessibleRole getAccessibleRole()
  {
    return AccessibleRole.TABLE;
  }
  
  
  //
  // AccessibleContext methods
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
  
  
  public AccessibleTable getAccessibleTable()
  {
    return this;
  }
  
  
  /**
   * Held only in this object and not taken from the table; the setter fires
   * ACCESSIBLE_TABLE_CAPTION_CHANGED with the old and new values.
   */
  private Accessible caption;
  
  
  public Accessible getAccessibleCaption()
  {
    return caption;
  }
  
  
  public void setAccessibleCaption(Accessible a)
  {
    Accessible oldCaption = caption;
    caption = a;
    firePropertyChange(AccessibleContext.ACCESSIBLE_TABLE_CAPTION_CHANGED,
        oldCaption,
        caption);
  }
  
  /**
   * Stored like the caption; its setter fires ACCESSIBLE_TABLE_SUMMARY_CHANGED.
   */
  private Accessible summary;
  
  
  public Accessible getAccessibleSummary()
  {
    return summary;
  }
  
  
  public void setAccessibleSummary(Accessible a)
  {
    Accessible oldSummary = summary;
    summary = a;
    firePropertyChange(AccessibleContext.ACCESSIBLE_TABLE_SUMMARY_CHANGED,
        oldSummary,
        summary);
  }
  
  
  /**
   * Counts only the root row's direct children, so rows nested under expanded rows are not part of
   * the grid; a null root gives 0.
   */
  public int getAccessibleRowCount()
  {
    NRow rootRow = ntable.getRootRowData();
    int rows = 0;
    if (rootRow != null)
      rows = rootRow.getChildCount();
    return rows;
  }
  
  
  public int getAccessibleColumnCount()
  {
    return ntable.getColumnCount();
    
  }
  
  
  /**
   * Row-major mapping: with 3 columns, r=2 and c=1 give index 7, and getAccessibleChild(7) maps it
   * back to row 2, column 1.
   */
  public Accessible getAccessibleAt(int r, int c)
  {
    return getAccessibleChild((r * getAccessibleColumnCount()) + c);
  }
  
  
  public Accessible getAccessibleAt(Point p)
  {
    return super.getAccessibleAt(p);
  }
  
  
  /**
   * Every cell spans exactly one row and one column, so no cell is reported as merged.
   */
  public int getAccessibleRowExtentAt(int r, int c)
  {
    return 1;
  }
  
  
  public int getAccessibleColumnExtentAt(int r, int c)
  {
    return 1;
  }
  
  
  /**
   * A new header object is built on each call from the row header viewport, with VERTICAL
   * orientation; null when the table has no row header.
   */
  public AccessibleTable getAccessibleRowHeader()
  {
    NViewport header = ntable.getRowHeader();
    
    return (header == null) ? null : AccessibleNFactory.createAccessibleTableHeader(header, XmlTokens.VERTICAL);
  }
  
  
  public void setAccessibleRowHeader(AccessibleTable a)
  {
  }
  
  
  /**
   * Same as the row header but from the column header viewport, with HORIZONTAL orientation.
   */
  public AccessibleTable getAccessibleColumnHeader()
  {
    NViewport header = ntable.getColumnHeader();
    
    return (header == null) ? null : AccessibleNFactory.createAccessibleTableHeader(header, XmlTokens.HORIZONTAL);
  }
  
  
  public void setAccessibleColumnHeader(AccessibleTable a)
  {
  }
  
  
  /**
   * Allocated on the first set, sized to the row count at that moment; until then every get
   * returns null.
   */
  private Accessible[] rowDescription;
  
  
  /**
   * The index is checked against the current row count and rejected with an
   * IllegalArgumentException whose message is the index.
   */
  public Accessible getAccessibleRowDescription(int r)
  {
    if (r < 0 || r >= getAccessibleRowCount())
    {
      throw new IllegalArgumentException(new Integer(r).toString());
    }
    if (rowDescription == null)
    {
      return null;
    }
    else
    {
      return rowDescription[r];
    }
  }
  
  
  public void setAccessibleRowDescription(int r, Accessible a)
  {
    if (r < 0 || r >= getAccessibleRowCount())
    {
      throw new IllegalArgumentException(new Integer(r).toString());
    }
    if (rowDescription == null)
    {
      int rowc = getAccessibleRowCount();
      rowDescription = new Accessible[rowc];
    }
    rowDescription[r] = a;
  }
  
  
  /**
   * Allocated on the first set, sized to the column count at that moment.
   */
  private Accessible[] columnDescription;
  
  
  public Accessible getAccessibleColumnDescription(int c)
  {
    if (c < 0 || c >= getAccessibleColumnCount())
    {
      throw new IllegalArgumentException(new Integer(c).toString());
    }
    if (columnDescription == null)
    {
      return null;
    }
    else
    {
      return columnDescription[c];
    }
  }
  
  
  public void setAccessibleColumnDescription(int c, Accessible a)
  {
    if (c < 0 || c >= getAccessibleColumnCount())
    {
      throw new IllegalArgumentException(new Integer(c).toString());
    }
    if (columnDescription == null)
    {
      int colc = getAccessibleColumnCount();
      columnDescription = new Accessible[colc];
    }
    columnDescription[c] = a;
  }
  
  
  /**
   * A cell counts as selected only when its row is in the selected-row list and its column is in
   * the selected-column list. With active row 4 and active column 2 and neither mode bit set, only
   * (4,2) matches.
   */
  public boolean isAccessibleSelected(int r, int c)
  {
    boolean result = false;
    if (isAccessibleRowSelected(r) && isAccessibleColumnSelected(c))
    {
      result = true;
    }
    return result;
  }
  
  
  /**
   * Linear scan of the list returned for the current selection mode, which is recomputed on every
   * call.
   */
  public boolean isAccessibleRowSelected(int r)
  {
    boolean result = false;
    int selectedRows[] = getSelectedAccessibleRows();
    
    //check against selected rows without mapping to bounds
    for (int i = 0; i < selectedRows.length; i++)
    {
      if (selectedRows[i] == r)
      {
        result = true;
        break;
      }
    }
    return result;
  }
  
  
  public boolean isAccessibleColumnSelected(int c)
  {
    boolean result = false;
    int selectedColumns[] = getSelectedAccessibleColumns();
    //check against selected columns without mapping to bounds
    for (int i = 0; i < selectedColumns.length; i++)
    {
      if (selectedColumns[i] == c)
      {
        result = true;
        break;
      }
    }
    
    return result;
  }
  
  
  
  /**
   * The 0x10 bit is tested before the 8 bit, so it wins when both are set. Row numbers come from
   * NRow.getIndex.
   */
  public int[] getSelectedAccessibleRows()
  {
    int[] rows = null;
    Vector selectedVector = null;
    
    int interactionMode = ntable.getSelectionMode();
    if ((interactionMode & 0x10) != 0)
    {
      selectedVector = ntable.getSelectedRows();
      rows = new int[selectedVector.size()];
      for (int i = 0; i < selectedVector.size(); i++)
        rows[i] = ((NRow) selectedVector.elementAt(i)).getIndex();
    }
    else if ((interactionMode & 8) != 0)
    {
      //TODO: needs implementation
      rows = new int[3];
      for (int i = 0; i < rows.length; i++)
        rows[i] = i;
    }
    else
    {
      // Without either bit, the active row stands in for the selection; with no active row the
      // result is an empty array, never null.
      NRow row = ntable.getActiveRow();
      if (row != null)
      {
        rows = new int[1];
        rows[0] = row.getIndex();
      }
      else
      {
        rows = new int[0];
      }
    }
    
    return rows;
  }
  
  
  /**
   * The branches are ordered as in getSelectedAccessibleRows. Under the 8 bit, each selected
   * NColumn is turned into a position with getColumnIndex.
   */
  public int[] getSelectedAccessibleColumns()
  {
    int[] columns = null;
    Vector selectedVector = null;
    
    int interactionMode = ntable.getSelectionMode();
    if ((interactionMode & 0x10) != 0)
    {
      //TODO: needs implementation
      columns = new int[3];
      for (int i = 0; i < columns.length; i++)
        columns[i] = i;
    }
    else if ((interactionMode & 8) != 0)
    {
      selectedVector = ntable.getSelectedColumns();
      columns = new int[selectedVector.size()];
      for (int i = 0; i < columns.length; i++)
      {
        NColumn col = (NColumn) selectedVector.elementAt(i);
        columns[i] = ntable.getColumnIndex(col);
      }
    }
    else
    {
      // Without either bit, the active column is used, giving one index or an empty array.
      NColumn col = ntable.getActiveColumn();
      if (col != null)
      {
        columns = new int[1];
        columns[0] = ntable.getColumnIndex(col);
      }
      else
      {
        columns = new int[0];
      }
    }
    return columns;
  }
  
  
  /**
   * Integer division gives the row: with 4 columns, index 10 is row 2. With no columns it returns
   * -1, which getAccessibleChild treats as out of range.
   */
  public int getAccessibleRowAtIndex(int i)
  {
    int colCount = getAccessibleColumnCount();
    if (colCount == 0)
      return -1;
    else
      return i / colCount;
  }
  
  
  /**
   * Remainder gives the column: with 4 columns, index 10 is column 2.
   */
  public int getAccessibleColumnAtIndex(int i)
  {
    int colCount = getAccessibleColumnCount();
    if (colCount == 0)
      return -1;
    else
      return i % colCount;
  }
  
  
  /**
   * Returns the index of the row and column, assumes a flat model.
   */
  public int getAccessibleIndexAt(int r, int c)
  {
    return (r * getAccessibleColumnCount()) + c;
  }
  
  //
  // AccessibleSelection methods
  //
  
  /**
   * How many items are selected in the table.
   */
  public int getAccessibleSelectionCount()
  {
    // Under 0x10, whole rows count: 2 selected rows × 5 columns = 10. Under 8, whole columns count
    // against the row count. Under 4, the result is 1 only when both an active row and an active
    // column exist. With none of these bits set it is 0.
    int result = 0;
    
    int interactionMode = ntable.getSelectionMode();
    
    if ((interactionMode & 0x10) != 0)
    {
      result = ntable.getSelectedRows().size() * getAccessibleColumnCount();
    }
    else if ((interactionMode & 8) != 0)
    {
      result = ntable.getSelectedColumns().size() * getAccessibleRowCount();
    }
    else if ((interactionMode & 4) != 0)
    {
      NRow row = ntable.getActiveRow();
      NColumn col = ntable.getActiveColumn();
      if (row != null && col != null)
        result = 1;
    }
    return result;
  }
  
  
  /**
   * Indices at or past the selection count give null. Under 0x10 the index walks row by row: with
   * 5 columns and selected rows [3,7], i=6 picks rs[1]=7 and column 1, which is child 36. Under 8,
   * with columns [1,4] and 5 columns, i=3 picks grid row 1 and column cs[1]=4, which is child 9.
   */
  public Accessible getAccessibleSelection(int i)
  {
    if (i >= 0 && i < getAccessibleSelectionCount())
    {
      int colCount = getAccessibleColumnCount();
      int[] rs = getSelectedAccessibleRows();
      int[] cs = getSelectedAccessibleColumns();
      
      int interactionMode = ntable.getSelectionMode();
      if ((interactionMode & 0x10) != 0)
      {
        return getAccessibleChild(
            rs[i / colCount] * colCount + i % colCount);
      }
      else if ((interactionMode & 8) != 0)
      {
        return getAccessibleChild(
            ((i / cs.length) * colCount) + cs[i % cs.length]);
      }
      else if ((interactionMode & 4) != 0)
      {
        return getAccessibleChild(
            rs[i / colCount] * colCount + cs[i % colCount]);
      }
      return null;
    }
    else
    {
      return null;
    }
  }
  
  
  /**
   * Splits the flat index into row and column, then applies the both-row-and-column test.
   */
  public boolean isAccessibleChildSelected(int i)
  {
    int c = getAccessibleColumnAtIndex(i);
    int r = getAccessibleRowAtIndex(i);
    return isAccessibleSelected(r, c);
  }
  
  
  /**
   * The flat index is resolved to a root-row child and a column and passed to the table's own cell
   * selection. This needs a non-null root row.
   */
  public void addAccessibleSelection(int i)
  {  //i -> rc
    int c = getAccessibleColumnAtIndex(i);
    int r = getAccessibleRowAtIndex(i);
    NRow row = ntable.getRootRowData().getChild(r);
    NColumn col = ntable.getColumn(c);
    
    ntable.addSelectedCell(row, col, true);
  }
  
  
  public void removeAccessibleSelection(int i)
  {  //i -> rc
    int c = getAccessibleColumnAtIndex(i);
    int r = getAccessibleRowAtIndex(i);
    NRow row = ntable.getRootRowData().getChild(r);
    NColumn col = ntable.getColumn(c);
    
    ntable.removeSelectedCell(row, col, true);
  }
  
  
  public void clearAccessibleSelection()
  {
    // Delegates to the table, clearing its selected cells.
    ntable.clearSelectedCells();
  }
  
  
  /**
   * Selects from the first to the last child of the root row as one range; nothing happens when
   * there is no root row.
   */
  public void selectAllAccessibleSelection()
  {
    NRow rootRow = ntable.getRootRowData();
    if (rootRow != null)
    {
      NRow firstRow = rootRow.getChild(0);
      NRow lastRow = rootRow.getChild(rootRow.getChildCount() - 1);
      ntable.selectRowRange(firstRow, lastRow);
    }
  }
  
  
  //
  // Child management support
  //
  
  /**
   * Returns the number of accessible children in the object.
   *
   * @return the number of accessible children in the object
   */
  public int getAccessibleChildrenCount()
  {
    // Rows × columns, matching the row-major index used by getAccessibleChild and getAccessibleAt.
    return (getAccessibleRowCount() * getAccessibleColumnCount());
  }
  
  
  /**
   * Returns the nth accessible child of the object.
   *
   * @param i zero-based index of child
   * @return the nth Accessible child of the object
   */
  public Accessible getAccessibleChild(int i)
  {
    
    Accessible accc = null;
    
    int c = getAccessibleColumnAtIndex(i);
    int r = getAccessibleRowAtIndex(i);
    
    // A negative row or column, which happens whenever the column count is 0, yields null.
    if ((c < 0) || (r < 0))
      return (Accessible) null;
    
    NRow rowData = ntable.getRootRowData();
    if (rowData != null && rowData.getChildCount() > 0)
    {
      NRow row = rowData.getChild(r);
      NColumn col = ntable.getColumn(c);
      String ass = ntable.getCellText(row, col);
      int cellIndex = getAccessibleIndexAt(r, c);
      // A new cell object is built on every call and carries the cell text and its flat index;
      // callers should not rely on getting the same object twice.
      accc = AccessibleNFactory.createAccessibleTableCell(row, col, cellIndex, ass, ntable);
    }
    else
    {
      accc = null;
    }
    
    return accc;
  }
  
  
  /**
   * Fires selection changes and, when the active cell moved, the new active descendant.
   */
  public void fireTreeTableSelectionChange()
  {
    int row = -1;
    int column = -1;
    
    // The active cell is read before any event fires, so the active-descendant event describes the
    // cell that is current at the time of this call.
    row = ntable.getActiveRowIndex();
    column = ntable.getActiveColumnIndex();
    
    // The selection event fires on every call, whether or not the active cell moved.
    firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY,
        false,
        true);
    
    // The remembered row and column start at 0, so if the first call finds the active cell at
    // (0,0), no active-descendant event fires.
    if (row != lastSelectedRow || column != lastSelectedColumn)
    {
      firePropertyChange(AccessibleContext.ACCESSIBLE_ACTIVE_DESCENDANT_PROPERTY,
          null,
          getAccessibleAt(row, column));
      
      // The position is remembered only after the event, so the next call compares against the
      // cell just announced.
      lastSelectedRow = row;
      lastSelectedColumn = column;
      
      firePropertyChange(AccessibleContext.ACCESSIBLE_SELECTION_PROPERTY, false, true);
    }
    
  }
  
  
  /**
   * The last announced active cell; the ints default to 0.
   */
  int lastSelectedRow;
  int lastSelectedColumn;
  
  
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
  
  
  public void onColumnsReordered(NTreeTable tree, Vector vec)
  {
  }
  
  
  public boolean onColumnSorted(NTreeTable tree, NColumn column)
  {
    return true;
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
  public void onColumnSelectionChanged(NTreeTable table, boolean fromMouse)
  {
  }
  
  
  /**
   * Not yet implemented
   */
  public void onRowSelectionChanged(NTreeTable table, boolean fromMouse)
  {
  }
  
  
  /**
   * Not yet implemented
   */
  public void onCellSelectionChanged(NTreeTable tree, boolean fromMouse)
  {
  }
  
  
  public void onCellEdited(NTreeTable table, NRow row, NColumn column, String editedValue)
  {
  }
  
  
  public void onCellEditStart(NTreeTable nt, NRow row, NColumn col, String originalValue, String assignedValue)
  {
  }
  
  
  public void onCellEditComplete(NTreeTable nt, NRow row, NColumn col, String originalValue, String assignedValue, boolean cancelled)
  {
  }
  
  
  // dummy methods to satisfy interfaces
  public void propertyChange(PropertyChangeEvent propChg)
  {
  }
  
  
  /**
   * The last panel state seen by stateChanged; starts at 0.
   */
  int oldState;
  
  
  /**
   * An event fires only when the state differs from the previous one. Any change in state bits
   * fires again, as FOCUSED gained if the focus bit is set and as FOCUSED lost otherwise.
   */
  public void stateChanged(NPanel panel, int state)
  {
    if (oldState != state)
    {
      if ((state & Style.STYLE_FOCUSED) != 0)
      {
        firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
            null,
            AccessibleState.FOCUSED);
        
      }
      else
      {
        firePropertyChange(AccessibleContext.ACCESSIBLE_STATE_PROPERTY,
            AccessibleState.FOCUSED,
            null);
      }
      
      oldState = state;
    }
  }
  
  
  /**
   * Focus is moved into the table only when the root cause is a key event or a mouse event inside
   * one of the scroll bars; other mouse events leave focus alone.
   */
  public void activeFocusGained(NFocusEvent nfe)
  {
    InputEvent ie = nfe.getRootCause();
    boolean isScrollBarMouseEvent = isScrollBarMouseEvent(ie);
    
    if (ie instanceof KeyEvent || isScrollBarMouseEvent)
    {
      ntable.requestFocusInWindow();
    }
    
  }
  
  
  public void activeFocusLost(NFocusEvent nfe)
  {
  }
  
  
  /**
   * Anything other than a MouseEvent gives false. For a mouse event, its source is cast to
   * Component and checked as a descendant of the horizontal or vertical scroll bar.
   */
  protected boolean isScrollBarMouseEvent(InputEvent ie)
  {
    boolean rc = false;
    
    if (ie instanceof MouseEvent)
    {
      Component comp = (Component) ie.getSource();
      NTreeTable table = ntable;
      NScrollbar hscrollbar = table.getHorizontalScrollBar();
      NScrollbar vscrollbar = table.getVerticalScrollBar();
      if ((hscrollbar.isAncestorOf(comp)) || (vscrollbar.isAncestorOf(comp)))
        rc = true;
    }
    return rc;
  }
  
  
  /**
   * When gained is true, a FOCUS_GAINED event is dispatched through the current
   * KeyboardFocusManager, and then the table's own focus listeners are notified. When false,
   * nothing happens.
   */
  public void fireFocusStateChange(boolean gained)
  {
    if (gained)
    {
      
      FocusEvent fe = new FocusEvent(ntable, FocusEvent.FOCUS_GAINED);
      KeyboardFocusManager currentManager
          = KeyboardFocusManager.getCurrentKeyboardFocusManager();
      currentManager.dispatchEvent(fe);
      ntable.notifyFocusListeners(fe);
    }
    
  }
}
