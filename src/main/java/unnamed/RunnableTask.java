/*
 * Wraps a ScrollViewport so that its fireChange call can be run as a Runnable.
 */
package unnamed;

class RunnableTask implements Runnable {
    private final ScrollViewport owner;

    RunnableTask(ScrollViewport owner) {
        this.owner = owner;
    }

    public void run() {
        owner.fireChange();
    }
}
