package com.obnonor.client.component.treetable;

import java.util.Vector;

/**
 * Callbacks from an NTreeTable for column order, sorting, activation, selection and cell edits.
 */
public interface NTreeTableListener	{
	
		/**
		 * Called when the user has moved a column in the table.
		 * Called for any column reset as well.  The parameter is
		 * a Vector of NColumn items.
		 */
	
	public void onColumnsReordered(NTreeTable table, Vector newColumns);
	
		/**
		 * Called when the user has attempted to resort a column.  Return
		 * true to do the sort
		 */
	
	public boolean onColumnSorted(NTreeTable table, NColumn column);
	
		/**
		 * Called after the onColumnSorted has been called and the
		 * sort takes place (assuming onColumnSorted didn't return
		 * false).  Notifies the list that it should scroll
		 * its list to the selected item(s).
		 */
	
	public void onAfterSort(NTreeTable table);
	
		/**
		 * Called when an item in the table has selected.
		 * In multiselect environments, onRowActivated will be called
		 * for every row selected.  To test, call 
		 * <code>isSelected</code> on <code>item</code> and test
		 * to see if it is true or false.  (When a row is
		 * the last one selected in a series, <code>isSelected</code>
		 * yields false, when it just does a plain click, it yields
		 * true.) 
		 * 
		 * @param table The table the row was selected in.
		 * @param item The row being selected.
		 */
	
	public void onRowActivated(NTreeTable table, NRow item, boolean shiftKeyDown);
	
	/**
	 * Cell-level counterpart of onRowActivated; column identifies the cell within the row.
	 */
	public void onCellActivated(NTreeTable table, NRow item, int column, boolean shiftKeyDown);
	
		/**
		 * Called when a column or group of columns
		 * has been selected/unselected in the list.
		 */
	
	public void onColumnSelectionChanged(NTreeTable table, boolean shiftKeyDown);
	
		/**
		 * Called when a row or group of rows
		 * has been selected/unselected in the list.  This is
		 * called at the end of a new "select stream" (a
		 * stream of select messages composing a multi-select operation)  This
		 * is not always called after a row is selected; for example, it will not
		 * be called when a row is deselected.
		 */
	
	public void onRowSelectionChanged(NTreeTable table, boolean shiftKeyDown);
	
		/**
		 * Called when a cell or group of cells
		 * has been selected/unselected in the table.  This is
		 * called at the end of a new "select stream" (a
		 * stream of select messages composing a multi-select operation). This
		 * is not always called after a row is selected; for example, it will not
		 * be called when a row is deselected.
		 */
	
	public void onCellSelectionChanged(NTreeTable table, boolean shiftKeyDown);
	
		/**
		 * Called after a particular cell has been edited.
		 */
	
	public void onCellEdited(NTreeTable table, NRow row, NColumn col, String text);
	
	
	/** Mouse events on a cell; listeners that do not care need not implement them. */
	default void onCellMouseDown(java.awt.event.MouseEvent e, NTreeTable table, NRow row, NColumn column, Object value) {}

	default void onCellMouseUp(java.awt.event.MouseEvent e, NTreeTable table, NRow row, NColumn column, Object value) {}

	default void onCellClicked(java.awt.event.MouseEvent e, NTreeTable table, NRow row, NColumn column, Object value) {}
	}
