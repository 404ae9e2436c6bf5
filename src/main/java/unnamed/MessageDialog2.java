/*
 * Centered popup laid out in border regions: a text widget on the west, a message text widget in
 * the center and a right-aligned row of buttons on the south. Buttons added through addComponent
 * or built by createOkButton report to actionPerformed, which fires a dialog event with the value
 * 2157 for them and passes other sources to the popup's own handling.
 */
package unnamed;

import com.obnonor.client.ClientSession;
import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.ButtonBridge;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.util.Vector;

/**
 * Message dialog with a left panel, a message panel and a row of buttons.
 */
public class MessageDialog2 extends PopupDialog {
	private StyledContainer buttonRow;
	private TextWidget info;
	private TextWidget message;
	private Vector components = new Vector();
	private PushButton okButton;
	private ButtonBridge bridge;
	public MessageDialog2(ClientContext fr,boolean multiple) {
		super(fr,multiple);
		setCentered(true);
	}
	public TextWidget getLeftPanel() {
		return info;
	}
	public TextWidget getMessagePanel() {
		return message;
	}
	/**
	 * buttonRow, info and message stay null until this runs, so setMessage, addComponent and
	 * createOkButton depend on it.
	 */
	protected void initContentPane(StyledContainer contentPane) {
		super.initContentPane(contentPane);
		StyledContainer dialog = getDialogPanel();
		dialog.setLayout(new java.awt.BorderLayout());
		buttonRow = new StyledContainer(getContext());
		buttonRow.setLayout(new WrapLayout(FlowLayout.RIGHT));
		dialog.add(buttonRow,java.awt.BorderLayout.SOUTH);
		info = new TextWidget(getContext());
		dialog.add(info, java.awt.BorderLayout.WEST);
		message = new TextWidget(getContext());
		message.setSelectionLength(1);
		dialog.add(message,java.awt.BorderLayout.CENTER);
	}
	public void actionPerformed(ActionEvent e) {
		for (int i = 0; i < components.size(); i++) {
			if (e.getSource() == components.elementAt(i)) {
				fireDialogEvent(new DialogEvent(this, 2157));
			}
		}
		if (e.getSource() == okButton) {
			fireDialogEvent(new DialogEvent(this, 2157));
		} else {
			super.actionPerformed(e);
		}
	}
	public void setMessage(String message) {
		this.message.setText(message);
	}
	public void addComponent(Component button) {
		// The first component clears the row, including an OK button added before it; later ones
		// are appended.
		if(components.size()==0)
			buttonRow.removeAll();
		components.addElement(button);
		buttonRow.add(button);
		// Only PushButtons get this dialog as listener; other components are shown but never reach
		// actionPerformed.
		if(button instanceof PushButton)
			((PushButton)button).addActionListener(this);
	}
	public void createOkButton(ClientSession session) {
		okButton = new PushButton(getContext());
		bridge = new ButtonBridge();
		okButton = new PushButton(getContext());
		okButton.setText("OK");
		// The bridge ties the already built OK button to the session, using the given type and
		// name strings.
		bridge.configureWithExistingComponent(session, okButton,
          "button", "messageDialogButton");
		buttonRow.add(okButton);
		okButton.addActionListener(this);
		okButton.requestFocus();
	}
	/**
	 * @return Returns the bridge.
	 */
	public ButtonBridge getButtonBridge() {
		return bridge;
	}
}
