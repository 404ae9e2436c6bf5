/*
 * Keeps a list of objects behind methods synchronized on the queue itself, so calls from different
 * threads do not interleave.
 */
package unnamed;

import java.util.Vector;

/**
 * Synchronized list of objects.
 */
public class CommandQueue {
	private Vector items = new Vector();
	public synchronized Object add(Object cmd) {
		items.addElement(cmd);
		return null;
	}
	public synchronized boolean remove(Object cmd) {
		// Removes only the first equal element and reports whether one was found.
		return items.removeElement(cmd);
	}
	public synchronized void clear() {
		items.removeAllElements();
	}
	public synchronized int size() {
		return items.size();
	}
	public synchronized Object get(int i) {
		return items.elementAt(i);
	}
}
