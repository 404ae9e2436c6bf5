/*
 * Callback that receives an NAdjustmentEvent each time a value changes.
 */
package com.obnonor.client.component;

public interface NAdjustmentListener {

	public void adjustmentValueChanged(NAdjustmentEvent e);
}
