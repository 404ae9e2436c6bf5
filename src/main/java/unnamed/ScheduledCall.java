/*
 * Plain data holder pairing a ThreadHelperListener handler with a timestamp, a duration and an
 * array of parameter types; nothing here reads the values, and they change only through the
 * setters.
 */
package unnamed;

import com.obnonor.client.util.ThreadHelperListener;

/**
 * Data object holding a handler together with its timing values and
 * parameter types.
 */
public class ScheduledCall {
	/**
	 * Default constructor.
	 */
	public ScheduledCall() {
		super();
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long newTimestamp) {
		timestamp = newTimestamp;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long newDuration) {
		duration = newDuration;
	}

	public ThreadHelperListener getHandler() {
		return handler;
	}

	public void setHandler(ThreadHelperListener newHandler) {
		handler = newHandler;
	}

	public Class[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Class[] newParameterTypes) {
		parameterTypes = newParameterTypes;
	}

	/**
	 * The timing fields start at zero and the type array and handler at null until their setters
	 * run.
	 */
	private long timestamp = 0;
	private long duration = 0;
	private Class[] parameterTypes = null;
	private ThreadHelperListener handler = null;
}
