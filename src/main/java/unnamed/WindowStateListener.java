/*
 * Listener contract for window state changes, with an -ing and an -ed method for each of close,
 * minimize, maximize and restore, all receiving WindowEventData.
 */
package unnamed;

public interface WindowStateListener {
	public void windowClosing(WindowEventData info);
	
	public void windowClosed(WindowEventData info);
	
	public void windowMinimizing(WindowEventData info);
	
	public void windowMinimized(WindowEventData info);
	
	public void windowMaximizing(WindowEventData info);
	
	public void windowMaximized(WindowEventData info);
	
	public void windowRestoring(WindowEventData info);
	
	public void windowRestored(WindowEventData info);
	
}
