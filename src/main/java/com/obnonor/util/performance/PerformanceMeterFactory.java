/*
 * Process-wide holder for the meter factory. setFactory installs one, and getFactory returns a
 * shared disabled factory until then, so getFactory never returns null.
 */
package com.obnonor.util.performance;

import com.obnonor.util.Utils;

public abstract class PerformanceMeterFactory {

	private static final PerformanceMeterFactory _disabledFactory = new DisabledPerformanceMeterFactory(false);
	private static PerformanceMeterFactory _factory = null;
	private boolean _enable = false;

	public PerformanceMeterFactory(boolean enable){
		_enable = enable;
	}

	public boolean getEnableState(){
		return _enable;
	}

	public PerformanceMeter getMeter(String name, Object obj){
		StringBuffer sbName = new StringBuffer();
		sbName.append(name);
		sbName.append(" [");
		sbName.append(Utils.getClassName(obj));
		// obj must be non-null. Its hash code keeps the meters of different instances of one class
		// apart, e.g. "load" becomes "load [" + class name + hash + "]".
		sbName.append(obj.hashCode());
		sbName.append("]");
		return getMeter(sbName.toString());
	}

	public abstract PerformanceMeter getMeter(String name);

	public static void setFactory(PerformanceMeterFactory factory){
		_factory = factory;
	}

	public static PerformanceMeterFactory getFactory(){
		return (_factory != null ? _factory : _disabledFactory);
	}

	public static boolean isFactoryInitialized(){
		return (_factory != null);
	}   
}
