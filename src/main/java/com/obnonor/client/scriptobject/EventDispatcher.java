/*
 * Runnable taking a panel and an input event; both its constructor and run() have empty bodies.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NPanel;

import java.awt.event.InputEvent;

class EventDispatcher implements Runnable
{
	EventDispatcher(NPanel object, InputEvent event)
	{
	}

	public void run()
	{
	}
}
