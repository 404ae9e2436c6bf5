/*
 * A callback that receives a panel together with its previous integer state.
 */
package com.obnonor.client.component;

public interface ComponentStateListener
{
	public void stateChanged(NPanel component, int oldState);
}
