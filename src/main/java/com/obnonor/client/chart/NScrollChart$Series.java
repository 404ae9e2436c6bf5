/*
 * Holds one chart series as an SVG root whose data is a flat list of name and value strings.
 * rebuildChildren turns each point into a Rect carrying a tooltip, and this object listens for
 * mouse events on those Rects. Mouse events and changes to style, title or data are passed on to
 * the owning chart once $setChart has linked it. Before that link is made, changes are only stored
 * locally.
 */
package com.obnonor.client.chart;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.svg.Polyline;
import com.obnonor.client.svg.Rect;
import com.obnonor.client.svg.SvgRoot;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Vector;

import unnamed.ChartComponent;

public class NScrollChart$Series extends SvgRoot {
	private ApplicationContext $context;
	/**
	 * Element 2i is the name of point i and element 2i+1 is its value, both read as strings, so
	 * [a, 3, b, 5] holds two points.
	 */
	private Vector $series = new Vector();
	int $mode = 2;	
	private NScrollChart $chart;
	String $title;
	Polyline $polyline = null;
		
	public NScrollChart$Series(ApplicationContext context, int mode) {
                super(context, true);
		this.$context = context;
		$title = null;
		setWidth(NScrollChart.getScreenWidth());
		setHeight(NScrollChart.getScreenHeight());
		$mode = mode;
	}

	void $setChart(NScrollChart chart) {
		this.$chart = chart;		
	}

	/**
	 * Only an unconsumed single primary press selects a point, with the event's source mapped to
	 * local coordinates. Double clicks are handled in mouseClicked instead.
	 */
	public void mousePressed(MouseEvent event) {
		if (event.isConsumed()) return;
		
		if (ChartComponent.isPrimaryButton(event)) {
			if (event.getClickCount() == 1 && $chart != null) {
				$chart.$selectPoint(this, toLocalPoint((Component)event.getSource()));
			}
		}
	}
	
	public void mouseClicked(MouseEvent event) {
		if (ChartComponent.isPrimaryButton(event)) {
			if (event.getClickCount() == 2 && $chart != null) {
				$chart.$hoverPoint(this, toLocalPoint((Component)event.getSource()));
			}
		}
	}
	
	public void setFill(Object fill) {
		super.setFill(fill);

		if ($chart != null)
			$chart.$ensureLegendItem(this);
	}
	public void setStroke(Color stroke) {
		super.setStroke(stroke);
		
		if ($chart != null)
			$chart.$ensureLegendItem(this);
	}
	public void setStrokeWidth(int strokeWidth) {
		super.setStrokeWidth(strokeWidth);
	}

	public void setTitle(String title) {
		this.$title = title;
		if ($chart != null)
			$chart.$ensureLegendItem(this);
	}

	public int getMode() {
		return $mode;
	}
	
	/**
	 * The old maximum is read before the swap, so a refresh is requested only when the new data
	 * changes it. The lock is released in finally even if the notification throws.
	 */
	public void setPoints(Vector series) {
		int old= 0;
		
		if ($chart != null)
			old = $chart.getMaxPointCount();

		this.$series = series;
		
		if ($chart != null) {
			try {
				((ChartComponent)$chart).getChartContext().getUpdateLock().setLocked(true);
				$chart.$seriesChanged(this);
				if ($chart.getMaxPointCount() != old)
					$chart.requestRefresh(0);
			}
			finally {
				((ChartComponent)$chart).getChartContext().getUpdateLock().setLocked(false);
			}
		}
	}
	
	public SvgRoot asRoot() {
		return this;
	}
	
	public void rebuildChildren() {
		$polyline= null;
		removeAll();
		
		// Rects are built only in mode 2 or when the chart shows markers. Otherwise the series is
		// left with no children.
		if (getMode() == 2 || ($chart!= null && $chart.showMarkers)) {
			for (int i = 0; i < getPointCount(); i++) {
			    ChartComponent r = new Rect($context);
			    this.add(r);
			    
			    r.addMouseListener(this);
			    String name = getPointName(i);
			    
			    // The Label line is left out when the name is missing, since getPointName then
			    // returns "null", and also when the stored name is literally "null".
			    r.setTooltip((($title==null)?"":$title+"\n")+
					    "Point:"+i+"\n"+
					    "Value:"+getPointValue(i)+
					    (name.equals("null")?"":"\nLabel:"+name));
			}
		}
	}
	
	/**
	 * Integer division drops a trailing unpaired name, so a list of 5 elements gives 2 points.
	 */
	public int getPointCount() {
		return $series.size() / 2;
	}
	
	public String getPointName(int i) {
		if ($series == null) return "null";
		
		if (i * 2 >= $series.size())
			return "null";
		else
			return (String)$series.elementAt(i * 2);
	}

	public String getPointValue(int i) {
		if ($series == null) return "null";
		if (i * 2+1 >= $series.size())
			return "null";
		else
			return (String)$series.elementAt(i * 2 + 1);
	}

	public float getPointFloat(int i) {
		String value = getPointValue(i);

		float result = 0.0f;
		try {
			result = Float.valueOf(value).floatValue();
		} catch (Exception e){
			result = Float.POSITIVE_INFINITY;
		}				
		
		return result;
	}
}
