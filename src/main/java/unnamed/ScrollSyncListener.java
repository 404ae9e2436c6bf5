/*
 * On each adjustment of the owner's scroll pane, marks the scroll as user-made and copies the
 * vertical scroll bar value into the viewport's view y. It then gives the row header the same y,
 * so both scroll together.
 */
package unnamed;

import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NAdjustmentEvent;

public class ScrollSyncListener implements NAdjustmentListener {
	
    private final ScrollSynchronizer owner;
    
    public ScrollSyncListener(final ScrollSynchronizer owner) {
        super();
        this.owner = owner;
    }

    public void adjustmentValueChanged(final NAdjustmentEvent e) {
        this.owner.scrollPane.setLastScrolledByUser(true);
        final NViewport eVp = this.owner.scrollPane.getViewport();
        if (eVp != null) {
            final java.awt.Point eVpViewPos = eVp.getViewPosition();
            eVpViewPos.y = this.owner.scrollPane.getVerticalScrollBar().getValue();
            eVp.setViewPosition(eVpViewPos, true);
            final NViewport hVp = this.owner.scrollPane.getRowHeader();
            if (hVp != null) {
                // The same point is reused with x replaced, so the header keeps its own horizontal
                // position.
                eVpViewPos.x = hVp.getViewPosition().x;
                hVp.setViewPosition(eVpViewPos, true);
            }
        }
    }
}
