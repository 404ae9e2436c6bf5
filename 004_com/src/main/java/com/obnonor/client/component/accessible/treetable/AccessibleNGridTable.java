package com.obnonor.client.component.accessible.treetable;

import unnamed.ua;

/**
 * Adds no behaviour of its own; all accessibility support comes from AccessibleNTreeTable.
 */
public class AccessibleNGridTable extends AccessibleNTreeTable {

	public AccessibleNGridTable(ua table) {
		super(table);
	}
}
