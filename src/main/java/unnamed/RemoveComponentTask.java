package unnamed;

import java.awt.Container;

/**
 * Removes the owner's popup from its parent container.
 */
class RemoveComponentTask implements Runnable {


    private final LookupBox owner;

    RemoveComponentTask(LookupBox owner) {
	this.owner = owner;
    }

    public void run() {
	// Holding the AWT tree lock keeps the attached check and the remove atomic relative to layout
	// and attach.
	synchronized(owner.getTreeLock()) {
	    /* Check if the popup was attached again before execution */
	    if(owner.attached) {
		/* Nothing to do */
		return;
	    }

	    /* Check if there is a popup */
	    if(owner.popup != null) {
		/* Remove the popup from the container to allow GC */
		Container parent = owner.popup.getParent();
		if(parent != null) {
		    parent.remove(owner.popup);
		}
	    }
	}
    }

}
