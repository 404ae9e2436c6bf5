/*
 * Batches repaint and revalidation requests for one root component on a daemon worker thread.
 * While the pause count is above zero, requestRepaint merges areas into one dirty rectangle in
 * root coordinates. requestRevalidate queues components to validate at any time. The worker
 * flushes both by posting ValidateTask and repaint work, then waits on this object until new work
 * arrives. pauseLock guards the pause count and this object guards the dirty area and pending
 * list; no method holds one while taking the other.
 */
package unnamed;

import com.obnonor.client.UiUpdateQueue;
import com.obnonor.client.mco.AbstractMco;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.Vector;

/******************************************************************************

RepaintManager

Purpose of this MCO is to consolidate repaint requests made while paused
into one repaint that covers all of them, and to queue revalidation requests,
on a worker thread.

******************************************************************************/
public class RepaintManager extends AbstractMco implements Runnable
{
    private Component   root = null;
    /**
     * Components awaiting validation on the UI queue, without duplicates; flushPending replaces
     * the whole list.
     */
    private Vector      pending = null;
    private boolean     dirty = false;
    /**
     * Bounding box of the merged dirty areas in root coordinates, with -1 meaning no area yet.
     */
    private int         dirtyMinX = -1;
    private int         dirtyMinY = -1;
    private int         dirtyMaxX = -1;
    private int         dirtyMaxY = -1;
    private Thread      worker = null;
    private UiUpdateQueue   queue = null;
    private final Object    pauseLock = new Object();
    private boolean     stopped = false;
    /**
     * Number of setPaused(true) calls not yet matched by setPaused(false); above zero means
     * paused.
     */
    private int         pauseCount = 0;

/*****************************************************************************/

    public void unload()
    {
        stop();
    }

/*****************************************************************************/

    private void stop()
    {
        // Set before the interrupt so the worker's catch sees it and returns instead of looping.
        stopped = true;
        worker.interrupt();  // run method will cause the thread to return
    }

/*****************************************************************************/

    public RepaintManager(Component root, UiUpdateQueue queue)
    {
        this.pending = new Vector();
        this.root = root;
        this.queue = queue;
        this.worker = new Thread(this, "Repaint");
        // Daemon, so this thread alone does not keep the JVM running.
        worker.setDaemon(true);
        worker.start();
    }

/*****************************************************************************/
// Executed by worker thread

    public void run()
    {
        for(;;)
        {
            try
            {
                synchronized (pauseLock)
                {
                    // if paused, wait until resumed

                    if ( pauseCount > 0 )
                        pauseLock.wait();
                }

                // Revalidations are posted first, then the merged repaint.
                flushPending();
                flushDirty();
                synchronized(this)
                {
                    // Waits only if nothing arrived meanwhile; a request made during the flush
                    // already set dirty or pending, so its notify is not lost.
                    if(!dirty && pending.size() == 0)
                        wait();
                }
            }
            catch(InterruptedException x)
            {
                if(stopped)
                    return;

                // Any other interruption is logged and the loop goes on.
                x.printStackTrace();
            }
            catch(Exception x)
            {
                x.printStackTrace();
            }
        }
    }

/*****************************************************************************/

    private synchronized void flushDirty()
    {
        if(!dirty || root == null)
            return;

        // On JVM 1.2 and later root.repaint is called from this thread; otherwise a RepaintTask is
        // posted to the UI queue. Width is max minus min: a box from (0,10) to (15,25) repaints 15
        // by 15.
        if ( PlatformInfo.isJvm12Plus() )
            root.repaint(dirtyMinX, dirtyMinY, dirtyMaxX-dirtyMinX, dirtyMaxY-dirtyMinY);
        else
        {
            // older JVMs: repaint through the UI update queue
            queue.invokeLater(new RepaintTask(root, new Rectangle(dirtyMinX, dirtyMinY, dirtyMaxX-dirtyMinX, dirtyMaxY-dirtyMinY)));
        }

        // Back to the empty state so the next area starts a fresh box.
        dirty = false;
        dirtyMinX =-1;
        dirtyMinY =-1;
        dirtyMaxY =-1;
        dirtyMaxX =-1;
    }

/*****************************************************************************/
// Executed by worker thread

    private void flushPending()
    {
        Vector temp;

        synchronized(this)
        {
            if(pending.size() == 0)
                return;

            // Switcheroo.
            temp = pending;
            // Swapping in a new list under the lock lets posting happen outside it, and requests
            // made meanwhile go to the new list.
            pending = new Vector();
        }

        for (int i=0; i<temp.size(); i++)
            queue.invokeLater(new ValidateTask((Component)temp.elementAt(i)));
    }

/*****************************************************************************/
// While paused, repaint requests are merged into one dirty area and pending
// revalidations are held until resumed.

    public void setPaused(boolean paused)
    {
        synchronized (pauseLock)
        {
            // Calls nest: two pauses need two resumes before the count is back at zero.
            if (paused)
                pauseCount++;
            else
                pauseCount--;

            // Wakes the worker if it waits on pauseLock; a count at or below zero counts as
            // resumed.
            if ( pauseCount <= 0 )
                pauseLock.notify();
        }
    }

/*****************************************************************************/

    public int getPauseCount()
    {
        // Read without a lock, so the value may lag behind another thread's change.
        return pauseCount;
    }

/*****************************************************************************/

    public void requestRepaint(Component comp, int x, int y, int w, int h)
    {
        // Always synchronize on pauseLock first, then synchronize on this
        // (otherwise locking between the two of us may deadlock.)
        synchronized (pauseLock)
        {
            if (pauseCount <= 0)
            {
                // not paused: repaint right away
                StyledContainer sc = (StyledContainer)comp;
                // Not paused: the component must be a StyledContainer, which repaints through its
                // ancestors at once.
                sc.repaintAncestors(20, x, y, w, h);
                return;
            }
        }

        synchronized (this)
        {
            if (comp == root)
            {
                // notify wakes the worker if it waits on this object; when its loop comes round it
                // waits on pauseLock while still paused.
                addDirtyRect(x, y, w, h);
                dirty = true;
                notify();
            }
            else
            {
                // translate the area into root coordinates
                for (;;)
                {
                    // Each step adds the component's offset in its parent: area (2,3) in a child
                    // at (10,5) of a panel at (100,50) under root becomes (112,58). A component
                    // not under root reaches a null parent and its area is dropped.
                    Rectangle aBounds = comp.getBounds();
                    comp = comp.getParent();

                    if (comp == null)
                        break;

                    x += aBounds.x;
                    y += aBounds.y;

                    if (comp == root)
                    {
                        addDirtyRect(x, y, w, h);
                        dirty = true;
                        notify();
                        break;
                    }
                }
            }
        }
    }

/*****************************************************************************/

    public void requestRevalidate(Component comp)
    {
        // Marks comp invalid at once; validation itself is left to the worker.
        comp.invalidate();

        synchronized (this)
        {
            for (;;)
            {
                Container parent = comp.getParent();

                if (parent == null)
                    break;
                // Climbs until a ChildPeer layout root, which is then queued itself.
                if (parent instanceof ChildPeer && ((ChildPeer)parent).isLayoutRoot())
                {
                    if (!pending.contains(parent))
                    {
                        pending.addElement(parent);
                        notify();
                    }
                    break;
                }
                // A parent without a layout manager ends the climb and the child reached so far is
                // queued instead; reaching the top with neither case queues nothing.
                if (parent.getLayout() == null)
                {
                    if (!pending.contains(comp))
                    {
                        pending.addElement(comp);
                        notify();
                    }
                    break;
                }
                comp = parent;
            }
        }
    }

/*****************************************************************************/

    private void addDirtyRect(int x, int y, int w, int h)
    {
        // Grows the dirty box to include this area; adding (10,10,5,5) and then (0,20,5,5) gives
        // min (0,10) and max (15,25).
        int maxX = x + w;
        int maxY = y + h;

        if (dirtyMinX == -1)
        {
            dirtyMinX = x;
        }
        else if (x < dirtyMinX)
        {
            dirtyMinX = x;
        }

        if (dirtyMinY == -1)
        {
            dirtyMinY = y;
        }
        else if (y < dirtyMinY)
        {
            dirtyMinY = y;
        }

        if (dirtyMaxX == -1)
        {
            dirtyMaxX = maxX;
        }
        else if (dirtyMaxX < maxX)
        {
            dirtyMaxX = maxX;
        }

        if (dirtyMaxY == -1)
        {
            dirtyMaxY = maxY;
        }
        else if (dirtyMaxY < maxY)
        {
            dirtyMaxY = maxY;
        }
    }

/*****************************************************************************/

    public void validateNow(Component comp)
    {
        // Validates on the caller's thread at once, bypassing the worker and any pause.
        comp.validate();
    }

/*****************************************************************************/

}
