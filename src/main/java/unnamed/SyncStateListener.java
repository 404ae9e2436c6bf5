package unnamed;

import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Hashtable;
import java.util.Vector;
import com.obnonor.xml.sync.SynchronizationListener;

/**
 * A listener that forwards document changes to a named UpdateBuffer while synchronization is enabled for the current thread.
 */
public class SyncStateListener extends SynchronizationListener implements Lifecycle {

    /**
     * The name of the UpdateBuffer that we track.
     */
    private String name;

    /**
     * The registry holding the UpdateBuffer we track.
     */
    private ProtocolMessageBuilder registry;

    protected final Object lock = new Object();

    /**
     * Creates a new SyncStateListener with a given buffer name and registry.
     *
     * @param name the name of the UpdateBuffer we track
     * @param registry the registry holding the UpdateBuffer
     */
    public SyncStateListener(String name, ProtocolMessageBuilder registry) {
	this.name = name;
	this.registry = registry;
    }

    /**
     * Retrieves the registry holding the tracked UpdateBuffer.
     *
     * @return the registry holding the tracked UpdateBuffer*/
    public ProtocolMessageBuilder getRegistry() {return registry;}

    /**
     * Retrieves The name of the UpdateBuffer that is tracked.
     *
     * @return The name of the UpdateBuffer that is tracked.
     */
    public String getName() {return name;}

    /**
     * Per-thread stacks keyed by Thread. An entry is removed once its stack empties, so balanced
     * push/pop leaves no reference to the thread.
     */
    private static Hashtable syncStack = new Hashtable();

    /**
     * Pushes a new "synchronization enabled" state onto a thread-local synchronization stack.
     *
     * @param enable the new "synchronization enabled" state
     */
    public static void pushSyncState(boolean enable) {
        // Hashtable calls are synchronized one by one. The outer lock makes get-then-put atomic.
        synchronized (syncStack) {
            Vector v = (Vector)syncStack.get(Thread.currentThread());
            if (v == null) {
                v = new Vector();
                syncStack.put(Thread.currentThread(), v);
            }
            v.addElement(new Boolean(enable));
        }
    }

    /**
     * Pops the current "synchronization enabled" state off the thread-local synchronization stack and verify it against an expected state.
     *
     * @param expect the expected "synchronization enabled" state
     * @throws RuntimeException if the actual state differs from the expected
     */
    public static void popSyncState(boolean expect) {
        Vector v = null;
        synchronized (syncStack) {
            v = (Vector)syncStack.get(Thread.currentThread());
            // A present Vector is never empty, because it is removed at size 0. So only a missing
            // entry signals an unmatched pop.
            if (v == null) throw new RuntimeException("Popped synchronization state without matching push");

            // The expected value must match the top of the stack. On a mismatch the state is left
            // on the stack.
            if (((Boolean)v.elementAt(v.size() - 1)).booleanValue() != expect) throw new RuntimeException("Popped synchronization state with " + expect + " which did not match push");
            v.removeElementAt(v.size() - 1);
            if (v.size() == 0) syncStack.remove(Thread.currentThread());
        }
    }

    /**
     * Pushes an enabled synchronization state for the current thread.
     */
    public synchronized void begin() {pushSyncState(true);}

    /**
     * Pops the enabled synchronization state pushed by begin.
     */
    public synchronized void end() {popSyncState(true);}

    /**
     * Determines whether or not synchronization is enabled for the current thread.
     *
     * @return the top of the current thread's state stack, or true if the stack is empty
     */
    public boolean isSynchronized() {
        synchronized (syncStack) {
            Vector v = (Vector)syncStack.get(Thread.currentThread());
            // A thread that never pushed counts as synchronized.
            if (v == null || v.size() == 0) return true;
            return ((Boolean)v.elementAt(v.size() -
                    1)).booleanValue();
        }
   }

    /**
     * Handles Document tree manipulation that results in an element being added.
     *
     * @param sce the event indicating the element that was added
     * @see com.obnonor.xml.events.StructureChangeEvent
     */
    public void onChildAdded(StructureChangeEvent sce) {
	// Events are dropped, not queued, while disabled. They are not replayed later.
	if (!isSynchronized() ) {
	  return;
	}
	// Serializes forwarding into the shared UpdateBuffer across threads.
	synchronized (lock) {
	    getRegistry().getUpdateBuffer(getName()).onChildAdded(sce);
	}
    }

    /**
     * Handles Document tree manipulation that results in an element being removed.
     *
     * @param sce the event indicating the element that was removed
     * @see com.obnonor.xml.events.StructureChangeEvent
     */
    public void onChildRemoved(StructureChangeEvent sce) {
	if (!isSynchronized() ) {
	  return;
	}
	synchronized (lock) {
	    getRegistry().getUpdateBuffer(getName()).onChildRemoved(sce);
	}
    }

    /**
     * Handles Document tree manipulation that results in an attribute being set or updated.
     *
     * @param ace the event indicating the attribute that was set or updated
     * @see com.obnonor.xml.events.AttributeChangeEvent
     */
    public void onAttributeSet(AttributeChangeEvent ace) {
	if (!isSynchronized() ) {
	  return;
	}
	synchronized (lock) {
	    getRegistry().getUpdateBuffer(getName()).onAttributeSet(ace);
	}
    }

    /**
     * Handles Document tree manipulation that results in an attribute being removed.
     *
     * @param ace the event indicating the attribute that was removed
     * @see com.obnonor.xml.events.AttributeChangeEvent
     */
    public void onAttributeRemoved(AttributeChangeEvent ace) {
	if (!isSynchronized() ) {
	  return;
	}
	synchronized (lock) {
	    getRegistry().getUpdateBuffer(getName()).onAttributeRemoved(ace);
	}
    }

}
