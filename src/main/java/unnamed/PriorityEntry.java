/*
 * Immutable holder that pairs a target object with a numeric priority and an enabled flag.
 */
package unnamed;

public class PriorityEntry {
    private boolean enabled;
    private double priority;
    private Object target;

    public boolean isEnabled() {
        return enabled;
    }

    public PriorityEntry(Object target, double priority, boolean enabled) {
        this.priority = priority;
        this.enabled = enabled;
        this.target = target;
    }

    /**
     * @return the priority
     */
    public double getPriority() {
        return priority;
    }
}
