/*
 * Fallback factory that returns one shared DisabledPerformanceMeter for every name, ignoring the
 * name.
 */
package com.obnonor.util.performance;

public class DisabledPerformanceMeterFactory extends PerformanceMeterFactory {
	
	private static PerformanceMeter _meter = new DisabledPerformanceMeter();
	
	public DisabledPerformanceMeterFactory(boolean enable) {
		super(enable);
	}
	
	public PerformanceMeter getMeter(String name) {
		return _meter;
	}
}
