/*
 * Reacts to an adjustment by flagging the host scroll pane as scrolled by the user, then moving
 * the viewport to the horizontal scroll bar's value.
 */
package unnamed;

import java.awt.Point;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NAdjustmentEvent;

/** 
 * Scrolls the viewport and the column header to the horizontal scroll bar's value.
 */

public class ScrollAdjustmentListener implements NAdjustmentListener {

	private final ScrollSynchronizer host;
	
	public ScrollAdjustmentListener( ScrollSynchronizer s ) {
		host = s;
	}

	public void adjustmentValueChanged(NAdjustmentEvent evt) {
		host.scrollPane.setLastScrolledByUser(true);
		NViewport vp = host.scrollPane.getViewport();
		if (vp != null) {
			Point pos = vp.getViewPosition();
			pos.x = host.scrollPane.getHorizontalScrollBar().getValue();
			vp.setViewPosition(pos, true);
			vp = host.scrollPane.getColumnHeader();
			if (vp != null) {
				// The column header keeps its own y and takes only the viewport's new x.
				pos.y = vp.getViewPosition().y;
				vp.setViewPosition(pos, true);
			}
		}
	}
}
