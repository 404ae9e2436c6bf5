package unnamed;

import com.obnonor.client.component.NPanel;

/**
 * Interface that supports notification of state changes to registered listeners.
 */
public interface StateListener {

  /**
   * Notifies the listener of a change in the state of the source component.
   */
  public void stateChanged(NPanel source, int param);

}
