/*
 * Keeps a scroll pane's two scrollbars consistent with its viewport. The constructor creates three
 * listener objects, each given this synchronizer. setScrollPane attaches them to the vertical
 * scrollbar, the horizontal scrollbar and the viewport. setScrollPane must run before
 * syncScrollBars, which reads scrollPane. syncScrollBars copies the viewport's extent, view size
 * and position into each scrollbar.
 */
package unnamed;

import com.obnonor.client.applet.ClientPanel;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.component.scrollpane.NViewport;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.NAdjustmentListener;

/**
 * Ensures that the scrollbars in a scroll pane synchronize with the viewport.
 */
public class ScrollSynchronizer {
    protected NScrollPane scrollPane;
    protected NAdjustmentListener verticalHandler;
    protected NAdjustmentListener horizontalHandler;
    protected ActionListener viewportListener;
    private ClientPanel panel = null;

    /**
     * Creates a new scrollbar/viewport syncronizer.
     *
     * @param panel Specifies the client panel that must contain the viewport; may be null.
     */
    public ScrollSynchronizer(ClientPanel panel) {
        this.panel = panel;
        verticalHandler = new ScrollSyncListener(this);
        horizontalHandler = new ScrollAdjustmentListener(this);
        viewportListener = new UpdateTrigger(this);
    }

    public void setScrollPane(NScrollPane pane) {
        scrollPane = pane;
        scrollPane.getVerticalScrollBar().addAdjustmentListener(verticalHandler);
        scrollPane.getHorizontalScrollBar().addAdjustmentListener(horizontalHandler);
        scrollPane.getViewport().addActionListener(viewportListener);
    }


    /**
     * Fetches current values from the viewport and sets them into the scrollbars.
     */
    protected void syncScrollBars() {
        NViewport view = scrollPane.getViewport();
        // Skips syncing when there is no viewport, or when a panel was given and the viewport is
        // not inside it.
        if (view != null && (panel == null || panel.isAncestorOf(view))) {
            NScrollbar vbar = scrollPane.getVerticalScrollBar();
            NScrollbar hbar = scrollPane.getHorizontalScrollBar();

            Dimension size = view.getExtentSize();
            Dimension range = view.getViewSize();

            Point position = view.getViewPosition();
            if (vbar != null) {
                int maxVal = size.height;
                int maxPos = range.height;
                // The position is clamped to the range from 0 to the view size minus the extent.
                // For example, a view height of 1000, an extent of 300 and a position of 800 give
                // 700. A view smaller than its extent gives 0.
                vbar.setValues(Math.max(0, Math.min(position.y, maxPos - maxVal)), maxVal, 0,
                    maxPos);
            }
            if (hbar != null) {
                int maxVal = size.width;
                int maxPos = range.width;
                // Applies the same clamping horizontally, using widths and the x position.
                hbar.setValues(Math.max(0, Math.min(position.x, maxPos - maxVal)), maxVal, 0,
                    maxPos);
            }
        }
    }
}
