package com.obnonor.client.component.scrollpane;

import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.component.NAdjustmentEvent;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.util.PlatformInfo;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A class that listens to the scrollbars and modifies the viewport when
 * the scrollbars' values change.  Also, listens to viewports and modifies
 * the scrollbars when the viewport changes.
 *
 */
// This class handles all events between the ScrollBars and the Viewport
public class NScrollPaneListener {
  protected NScrollPane scrollPane;
  protected NAdjustmentListener vsbChangeListener;
  protected NAdjustmentListener hsbChangeListener;
  protected ActionListener viewportChangeListener;

  public NScrollPaneListener(ClientPanel uiRoot) {
    _clientPanel = uiRoot;
    vsbChangeListener = new VSBChangeListener();
    hsbChangeListener = new HSBChangeListener();
    viewportChangeListener = new ViewportChangeHandler();
  }

  public void setScrollPane( NScrollPane sp ) {
    scrollPane = sp;
    // The pane must already have both scroll bars and a viewport, or this throws.
    sp.getVerticalScrollBar().addAdjustmentListener(vsbChangeListener);
    sp.getHorizontalScrollBar().addAdjustmentListener(hsbChangeListener);
    sp.getViewport().addActionListener(viewportChangeListener);
  }

  public class VSBChangeListener implements NAdjustmentListener {
    public void adjustmentValueChanged(NAdjustmentEvent e) {
      // Any change to a bar value counts as a user scroll here, including changes pushed by the
      // viewport sync.
      scrollPane.setLastScrolledByUser(true);
      NViewport viewport = scrollPane.getViewport();
      if (viewport != null) {
        Point p = viewport.getViewPosition();
        p.y = scrollPane.getVerticalScrollBar().getValue();
        viewport.setViewPosition(p, true);

        // The row header follows only the vertical position; it keeps its own x, so the same point
        // object is reused with x replaced.
        viewport = scrollPane.getRowHeader();
        if (viewport != null) {
          p.x = viewport.getViewPosition().x;
          viewport.setViewPosition(p, true);
        }
      }
    }
  }

  public class HSBChangeListener implements NAdjustmentListener {
    public void adjustmentValueChanged( NAdjustmentEvent e ) {
      scrollPane.setLastScrolledByUser(true);
      NViewport viewport = scrollPane.getViewport();
      if (viewport != null) {
        Point p = viewport.getViewPosition();
        p.x = scrollPane.getHorizontalScrollBar().getValue();
        viewport.setViewPosition(p, true);

        // The column header follows only the horizontal position and keeps its own y.
        viewport = scrollPane.getColumnHeader();
        if (viewport != null) {
          p.y = viewport.getViewPosition().y;
          viewport.setViewPosition(p, true);
        }
      }
    }
  }


  /** Listener for viewport events. Syncs the scrollbars with the viewport,
   * deferring the work to the UI update thread when running on a JVM older
   * than 1.2 and called from another thread.
   */
  public class ViewportChangeHandler implements ActionListener, Runnable {
    public void actionPerformed(ActionEvent e ) {
      // Sync runs straight away on 1.2+ JVMs or when already on the UI update thread; otherwise it
      // is queued to run on that thread.
      if ( PlatformInfo.isJvm12Plus() || scrollPane.getApplicationContext().getUiUpdateQueue().isUiUpdateThread() ) {
        syncScrollPaneWithViewport();
      }
      else {
        scrollPane.getApplicationContext().getUiUpdateQueue().invokeLater( this );
      }
    }

    public void run( ) {
      syncScrollPaneWithViewport();
    }
  }

  protected void syncScrollPaneWithViewport() {
    NViewport viewport = scrollPane.getViewport();
    // Only sync while the viewport is inside the client panel (if there is one)
    if (viewport != null &&
        (_clientPanel == null ||
         _clientPanel.isAncestorOf(viewport))) {
      NScrollbar vsb = scrollPane.getVerticalScrollBar();
      NScrollbar hsb = scrollPane.getHorizontalScrollBar();
      Dimension extentSize = viewport.getExtentSize();
      Dimension viewSize = viewport.getViewSize();
      Point viewPosition = viewport.getViewPosition();
      if (vsb != null) {
        int extent = extentSize.height;
        int max = viewSize.height;
        // Clamps the value into 0 to max minus extent; a view 500 high in a 200-high extent at y
        // 400 gives 300, and a view smaller than the extent gives 0.
        int value = Math.max(0, Math.min(viewPosition.y, max - extent));
        vsb.setValues(value, extent, 0, max);
      }
      if (hsb != null) {
        int extent = extentSize.width;
        int max = viewSize.width;
        int value = Math.max(0, Math.min(viewPosition.x, max - extent));
        hsb.setValues(value, extent, 0, max);
      }
    }
  }

  private ClientPanel _clientPanel = null;
}
