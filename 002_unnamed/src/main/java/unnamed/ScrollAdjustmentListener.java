package unnamed;

import java.awt.Point;

/** 
 * Scrolls the viewport and the column header to the horizontal scroll bar's value.
 */

public class ScrollAdjustmentListener implements ScrollListener {

	private final ScrollSynchronizer host;
	
	public ScrollAdjustmentListener( ScrollSynchronizer s ) {
		host = s;
	}

	/**
	 * The viewport takes the bar's x while keeping its y. The column header takes the same x but
	 * keeps its own y.
	 */
	public void adjustmentValueChanged(WeightedValue evt) {
		host.scrollPane.setActive(true);
		ScrollViewport vp = host.scrollPane.getViewport();
		if (vp != null) {
			Point pos = vp.getViewPosition();
			pos.x = host.scrollPane.getHorizontalScrollBar().getValue();
			vp.scrollTo(pos, true);
			vp = host.scrollPane.getColumnHeader();
			if (vp != null) {
				pos.y = vp.getViewPosition().y;
				vp.scrollTo(pos, true);
			}
		}
	}
}
