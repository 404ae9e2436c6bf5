/*
 * No-op PerformanceMeter that ignores every timing call. Each start returns one shared
 * DisabledToken, every statistic reads as zero and every report is null, so measuring code can
 * stay in place.
 */
package com.obnonor.util.performance;

public class DisabledPerformanceMeter implements PerformanceMeter {

	protected static final String DISABLED_NAME = "PERFORMANCE METER DISABLED";
	/**
	 * One token shared by every start call. It never runs and always reports zero elapsed time.
	 */
	public static final DisabledToken _disabledToken = new DisabledToken();

	public Token start(String name) {
		return _disabledToken;
	}

	public void stop(Token t) {
		// nothing
	}

	public String getName() {
		return DISABLED_NAME;
	}

	public void setName(String name) {
		// nothing
	}

	public boolean isEnabled() {
		return false;
	}
	
	/**
	 * Lets callers tell this meter apart from a real meter that is merely switched off, since both
	 * return false from isEnabled.
	 */
	public boolean isDisabledMeter() {
		return true;
	}
	
	public void setEnabled(boolean enabled) {
		// nothing
	}

	public void remove(String name) {
		// nothing
	}

	public void reset() {
		// nothing
	}

	public void clear() {
		// nothing
	}

	public double getAverage(String name) {
		return 0;
	}

	public long getCount(String name) {
		return 0;
	}

	public long getMax(String name) {
		return 0;
	}

	public long getMin(String name) {
		return 0;
	}

	public long getTotalTime(String name) {
		return 0;
	}

	/**
	 * Reports are null rather than empty, so callers that print or parse them must check for null.
	 */
	public String getReport() {
		return null;
	}

	public String getReport(String name) {
		return null;
	}

	public String getReportAsXml() {
		return null;
	}

	public String getReportAsXml(int threshold) {
		return null;
	}

	public String getReportAsXml(String indent) {
		return null;
	}

	public String getReportAsXml(String indent, int threshold) {
		return null;
	}

	public void setThresholdHits(int hits) {
		// nothing
	}

	public void setThresholdTime(long time) {
		// nothing
	}

}
