/*
 * Lays out a chart's two axis panels and its content area on each layout pass, then lets the
 * scroll pane finish. It takes its own inner size and subtracts the axis thicknesses. It scales
 * the result by per-direction zoom factors and reserves room for a scroll bar when zoom exceeds 1.
 * Chart orientation decides which axis panel runs horizontally.
 */
package com.obnonor.client.chart;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.scrollpane.NScrollPane;

import java.awt.Component;
import java.awt.Dimension;

class NScrollChartClosure extends NScrollPane
{

   private final NScrollChart chart;

   NScrollChartClosure (NScrollChart chart, ApplicationContext context, Component view, int vScrollPolicy, int hScrollPolicy)
   {
      super(context, view, vScrollPolicy, hScrollPolicy);

      this.chart = chart;
   }

   public void doLayout ()
   {
      int w = _bounds.width  - (getInsets().left + getInsets().right);
      int h = _bounds.height - (getInsets().top  + getInsets().bottom);

      NPanel xAxis = chart._orientation == NScrollChart.HORIZONTAL ? chart._labelAxis : chart._valueAxis;
      NPanel yAxis = chart._orientation == NScrollChart.HORIZONTAL ? chart._valueAxis : chart._labelAxis;

      yAxis.setPreferredHeight(-1);
      xAxis.setPreferredWidth (-1);

      Dimension ySize = yAxis.getPreferredSize();
      Dimension xSize = xAxis.getPreferredSize();

      w -= ySize.width;
      h -= xSize.height;

      // The zoom factors multiply the space left after the axes. For example, an inner width of
      // 500 minus a 50-wide y-axis gives 450, and a zoom of 2 makes it 900.
      w = (int)(w * chart._zoom[0]);
      h = (int)(h * chart._zoom[1]);

      // Horizontal zoom above 1 makes the content wider than the view, so a horizontal bar appears
      // and takes its height.
      if (chart._zoom[0] > 1f)
         h -= getHorizontalScrollBar().getPreferredSize().height;

      if (chart._zoom[1] > 1f)
         w -= getVerticalScrollBar().getPreferredSize().width;

      yAxis.setPreferredHeight(h);
      xAxis.setPreferredWidth (w);

      chart._contentArea.setPreferredWidth (w); // helps scrollPane to calc size correctly & as it normally would be done by a layout-mgr
      chart._contentArea.setPreferredHeight(h);

      chart._contentArea.setSize(w, h); // sets the content's size right away instead of waiting until super.doLayout() propagates it

      super.doLayout();
   }

}
