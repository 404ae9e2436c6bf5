package com.obnonor.client.launcher;

import com.obnonor.client.applet.ClientPanel;

import java.applet.Applet;
import java.awt.Graphics;
import java.util.Hashtable;

/**
 * The applet a browser page starts. It creates the ClientPanel, which reads the applet's
 * parameters, shows a message while the client starts, and hands its area to the panel once the
 * client has started.
 */
public class DefaultJvmDetector extends Applet {

	private ClientPanel _clientPanel;

	private String _displayMessage;

	public void init() {
		// The empty Hashtable is passed to the panel; applet parameters are read by the panel from
		// this applet.
		_clientPanel = ClientPanel.instance(this, new Hashtable());
		_clientPanel.init();
	}

	/**
	 * The applet lifecycle calls init first, so _clientPanel is set before start, stop and destroy
	 * forward to it.
	 */
	public void start() {
		_clientPanel.start();
	}

	public void stop() {
		_clientPanel.stop();
	}

	public void destroy() {
		_clientPanel.destroy();
	}

	/**
	 * Shows a message in the applet's area until the client has started.
	 */
	public void setDisplayMessage(String message) {
		_displayMessage = message;
		repaint();
	}

	/**
	 * Called by the panel just before it moves into the applet's area.
	 */
	public void finishedStartingClient(ClientPanel panel) {
		// Only clears the message; no repaint is requested here.
		_displayMessage = null;
	}

	public Object getClientPanel() {
		return _clientPanel;
	}

	public void paint(Graphics g) {
		if (_displayMessage != null) {
			// Drawn at x 10 with its baseline at y 20.
			g.drawString(_displayMessage, 10, 20);
		}
	}
}
