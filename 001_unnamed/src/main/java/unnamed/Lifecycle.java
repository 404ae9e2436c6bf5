/*
 * Declares a contract of two no-argument callbacks, onStart and onStop.
 */
package unnamed;

public interface Lifecycle {
	public void onStart();
	
	public void onStop();
}
