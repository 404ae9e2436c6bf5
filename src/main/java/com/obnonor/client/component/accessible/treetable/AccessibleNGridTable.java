/*
 * Gives an NGridTable the inherited accessible tree-table behavior, passing the table unchanged to
 * the parent constructor.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.treetable.NGridTable;

public class AccessibleNGridTable extends AccessibleNTreeTable {

	public AccessibleNGridTable(NGridTable table) {
		super(table);
	}
}
