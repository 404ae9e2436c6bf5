package com.obnonor.client.xml;

import com.obnonor.protocol.util.DomChangeList;
import com.obnonor.protocol.util.MessageCollector;
import com.obnonor.xml.NotificationListener;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.sync.SynchronizationListener;

import java.util.Hashtable;
import java.util.Vector;

/**
 * This thread based synchronizer keeps a map from threads to stacks of synchronization
 * states.  If the stack is empty, then the default is that the state is synchronized.  The way to change
 * the synchronization state is to use static methods on this class.
 *
 * This synchronizer only supports the structure and attribute change events.
 *
 */

public class ThreadBasedSynchronizer extends SynchronizationListener
    implements NotificationListener
{
    /**
     * Two synchronizers can share a name. DocumentHandler.getSynchronizerFor returns the first one
     * it finds.
     */
    private String _documentName;
    private MessageCollector _messageCollector;

    /**
     * Lock used to synchronize access to the change structures.
     */
    protected final Object CHANGE_LOCK = new Object();

    public ThreadBasedSynchronizer(String documentName, MessageCollector messageCollector)
    {
        _documentName = documentName;
        _messageCollector = messageCollector;
    }

    public MessageCollector getMessageCollector()
    {
        return _messageCollector;
    }

    /**
     * Returns the name of the document which is being synchronized by this synchronizer.
     */
    public String getDocumentName()
    {
        return _documentName;
    }


    protected void onChange(String xupdate)
    {
        // Do nothing in this method because we've overridden onChild***, onAttribute*** (see below)
    }

    /**
     * Keyed by Thread, so the suppression state applies only to the thread that pushed it. Entries
     * are removed once their stack is empty, so a thread that ends with unbalanced pushes leaves
     * its entry behind.
     */
    private static Hashtable s_threadsToStacks = new Hashtable();

    /**
     * Turns synchronization for the current thread explicitly on or off.  This will stay on or off
     * until the state is popped again.
     */
    public static void pushSynchronizationState(boolean shouldSynch)
    {
        synchronized(s_threadsToStacks)
        {
            Vector stack = (Vector)s_threadsToStacks.get(Thread.currentThread());
            if (stack == null)
            {
                stack = new Vector();
                s_threadsToStacks.put(Thread.currentThread(), stack);
            }
            // Pushes must be matched by pops with the same value, in reverse order. A pop on an
            // empty stack, or with a different value, throws a RuntimeException.
            stack.addElement(new Boolean(shouldSynch));
        }
    }

    /**
     * Removes the state pushed last on the current thread; the given value must match it.
     * @see #pushSynchronizationState(boolean)
     */
    public static void popSynchronizationState(boolean shouldSynch)
    {
        Vector stack = null;
        synchronized(s_threadsToStacks)
        {
            // If there's nothing in the stack, then we should throw an exception because the logic
            // is flawed.
            stack = (Vector)s_threadsToStacks.get(Thread.currentThread());
            if (stack == null)
                throw new RuntimeException("Popped synchronization state without matching push");

            // Now remove the thing on top.
            if (((Boolean)stack.elementAt(stack.size() - 1)).booleanValue() != shouldSynch)
                throw new RuntimeException("Popped synchronization state with "
                    + shouldSynch + " which did not match push");
            stack.removeElementAt(stack.size() - 1);

            // If the stack is empty, we don't want to waste any residual memory.
            if (stack.size() == 0)
                s_threadsToStacks.remove(Thread.currentThread());
        }
    }

    /**
     * Enables synchronization for the duration of a notification, even inside a section where it
     * was switched off.
     */
    public synchronized void beforeNotification()
    {
        pushSynchronizationState(true);
    }

    public synchronized void afterNotification()
    {
        popSynchronizationState(true);
    }

    public boolean isSynchronizationEnabled()
    {
        Vector stack = null;
        synchronized(s_threadsToStacks)
        {
            stack = (Vector)s_threadsToStacks.get(Thread.currentThread());
            // With no stack, or an empty one, synchronization is on. Only the value on top of the
            // stack matters.
            if (stack == null || stack.size() == 0)
                return true; // By default, it should be enabled.

            // Look at the thing on top.
            return ((Boolean)stack.elementAt(stack.size() - 1)).booleanValue();
        }
    }

    public void onChildAdded(StructureChangeEvent e)
    {
        if (!isSynchronizationEnabled())
            return;

        // The lock serialises additions to this document's change list across threads. The enabled
        // check happens before the lock is taken.
        synchronized(CHANGE_LOCK)
        {
            getMessageCollector().getDomChangeList(getDocumentName()).onChildAdded(e);
        }
    }

    public void onChildRemoved(StructureChangeEvent e)
    {
        if (!isSynchronizationEnabled())
            return;
        synchronized(CHANGE_LOCK)
        {
            getMessageCollector().getDomChangeList(getDocumentName()).onChildRemoved(e);
        }
    }

    public void onAttributeSet(AttributeChangeEvent e)
    {
        if (!isSynchronizationEnabled())
            return;

        synchronized(CHANGE_LOCK)
        {
            MessageCollector collector = getMessageCollector();
            DomChangeList list = collector.getDomChangeList(getDocumentName());

            list.onAttributeSet(e);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        if (!isSynchronizationEnabled())
            return;

        synchronized(CHANGE_LOCK)
        {
            getMessageCollector().getDomChangeList(getDocumentName()).onAttributeRemoved(e);
        }
    }
}
