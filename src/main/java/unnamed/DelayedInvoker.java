/*
 * Posts a PopupManager task to the session's UI update queue once a delay has passed after
 * schedule(), and cancel() drops a pending run. A single worker thread starts when needed, sleeps
 * until the due time and exits when nothing is scheduled. Calling schedule() again moves the due
 * time later.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.component.PopupManager;

class DelayedInvoker implements Runnable {

    private ClientSession session;
    private PopupManager task;
    private long scheduledTime = -1;
    private long delay;

    private Thread thread = null;

    public DelayedInvoker(ClientSession s, PopupManager t, long l) {
        task = t;
        session = s;
        delay = l;
    }

    public synchronized void cancel() {
        scheduledTime = -1;
    }

    public synchronized void schedule() {
        scheduledTime = System.currentTimeMillis() + delay;
        if (thread == null) {
            thread = new Thread(this, "Tooltip Scheduler");
            thread.start();
        }
    }

    private synchronized void runIfDue() {

        if (scheduledTime == -1) {
            return;
        }

        // Runs up to 50 ms early, matching the sleep threshold in run(); for example, a task due
        // at 1000 may run at 951.
        if (System.currentTimeMillis() > scheduledTime - 50) {
            session.getUiUpdateQueue().invokeLater(task);
            scheduledTime = -1;
        }

    }

    public void run() {

        while (scheduledTime != -1) {
            try {
                long timeToSleep = scheduledTime - System.currentTimeMillis();
                if (timeToSleep > 50) {
                    Thread.sleep(timeToSleep);
                }
                runIfDue();
            } catch (InterruptedException ex) {
            }
        }

        // The thread is cleared under the lock, so the next schedule() starts a new worker.
        synchronized (this) {
            thread = null;
        }
    }

}
