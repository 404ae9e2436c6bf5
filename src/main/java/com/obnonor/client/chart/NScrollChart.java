/*
 * Draws a scrollable chart of line, bar and area series in a fixed 1600 by 1000 logical space
 * built from SVG roots, with a label axis and a value axis as scroll pane headers and a legend on
 * the east side. Series enter through srAdd, and Series.setPoints feeds them data. Both lead to
 * the layout methods, which map each value through vaToLogicalValue and laToLogicalValue into
 * rects and polylines inside that series' own group. Axis setters mark a relayout flag, and
 * laRelayout or vaRelayout then rebuild ticks, labels and grid lines before calling caLayout to
 * place the series again. The laSetIsChanging and vaSetIsChanging flags hold those rebuilds back
 * until a batch of changes is done. Mouse drags on the content area draw a zoom outline that
 * setZoom turns into a new scale, and clicks on series points drive selection highlighting and
 * ChartListener callbacks.
 */
package com.obnonor.client.chart;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NBoxLayout;
import com.obnonor.client.component.NDragOutline;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.stylesheet.Style;
import com.obnonor.client.svg.Line;
import com.obnonor.client.svg.Polygon;
import com.obnonor.client.svg.Polyline;
import com.obnonor.client.svg.Rect;
import com.obnonor.client.svg.SvgPrimitive;
import com.obnonor.client.svg.SvgRoot;
import com.obnonor.client.svg.Text;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class NScrollChart extends NPanel {
  /**
   * Logical size of the plot. Every position is computed in these units, and the SVG roots receive
   * them as reference width and height.
   */
  private static final int CONTENT_WIDTH = 1600;
  private static final int CONTENT_HEIGHT = 1000;
  /**
   * Distance from either end of an axis within which getTextAlign pins a label to that end instead
   * of centering it.
   */
  private static final int AFEWPIXELSWORTHOFUNITS = 32;
  /**
   * Side length of the square marker drawn at each data point.
   */
  private static final int POINT_SIZE = 5;

  /**
   * HORIZONTAL puts the label axis in the column header and the value axis in the row header. Any
   * other value swaps them in the constructor.
   */
  public static int HORIZONTAL = 1;
  public static int VERTICAL = 2;
  /**
   * SERIES places bars side by side and lines at their own values. STACKED adds each point onto
   * the series before it.
   */
  public static int SERIES = 1;
  public static int STACKED = 2;
  

  /**
   * Milliseconds in a day. Time ranges whose end falls before their start are pushed forward by
   * this much.
   */
  private static final long ONE_DAY = 1000L * 60L * 60L * 24L;
  
  private static final int MAX_ZOOM = 8; // 8 times

  /**
   * Current zoom factors for x and y. setZoom keeps each within 1 to MAX_ZOOM and divides by the
   * old factor to get back to unzoomed positions.
   */
  float[] _zoom = new float[]{1.0f, 1.0f};

  private boolean _isZoomable = false;
  /**
   * Set only between dragStart and dragEnd, and null at every other time.
   */
  private NDragOutline _zoomOutline;
  /**
   * Content-area point where the zoom drag began. dragEnd may shift it to the outline's top-left
   * corner.
   */
  private Point _dragStart = new Point(0, 0);


  private NScrollPane _scrollPane;
  /**
   * Every added series in add order. Its size at add time picks the default color and the default
   * name.
   */
  private Vector _series = new Vector();
  int _orientation = HORIZONTAL;
  private int _type = SERIES;
  
  // Components w/ listeners
  SvgRoot _contentArea; 
  /**
   * Header holding the label axis hashes and labels. Its layout depends on orientation.
   */
  SvgRoot _labelAxis;
  SvgRoot _valueAxis;
  /**
   * Holds one entry panel per series, stacked vertically.
   */
  private NPanel _legend;
  /**
   * Centers the legend between two 5 pixel spacers. It starts hidden, so callers must make it
   * visible through getLegendHolder.
   */
  private NPanel _legendHolder;

  // If true, draw a marker where each data point is - can be slow for
  // large lines.
  boolean _showDataPoints = true;


  
  /**
   * Cycled by series index modulo six, so the seventh series (index 6) gets the first color again.
   */
  private static final Color[] DEFAULT_COLORS = {
    new Color(187, 0, 0), // dark red
    new Color(0, 187, 0), // dark green
    new Color(0, 0, 187), // dark blue
    new Color(187, 187, 0), // dark yellow
    new Color(187, 0, 187), // dark pink 
    new Color(0, 187, 187), // dark teal
  };

  public NScrollChart(ApplicationContext c, int orientation, int type) {
    super(c);

    // All sub-roots are created before laInit, vaInit and caInit, because those methods add them
    // to their parents.
    _contentArea = new SvgRoot(c);

    _labelAxis = new SvgRoot(c);
    _valueAxis = new SvgRoot(c);

    _legendHolder = new NPanel(c);
    _legendHolder.setVisible(false);
    NBoxLayout legendLayout = new NBoxLayout();
    _legendHolder.setLayout(legendLayout);
    
    legendLayout.setAlignment(NBoxLayout.CENTER); 
    legendLayout.setPack(NBoxLayout.CENTER);

    _legendHolder.setBackgroundPattern(Style.TRANSPARENT_COLOR);
    _legendHolder.setIgnoreEvents(true);
    _legend = new NPanel(c);
    NPanel spacer = new NPanel(c);
    spacer.setPreferredWidth(5);
    _legendHolder.add(spacer);
    
    _legendHolder.add(_legend);
    spacer = new NPanel(c);
    spacer.setPreferredWidth(5);
    _legendHolder.add(spacer);
    
    NBoxLayout boxLayout = new NBoxLayout();
    boxLayout.setOrientation(NBoxLayout.VERTICAL);
    boxLayout.setAlignment(NBoxLayout.START);
    boxLayout.setPack(NBoxLayout.CENTER);
    _legend.setLayout(boxLayout);

    // LabelAxis
    _labelAxisHashes = new SvgRoot(c, false);
    _labelAxisHashes.setIgnoreEvents(true);
    
    _labelAxisLabels = new SvgRoot(c, false);
    _labelAxisLabels.setIgnoreEvents(true);
    
    // Content area
    _contentAreaVerticalLines = new SvgRoot(c, true);
    _contentAreaVerticalLines.setIgnoreEvents(true);
    
    _contentAreaHorizontalLines = new SvgRoot(c, true);
    _contentAreaHorizontalLines.setIgnoreEvents(true);
    
    _contentAreaForeground = new SvgRoot(c, true);
    _contentAreaForeground.setIgnoreEvents(true);
    
    // ValueAxis
    _valueAxisHashes = new SvgRoot(c, false);
    _valueAxisHashes.setIgnoreEvents(true);
    
    _valueAxisLabels = new SvgRoot(c, false);
    _valueAxisLabels.setIgnoreEvents(true);
    
   
    
    // ScrollPane
    _scrollPane = new NScrollChartClosure(this, c, null, NScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, NScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);

    // With the column header moved to the bottom, the horizontal label axis sits under the plot.
    _scrollPane.moveColumnHeaderToBottom();
    setLayout(new BorderLayout());
    add(_scrollPane, BorderLayout.CENTER);
    add(_legendHolder, BorderLayout.EAST);
    _contentArea.setBackgroundPattern(Color.lightGray);
    _scrollPane.setViewportView(_contentArea);

    // These must be assigned before the init calls below, because each of them branches on
    // _orientation.
    _orientation = orientation;
    _type = type;
    laInit();
    vaInit();
    caInit();

    // The axes trade header positions with orientation, so the label axis always runs along the
    // content dimension that getLabelAxisLength measures.
    if (_orientation == HORIZONTAL) {
      _scrollPane.setColumnHeaderView(_labelAxis);
      _scrollPane.setRowHeaderView(_valueAxis);
    } else {
      _scrollPane.setColumnHeaderView(_valueAxis);
      _scrollPane.setRowHeaderView(_labelAxis);
    }

    // The content area's own listener is taken off and added back after this chart, so it is
    // registered after the chart's mouse listener.
    _contentArea.removeMouseListener(_contentArea);
    _contentArea.addMouseListener(this);
    _contentArea.addMouseListener(_contentArea);
    _contentArea.addMouseMotionListener(this);
  }

  // Text near either end of the axis is aligned to that end.
  private int getTextAlign(boolean vertical, int xory, int halfWide) {
    if (xory < AFEWPIXELSWORTHOFUNITS) {
      return SvgPrimitive.ALIGN_START;
    }

    int max = CONTENT_HEIGHT - AFEWPIXELSWORTHOFUNITS;

    if (!vertical) {
      max = CONTENT_WIDTH - AFEWPIXELSWORTHOFUNITS;
    }

    if (xory > max) {
      return SvgPrimitive.ALIGN_END;
    } else {
      return SvgPrimitive.ALIGN_CENTER;
    }
  }

  /**
   * Centered text keeps its coordinate. Start-aligned text moves to 0 and end-aligned text moves
   * to the full axis length, so end labels sit flush on the edge.
   */
  private int slamXorY(boolean vertical, int xory, int alin) {
    if (alin == SvgPrimitive.ALIGN_CENTER) {
      return xory;
    }

    if (alin == SvgPrimitive.ALIGN_START) {
      return 0;
    } else {
      return vertical ? CONTENT_HEIGHT : CONTENT_WIDTH;
    }
  }

  /**
   * Returns early when nothing changes. Otherwise caLayout rebuilds every series, and
   * resetScreenGroup creates marker rects for non-bar series only while this flag is set.
   */
  public void setDisplayPointMarkers(boolean b) {
    if (_showDataPoints == b) {
      return;
    }

    _showDataPoints = b;
    caLayout();
  }

  public boolean isZoomable() {
    return _isZoomable;
  }

  /**
   * Only stores the flag. The mouse handlers check it before they start or end a zoom drag.
   */
  public void setZoomable(boolean b) {
    _isZoomable = b;
  }

  /**
   * Works out the viewport center in content coordinates, divides it by the old zoom, clamps the
   * new factors, lays the pane out again, scales the center by the new zoom and scrolls there. For
   * example, with the view at x -400, a 600 wide viewport and zoom going from 1 to 2, the center
   * 700 becomes 1400.
   */
  public void setZoom(float x, float y) {
    Point oldPos = _contentArea.getLocation();
    Dimension viewportSize = _scrollPane.getViewport().getSize();
    Point midPoint = new Point(-oldPos.x + (viewportSize.width / 2),
        -oldPos.y + (viewportSize.height / 2));
    midPoint.x /= _zoom[0];
    midPoint.y /= _zoom[1];
    // Clamps each factor, so 12 becomes 8 and 0.5 becomes 1.
    _zoom[0] = Math.min(MAX_ZOOM, Math.max(1f, x));
    _zoom[1] = Math.min(MAX_ZOOM, Math.max(1f, y));

    synchronized (getTreeLock()) {
      // Lay out the scroll pane before scrollRectToVisible.
      _scrollPane.doLayout();
    }

    // Now center on new point.

    midPoint.x *= _zoom[0];
    midPoint.y *= _zoom[1];

    Rectangle r = new Rectangle(midPoint.x - (viewportSize.width / 2) + oldPos.x,
        midPoint.y - (viewportSize.height / 2) + oldPos.y, viewportSize.width, viewportSize.height);
    _scrollPane.getViewport().scrollRectToVisible(r);

    // Each header scrolls with the same rectangle so the axes stay aligned with the content.
    // Either header may be absent.
    if (_scrollPane.getRowHeader() != null) {
      _scrollPane.getRowHeader().scrollRectToVisible(r);
    }

    if (_scrollPane.getColumnHeader() != null) {
      _scrollPane.getColumnHeader().scrollRectToVisible(r);
    }
  }

  /**
   * Falls back to 300 by 200 for any dimension the caller has not set explicitly.
   */
  public Dimension getPreferredSize() {
    Dimension d = super.getPreferredSize();

    if (!isPreferredHeightSet()) {
      d.height = 200;
    }

    if (!isPreferredWidthSet()) {
      d.width = 300;
    }

    return d;
  }

  public SvgRoot getLabelAxis() {
    return _labelAxis;
  }

  public SvgRoot getValueAxis() {
    return _valueAxis;
  }

  public NPanel getLegend() {
    return _legend;
  }

  public NScrollPane getScrollPane() {
    return _scrollPane;
  }

  public NPanel getLegendHolder() {
    return _legendHolder;
  }

  public SvgRoot getContentArea() {
    return _contentArea;
  }

  /**
   * Keeps the outline's width and height positive, with its corner at the smaller coordinate, and
   * clips it to the content bounds. For example, with a start x of 100 and the mouse at 40, the
   * width is 60 and the corner x is 40. With the mouse at -20, the width is clipped to 100 and the
   * corner x becomes 0.
   */
  public void mouseDragged(MouseEvent e) {
    if ((e.getSource() == _contentArea) && isZoomable()) {
      // Resize / Move the outline if we're dragging in the contentarea...
      int xOff = _dragStart.x;
      int yOff = _dragStart.y;

      if (_zoomOutline != null) {
        int width, height;
        if (e.getPoint().x > _dragStart.x) {
          width = e.getPoint().x - _dragStart.x;
          width = Math.min(width, _contentArea.getBounds().width - _dragStart.x); // Constrain
        } else {
          width = _dragStart.x - e.getPoint().x;
          width = Math.min(width, _dragStart.x);  // Constrain
          xOff -= width;  // Move the outline starting x-point to the new x-point.
        }

        if (e.getPoint().y > _dragStart.y) {
          height = e.getPoint().y - _dragStart.y;
          height = Math.min(height, _contentArea.getBounds().height - _dragStart.y); // Constrain
        } else {
          height = _dragStart.y - e.getPoint().y;
          height = Math.min(height, _dragStart.y);  // Constrain
          yOff -= height;  // Move the outline starting y-point to the new y-point.
        }

        _zoomOutline.setRelativeLocation(xOff, yOff);
        _zoomOutline.setSize(width, height);
      }
    }

    // The superclass still sees every drag, whether or not zooming applies.
    super.mouseDragged(e);
  }

  /**
   * Reads the outline's size, bounds and showing state before cancelDrag. Outlines 3 pixels or
   * smaller in either direction count as a click: they only clear the outline and leave the zoom
   * unchanged.
   */
  private void dragEnd(MouseEvent e) {
    if (_zoomOutline == null) {
      return;
    }

    Dimension dragSize = _zoomOutline.getSize();
    Rectangle r = _zoomOutline.getBounds();
    boolean isShowing = _zoomOutline.isShowing();
    _zoomOutline.cancelDrag();

    if (!isShowing) {
      return;
    }

    NPanel content = (NPanel) _scrollPane.getViewport().getView();

    // Positive zoom
    if (dragSize.width > 3 && dragSize.height > 3) {

      // Zoom is the content size over the dragged size. For example, 1600 wide content with a 400
      // wide drag gives 4, and a 100 wide drag gives 16, which is then clamped to 8.
      float xScale = (float) content.getSize().width / dragSize.width;
      float yScale = (float) content.getSize().height / dragSize.height;

      // Don't allow too much of a zoom.  8 times.
      xScale = Math.min(xScale, MAX_ZOOM);
      yScale = Math.min(yScale, MAX_ZOOM);

      // Put the drag starting point in the correct spot...if they dragged
      // backwards, account for that.
      if (e.getX() < _dragStart.x) {
        _dragStart.x -= r.width;
      }

      if (e.getY() < _dragStart.y) {
        _dragStart.y -= r.height;
      }

      float rx = _dragStart.x;
      float ry = _dragStart.y;

      // Removes the old zoom and then applies the new scale. For example, a start x of 300 at zoom
      // 1 with scale 4 lands at 1200.
      rx /= _zoom[0];
      ry /= _zoom[1];

      rx *= xScale;
      ry *= yScale;

      setZoom(xScale, yScale);

      r.x = (int) rx;
      r.y = (int) ry;
      // The target rectangle is the viewport's size, anchored at the scaled start point and offset
      // by the view's current location.
      r.width = _scrollPane.getViewport().getSize().width;
      r.height = _scrollPane.getViewport().getSize().height;
      r.x += _scrollPane.getViewport().getView().getLocation().x;
      r.y += _scrollPane.getViewport().getView().getLocation().y;

      _scrollPane.getViewport().scrollRectToVisible(r);
      _scrollPane.getRowHeader().scrollRectToVisible(r);
      _scrollPane.getColumnHeader().scrollRectToVisible(r);
    }

    // Cleared so later drags and releases do nothing until the next press creates a new outline.
    _zoomOutline = null;
  }

  /**
   * Creates a zero-sized outline at the press point. mouseDragged then grows it.
   */
  public void dragStart(MouseEvent e) {
    _zoomOutline = NDragOutline.createDragOutline(_contentArea, new Point(0, 0), 1);
    _dragStart.x = e.getPoint().x;
    _dragStart.y = e.getPoint().y;
    _zoomOutline.setRelativeLocation(_dragStart.x, _dragStart.y);
    _zoomOutline.setSize(0, 0);
  }

  /**
   * A consumed event skips everything, including the superclass. With Alt held, a press resets the
   * zoom to 1:1 instead of starting a drag.
   */
  public void mousePressed(MouseEvent e) {
    if (e.isConsumed()) {
      return;
    }

    if ((e.getSource() == _contentArea) && isZoomable()) {
      if (e.isAltDown()) {
        setZoom(1f, 1f);
      } else {
        dragStart(e);
      }
    }

    super.mousePressed(e);
  }

  /**
   * Ends any zoom drag before the superclass handles the release.
   */
  public void mouseReleased(MouseEvent e) {
    if ((e.getSource() == _contentArea) && isZoomable()) {
      dragEnd(e);
    }

    super.mouseReleased(e);
  }
  
  
  // Layout the series bars
  private void layoutSeriesBars() {
    // Each bar series gets its index and the total count, so its bars take their own slot within
    // every block.
    Vector bars = srGetAll(Series.BAR);
    int numSeries = bars.size();

    for (int i = 0; i < numSeries; i++) {
      layoutSeriesBar((Series) bars.elementAt(i), i, numSeries);
    }
  }

  private void layoutStacked() {
    // Lines, then bars, then areas. Each group is laid out separately from the series of its own
    // type.
    layoutStackedLines();
    layoutStackedBars();
    layoutStackedAreas();
  }

  private void layoutSeries() {
    layoutSeriesLines();
    layoutSeriesBars();
    layoutSeriesAreas();
  }

  /**
   * Rebuilds the series group and then places each point. An unparseable y value (infinity) breaks
   * the polyline into a gap. The x position comes from the point's label string when it has one,
   * and from its index when the string is "null".
   */
  private void layoutSeriesLine(Series series) {
    srPrepareForLayout(series);
    int seriesLength = series.getLength();

    for (int j = 0; j < seriesLength; j++) {
      float height = series.getYValue(j);
      
      if (height == Float.POSITIVE_INFINITY) {
        lineAddGap(series);
        continue;
      }

      String labelValue = series.getXValueAsString(j);

      // Turns the data value into a pixel row, or a pixel column when vertical.
      height = vaToLogicalValue(height);

      int xPos = 0;

      // Without a label value, position by the point number.
      if (!labelValue.equals("null")) {
        xPos = laToLogicalValue(labelValue);
      } else {
        xPos = laToLogicalValue(j);
      }

      // The int cast truncates the fractional pixel.
      lineSetPoint(series, j, xPos, (int) height);
    }
  }

  private void layoutSeriesLines() {
    Vector v = srGetAll(Series.LINE);
    if (v.size() <= 0) {
      return;
    }

    for (int i = 0; i < v.size(); i++) {
      layoutSeriesLine((Series) v.elementAt(i));
    }
  }

  /**
   * Works like the line layout but builds polygons. areaClose at the end drops the last open
   * polygon down to the axis baseline.
   */
  private void layoutSeriesArea(Series series) {
    srPrepareForLayout(series);
    
    for (int j = 0; j < series.getLength(); j++) {
      float height = series.getYValue(j);

      if (height == Float.POSITIVE_INFINITY) {
        areaAddGap(series);
        continue;
      }

      String labelValue = series.getXValueAsString(j);

      height = vaToLogicalValue(height);

      int xPos = 0;

      // Without a label value, position by the point number.
      if (!labelValue.equals("null")) {
        xPos = laToLogicalValue(labelValue);
      } else {
        xPos = laToLogicalValue(j);
      }

      areaSetPoint(series, j, xPos, (int) height);
    }
    
    areaClose(series);
  }

  protected void layoutSeriesAreas() {
    Vector v = srGetAll(Series.AREA);

    if (v.size() <= 0) {
      return;
    }

    for (int i = 0; i < v.size(); i++) {
      layoutSeriesArea((Series) v.elementAt(i));
    }
  }

  /**
   * Draws one stacked column per block, with 2.5 column widths to a block and a leading gap of
   * 0.75 column widths. Each series' bar spans from the running total before it to the total after
   * it. For example, blocks of 160 give columns 64 wide, with the first starting at x = 48.
   */
  private void layoutStackedBars() {
    Vector v = srGetAll(Series.BAR);
    if (v.size() <= 0) {
      return;
    }
    
    for (int i = 0; i < v.size(); i++) {
      srPrepareForLayout((Series) v.elementAt(i));
    }

    float blockSize = getBlockSize();
    float barsPerBlock = 2.5f;
    float colWidth = blockSize / barsPerBlock;
    float spacing = .75f * colWidth;
    float x = spacing;

    for (int i = 0; i < srGetMaxLength(); i++) {
      float dataTotal = 0.0f;
      float oldTotal = 0.0f;

      for (int j = 0; j < v.size(); j++) {
        float height;

        height = ((Series) v.elementAt(j)).getYValue(i);

        // A missing value leaves the running total unchanged, so the next series stacks directly
        // on the ones below it.
        if (height == Float.POSITIVE_INFINITY) {
          continue;
        }

        oldTotal = dataTotal;
        dataTotal += height;

        height = vaToLogicalValue(dataTotal);
        oldTotal = vaToLogicalValue(oldTotal);

        SvgRoot rep = ((Series) v.elementAt(j)).getScreenGroup();

        if (_orientation == HORIZONTAL) {
          // In horizontal mode the old total's pixel row lies below the new one, so the height is
          // positive. barSetRect flips a negative height anyway.
          barSetRect(rep, i, (int) x, (int) height, (int) colWidth, (int) oldTotal - (int) height);
        } else {
          // In vertical mode blocks count up from the bottom edge and bars grow rightwards from
          // the old total.
          barSetRect(rep, i, (int) oldTotal, CONTENT_HEIGHT - (int) x - (int) colWidth,
              (int) (height - oldTotal), (int) colWidth);
        }
      }

      x += blockSize;
    }
  }

  /**
   * Each series is plotted at the running total of itself and every series before it. Points start
   * half a block in, or at 0 when labels sit on the tick lines, and step one block per point.
   */
  private void layoutStackedLines() {
    Vector v = srGetAll(Series.LINE);
    if (v.size() <= 0) {
      return;
    }
    
    for (int i = 0; i < v.size(); i++) {
      srPrepareForLayout((Series) v.elementAt(i));
    }

    float blockSize = getBlockSize();
    float x = blockSize / 2.0f;

    if (_laCenterLabelsOnLines) {
      x = 0.0f;
    }

    for (int i = 0; i < srGetMaxLength(); i++) {
      float total = 0.0f;

      for (int j = 0; j < v.size(); j++) {
        Series series = (Series) v.elementAt(j);
        float height = series.getYValue(i);
        if (height == Float.POSITIVE_INFINITY) {
          lineAddGap(series);
          continue;
        }
        
        total += height;
        height = vaToLogicalValue(total);

        lineSetPoint(series, i, (int) x, (int) height);
      }

      x += blockSize;
    }
  }

  /**
   * Uses the same stacking as the lines, but every polygon stays open until all points are placed
   * and is closed in the loop at the end.
   */
  private void layoutStackedAreas() {
    Vector v = srGetAll(Series.AREA);
    if (v.size() <= 0) {
      return;
    }
    
    for (int i = 0; i < v.size(); i++) {
      srPrepareForLayout((Series) v.elementAt(i));
    }

    float blockSize = getBlockSize();
    float x = blockSize / 2.0f;

    if (_laCenterLabelsOnLines) {
      x = 0.0f;
    }

    for (int i = 0; i < srGetMaxLength(); i++) {
      float total = 0.0f;

      for (int j = 0; j < v.size(); j++) {
        Series series = (Series) v.elementAt(j);
        float height = series.getYValue(i);
        if (height == Float.POSITIVE_INFINITY) {
          areaAddGap(series);
          continue;
        }

        total += height;
        
        height = vaToLogicalValue(total);

        areaSetPoint(series, i, (int) x, (int) height);
      }

      x += blockSize;
    }
    
    for (int i = 0; i < v.size(); i++) {
      areaClose((Series) v.elementAt(i));
    }    
  }
  
  /**
   * The label axis runs along the width when horizontal and along the height when vertical.
   */
  private float getLabelAxisLength() {
    return _orientation == HORIZONTAL ? CONTENT_WIDTH : CONTENT_HEIGHT;
  }
  
  /**
   * Axis length divided by the block count. For example, 1600 wide with 10 blocks gives 160 pixels
   * per block.
   */
  protected float getBlockSize() {
    float labelAxisLength = getLabelAxisLength(); 
    float length = getNumBlocks();
    return labelAxisLength / length;
  }
 
  public int getOrientation() {
    return _orientation; 
  }

  /**
   * A real axis with a max set gives (max - min) / interval, so 0 to 10 in steps of 2 is 5 blocks.
   * A time axis with a max date counts date increments. Any other case uses the longest series,
   * minus one when labels sit on lines, so 5 points give 4 blocks.
   */
  private float getNumBlocks() {
    if (_laType == LA_TYPE_REAL && _laMax > Float.NEGATIVE_INFINITY) {
      float diff = _laMax - _laMin;
      return diff / _laRealInterval;
    } else if (_laType == LA_TYPE_TIME && _laMaxDate != null) {
      long startDate = _laMinDate.getTime();
      long endDate = _laMaxDate.getTime();
      // A range that wraps past midnight, such as 22:00 to 02:00, is read as ending on the next
      // day. The adjusted end is stored back into _laMaxDate.
      if (endDate < startDate) {
        // Advance a day.
        endDate += ONE_DAY;
      }

      _laMaxDate = new Date(endDate);
      int numBlocks = 0;
      Date loopDate = new Date(startDate);

      // The do/while always counts at least one block. It stops if laIncrementDate does not
      // advance the date, for example when the suffix is null or unknown, or the unit is 0 or
      // less.
      do {
        // For example, 00:00 to 06:00 in 2 hour steps counts 00, 02 and 04 and stops when 06:00 is
        // reached, giving 3 blocks.
        ++numBlocks;
        long before = loopDate.getTime();
        laIncrementDate(loopDate);
        if (loopDate.getTime() <= before) {
          break;
        }
      } while (loopDate.getTime() < endDate);

      return numBlocks;
    }

    int length = srGetMaxLength();
    
    if (_laCenterLabelsOnLines) {
      return length - 1;
    } else {
      return length;
    }
  }

  /**
   * The column width is the block size over (series count + 1.5). For example, 2 series with 160
   * pixel blocks give columns about 45.7 wide, starting at x of about 34.3 for series 0 and about
   * 80 for series 1. Bars rise from the value 0, and a missing value just moves on to the next
   * block.
   */
  private void layoutSeriesBar(Series s, int seriesNum, int numSeries) {
    srPrepareForLayout(s);
    
    float blockSize = getBlockSize();
    float barsPerBlock = numSeries + 1.5f;
    float colWidth = blockSize / barsPerBlock;
    float spacing = .75f * colWidth;
    int y = vaToLogicalValue(0.0f);
    float x = spacing + (seriesNum * colWidth);
    int seriesLength = s.getLength();

    SvgRoot barGroup = s.getScreenGroup();

    for (int j = 0; j < seriesLength; j++) {
      float height = s.getYValue(j);
      
      if (height == Float.POSITIVE_INFINITY) {
        x += blockSize;
        continue;
      }

      int xPos = (int) x;
      height = vaToLogicalValue(height);

      if (_orientation == HORIZONTAL) {
        barSetRect(barGroup, j, xPos, (int) height, (int) colWidth, y - (int) height);
      } else {
        barSetRect(barGroup, j, 0, CONTENT_HEIGHT - xPos - (int) colWidth, (int) height,
            (int) colWidth);
      }

      x += blockSize;
    }
  }

  /**
   * Relies on resetScreenGroup having put a Rect at each point index. A negative height is
   * flipped, so y 1000 with h -6 becomes y 994 with h 6.
   */
  private void barSetRect(SvgRoot group, int bar, int x, int y, int w, int h) {
    Rect barRect = (Rect) group.getComponent(bar);
      
    if (h < 0) {
      y = y + h;
      h = -1 * h;
    }
    
    barRect.setX(x);
    barRect.setY(y);
    barRect.setWidth(w);
    barRect.setHeight(h);
  }
  
  private void lineSetPoint(Series s, int point, int x, int y) {
    lineAddPoint(s, point, x, y);
  }
    
  /**
   * Starts a new Polyline when there is none yet, whether at the start or after a gap. That
   * polyline is added after the marker rects, so child index i stays the marker for point i.
   */
  private void lineAddPoint(Series s, int point, int x, int y) {
    SvgRoot rep = s.getScreenGroup();
    Polyline lastLine;
    
    if (s._lastLine == null) {
      lastLine = new Polyline(getApplicationContext());
      rep.add(lastLine);
      s._lastLine = lastLine;
    } else {
      lastLine = s._lastLine;
    }
    
    lastLine.addPoint(x, y);
    
    // This moves the marker rect that resetScreenGroup created for this point only while the same
    // flag was set.
    if (_showDataPoints) {
      Rect rect = (Rect) rep.getComponent(point);
      rect.setSizeFixed(true);
      rect.setYPoint(SvgPrimitive.ALIGN_CENTER);
      rect.setXPoint(SvgPrimitive.ALIGN_CENTER);
      rect.setX(x);
      rect.setY(y);
      rect.setWidth(POINT_SIZE);
      rect.setHeight(POINT_SIZE);
    }
  }

  /**
   * The next point will start a separate polyline.
   */
  private void lineAddGap(Series s) {
    s._lastLine = null;
  }

  /**
   * Closes the open polygon down to the baseline before starting a new one after the gap.
   */
  private void areaAddGap(Series s) {
    if (s._lastLine != null) {
      areaClose(s);
    }
    
    s._lastLine = null;
  }
  
  /**
   * Appends the baseline points under the last and then the first x, so the outline drops down and
   * runs back. In horizontal mode a polygon from x 0 to 1600 gains the points (1600,1000) and
   * (0,1000).
   */
  private void areaClose(Series s) {
    Polyline lastGon = s._lastLine;
    if (lastGon == null) {
      return;
    }

    int baseLine = vaToLogicalValue(_vaMin);
    int[] xPoints = lastGon.getXPoints();
    
    if ((xPoints == null) || (xPoints.length == 0)) {
      return;
    }
    
    lastGon.addPoint(xPoints[xPoints.length - 1], baseLine);
    lastGon.addPoint(xPoints[0], baseLine);
  }
  
  private void areaAddPoint(Series s, int point, int x, int y) {
    Polyline lastLine = s._lastLine;
    
    if (lastLine == null) {
      // A Polygon is started so the area is filled. It is held in the same Polyline field as the
      // line series use.
      lastLine = new Polygon(getApplicationContext());
      s.getScreenGroup().add(lastLine);
      s._lastLine = lastLine;
    }
    
    lastLine.addPoint(x, y);
    
    if (_showDataPoints) {
      Rect rect = (Rect) s.getScreenGroup().getComponent(point);
      rect.setSizeFixed(true);
      rect.setYPoint(SvgPrimitive.ALIGN_CENTER);
      rect.setXPoint(SvgPrimitive.ALIGN_CENTER);
      rect.setX(x);
      rect.setY(y);
      rect.setWidth(POINT_SIZE);
      rect.setHeight(POINT_SIZE);
    }
   }
  
  private void areaSetPoint(Series s, int point, int x, int y) {
    areaAddPoint(s, point, x, y);
  }
  
  
  /**
   * Layers of the two axes and the plot. The relayout methods clear and refill them.
   */
  private SvgRoot _labelAxisHashes;
  private SvgRoot _labelAxisLabels;
  
  private SvgRoot _contentAreaVerticalLines;
  private SvgRoot _contentAreaHorizontalLines;
  private SvgRoot _contentAreaForeground;
  
     
  // LaInit 
  private static int LA_HASH_LENGTH = 10;
  /**
   * Selects how label strings are parsed and generated: as dates, as real numbers, or taken as
   * given from a comma-separated list.
   */
  public static final int LA_TYPE_TIME = 0;
  public static final int LA_TYPE_REAL = 1;
  public static final int LA_TYPE_CUSTOM = 2;

  private int _laType = LA_TYPE_CUSTOM;
  private float _laMin = 0.0f;
  /**
   * Negative infinity marks an unset max. Until laSetMax is called, getNumBlocks falls back to
   * series length.
   */
  private float _laMax = Float.NEGATIVE_INFINITY;
  private float _laRealInterval = 1.0f;

  // Used only in time mode.
  private Date _laMinDate = null;
  private Date _laMaxDate = null;

  /**
   * When true, points and labels sit on the tick lines, so N points span N-1 blocks. srAdd sets
   * this to false when a bar series is added, which is the only assignment in the class.
   */
  private boolean _laCenterLabelsOnLines = true;
  /**
   * Step size and unit name used by laIncrementDate, for example 2 and "hours".
   */
  private int _laDateIntervalUnit = 0;
  private String _laDateIntervalSuffix;

  private Vector _laHashes = new Vector();
  private Vector _laLabels = new Vector();
  /**
   * Ticks and grid lines are drawn on every _laTickUnits-th block boundary, and labels on every
   * _laLabelUnits-th.
   */
  private int _laTickUnits = 1;
  private int _laLabelUnits = 1;
  private SimpleDateFormat _laDateFormat = null;
  private DecimalFormat _laDecimalFormat = new DecimalFormat("0.##");
  private String _laLabelsString = "";
  private boolean _laNeedsRelayout = true;
  /**
   * While true, changes only mark the axis dirty. The rebuild waits until the flag is cleared.
   */
  private boolean _laIsChanging = false;

  public int laGetType() {
    return _laType;
  }

  public SimpleDateFormat laGetDateFormat() {
    return _laDateFormat;
  }

  /**
   * For example, set it true, change min, max and interval, then set it false, and the axis is
   * rebuilt only once.
   */
  public void laSetIsChanging(boolean b) {
    if (_laIsChanging == b) {
      return; 
    }
    
    _laIsChanging = b;
    
    if (!_laIsChanging) {
      laRelayout();
    }
  }
  
  /**
   * Horizontal mode stacks the hashes above the labels. Vertical mode puts the labels to the left
   * of the hashes.
   */
  private void laInit() {
    _labelAxis.setStroke(Color.black);

    if (_orientation == HORIZONTAL) {
      NBoxLayout boxLayout = new NBoxLayout();
      boxLayout.setOrientation(NBoxLayout.VERTICAL);
      boxLayout.setAlignment(NBoxLayout.STRETCH);
      _labelAxis.setLayout(boxLayout);
      _labelAxis.add(_labelAxisHashes);
      _labelAxis.add(_labelAxisLabels);
      _labelAxisHashes.setPreferredHeight(LA_HASH_LENGTH);
      _labelAxisHashes.setReferenceWidth(CONTENT_WIDTH);
      _labelAxisLabels.setReferenceWidth(CONTENT_WIDTH);
     } else {
      NBoxLayout boxLayout = new NBoxLayout();
      boxLayout.setOrientation(NBoxLayout.HORIZONTAL);
      boxLayout.setAlignment(NBoxLayout.STRETCH);
      _labelAxis.setLayout(boxLayout);
      _labelAxis.add(_labelAxisLabels);
      _labelAxis.add(_labelAxisHashes);
      _labelAxisHashes.setPreferredWidth(LA_HASH_LENGTH);
      _labelAxisHashes.setReferenceHeight(CONTENT_HEIGHT);
      _labelAxisLabels.setReferenceHeight(CONTENT_HEIGHT);
    }
  }

  /**
   * Always true, so the checks that call this always pass.
   */
  private boolean laIsInitialized() {
    return true;
  }

  /**
   * Matches on the prefix, so "hour" and "hours" behave the same. The Date setters roll overflow
   * into the next field, so 50 minutes plus 20 becomes 10 past the next hour. A null or
   * unrecognized suffix leaves the date unchanged.
   */
  private void laIncrementDate(Date d) {
    if (_laDateIntervalSuffix == null) {
      return;
    }

    if (_laDateIntervalSuffix.startsWith("second")) {
      d.setSeconds(d.getSeconds() + _laDateIntervalUnit);
    } else if (_laDateIntervalSuffix.startsWith("minute")) {
      d.setMinutes(d.getMinutes() + _laDateIntervalUnit);
    } else if (_laDateIntervalSuffix.startsWith("hour")) {
      d.setHours(d.getHours() + _laDateIntervalUnit);
    } else if (_laDateIntervalSuffix.startsWith("day")) {
      d.setDate(d.getDate() + _laDateIntervalUnit);
    } else if (_laDateIntervalSuffix.startsWith("month")) {
      d.setMonth(d.getMonth() + _laDateIntervalUnit);
    } else if (_laDateIntervalSuffix.startsWith("year")) {
      d.setYear(d.getYear() + _laDateIntervalUnit);
    }
  }

  /**
   * The flag is set even while changes are held back, so the later laRelayout call still rebuilds.
   */
  void laNeedsRelayout(int whatChanged) {
    _laNeedsRelayout = true;

    if (!laIsInitialized()) {
      return;
    }

    if (_laIsChanging) {
      return;
    }

    laRelayout();
  }

  /**
   * Clears the label axis and the vertical grid lines, rebuilds them, and then lays the series out
   * again, since the block size may have changed. Updates stay frozen throughout, and the finally
   * block always unfreezes them.
   */
  private void laRelayout() {
    if (!_laNeedsRelayout) {
      return;
    }

    _laNeedsRelayout = false;

    synchronized (getTreeLock()) {
      try {
        getApplicationContext().getRepaintManager().freezeUpdates(true);
        _labelAxisHashes.removeAll();
        _labelAxisLabels.removeAll();
        _laHashes.removeAllElements();
        _laLabels.removeAllElements();
        _contentAreaVerticalLines.removeAll();
        laAddLabels();
        laAddTicksAndVerticalLines();
        caLayout();
      } finally {
        getApplicationContext().getRepaintManager().freezeUpdates(false);
      }
    }
  }

  private void laAddTicksAndVerticalLines() {
    // The axis baseline runs along the edge next to the content area.
    Line line = new Line(getApplicationContext());

    if (_orientation == HORIZONTAL) {
      line.setX1(0);
      line.setY1(0);
      line.setX2(CONTENT_WIDTH);
      line.setY2(0);
    } else {
      line.setX1(LA_HASH_LENGTH);
      line.setY1(0);
      line.setX2(LA_HASH_LENGTH);
      line.setY2(CONTENT_HEIGHT);
    }

    _labelAxisHashes.add(line);

    // Flooring drops a partial last block. For example, 3.33 blocks gives ticks for i = 0 to 3.
    float numBlocks = getNumBlocks();
    numBlocks = (float) Math.floor(numBlocks);
    float blockSize = getBlockSize();

    for (int i = 0; i < numBlocks + 1; i++) {
      // Add tick marks at regular intervals, regardless of label positions.
      if (i % _laTickUnits != 0) {
        continue;
      }

      Line hashLine = new Line(getApplicationContext());

      if (_orientation == HORIZONTAL) {
        hashLine.setX1((int) (i * blockSize));
        hashLine.setX2((int) (i * blockSize));
        hashLine.setY1(0);
        hashLine.setY2(LA_HASH_LENGTH);
      } else {
        // Vertical blocks are measured up from the bottom edge.
        hashLine.setY1(CONTENT_HEIGHT - (int) (i * getBlockSize()));
        hashLine.setY2(CONTENT_HEIGHT - (int) (i * getBlockSize()));
        hashLine.setX1(0);
        hashLine.setX2(LA_HASH_LENGTH);
      }

      _labelAxisHashes.add(hashLine);
      _laHashes.addElement(hashLine);
    }
 
    // The grid lines are rebuilt here because laRelayout cleared them.
    if (_verticalLineColor != null) {
      caAddVerticalLines();
    }    
  }

  /**
   * A point index is centered on a line, for example point 2 with 160 pixel blocks lands at 320.
   * Otherwise it sits mid-block, at 400.
   */
  private int laToLogicalValue(int point) {
    float blockSize = getBlockSize();
    int place = (int) (blockSize * point);
    
    if (_laCenterLabelsOnLines) {
      return place;
    } else {
      return place + (int) blockSize / 2;
    }
  }

  /**
   * Places a parsed value on the axis in proportion to its range, scaled to CONTENT_WIDTH. For
   * example, a min of 0, a max of 10 and 2.5 give 400. It returns -1 when the string does not
   * parse for the current type, when the axis is custom, or when the arithmetic throws.
   */
  protected int laToLogicalValue(String labelValue) {
    Object o = laToLabelValue(labelValue);
    int retVal = -1;

    try {
      if ((o instanceof Float) && (_laType == LA_TYPE_REAL)) {
        float diff = _laMax - _laMin;
        float n = ((Float) o).floatValue();
        float pos = n - _laMin;
        retVal = (int) ((CONTENT_WIDTH * pos) / diff);
      } else if ((o instanceof Date) && (_laType == LA_TYPE_TIME)) {
        Date d = (Date) o;
        long minDate = _laMinDate.getTime();
        long maxDate = _laMaxDate.getTime();
        if (maxDate < minDate) {
          maxDate += ONE_DAY;
        }
        long diff = maxDate - minDate;
        long labelDate = d.getTime();
        // A label time before the start is read as falling on the next day, matching the wrapped
        // end.
        if (labelDate < minDate) {
          labelDate += ONE_DAY;
        }
        long pos = labelDate - minDate;
        retVal = (int) (((float) CONTENT_WIDTH * pos) / diff);
      }
    } catch (Exception e) {
      // Leave the value at -1.
    }

    return retVal;
  }

  /**
   * Returns a Float for real axes and a Date for time axes. It returns null for custom axes or on
   * any parse failure.
   */
  private Object laToLabelValue(String labelValue) {
    try {
      if (_laType == LA_TYPE_REAL) {
        return new Float(labelValue);
      } else if (_laType == LA_TYPE_TIME) {
        return _laDateFormat.parse(labelValue);
      } else {
        return null;
      }
    } catch (Exception e) {
      return null;
    }
  }

  /**
   * Labels are comma-separated. Only a custom axis uses them, so only a custom axis rebuilds now.
   */
  public void laSetLabels(String labels) {
    _laLabelsString = labels;
    if (_laType == LA_TYPE_CUSTOM) {
      laNeedsRelayout(0);
    }
  }

  /**
   * Does not rebuild the axis itself. The next change that reaches laNeedsRelayout draws the axis
   * with the new type.
   */
  public void laSetType(int type) {
    if (_laType == type) {
      return;
    }

    _laType = type;
  }

  public void laSetLabelUnits(int i) {
    setAdjustedLabelUnits(i);
  }
  
  public void laSetTickUnits(int i) {
    setAdjustedTickUnits(i);    
  }
      
  private void setAdjustedLabelUnits(int i) {
    if (_laLabelUnits == i) {
      return;
    }

    _laLabelUnits = i;
    laNeedsRelayout(0);
  }
    
  private void setAdjustedTickUnits(int i) {
    if (_laTickUnits == i) {
      return;
    }

    _laTickUnits = i;
    laNeedsRelayout(0);
  }      

  public void laSetMin(float min) {
    if (min == _laMin) {
      return;
    }

    _laMin = min;

    if (_laType == LA_TYPE_REAL) {
      laNeedsRelayout(0);
    }
  }

  /**
   * No equality check, so any call on a time axis rebuilds.
   */
  public void laSetMin(Date d) {
    _laMinDate = d;

    if (_laType == LA_TYPE_TIME) {
      laNeedsRelayout(0);
    }
  }

  public void laSetMax(float max) {
    if (max == _laMax) {
      return;
    }


    _laMax = max;

    if (_laType == LA_TYPE_REAL) {
      laNeedsRelayout(0);
    }
  }

  public void laSetMax(Date d) {
    _laMaxDate = d;

    if (_laType == LA_TYPE_TIME) {
      laNeedsRelayout(0);
    }
  }

  public void laSetDecimalFormat(DecimalFormat f) {
    _laDecimalFormat = f;
    laNeedsRelayout(0);
  }

  public void laSetDateFormat(SimpleDateFormat d) {
    _laDateFormat = d;
    laNeedsRelayout(0);
  }

  public void laSetInterval(float f) {
    if (_laRealInterval == f) {
      return;
    }

    _laRealInterval = f;

    if (_laType == LA_TYPE_REAL) {
      laNeedsRelayout(0);
    }
  }

  /**
   * Only stores the values. They take effect at the next axis rebuild.
   */
  public void laSetInterval(int unit, String suffix) {
    _laDateIntervalUnit = unit;
    _laDateIntervalSuffix = suffix;
  }

  /**
   * Makes floor(blocks) labels, or one more when labels sit on lines. Custom text uses tokens in
   * order and falls back to the index. Time labels format a running date that starts at the min.
   * Real labels are i * interval + min.
   */
  private void laAddLabels() {
    Date labelDate = null;
    if (_laMinDate != null) {
      labelDate = new Date(_laMinDate.getTime());
    }
    
    StringTokenizer st = new StringTokenizer(_laLabelsString, ",");
    float numLabels = getNumBlocks();

    if (_laCenterLabelsOnLines) {
      numLabels = numLabels + 1;
    }

    
    numLabels = (int) Math.floor(numLabels);

    for (int i = 0; i < numLabels; i++) {
      String labelString = String.valueOf(i);

      if (_laType == LA_TYPE_CUSTOM) {
        if (st.hasMoreTokens()) {
          labelString = st.nextToken();
        }
      } else if ((_laType == LA_TYPE_TIME) && (_laDateFormat != null)) {
        labelString = _laDateFormat.format(labelDate);
        laIncrementDate(labelDate);
      } else if ((_laType == LA_TYPE_REAL) && (_laDecimalFormat != null)) {
        float realValue = (i * _laRealInterval) + _laMin;
        labelString = _laDecimalFormat.format(realValue).toString();
      }

      // Add a label for *every label unit*...
      if (i % _laLabelUnits != 0) {
        // The token, date or value is taken before this skip, so skipped labels still move custom
        // and time labels along in step.
        continue;
      }

      Text label = new Text(getApplicationContext());
      label.setText(labelString);
      int alin = SvgPrimitive.ALIGN_CENTER; 
      int x = (int) (i * getBlockSize());
      int midcolumn = x + (int) (getBlockSize() / 2.0f);

      if (_orientation == HORIZONTAL) {
        if (_laCenterLabelsOnLines) {
          // When labels sit on lines, the end labels are pinned to the edges: the first at 0
          // aligned to its start, and the last at 1600 aligned to its end.
          alin = getTextAlign(false, x, labelString.length() * 3);
          label.setX(slamXorY(false, x, alin));
        } else {
          label.setX(midcolumn);
        }

        label.setYAnchor(SvgPrimitive.ALIGN_START);
        label.setXPoint(alin);
      } else {
        // Vertical label axis
        if (_laCenterLabelsOnLines) {
          // Flipped so label 0 sits at the bottom of a vertical axis.
          x = CONTENT_HEIGHT - x;          
          alin = getTextAlign(true, x, 0);
          label.setY(slamXorY(true, x, alin));
        } else {
          label.setY(CONTENT_HEIGHT - midcolumn);
        }

        label.setXAnchor(SvgPrimitive.ALIGN_END);
        label.setYPoint(alin);
      }

      _labelAxisLabels.add(label);
      _laLabels.addElement(label);
    }
  }
  // end LaInit

  
  // CaInit
  private Color _verticalLineColor = null;
  private Color _horizontalLineColor = null;
  
  /**
   * Series groups go into the foreground root. The two grid roots share the content's reference
   * size.
   */
  private void caInit() {
    _contentArea.add(_contentAreaForeground);
    _contentArea.add(_contentAreaVerticalLines);
    _contentArea.add(_contentAreaHorizontalLines);
    _contentAreaVerticalLines.setReferenceHeight(CONTENT_HEIGHT);
    _contentAreaVerticalLines.setReferenceWidth(CONTENT_WIDTH );
    _contentAreaHorizontalLines.setReferenceHeight(CONTENT_HEIGHT);
    _contentAreaHorizontalLines.setReferenceWidth(CONTENT_WIDTH );
  }
    
  /**
   * Builds the lines only when the root had no stroke and now gets a color. Changing one color to
   * another just restrokes the lines, and null removes them.
   */
  public void caSetHorizontalLineColor(Color c) {
    Color oldStroke = _contentAreaHorizontalLines.getStroke();
    _contentAreaHorizontalLines.setStroke(c);
    _horizontalLineColor = c;
    
    if (oldStroke == null && (_horizontalLineColor != null)) {
      caAddHorizontalLines();
    } else if (_horizontalLineColor == null) {
      _contentAreaHorizontalLines.removeAll();
    } 
  }
  
  public void caSetVerticalLineColor(Color c) {
    Color oldStroke = _contentAreaVerticalLines.getStroke();
    _contentAreaVerticalLines.setStroke(c);
    _verticalLineColor = c;

    if (oldStroke == null && (_verticalLineColor != null)) {
      caAddVerticalLines();
    } else if (_verticalLineColor == null) {
      _contentAreaVerticalLines.removeAll();
    } 
  }
  
  /**
   * Stacked and side-by-side charts use separate layout paths. Each rebuilds every series group.
   */
  protected void caLayout() {
    if (laIsInitialized() && vaIsInitialized()) {
      if (_type == STACKED) {
        layoutStacked();
      } else {
        layoutSeries();
      }
    }
  }
  
  /**
   * Draws a grid line at each major unit above the min, up to the max. For example, 0 to 500 with
   * a unit of 100 gives lines at 100 through 500. Each value is computed from the counter rather
   * than by repeated addition, so rounding does not build up.
   */
  private void caAddHorizontalLines() {
    float i = _vaMin + _vaMajorUnit; // Skip over the min hash, so we don't get two on top of
                                     // "0"
    float counter = 0.0f;

    while (i <= _vaMax) {
      int y = vaToLogicalValue(i);
      Line hLine = new Line(getApplicationContext());

      if (_orientation == HORIZONTAL) {
        hLine.setX1(0);
        hLine.setY1(y);
        hLine.setX2(CONTENT_WIDTH);
        hLine.setY2(y);
      } else {
        // In vertical mode the value runs along x, so these grid lines are vertical.
        hLine.setY1(0);
        hLine.setY2(CONTENT_HEIGHT);
        hLine.setX1(y);
        hLine.setX2(y);
      }

      _contentAreaHorizontalLines.add(hLine);
      counter++;
      i = (counter * _vaMajorUnit) + _vaMin;
    }
  }
  
  private void caAddVerticalLines() {
    // The block count is not floored here, so 3.33 blocks draws lines for i = 0 to 4.
    float numBlocks = getNumBlocks();
    float blockSize = getBlockSize();

    for (int i = 0; i < numBlocks + 1; i++) {
      // Add lines at regular intervals, regardless of label positions.
      if (i % _laTickUnits != 0) {
        continue;
      }

      Line line = new Line(getApplicationContext());

      if (_orientation == HORIZONTAL) {
        line.setX1((int) (i * blockSize));
        line.setX2((int) (i * blockSize));
        line.setY1(0);
        line.setY2(CONTENT_HEIGHT);
      } else {
        line.setX1(0);
        line.setX2(CONTENT_WIDTH);
        line.setY1(CONTENT_HEIGHT - (int) (i * blockSize));
        line.setY2(CONTENT_HEIGHT - (int) (i * blockSize));
      }

      _contentAreaVerticalLines.add(line);
    }
  }
  
  // END CAINIT

  
  // VaInit
  private float _vaMax = 500.0f;
  private float _vaMin = 0.0f;
  private float _vaMajorUnit = 100.0f;
  private float _vaMinorUnit = 20.0f;

  private Vector _vaMinorHashes = new Vector();
  private Vector _vaMajorHashes = new Vector();
  private Vector _vaLabels = new Vector();
  private DecimalFormat _vaDecimalFormat = new DecimalFormat("0.##");
  private boolean _vaNeedsRelayout = true;
  /**
   * Always true, so vaNeedsRelayout proceeds unless changes are being held back.
   */
  private boolean _vaIsInitialized = true;
  private boolean _vaIsChanging = false;
    
 
  /**
   * Length of a major tick. Minor ticks are half as long.
   */
  private static final int VA_MAJOR_HASH_WIDTH = 10;

  /**
   * Bit values passed as the reason for a value axis rebuild.
   */
  private static final int VA_BOUNDS_CHANGED = 1;  
  private static final int VA_MINOR_UNIT_CHANGED = 4;
  private static final int VA_MAJOR_UNIT_CHANGED = 8;
  private static final int VA_LABELS_CHANGED = 16;
  
  // Components w/ listeners 
  private SvgRoot _valueAxisHashes;
  private SvgRoot _valueAxisLabels;

  // Init:
  private void vaInit() {
    _valueAxis.setStroke(Color.black);

    // Horizontal mode puts the labels to the left of the hashes. Vertical mode puts the hashes
    // above the labels.
    if (_orientation == HORIZONTAL) {
      NBoxLayout boxLayout = new NBoxLayout();
      boxLayout.setOrientation(NBoxLayout.HORIZONTAL);
      boxLayout.setAlignment(NBoxLayout.STRETCH);
      _valueAxis.setLayout(boxLayout);
      _valueAxis.add(_valueAxisLabels);
      _valueAxis.add(_valueAxisHashes);
      _valueAxisHashes.setPreferredWidth(VA_MAJOR_HASH_WIDTH);
      _valueAxisHashes.setReferenceHeight(CONTENT_HEIGHT);
      _valueAxisLabels.setReferenceHeight(CONTENT_HEIGHT);
    } else {
      NBoxLayout boxLayout = new NBoxLayout();
      boxLayout.setOrientation(NBoxLayout.VERTICAL);
      boxLayout.setAlignment(NBoxLayout.STRETCH);
      _valueAxis.setLayout(boxLayout);
      _valueAxis.add(_valueAxisHashes);
      _valueAxis.add(_valueAxisLabels);
      _valueAxisHashes.setPreferredHeight(VA_MAJOR_HASH_WIDTH);
      _valueAxisHashes.setReferenceWidth(CONTENT_WIDTH);
      _valueAxisLabels.setReferenceWidth(CONTENT_WIDTH);
    }
  }

  
  /**
   * Works like laSetIsChanging: clearing the flag runs one pending rebuild.
   */
  public void vaSetIsChanging(boolean b) {
    if (_vaIsChanging == b) {
      return; 
    }
    
    _vaIsChanging = b;
    
    if (!_vaIsChanging) {
      vaRelayout();
    }
  }
  

  public void vaSetMinorUnit(float i) {
    vaSetAdjustedMinorUnit(i);
  }

  private void vaSetAdjustedMinorUnit(float i) {
    if (_vaMinorUnit == i) {
      return;
    }

    _vaMinorUnit = i;
    vaNeedsRelayout(VA_MINOR_UNIT_CHANGED);
  }

  public void vaSetMajorUnit(float i) {
    vaSetAdjustedMajorUnit(i);
  }

  private void vaSetAdjustedMajorUnit(float i) {
    if (_vaMajorUnit == i) {
      return;
    }

    _vaMajorUnit = i;
    vaNeedsRelayout(VA_MAJOR_UNIT_CHANGED);
  }

  public void vaSetFormat(DecimalFormat f) {
    _vaDecimalFormat = f;
    vaNeedsRelayout(VA_LABELS_CHANGED);
  }

  /**
   * The new bound is kept even when the range is empty or inverted, but the rebuild waits until
   * max exceeds min. For example, setting the min to 600 on a 0 to 500 axis only stores it, and a
   * later setMax(1000) rebuilds.
   */
  public void vaSetMin(float f) {
    if (_vaMin == f) {
      return;
    }
    
    _vaMin = f;
    
    if (_vaMax <= _vaMin) {
      return;
    }
    
    vaNeedsRelayout(VA_BOUNDS_CHANGED);
  }

  public void vaSetMax(float f) {
    if (_vaMax == f) {
      return;
    }
    
    _vaMax = f;

    if (_vaMax <= _vaMin) {
      return;
    }

    vaNeedsRelayout(VA_BOUNDS_CHANGED);
  }

  private boolean vaIsInitialized() {
    return _vaIsInitialized;
  }

  private void vaNeedsRelayout(int whatChanged) {
    _vaNeedsRelayout = true;

    if (!vaIsInitialized()) {
      return;
    }

    if (_vaIsChanging) {
      return;
    }
    
    vaRelayout();
  }

  /**
   * Rebuilds the ticks, labels and horizontal grid lines, then lays the series out again, all with
   * updates frozen.
   */
  private void vaRelayout() {
    if (!_vaNeedsRelayout) {
      return;
    }

    _vaNeedsRelayout = false;

    synchronized (getTreeLock()) {
      try {
        getApplicationContext().getRepaintManager().freezeUpdates(true);
        _valueAxisHashes.removeAll();
        _valueAxisLabels.removeAll();
        _contentAreaHorizontalLines.removeAll();
        vaAddMajorHashesAndLabels();
        vaAddMinorHashes();
        caLayout();
      } finally {
        getApplicationContext().getRepaintManager().freezeUpdates(false);
      }
    }
  }
  
  /**
   * Maps a value onto the content. For example, on a 0 to 500 axis, 100 has a ratio of 0.2 and
   * lands at row 800 when horizontal (rows grow downward) or at column 320 when vertical. Values
   * outside the range land outside the content.
   */
  private int vaToLogicalValue(float y) {
    float span = _vaMax - _vaMin;
    y = y - _vaMin;

    float r = y / span;

    if (_orientation == HORIZONTAL) {
      return CONTENT_HEIGHT - (int) (CONTENT_HEIGHT * r);
    } else {
      return (int) (CONTENT_WIDTH * r);
    }
  }
   
  /**
   * A minor tick every _vaMinorUnit from min to max inclusive, so 0 to 500 in steps of 20 gives 26
   * ticks.
   */
  private void vaAddMinorHashes() {
    float i = _vaMin;
    float counter = 0.0f;

    while (i <= _vaMax) {
      Line hashLine = new Line(getApplicationContext());
      vaSetLinePoints(hashLine, 0, VA_MAJOR_HASH_WIDTH / 2, i, i);
      _valueAxisHashes.add(hashLine);
      _vaMinorHashes.addElement(hashLine);
      counter++;
      i = (counter * _vaMinorUnit) + _vaMin;
    }
  }

  /**
   * Horizontal ticks run leftward from the right edge of the hash strip, so a major tick spans x
   * 10 to 0. Vertical ticks run downward from the top.
   */
  private void vaSetLinePoints(Line line, int xStart, int xExtent, float value1, float value2) {
    if (_orientation == HORIZONTAL) {
      line.setX1(VA_MAJOR_HASH_WIDTH - xStart);
      line.setX2(VA_MAJOR_HASH_WIDTH - xStart - xExtent);
      line.setY1(vaToLogicalValue(value1));
      line.setY2(vaToLogicalValue(value2));
    } else {
      line.setX1(vaToLogicalValue(value1));
      line.setX2(vaToLogicalValue(value2));
      line.setY1(xStart);
      line.setY2(xStart + xExtent);
    }
  }
  
  private void vaAddMajorHashesAndLabels() {
    float i = _vaMin;
    int y = 0;

    Line mainLine = new Line(getApplicationContext());
    // The axis line itself, from min to max, along the edge next to the content.
    vaSetLinePoints(mainLine, 0, 0, _vaMin, _vaMax);
    _valueAxisHashes.add(mainLine);

    float counter = 0.0f;

    while (i <= _vaMax) {
      y = vaToLogicalValue(i);

      Line hashLine = new Line(getApplicationContext());
      vaSetLinePoints(hashLine, 0, VA_MAJOR_HASH_WIDTH, i, i);
      _valueAxisHashes.add(hashLine);
      _vaMajorHashes.addElement(hashLine);

      Text hashLabel = new Text(getApplicationContext());
      String txt;

      // Without a format the raw float text is used. The default "0.##" pattern shows 100.0 as
      // "100".
      if (_vaDecimalFormat == null) {
        txt = String.valueOf(i);
      } else {
        txt = _vaDecimalFormat.format(i);
      }

      hashLabel.setText(txt);

      if (_orientation == HORIZONTAL) {
        // End labels are pinned to the axis edges in the same way as the label axis labels.
        int alin = getTextAlign(true, y, 0);
        hashLabel.setYPoint(alin);
        hashLabel.setY(slamXorY(true, y, alin));       
        hashLabel.setXAnchor(SvgPrimitive.ALIGN_END);
      } else {
        // Vertical:
        int alin = getTextAlign(false, y, txt.length() * 3); 
        hashLabel.setXPoint(alin);
        hashLabel.setX(slamXorY(false, y, alin));
        hashLabel.setY(0);
       }

       _valueAxisLabels.add(hashLabel);

       _vaLabels.addElement(hashLabel);
       counter++;
       i = (counter * _vaMajorUnit) + _vaMin;
    }

    // vaRelayout cleared the grid lines, so they are rebuilt here when a color is set.
    if (_horizontalLineColor != null) {
      caAddHorizontalLines();
    }    
  }

  private void srPrepareForLayout(Series s) {
    s.resetScreenGroup();
  }
  
  /**
   * Adds the series, gives it the default name "Series n" with a zero-based n, sets its default
   * colors, lays out every series, then rebuilds the label axis and adds a legend entry.
   * Everything runs under the tree lock with updates frozen.
   */
  public void srAdd(Series s) {
    synchronized (getTreeLock()) {
      try {
        getApplicationContext().getRepaintManager().freezeUpdates(true);
        _series.addElement(s);

        if (s._text == null) {
          s._text = "Series " + (_series.size() - 1);
        }

        SvgRoot screenGroup = s.getScreenGroup();
        // This runs before setScrollChart, so only a bar series gets marker rects at this point.
        // The full layout below resets the group again with the chart set.
        s.resetScreenGroup();

        // Hook up for callback processing (tooltips, etc.).
        s.setScrollChart(this);

        // Z-Index
        if (s._type == Series.AREA) {
          _contentAreaForeground.add(screenGroup);
        } else {
          _contentAreaForeground.add(screenGroup, 0); // Reverses z-index - last is at bottom. 
       }
        
        if (screenGroup.getStroke() == null) {
          screenGroup.setStroke(DEFAULT_COLORS[(_series.size() - 1) % DEFAULT_COLORS.length]);
        }

        if (screenGroup.getLocalFillPattern() == null) {
          screenGroup.setFillPattern(DEFAULT_COLORS[(_series.size() - 1) % DEFAULT_COLORS.length]);
        }

        // Bars fill blocks rather than sitting on lines, so label placement changes to mid-block.
        if (s.getType() == Series.BAR) {
          _laCenterLabelsOnLines = false;
        }

        if (_type == STACKED) {
          layoutStacked();
        } else {
          layoutSeries();
        }

        laNeedsRelayout(0);
        lgAddSeries(s);
      } finally {
        getApplicationContext().getRepaintManager().freezeUpdates(false);
      }
    }
  }

  /**
   * Removing a series can change the longest length, so the label axis is rebuilt.
   */
  public void srRemove(Series s) {
    synchronized (getTreeLock()) {
      try {
        getApplicationContext().getRepaintManager().freezeUpdates(true);
        _contentAreaForeground.remove(s.getScreenGroup());
        _series.removeElement(s);
        lgRemoveSeries(s);
        laNeedsRelayout(0);
      } finally {
        getApplicationContext().getRepaintManager().freezeUpdates(false);
      }
    }
  }

  /**
   * Vector.elementAt throws for an index outside 0 to count - 1.
   */
  public Series srGet(int i) {
    return (Series) _series.elementAt(i);
  }

  public int srGetCount() {
    return _series.size();
  }

  /**
   * Returns the series of one type, in add order.
   */
  private Vector srGetAll(int type) {
    Vector v = new Vector();

    for (int i = 0; i < srGetCount(); i++) {
      Series s = srGet(i);

      if (s.getType() == type) {
        v.addElement(s);
      }
    }

    return v;
  }

  /**
   * Returns 0 when no series are present.
   */
  int srGetMaxLength() {
    int length = 0;

    for (int i = 0; i < srGetCount(); i++) {
      Series s = srGet(i);
      int seriesLength = s.getLength();

      if (length < seriesLength) {
        length = seriesLength;
      }
    }

    return length;
  }

  /**
   * Stacked totals and bar widths depend on every series of the same type, so those types are laid
   * out again as a group. In side-by-side mode an area is laid out alone. Any type that is neither
   * BAR nor LINE takes the area path.
   */
  void srNeedsLayout(Series s) {
    if (!laIsInitialized()) {
      return;
    }

    synchronized (getTreeLock()) {
      if (_type == STACKED) {
        if (s.getType() == Series.BAR) {
          layoutStackedBars();
        } else if (s.getType() == Series.LINE) {
          layoutStackedLines();
        } else {
          layoutStackedAreas();
        }
      } else {
        if (s.getType() == Series.BAR) {
          layoutSeriesBars();
        } else if (s.getType() == Series.LINE) {
          layoutSeriesLines();
        } else {
          layoutSeriesArea(s);
        }
      }
    }
  }

  /**
   * Maps each series to its legend entry panel, so refreshing updates the same panel in place.
   */
  private Hashtable _seriesToLegendEntries = new Hashtable();
  private void lgAddSeries(Series s) {
    _legend.add(lgConfigurePanel(s));
  }
  
  /**
   * Rebuilds the entry's contents. The panel stays where it is in the legend.
   */
  void lgRefreshSeries(Series s) {
    lgConfigurePanel(s);
  }
    
   /**
    * Reuses the series' panel if one exists, or creates one. A line series gets a 10 by 2 swatch
    * in its stroke color. Any other type gets a 10 by 10 box filled with its fill and bordered in
    * its stroke.
    */
   private NPanel lgConfigurePanel(Series s) {
    NPanel p = (NPanel) _seriesToLegendEntries.get(s);
    
    if (p == null) {
      p = new NPanel(getApplicationContext());
      _seriesToLegendEntries.put(s, p);
    } else {
      p.removeAll();
    }
    
    p.setBackgroundPattern(Style.TRANSPARENT_COLOR);      
    p.setIgnoreEvents(true);
    NFlowLayout legendEntryLayout = new NFlowLayout();
    legendEntryLayout.setVgap(2);
    legendEntryLayout.setAlignment(NFlowLayout.START);
    p.setLayout(legendEntryLayout);
    
    NRichLabel colorBox = new NRichLabel(getApplicationContext());
    colorBox.setIgnoreEvents(true);
    
    if (s.getType() != Series.LINE) {
      colorBox.setPreferredHeight(10);
      colorBox.setPreferredWidth(10);
      colorBox.setBackgroundPattern(s.getFillPattern());
      colorBox.getBorder().setWidths(new int[] {1, 1, 1, 1});
      colorBox.getBorder().setColors(new Color[] { s.getStroke(), s.getStroke(), s.getStroke(),
          s.getStroke() });
      colorBox.getBorder().setStyles(
          new String[] { "solid", "solid", "solid", "solid" });
      p.add(colorBox);
    } else {
      colorBox.setPreferredHeight(2);
      colorBox.setPreferredWidth(10);
      colorBox.setBackgroundPattern(s.getStroke());
      colorBox.getBorder().setWidths(new int[] {0, 0, 0, 0});
      p.add(colorBox);
    }
      
    NRichLabel label = new NRichLabel(getApplicationContext());
    label.setIgnoreEvents(true);
    label.setBackgroundPattern(Style.TRANSPARENT_COLOR);
    label.setText(s._text);
    p.add(label);
    _seriesToLegendEntries.put(s, p);
    
    return p;
  }

  /**
   * Does nothing for a series that has no legend entry.
   */
  private void lgRemoveSeries(Series s) {
    NPanel p = (NPanel) _seriesToLegendEntries.get(s);

    if (p != null) {
      _legend.remove(p);
      _seriesToLegendEntries.remove(s);
    }
  }


  // Selection implementation.
  private Color _selectionStrokeColor = Color.magenta;
  /**
   * Colors applied to the one selected point rect.
   */
  private Object _selectionFillPattern = Color.yellow;
  /**
   * Only one rect is selected at a time, across all series.
   */
  private Rect _lastSelection = null;

  private Vector _chartListeners = new Vector();
  
  /**
   * A listener that is already registered is not added again.
   */
  public void addChartListener(ChartListener l) {
    if (!_chartListeners.contains(l)) {    
      _chartListeners.addElement(l);
    }
  }
  
  public void removeChartListener(ChartListener l) {
    _chartListeners.removeElement(l);
  }
  
  /**
   * Listeners are called in registration order, with the point's raw x and y strings.
   */
  private void processOnSelect(Series s, int index) {
    for (int i = 0; i < _chartListeners.size(); i++) {
      ((ChartListener) _chartListeners.elementAt(i))
         .onSelect(s, index, s.getXValueAsString(index), s.getYValueAsString(index));
    }   
  }
  
  private void processOnStateChange(Series s, int index) {
    for (int i = 0; i < _chartListeners.size(); i++) {
      ((ChartListener) _chartListeners.elementAt(i))
         .onStateChange(s, index, s.getXValueAsString(index), s.getYValueAsString(index));
    }
  }

  public void setSelectionStrokeColor(Color c) {
    _selectionStrokeColor = c;
  }
  
  public void setSelectionFillPattern(Object o) {
    _selectionFillPattern = o;
  }
  
  /**
   * Called on a single left press of a point. It moves the highlight to that point and notifies
   * listeners.
   */
  public void onStateChange(Series s, int index) {
    Rect newSelection = (Rect) s.getComponent(index);

    // Clear the old one if there is one.
    updateSelection(_lastSelection, newSelection);
    _lastSelection = newSelection;   
    processOnStateChange(s, index);
  }
 
  /**
   * Called on a left double-click of a point. It moves the highlight and notifies listeners
   * through onSelect.
   */
  public void onSelect(Series s, int index) {
    Rect newSelection = (Rect) s.getComponent(index);

    // Clear the old one if there is one.
    updateSelection(_lastSelection, newSelection);
    _lastSelection = newSelection;
   
    processOnSelect(s, index);
  }


  /**
   * The old rect's stroke and fill are set to null. Selecting the same rect again clears it first
   * and then highlights it once more.
   */
  private void updateSelection(Rect oldSelection, Rect newSelection) {
    if (oldSelection != null) {
      oldSelection.setStroke(null);
      oldSelection.setFillPattern(null);
    }

    if (newSelection != null) {
      newSelection.setStroke(_selectionStrokeColor);
      newSelection.setFillPattern(_selectionFillPattern);
    }
  }

  public interface ChartListener {
    public void onSelect(Series s, int index, String xValue, String yValue);
    public void onStateChange(Series s, int index, String xValue, String yValue);
  }

 
  /**
   * A chart series that is its own SVG group. Its children are one Rect per point where markers
   * are used, followed by the polylines or polygons built during layout.
   */
  public static class Series extends SvgRoot {
    public static final int LINE = 1;
    public static final int BAR = 2;
    public static final int AREA = 3;

    /**
     * Alternating x and y strings: x0, y0, x1, y1 and so on.
     */
    private Vector _points = new Vector();

    int _type = BAR;
    private NScrollChart _scrollChart;
    String _text;
    /**
     * The shape that layout is currently extending. It is null at the start and after each gap.
     */
    Polyline _lastLine = null;
    private ApplicationContext _context;
    
    public Series(ApplicationContext c, int type) {
      super(c, true);
      _context = c;
      _text = null;
      setReferenceWidth(NScrollChart.CONTENT_WIDTH);
      setReferenceHeight(NScrollChart.CONTENT_HEIGHT);
      _type = type;
    }

    void setScrollChart(NScrollChart chart) {
      _scrollChart = chart;
    }

    /**
     * Only a single click counts, so the second press of a double-click is ignored here. The
     * clicked child's index equals the point index because the marker rects come first.
     */
    public void mousePressed(MouseEvent e) {
      if (e.isConsumed()) {
        return;
      }

      if (NPanel.isLeftMouseButton(e) && (e.getClickCount() == 1)) {
        NScrollChart chart = _scrollChart;
        if (chart != null) {
          int index = getChildIndex((Component) e.getSource());
          chart.onStateChange(this, index);
        }  
      } 
    }
    
    /**
     * A left double-click selects the point that was clicked.
     */
    public void mouseClicked(MouseEvent e) {
      if (NPanel.isLeftMouseButton(e) && (e.getClickCount() == 2)) {
        NScrollChart chart = _scrollChart;
        if (chart != null) {
          int index = getChildIndex((Component) e.getSource());
          chart.onSelect(this, index);
        }
      }
    }

    /**
     * These setters also refresh the legend entry once the series belongs to a chart.
     */
    public void setFillPattern(Object c) {
      super.setFillPattern(c);

      if (_scrollChart != null) {
        _scrollChart.lgRefreshSeries(this);
      }
    }

    public void setStroke(Color c) {
      super.setStroke(c);

      if (_scrollChart != null) {
        _scrollChart.lgRefreshSeries(this);
      }
    }

    public void setStrokeWidth(int i) {
      super.setStrokeWidth(i);
    }

    public void setText(String text) {
      _text = text;

      if (_scrollChart != null) {
        _scrollChart.lgRefreshSeries(this);
      }
    }

    public int getType() {
      return _type;
    }

    /**
     * Records the longest length before the change, lays out this series' type again, and rebuilds
     * the label axis only when the longest length changed. For example, the longest series growing
     * from 10 to 12 points changes the block count.
     */
    public void setPoints(Vector v) {
      int oldMaxLength = 0;

      if (_scrollChart != null) {
        oldMaxLength = _scrollChart.srGetMaxLength();
      }

      _points = v;

      if (_scrollChart != null) {
        try {
          _scrollChart.getApplicationContext().getRepaintManager().freezeUpdates(true);
          _scrollChart.srNeedsLayout(this);

          if (_scrollChart.srGetMaxLength() != oldMaxLength) {
            _scrollChart.laNeedsRelayout(0);
          }
        } finally {
          _scrollChart.getApplicationContext().getRepaintManager().freezeUpdates(false);
        }
      }
    }
    
    public SvgRoot getScreenGroup() {
      return this;
    }
    
    /**
     * Clears every child and, for a bar series or while markers are on, adds one listening Rect
     * per point. Each Rect's tooltip shows the name, the point index, the value and any label. For
     * example, point 3 of a series named Sales shows "Sales", "Point:3" and "Value:" with its
     * value on separate lines.
     */
    public void resetScreenGroup() {
      _lastLine = null;
      removeAll();
            
      if ((getType() == Series.BAR) || ((_scrollChart != null) && _scrollChart._showDataPoints)) {      
        for (int i = 0; i < getLength(); i++) {
          Rect r = new Rect(_context);
          add(r);
          r.addMouseListener(this);
          String labelAxisValue = getXValueAsString(i);

          r.setTooltipText(((_text == null) ? "" : _text + "\n") + "Point:" + i + "\n" +
                            "Value:" + getYValueAsString(i) +
                            ((labelAxisValue.equals("null")) ? "" : "\nLabel:" + labelAxisValue));   
        }
      }   
    }

    /**
     * Counts x and y pairs, so 5 elements give 2 points and the trailing x is ignored.
     */
    public int getLength() {
      return _points.size() / 2;
    }

    /**
     * Returns the string "null" instead of a null reference when there is no value. Layout and
     * tooltips compare against that string.
     */
    public String getXValueAsString(int index) {
      if (_points == null) {
        return "null";
      }

      if (index * 2 >= _points.size()) {
        return "null";
      }

      return (String) _points.elementAt(index * 2);
    }

    public String getYValueAsString(int index) {
      if (_points == null) {
        return "null";
      }

      if (index * 2 + 1 >= _points.size()) {
        return "null";
      }

      return (String) _points.elementAt(index * 2 + 1);
    }

    /**
     * A y value that is missing or does not parse becomes positive infinity, which the layout
     * methods treat as a gap.
     */
    public float getYValue(int index) {
      String s = getYValueAsString(index);
      float retVal = 0.0f;

      try {
        retVal = Float.valueOf(s).floatValue();
      } catch (Exception e) {
        retVal = Float.POSITIVE_INFINITY;
      }

      return retVal;
    }
  }
}
