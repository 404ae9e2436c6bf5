package unnamed;

/**
 * Keeps the main viewport and the row header at the vertical scroll bar's position.
 */
public class ScrollSyncListener implements ScrollListener {
	
    private final ScrollSynchronizer owner;
    
    public ScrollSyncListener(final ScrollSynchronizer owner) {
        super();
        this.owner = owner;
    }

    public void adjustmentValueChanged(final WeightedValue e) {
        this.owner.scrollPane.setActive(true);
        final ScrollViewport eVp = this.owner.scrollPane.getViewport();
        if (eVp != null) {
            final java.awt.Point eVpViewPos = eVp.getViewPosition();
            eVpViewPos.y = this.owner.scrollPane.getVerticalScrollBar().getValue();
            // The header keeps its own x and takes only the y just applied to the main viewport.
            eVp.scrollTo(eVpViewPos, true);
            final ScrollViewport hVp = this.owner.scrollPane.getRowHeader();
            if (hVp != null) {
                eVpViewPos.x = hVp.getViewPosition().x;
                hVp.scrollTo(eVpViewPos, true);
            }
        }
    }
}
