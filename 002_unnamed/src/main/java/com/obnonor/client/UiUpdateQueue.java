/*
 * Runs tasks on one UI thread: when PlatformInfo.isJvm12Plus() holds it calls
 * javax.swing.SwingUtilities through reflection, so tasks land on the Swing event dispatch thread;
 * otherwise it starts its own worker thread that drains a FIFO vector of Runnables. invokeLater
 * only enqueues. invokeAndWait enqueues, parks the caller on a private lock object registered in a
 * table, and rethrows whatever the worker recorded for that task once the lock is notified. A
 * RenderException from a task is unwrapped to its causal throwable and surfaced as an
 * InvocationTargetException. unload stops the worker and releases any callers still waiting.
 */
package com.obnonor.client;

import com.obnonor.client.mco.AbstractMco;
import com.obnonor.util.PlatformInfo;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import unnamed.RenderException;

/**
 * Queue used to move tasks from the calling thread onto the UI thread.
 */
public class UiUpdateQueue extends AbstractMco implements Runnable {
  /**
   * Stays null on the reflective path, so the thread comparisons in isUiUpdateThread and
   * invokeAndWait never match there.
   */
  private Thread _queueProcessor;
  private Vector _queue = new Vector();
  /**
   * Maps each Runnable queued by invokeAndWait to the lock its caller waits on; invokeLater tasks
   * get no entry, so the worker records failures only for tasks someone is waiting for.
   */
  private Hashtable _synchronizedObjects = new Hashtable();
  /**
   * Holds the Throwable a waited-for task threw, keyed by that task, until the waiting caller
   * removes and rethrows it.
   */
  private Hashtable _exceptionToTasks = new Hashtable();
  /**
   * Volatile so the worker loop sees the write made by unload on another thread.
   */
  private volatile boolean _killed = false;
  /**
   * The three reflective handles stay null if their lookup fails; the failure is only printed.
   */
  private Method _invokeLater = null;
  private Method _invokeAndWait = null;
  private Method _isEventDispatchThread = null;

  private boolean _eventDispatchThreadNameSet = false;
  private String _eventDispatchThreadName = "";

  private boolean _alwaysUseOwnThread = false;;

  UiUpdateQueue() {
    if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread) {
      try {
        Class swingUtilClass = Class.forName("javax.swing.SwingUtilities");
        Class[] paramClassArray = new Class[1];
        paramClassArray[0] = Runnable.class;
        try {
          _invokeLater = swingUtilClass.getMethod("invokeLater", paramClassArray);
          _invokeAndWait = swingUtilClass.getMethod("invokeAndWait", paramClassArray);
          // A null parameter array selects the no-argument method.
          _isEventDispatchThread = swingUtilClass.getMethod("isEventDispatchThread", null);
        } catch (SecurityException e) {
          e.printStackTrace();
        } catch (NoSuchMethodException e) {
          e.printStackTrace();
        }
      } catch (ClassNotFoundException e) {
        e.printStackTrace();
      }
    } else {
      // Own-thread mode: the worker blocks in run until invokeLater or invokeAndWait adds work and
      // notifies.
      _queueProcessor = new Thread(this, "Update Queue");
      _queueProcessor.start();
    }
  }

  public boolean isUiUpdateThread() {
    if (Thread.currentThread() == _queueProcessor) {
      return (true);
    } else if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread) {
      try {
        return ((Boolean)_isEventDispatchThread.invoke(null, null)).booleanValue();
      } catch (Exception e) {
        e.printStackTrace();
        return (false);
      }
    } else {
      return (false);
    }
  }

  /**
   * Interrupting the worker breaks it out of wait so the loop ends; on the reflective path there
   * is no thread of ours to stop.
   */
  public void unload() {
    _killed = true;
    if (!PlatformInfo.isJvm12Plus() || _alwaysUseOwnThread) {
      _queueProcessor.interrupt();
    }
  }

  public void run() {
    while (!_killed) {
      Runnable r = null;
      try {
        synchronized (this) {
          if (_queue.size() == 0) {
            // The size check after waking covers a wakeup with nothing queued: r stays null and
            // the loop waits again.
            this.wait();
          }
          if (_queue.size() > 0) {
            r = (Runnable)_queue.elementAt(0);
            _queue.removeElementAt(0);
          }
        }
        if (r != null) {
          // Runs outside the monitor so other threads can keep enqueueing while a task executes.
          r.run();
        }
      } catch (InterruptedException e) {
        if (!_killed) {
          e.printStackTrace();
        }
        // Waiters of all queued tasks are woken once the loop has ended.
        break;
      } catch (RenderException e) {
        if (r != null && _synchronizedObjects.get(r) != null) {
          // Records the causal throwable rather than the wrapper, so the waiting caller sees the
          // task's real failure.
          _exceptionToTasks.put(r, e.getCausalThrowable());
        } else {
          e.printStackTrace();
        }
      } catch (Throwable t) {
        if (r != null && _synchronizedObjects.get(r) != null) {
          _exceptionToTasks.put(r, t);
        } else {
          t.printStackTrace();
        }
      } finally {
        if (r != null) {
          // The entry is removed before notifying, so a later lookup for the same task finds
          // nothing stale.
          Object obj = _synchronizedObjects.remove(r);
          if (obj != null) {
            // Taking the lock's monitor blocks until the caller has entered wait(), because the
            // caller holds that monitor from enqueueing until it waits; the notify therefore
            // cannot be lost.
            synchronized (obj) {
              obj.notify();
            }
          }
        }
      }
    }
    releaseWaiters();
  }

  private void releaseWaiters() {
    // Since the queue has stopped, we need to clear out all the
    // tasks, and notify the tasks that they're done. Otherwise tasks
    // will hang indefinitely.
    Vector waiters = new Vector();
    // Copies the locks under this monitor, then notifies them after releasing it, so this thread
    // never holds both monitors at once.
    synchronized (this) {
      for (Enumeration e = _synchronizedObjects.elements(); e.hasMoreElements();) {
        waiters.addElement(e.nextElement());
      }
      _queue.removeAllElements();
      _synchronizedObjects.clear();
    }
    for (int i = 0; i < waiters.size(); i++) {
      Object obj = waiters.elementAt(i);
      synchronized (obj) {
        obj.notify();
      }
    }
  }

  /**
   * Wraps a reflective method call in a UiUpdateTask so it travels through the queue like any
   * Runnable.
   */
  public void invokeLater(Object target, Method method, Object[] args) {
    UiUpdateTask task = new UiUpdateTask(target, method, args);
    invokeLater(task);
  }

  public void invokeAndWait(Object target, Method method, Object[] args) throws InvocationTargetException {
    UiUpdateTask task = new UiUpdateTask(target, method, args);
    invokeAndWait(task);
  }

  public void invokeAndWait(Runnable r) throws InvocationTargetException {
    try {
      if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread) {
        try {
          // On the dispatch thread the task runs inline, since SwingUtilities.invokeAndWait
          // refuses to be called from that thread.
          Boolean isEventThread = ((Boolean)_isEventDispatchThread.invoke(null, null));
          if (!isEventThread.booleanValue()) {
            Object[] args = new Object[1];
            args[0] = r;
            this._invokeAndWait.invoke(null, args);
          } else {
            r.run();
          }
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        } catch (IllegalAccessException e) {
          e.printStackTrace();
        } catch (InvocationTargetException e) {
          // The reflective call wraps what SwingUtilities.invokeAndWait threw, which is itself an
          // InvocationTargetException around the task's error; this peels off the outer layer
          // before checking for a RenderException.
          InvocationTargetException ee = e.getTargetException() instanceof InvocationTargetException
                                         ? (InvocationTargetException)e.getTargetException()
                                         : e;
          if (ee != null && ee.getTargetException() instanceof RenderException) {
            Throwable t = ((RenderException)ee.getTargetException()).getCausalThrowable();
            if (t instanceof InvocationTargetException) {
              throw ((InvocationTargetException)t);
            } else {
              throw new InvocationTargetException(t);
            }
          } else {
            throw e;
          }
        } catch (RenderException e) {
          Throwable t = e.getCausalThrowable();
          if (t instanceof InvocationTargetException) {
            throw ((InvocationTargetException)t);
          } else {
            throw new InvocationTargetException(t);
          }
        }
      } else if (_queueProcessor == Thread.currentThread() || Thread.currentThread().getName().equals(_eventDispatchThreadName)) {
        // If we try to do an invokeAndWait on the queue processing thread, it
        // will stall
        // the queue. In most cases if we're on the queue thread, we can just
        // run the
        // task right away anyway.
        try {
          r.run();
        } catch (RenderException e) {
          Throwable t = e.getCausalThrowable();
          if (t instanceof InvocationTargetException) {
            throw ((InvocationTargetException)t);
          } else {
            throw new InvocationTargetException(t);
          }
        }
      } else {
        // Own-thread path: the caller blocks on a fresh lock until the worker finishes this task
        // or releaseWaiters runs.
        Object syncObj = new Object();
        synchronized (syncObj) {
          synchronized (this) {
            // After unload no worker would ever notify, so the call returns at once without
            // running the task.
            if (_killed) {
              return;
            }
            _queue.addElement(r);
            _synchronizedObjects.put(r, syncObj);
            this.notify();
          }
          try {
            syncObj.wait();
          } catch (InterruptedException ie) {
            ie.printStackTrace();
          }
          // Non-null only when the worker caught a failure from this task.
          Throwable t = (Throwable)_exceptionToTasks.remove(r);
          if (t != null) {
            throw t;
          }
        }
      }
    } catch (Throwable t) {
      // Every failure leaves as an InvocationTargetException, wrapping it if it is not one
      // already.
      if (t instanceof InvocationTargetException) {
        throw ((InvocationTargetException)t);
      } else {
        throw new InvocationTargetException(t);
      }
    }
  }

  /**
   * Fire-and-forget: reflective errors are only printed and nothing reaches the caller.
   */
  public void invokeLater(Runnable r) {
    if (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread) {
      Object[] args = new Object[1];
      args[0] = r;
      try {
        this._invokeLater.invoke(null, args);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      } catch (InvocationTargetException e) {
        e.printStackTrace();
      }
    } else {
      synchronized (this) {
        _queue.addElement(r);
        this.notify();
      }
    }
  }

  public void set11EventDispatchThreadName(String name) {
    // Ignored for a null name, when a name was already set, on the reflective path, or when the
    // name is the worker's own.
    if (name == null || this._eventDispatchThreadNameSet || (PlatformInfo.isJvm12Plus() && !_alwaysUseOwnThread)) {
      return; //nop
    } else if (name.equals(this._queueProcessor.getName())) {
      return;
    } else {
      this._eventDispatchThreadName = name;
      this._eventDispatchThreadNameSet = true;
    }
  }

  /** A Queued UI Update Task */
  private static class UiUpdateTask implements Runnable {
    private Object target;
    private Method method;
    private Object[] arguments;

    private UiUpdateTask(Object target, Method method, Object[] args) {
      this.target = target;
      this.method = method;
      arguments = args;
    }

    /**
     * Runnable.run cannot throw checked exceptions, so an InvocationTargetException is rethrown
     * inside a RenderException; its message is the exception's own message, else the target's,
     * else a fixed text.
     */
    public void run() {
      try {
        invokeMethod();
      } catch (InvocationTargetException e) {
        e.getTargetException().printStackTrace();
        String msg = e.getMessage() != null
                       ? e.getMessage()
                       : (e.getTargetException().getMessage() != null
                            ? e.getTargetException().getMessage()
                            : "InvocationTargetRuntimeException");
        throw new RenderException(msg, e);
      }
    }

    /**
     * Access and argument errors are only printed, so the caller treats them as success; only
     * exceptions thrown by the method itself propagate.
     */
    public void invokeMethod() throws InvocationTargetException {
      try {
        method.invoke(target, arguments);
      } catch (IllegalArgumentException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
    }
  }

}
