/*
 * Posts updateTask to the session's UI update queue once delay milliseconds have passed since the
 * latest schedule call, unless cancel comes first. schedule starts one worker thread on demand,
 * and the thread exits once no deadline is pending, so a later schedule starts a new one.
 */
package unnamed;

import com.obnonor.client.ClientSession;

class TooltipScheduler implements Runnable {
    private ClientSession session;
    private UpdateTask updateTask;
    /**
     * -1 means nothing is pending; cancel and firing both reset it.
     */
    private long deadline = -1;
    private long delay;
    private Thread thread = null;

    public TooltipScheduler(ClientSession session, UpdateTask updateTask, long delayMs) {
        this.updateTask = updateTask;
        this.session = session;
        this.delay = delayMs;
    }

    public synchronized void cancel() {
        deadline = -1;
    }

    /**
     * Calling again before firing pushes the deadline back by a full delay.
     */
    public synchronized void schedule() {
        deadline = System.currentTimeMillis() + delay;
        if (thread == null) {
            thread = new Thread(this, "Tooltip Scheduler");
            thread.start();
        }
    }

    private synchronized void fireIfDue() {
        if (deadline == -1) {
            return;
        }
        long now = System.currentTimeMillis();
        // Fires up to 50 ms early, so a sleep that wakes slightly short still counts as due.
        if (now > deadline - 50) {
            session.getUiUpdateQueue().invokeLater(updateTask);
            deadline = -1;
        }
    }

    public void run() {
        while (deadline != -1) {
            try {
                long now = System.currentTimeMillis();
                long residual = deadline - now;
                // Sleeps only when more than 50 ms remain; otherwise the loop calls fireIfDue
                // directly.
                if (residual > 50) {
                    Thread.sleep(residual);
                }
                fireIfDue();
            } catch (InterruptedException e) {
                // fall through and re-check state
            }
        }
        synchronized (this) {
            thread = null;
        }
    }
}
