package com.obnonor.client.component.treetable;

/**
 * Selects, for the table, a row that was already selected when it was added: the table was not
 * yet listening to the row, so the row's selection is toggled off and on again to reach it.
 * Subclasses that defer the selection run later as a Runnable.
 */
class InitialRowSelector implements Runnable {

	public void addSelectedRow(NRow row) {
		// Turning the row off and then on lets the table register the selection, and the row ends
		// up selected.
		row.setSelected(false);
		row.setSelected(true);
	}

	/** Nothing is deferred here. */
	public void run() {
	}
}
