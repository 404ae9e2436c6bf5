package unnamed;

import java.util.Vector;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NColumn;

/**
 * The listener interface for receiving TreeTable events. 
 * When such an event occurs, the appropriate method of
 * the registered listener is invoked.
 */
public interface GridListener {

	/**
	 * Triggered when columns are reordered.
	 * @param treeTable the source of the event
	 * @param columns the collection of column objects to be reordered.
	 */
	public void onColumnsReordered(NTreeTable treeTable, Vector columns);

	/**
	 * Triggered when a column is sorted.
	 * @param treeTable the source of the event
	 * @param column the column selected
	 */
	public boolean onColumnSorted(NTreeTable treeTable, NColumn column);

	/**
	 * Triggered after a sort operation has taken place.
	 * @param treeTable the source of the event
	 */
	public void onAfterSort(NTreeTable treeTable);
	
	/** Triggered when any row is activated
	 * @param treeTable the source of the event
	 * @param row the row being activated
	 * @param controlDown that is true if the control is being pressed
	 */
	public void onRowActivated(NTreeTable treeTable, NRow row, boolean controlDown);

	/** Triggered when a cell is activated
	 * @param treeTable the source of the event
	 * @param row the row being activated
	 * @param columnIndex the index of the column being activated
	 * @param controlDown that is true if the control is being pressed
	 */	
	public void onCellActivated(NTreeTable treeTable, NRow row, int columnIndex, boolean controlDown);
	
	/** Triggered when the selection on a column changes 
	 * @param treeTable the source of the event
	 * @param controlDown that is true if the control is being pressed
	 */
	public void onColumnSelectionChanged(NTreeTable treeTable, boolean controlDown);
	
	/** Triggered when the selection on a row changes 
	 * @param treeTable the source of the event
	 * @param controlDown that is true if the control is being pressed
	 */
	public void onRowSelectionChanged(NTreeTable treeTable, boolean controlDown); 
	
	/** Triggered when the selection on a cell changes 
	 * @param treeTable the source of the event
	 * @param controlDown that is true if the control is being pressed
	 */
	public void onCellSelectionChanged(NTreeTable treeTable, boolean controlDown);
	
	
	/** Triggered upon finishing editing on a cell
	 * @param treeTable the source of the event
	 * @param row the row being edited
	 * @param column the column being edited
	 * @param value the new value
	 */		
	public void onCellEdited(NTreeTable treeTable, NRow row, NColumn column, String value);
}
