package com.obnonor.server.resourcepool.threads;

import com.obnonor.exceptions.ObnonorException;
import com.obnonor.server.resourcepool.ResourceCreationException;
import com.obnonor.server.resourcepool.ResourcePool;
import com.obnonor.server.resourcepool.ResourcePoolConfig;
import com.obnonor.server.util.PerformanceMeter;
import com.obnonor.server.util.Token;
import com.obnonor.util.Log;
import com.obnonor.util.LogFactory;
import com.obnonor.util.ResourceDictionary;
import com.obnonor.util.XmlUtils;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Implementation of a pool of threads.
 */
public class ThreadPool extends ResourcePool {

  private static final String DEFAULT_POOL = "DefaultThreadPool";
  private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss MM/dd/yyyy");

  private static final MessageFormat ALL_POOLS_XML = new MessageFormat("{0}<ThreadPools>\n{1}\n{0}</ThreadPools>");

  /**
   * Message key for a named instance already exists exception
   */
  private static final String MSG_NAMED_INSTANCE_ALREADY_EXISTS = "namedInstanceAlreadyExists";

  /**
   * Message key for failed to create named instance exception
   */
  private static final String MSG_FAILED_TO_CREATE_NAMED_INSTANCE = "failedToCreateNamedInstance";

  /**
   * Message key for interrupted while waiting for task exception
   */
  private static final String MSG_INTERRUPTED_WAITING_FOR_RUNNABLE = "interruptedWaitingForRunnable";

  /**
   * Message key for on completion failed exception
   */
  private static final String MSG_ON_COMPLETION_FAILED = "onCompletionFailed";

  /**
   * Message key for no task listener to handle exception failure
   */
  private static final String MSG_NO_TASK_LISTENER_TO_HANDLE_FAILURE = "noTaskListenerToHandleFailure";

  /**
   * Message key for on failure failed exception
   */
  private static final String MSG_ON_FAILURE_FAILED = "onFailureFailed";

  /**
   * Message key for on failure failed original exception
   */
  private static final String MSG_ON_FAILURE_FAILED_ORIGINAL_EXCEPTION = "onFailureFailedOriginalException";

  /**
   * Message key for task submitter interrupted while waiting exception
   */
  private static final String MSG_TASK_SUBMITTER_INTERRUPTED_WAITING = "taskSubmitterInterruptedWaiting";

  /**
   * Message key for error in task submitter exception
   */
  private static final String MSG_ERROR_IN_TASK_SUBMITTER = "errorInTaskSubmitter";

  private static final MessageFormat POOLED_THREAD_NAME = new MessageFormat("{0}.PooledThread({1})");

  private static final MessageFormat RUNNABLE_TOKEN_NAME = new MessageFormat("{0}.run()");

  private static final MessageFormat RUNNABLE_FAILURE_TOKEN_NAME = new MessageFormat("{0}.run() - FAILURE");

  private static Map s_instances = new HashMap();

  private static Log s_log = LogFactory.getLog("ThreadPool");

  private int _count = -1;

  private TaskSubmitter _submitter = new TaskSubmitter();

  private Log _log = null;

  /**
   * Submit a task to the default pool.
   * 
   * @param task
   *            The task to run
   */
  public static final void submit(Runnable task) {
    getInstance().submitTask(task);
  }

  /**
   * Submit a task to the default pool with a listener.
   * 
   * @param task
   *            The task to run
   * @param listener
   *            The listener to notify of completion or failure
   */
  public static final void submit(Runnable task, TaskListener listener) {
    getInstance().submitTask(task, listener);
  }

  /**
   * Get the default instance of the thread pool, creating it if needed.
   * 
   * @return the default thread pool
   */
  public static synchronized ThreadPool getInstance() {
    // Holding the class lock across the lookup and the creation keeps two callers from both
    // finding no default pool and both trying to create it.
    ThreadPool p = getNamedInstance(DEFAULT_POOL);

    if (p == null) {
      p = createInstance(DEFAULT_POOL);
    }

    return p;
  }

  /**
   * Creates and initializes a named instance of a type of pool.
   * 
   * @param name
   *            The name of the instance to initialize.
   */
  public static synchronized ThreadPool createInstance(String name) {
    // Names must be unique; a second creation under the same name is rejected rather than
    // replacing the pool already registered.
    if (s_instances.containsKey(name)) {
      throw new IllegalArgumentException(ResourceDictionary.getMessage(
          MSG_NAMED_INSTANCE_ALREADY_EXISTS, (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
          : threadPoolClass), name));
    }

    ResourcePoolConfig config = new ResourcePoolConfig(name);

    // If the pool cannot be built, the failure is only logged and nothing is registered, so the
    // caller gets null back rather than an exception.
    try {

      ThreadPool p = new ThreadPool(config);
      s_instances.put(name, p);
    } catch (ResourceCreationException rce) {
      s_log.exception(ResourceDictionary.getMessage(
          MSG_FAILED_TO_CREATE_NAMED_INSTANCE, 
          (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
          : threadPoolClass), config.getName()), rce);
    }

    return getNamedInstance(name);
  }

  /**
   * Gets the named instance of a type of pool.
   * 
   * @return The named instance of a type of pool or <code>null</code>
   *         if it has not been initialized.
   */
  public static synchronized ThreadPool getNamedInstance(String name) {
    return (ThreadPool) s_instances.get(name);
  }

  /**
   * Return an xml formatted string containing information regarding all
   * instances of all thread pools in the application.
   * 
   * @param indentLevel
   *          the level of indenting to use
   */
  public static synchronized String getReportForAllPoolsAsXml(int indentLevel) {
    StringBuffer buff = new StringBuffer();

    // Pools are separated by newlines with none after the last one; with no pools the result is
    // just the opening and closing tags.
    for (Iterator iter = s_instances.values().iterator(); iter.hasNext();) {
      ResourcePool p = (ResourcePool) iter.next();
      buff.append(p.getPoolStateAsXml(indentLevel + 1));

      if (iter.hasNext()) {
        buff.append("\n");
      }
    }

    // Argument 0 indents both tags at indentLevel, while each pool's own report was produced one
    // level deeper.
    return ALL_POOLS_XML.format(new String[] { XmlUtils.getIndentation(indentLevel), buff.toString() });
  }

  /**
   * Return a copy of the list of all thread pools.
   * 
   * @return the list as an <code>ArrayList</code>.
   */
  public static synchronized List getAllPools() {
    // A snapshot, so callers can iterate it without holding the class lock while pools are created
    // elsewhere.
    ArrayList list = new ArrayList(s_instances.size());

    list.addAll(s_instances.values());

    return list;
  }

  private ThreadPool(String name) throws ResourceCreationException {
    this(new ResourcePoolConfig(name));
  }

  private ThreadPool(ResourcePoolConfig config) throws ResourceCreationException {
    super(config);

    _log = LogFactory.getLog(config.getName());

    // The submitter thread is started from the constructor, so a pool begins dispatching as soon
    // as it exists.
    Thread t = new Thread(_submitter, new StringBuffer().append(getConfig().getName()).append(
        ".TaskSubmitter").toString());

    // A daemon thread, so an idle submitter never keeps the JVM alive.
    t.setDaemon(true);

    t.setPriority(config.getInteger("submit-thread-priority", Thread.NORM_PRIORITY));
    t.start();
  }

  /**
   * Submits a task to run in the thread pool, with no TaskListener listening
   * for successful completion or failure.
   * 
   * @param task
   *          The task to run in the thread pool.
   */
  public void submitTask(Runnable task) {
    submitTask(task, null);
  }

  /**
   * Submits a task to run in the thread pool.
   * 
   * @param task
   *          The task to run in the thread pool.
   * @param listener
   *          The TaskListener that gets notified in case of failure or
   *          successful completion. May be <code>null</code>, in which case it
   *          will not be notified.
   */
  public void submitTask(Runnable task, TaskListener listener) {
    _submitter.addTask(task, listener);
  }

  public void setMaxSize(int maxSize) {
    getConfig().setMaximumSize(maxSize);
  }

  public void setMinSize(int minSize) {
    getConfig().setMinimumSize(minSize);
  }

  protected final Object createResource() {
    // Numbering starts at 0 because _count begins at -1; the number appears in the thread name and
    // in toString.
    PooledThread t = new PooledThread(this, ++_count);

    t.setDaemon(true);

    // The thread is started before it is handed out, so it is already waiting on its monitor when
    // setRunnable notifies it.
    t.start();

    return t;
  }

  protected final boolean isValid(Object resource) {
    // A thread whose destroy() has run is reported invalid, so the pool does not hand it out
    // again.
    return ! ((PooledThread) resource).isDone();
  }

  protected final String getResourceInfo(Object resource) {
    return resource.toString();
  }

  protected void onDestroy(Object resource) {
    ((PooledThread) resource).destroy();
  }

  protected void onShutdown() {
    _submitter.destroy();
  }

  /**
   * Stops the submitter loop if the pool is collected without being shut down.
   */
  public void finalize() {
    _submitter.destroy();
  }

  /**
   * Queues submitted tasks and feeds them one by one to checked-out pooled threads on a single
   * dedicated thread, so submitTask never blocks waiting for a free thread.
   */
  private final class TaskSubmitter implements Runnable {

    private LinkedList _tasksSubmitted = new LinkedList();

    private ThreadPoolMonitor _monitor = new ThreadPoolMonitor();

    private boolean _done = false;

    public void run() {
      while (! _done) {
        try {
          Submitted s = null;

          synchronized (_monitor) {
            // The loop re-checks the condition after every wakeup, so an interrupt or a spurious
            // wakeup simply waits again.
            while (! _done && _tasksSubmitted.size() == 0) {
              try {
                _monitor.wait();
              } catch (InterruptedException ie) {
                // just loop back around.
                _log.exception(ResourceDictionary.getMessage(MSG_TASK_SUBMITTER_INTERRUPTED_WAITING,
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), getConfig().getName()), ie);
              }
            }

            // After destroy() the loop ends without dispatching, and any tasks still queued are
            // dropped.
            if (_done) {
              continue;
            }

            // Tasks are taken out of the lock before checkout(), so submitters are not blocked
            // while the submitter waits for a thread.
            s = (Submitted) _tasksSubmitted.removeFirst();
          }

          try {
            PooledThread t = (PooledThread) checkout();
            // The listener is set before the runnable because setRunnable wakes the thread, and
            // the thread reads _listener only after that.
            t.setTaskListener(s.getTaskListener());
            t.setRunnable(s.getRunnable());
          } catch (ObnonorException ne) {
            // When no thread can be obtained the task never runs; the failure is reported like a
            // failure of the task itself.
            if (s.getTaskListener() == null) {
              _log.exception(ResourceDictionary.getMessage(MSG_NO_TASK_LISTENER_TO_HANDLE_FAILURE,
                  (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                  : threadPoolClass), s.getRunnable().getClass().getName()), ne);
            } else {
              // A listener that throws is logged together with the original cause, so neither
              // exception is lost and the loop keeps going.
              try {
                s.getTaskListener().onFailure(s.getRunnable(), ne);
              } catch (Throwable t2) {
                _log.exception(ResourceDictionary.getMessage(MSG_ON_FAILURE_FAILED,
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), new String[] {
                        s.getRunnable().getClass().getName(), s.getTaskListener().getClass().getName() }), t2);
                _log.exception(ResourceDictionary.getMessage(MSG_ON_FAILURE_FAILED_ORIGINAL_EXCEPTION,
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), new String[] {
                        s.getRunnable().getClass().getName(), s.getTaskListener().getClass().getName() }), ne);
              }
            }
          }
        }

        // Catch anything to make sure the TaskSubmitter keeps going no matter
        // what happens to the
        // threads it schedules tasks running in.
        catch (Throwable t) {
          _log.exception(ResourceDictionary.getMessage(MSG_ERROR_IN_TASK_SUBMITTER, 
              (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
              : threadPoolClass), getConfig().getName()), t);
        }
      }
    }

    /**
     * Tasks run in submission order (FIFO), and the queue has no size limit.
     */
    public void addTask(Runnable r, TaskListener l) {
      synchronized (_monitor) {
        _tasksSubmitted.add(new Submitted(r, l));

        // only the thread running TaskSubmitter.run() waits on the monitor,
        // so notify is enough.
        _monitor.notify();
      }
    }

    public void destroy() {
      synchronized (_monitor) {
        _done = true;

        // only the thread running TaskSubmitter.run() waits on the monitor,
        // so notify is enough.
        _monitor.notify();
      }
    }
  }

  /**
   * Immutable pairing of a task with its optional listener while it waits in the queue.
   */
  private static final class Submitted {

    private Runnable _runnable = null;

    private TaskListener _listener = null;

    public Submitted(Runnable r, TaskListener l) {
      _runnable = r;
      _listener = l;
    }

    public Runnable getRunnable() {
      return _runnable;
    }

    public TaskListener getTaskListener() {
      return _listener;
    }
  }

  /**
   * A long-lived worker that sleeps on its own monitor until handed a runnable, runs it, then
   * checks itself back into the pool.
   */
  private static final class PooledThread extends Thread {

    private Runnable _current;

    private int _count;

    private TaskListener _listener;

    private boolean _done;

    private ThreadPoolMonitor _monitor;

    private long _startTime;

    private PerformanceMeter _lifeMeter;
    
    private final ThreadPool pool;

    public PooledThread(final ThreadPool pool, int count) {
      super(POOLED_THREAD_NAME.format(new String[] { pool.getConfig().getName(),
          String.valueOf(count) }));

      this.pool = pool;
      _current  = null;
      _count    = -1;
      _listener = null;
      _done     = false;
      _monitor  = new ThreadPoolMonitor();
      _startTime = -1;
      _lifeMeter = pool.getLifetimeStatistics().getPerformanceMeter();
      _count     = count;
    }

    public void run() {
      _startTime = System.currentTimeMillis();

      while (! _done) {
        synchronized (_monitor) {
          try {
            // Only a single wait, so the outer loop re-tests _done and _current after every
            // wakeup.
            if (! _done && _current == null) {
              _monitor.wait();
            }
          } catch (InterruptedException ie) {
            // just loop back around.
            pool._log.exception(ResourceDictionary.getMessage(MSG_INTERRUPTED_WAITING_FOR_RUNNABLE,
                (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                : threadPoolClass), pool.getConfig().getName()), ie);
          }
        }

        if (! _done && _current != null) {
          Token token = _lifeMeter.start(RUNNABLE_TOKEN_NAME.format(new String[] { _current
              .getClass().getName() }));

          try {
            _current.run();

            // onCompletion runs inside the same try, but a listener exception is caught here so it
            // is never reported as a task failure.
            if (_listener != null) {
              try {
                _listener.onCompletion(_current);
              } catch (Throwable t2) {
                pool._log.exception(ResourceDictionary.getMessage(
                    MSG_ON_COMPLETION_FAILED, 
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), new String[] {
                        _current.getClass().getName(), _listener.getClass().getName() }), t2);
              }
            }
          } catch (Throwable t) {
            // Failures are timed under their own token name so they can be counted apart from
            // normal runs.
            Token failureToken = _lifeMeter.start(RUNNABLE_FAILURE_TOKEN_NAME
                .format(new String[] { _current.getClass().getName() }));

            if (_listener == null) {
              pool._log.exception(ResourceDictionary.getMessage(
                  MSG_NO_TASK_LISTENER_TO_HANDLE_FAILURE, 
                  (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                  : threadPoolClass), _current.getClass().getName()), t);
            } else {
              try {
                _listener.onFailure(_current, t);
              } catch (Throwable t2) {
                pool._log.exception(ResourceDictionary.getMessage(MSG_ON_FAILURE_FAILED,
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), new String[] { _current.getClass().getName(),
                        _listener.getClass().getName() }), t2);
                pool._log.exception(ResourceDictionary.getMessage(MSG_ON_FAILURE_FAILED_ORIGINAL_EXCEPTION,
                    (threadPoolClass == null ? (threadPoolClass = loadClass("com.obnonor.server.resourcepool.threads.ThreadPool"))
                    : threadPoolClass), new String[] { _current.getClass().getName(),
                        _listener.getClass().getName() }), t);
              }
            }

            _lifeMeter.stop(failureToken);
            pool.getIntervalStatistics().getPerformanceMeter().stop(failureToken);
          } finally {
            _lifeMeter.stop(token);
            pool.getIntervalStatistics().getPerformanceMeter().stop(token);

            // Clearing the state before checkin is required, otherwise the next setRunnable would
            // throw THREAD_IN_USE.
            _current = null;
            _listener = null;
            pool.checkin(this);
          }
        }
      }
    }

    public void setTaskListener(TaskListener l) {
      _listener = l;
    }

    /**
     * Rejects a second runnable while one is still assigned; the thread must be idle.
     */
    public void setRunnable(Runnable r) throws ThreadPoolStateException {
      if (_current != null) {
        throw new ThreadPoolStateException(ThreadPoolStateException.THREAD_IN_USE, new String[] {
            _current.getClass().getName(), r.getClass().getName() });
      }
      synchronized (_monitor) {
        _current = r;
        _monitor.notify();
      }
    }

    public void destroy() {
      // _done is set before notifying, so a waiting thread wakes and leaves its loop; a running
      // task is allowed to finish first.
      _done = true;

      synchronized (_monitor) {
        _monitor.notify();
      }
    }

    public long getStartTime() {
      return _startTime;
    }

    public boolean isDone() {
      return _done;
    }

    public String toString() {
      return (new StringBuffer()).append("PooledThread(#").append(_count).append(") - Started at: ").append(
          DATE_FORMAT.format(new Date(_startTime))).toString();
    }
  }

  /**
   * A private type used only as a lock object for wait and notify.
   */
  private static final class ThreadPoolMonitor {
  }

  static Class threadPoolClass;
  /**
   * Turns a missing class into an Error, so no caller has to handle the checked exception.
   */
  static Class loadClass(String className) {
      try{
          return Class.forName(className);
      }catch(ClassNotFoundException cnf){
          throw new NoClassDefFoundError(cnf.getMessage());
      }

  }
}
