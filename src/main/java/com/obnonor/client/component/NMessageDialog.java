/*
 * A centred dialog showing an icon, a wrapped message and a row of buttons, any of which closes
 * it. setContentArea builds these three areas, so the setters and getters depend on it having run.
 * The first user button replaces whatever the button row held. A default button is either created
 * and bridged here or passed in already bridged. Clicking a tracked button sends a WINDOW_CLOSING
 * event to the dialog itself.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.ClientSession;
import com.obnonor.client.bridges.ButtonBridge;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.util.Vector;

public class NMessageDialog extends NDialog {

	/**
	 * Assigned only in setContentArea, like the two labels below; before that the getters return
	 * null and setMessage, setIcon and addButton throw NullPointerException.
	 */
	private NPanel _buttonPanel;

	private NRichLabel _iconLabel;
	private NRichLabel _messageLabel;

	private Vector _userButtons = new Vector();
	private NButton _defaultButton;
	private ButtonBridge _defaultButtonBridge;

	public NMessageDialog(ApplicationContext context, boolean modal) {
		super(context, modal);
		setCentered(true);
	}

	public NRichLabel getIconLabel() {
		return _iconLabel;
	}

	public NRichLabel getMessageLabel() {
		return _messageLabel;
	}

	public NButton getDefaultButton() {
		return _defaultButton;
	}

	public NPanel getButtonPanel() {
		return _buttonPanel;
	}

	protected void setContentArea(NPanel panel) {
		super.setContentArea(panel);
		NPanel contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		_buttonPanel = new NPanel(getApplicationContext());
		// Buttons line up toward the end of the row along the bottom edge.
		_buttonPanel.setLayout(new NFlowLayout(NFlowLayout.END));
		contentPane.add(_buttonPanel, BorderLayout.SOUTH);

		_iconLabel = new NRichLabel(getApplicationContext());
		contentPane.add(_iconLabel, BorderLayout.WEST);

		_messageLabel = new NRichLabel(getApplicationContext());
		_messageLabel.setAutowrap(1);
		contentPane.add(_messageLabel, BorderLayout.CENTER);
	}

	public void actionPerformed(ActionEvent event) {
		// Each user button sends WINDOW_CLOSING and its event still reaches super.actionPerformed;
		// the default button closes the dialog and returns without it.
		for (int i = 0; i < _userButtons.size(); i++) {
			if (event.getSource() == _userButtons.elementAt(i)) {
				processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_CLOSING));
			}
		}
		if (event.getSource() == _defaultButton) {
			processWindowEvent(new NWindowEvent(this, NWindowEvent.WINDOW_CLOSING));
			return;
		}
		super.actionPerformed(event);
	}

	public void setMessage(String text) {
		_messageLabel.setText(text);
	}

	public void setIcon(Image icon) {
		_iconLabel.setImage(icon, NRichLabel.ICON_NORMAL);
	}

	public void addButton(Component button) {
		// The first user button clears the button row, dropping anything placed there before, such
		// as a default button; later buttons are appended.
		if (_userButtons.size() == 0) {
			_buttonPanel.removeAll();
		}
		_userButtons.addElement(button);
		_buttonPanel.add(button);
		// Only NButtons get this dialog as a listener, so other component kinds do not close it.
		if (button instanceof NButton) {
			((NButton) button).addActionListener(this);
		}
	}

	public void addDefaultButton(ClientSession session) {
		_defaultButton = new NButton(getApplicationContext());

		// the bridge is configured with the client-side button created below
		_defaultButtonBridge = new ButtonBridge();

		_defaultButton = new NButton(getApplicationContext());
		// The button is labelled OK, closes the dialog through actionPerformed, and asks for focus
		// once added.
		_defaultButton.setText("OK");
		_defaultButtonBridge.configureWithExistingComponent(session, _defaultButton, "button", "messageDialogButton");
		_buttonPanel.add(_defaultButton);
		_defaultButton.addActionListener(this);
		_defaultButton.requestFocus();
	}

	public ButtonBridge getDefaultButtonBridge() {
		return _defaultButtonBridge;
	}

	/** Adds the given button as the default button; the caller has bridged it already. */
	public void addDefaultButton(ClientSession session, NButton button) {
		_defaultButton = button;
		_buttonPanel.add(_defaultButton);
		_defaultButton.addActionListener(this);
		_defaultButton.requestFocus();
	}
}
