package com.obnonor.client.component.treetable;

/**
 * An interface to receive expand/collapse events on rows
 * in the table.
 */

public interface NTreeTableExpansionListener	{

	/**
	 * Indicates that the row is about to be expanded into full-view mode.
	 * @param table The table that the event occurred in.
	 * @param row The row that will be expanded.
	 */
	public void onExpand(NTreeTable table, NRow row);

	/**
	 * Indicates that the row is about to be collapsed.
	 * @param table The table that the event occurred in.
	 * @param row The row that will be collapsed.
	 */
	public void onCollapse(NTreeTable table, NRow row);
	
	/**
	 * Indicates that a row is being expanded for the first time.
	 * Before calling onExpand, NTreeTable will send a onFirstExpand
	 * message to all listeners.
	 * @param table The table that the event occurred in.
	 * @param row The row that will be expanded.
	 */
	public void onFirstExpand(NTreeTable table, NRow row);


}
