/*
 * Callback that receives an NAdjustmentEvent whenever an adjustment value changes.
 */
package unnamed;

import com.obnonor.client.component.NAdjustmentEvent;

public interface AdjustmentValueListener {
	public void adjustmentValueChanged(NAdjustmentEvent event);
}// AdjustmentValueListener
