package unnamed;

/**
 * Listener for changes in the active state and the active focus.
 */
public interface ActiveFocusListener {
    public void activeLost(ActiveFocusEvent event);
    public void activeGained(ActiveFocusEvent event);
    public void activeFocusLost(ActiveFocusEvent event);
    public void activeFocusGained(ActiveFocusEvent event);
    /**
     * Returns whether the active focus may be lost, and is called before activeFocusLost.
     */
    public boolean beforeActiveFocusLost(ActiveFocusEvent event);
}
