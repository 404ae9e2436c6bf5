/*
 * Immutable carrier for a double value, its source object and a flag telling whether the
 * adjustment is still in progress.
 */
package com.obnonor.client.component;

public class NAdjustmentEvent {

	private boolean _isAdjusting;
	private double _value;
	private Object _source;

	public boolean isAdjusting() {
		return _isAdjusting;
	}
	public NAdjustmentEvent(Object source, double value, boolean adjusting) {

		_value = value;
		_isAdjusting = adjusting;
		_source = source;
	}
	public double getValue() {
		return _value;
	}
	public Object getSource() {
		return _source;
	}
}
