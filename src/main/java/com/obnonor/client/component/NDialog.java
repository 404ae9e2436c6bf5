/*
 * A window without minimize or maximize icons whose close icon answers Escape. When modal, showing
 * or hiding it pushes it onto or removes it from its desktop pane's modal stack.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

public class NDialog extends NWindow {

	private boolean _isModal = true;

	public NDialog(ApplicationContext ctx, boolean isModal) {
		super(ctx);

		getMinIcon().setVisible(false);
		getMaxIcon().setVisible(false);
		_isModal = isModal;

		getCloseIcon().setShortcut( "ESCAPE", true );
		getCloseIcon().setShortcutText( "" );
	}

	public boolean isModal() {
		return _isModal;
	}

	public boolean capturesFocus() {
		return _isModal;
	}

	public void setVisible(boolean flag) {

		// Repeated calls with the same state return early, so the desktop pane is not told twice.
		if (flag == isVisible()) {
			return;
		}

		super.setVisible(flag);

		if (!isModal()) {
			return;
		}

		NDesktopPane desktopPane = getDesktopPane();

		if (desktopPane == null) {
			return;
		}

		if (flag) {
			desktopPane.modalDialogShown(this);
		} else {
			desktopPane.modalDialogHidden(this);
		}
	}

	public void setModal(boolean isModal) {
		_isModal = isModal;
	}
}
