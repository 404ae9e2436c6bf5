/*
 * Contract for named timers: start opens a measurement as a Token and stop closes it. The recorded
 * times are read back by name as count, min, max, average and total, or as text and XML reports.
 */
package com.obnonor.util.performance;

public interface PerformanceMeter {

	public Token start(String name);

	public void stop(Token t);

	public String getReport();

	public String getReport(String name);

	public String getReportAsXml();

	public String getReportAsXml(int hits);

	public String getReportAsXml(String name);

	public String getReportAsXml(String name, int hits);

	public void remove(String name);

	public void setEnabled(boolean enable);

	public boolean isEnabled();
	
	public boolean isDisabledMeter();

	public void setThresholdTime(long t);

	public void setThresholdHits(int hits);

	public void reset();

	public void clear();

	public String getName();

	public void setName(String name);

	public long getMax(String name);

	public long getMin(String name);

	public double getAverage(String name);

	public long getTotalTime(String name);

	public long getCount(String name);

}
