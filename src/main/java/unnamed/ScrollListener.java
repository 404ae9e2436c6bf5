package unnamed;

/**
 * Receives scroll adjustment notifications.
 */
public interface ScrollListener {
    /**
     * Called with the new value whenever the scroll adjustment changes.
     */
    void adjustmentValueChanged(WeightedValue wv);
}
