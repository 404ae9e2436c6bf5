/*
 * A desktop pane that stacks windows in layers and keeps modal dialogs on a stack. createContent
 * builds a glass pane, a modal dialog panel and a layered pane whose base is the content pane;
 * doLayout stretches all three over the inner area. Plain windows go to layer 50, non-modal
 * dialogs to 100 and hidden modal dialogs to 200. The topmost visible modal dialog is moved into
 * the modal panel's own layered pane, and that panel is shown over the desktop while any modal
 * dialog is registered.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.stylesheet.Style;

import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class NDesktopPane extends NDialogPane {

	/**
	 * Root panes set these three flags together in the private constructor; plain desktop panes
	 * leave them false.
	 */
	private boolean _isDragRoot = false;

	private NPanel _contentPane;

	private Vector _windows = new Vector();

	private static final int ROOT_PANE = 1;

	private static final int DESKTOP_PANE = 2;

	private NDialogPane _modalDialogPanel;

	private boolean _useBuffer = false;

	private boolean _isValidateRoot = false;

	public boolean isValidateRoot() {
		return _isValidateRoot;
	}

	public boolean isDragRoot() {
		return _isDragRoot;
	}

	/**
	 * Registration order in _windows, or -1 for a window never added.
	 */
	public int getWindowOrder(NWindow panel) {
		return _windows.indexOf(panel);
	}

	private Vector _modalDialogs = new Vector();

	public static NDesktopPane createRootPane(ApplicationContext ctx) {
		return new NDesktopPane(ctx, ROOT_PANE);
	}

	protected void createContent() {
		_glassPane = new NPanel(getApplicationContext());
		add(_glassPane);
		_glassPane.setBackgroundPattern(Style.TRANSPARENT_COLOR);
		_glassPane.setVisible(false);

		_modalDialogPanel = new NDialogPane(getApplicationContext());
		_modalDialogPanel._isFocusRoot = true;
		_modalDialogPanel.addMouseListener(this);
		// Index 0 places the modal panel above the other panes, so it takes mouse presses while
		// visible.
		add(_modalDialogPanel, 0);

		_modalDialogPanel.setBackgroundPattern(Style.TRANSPARENT_COLOR);
		_modalDialogPanel.setVisible(false);

		_layeredPane = new NLayeredPane(getApplicationContext());
		_layeredPane.setIgnoreEvents(true);
		_layeredPane.setBackgroundPattern(Style.TRANSPARENT_COLOR);
		add(_layeredPane);

		_contentPane = new NPanel(getApplicationContext());
		_contentPane.setIgnoreEvents(true);
		_contentPane.setBackgroundPattern(Style.TRANSPARENT_COLOR);
		_contentPane.setLayout(new NFlowLayout(NFlowLayout.START));

		_layeredPane.setBasePane(_contentPane);
	}

	private NDesktopPane(ApplicationContext ctx, int type) {
		super(ctx);

		if (type == ROOT_PANE) {
			_useBuffer = true;
			_isValidateRoot = true;
			_isDragRoot = true;
		}
	}

	public NDesktopPane(ApplicationContext ctx) {
		this(ctx, DESKTOP_PANE);
	}

	public void mousePressed(MouseEvent event) {

		// A press landing on the modal panel, outside the top dialog, beeps and reaches no window
		// below.
		if (event.getSource() == _modalDialogPanel) {
			Toolkit.getDefaultToolkit().beep();
		}

		super.mousePressed(event);
	}

	public void doLayout() {
		Insets insets = getInsets();
		_layeredPane.setBounds(insets.left, insets.top, getWidth()
				- insets.left - insets.right, getHeight() - insets.top
				- insets.bottom);
		_glassPane.setBounds(insets.left, insets.top, getWidth() - insets.left
				- insets.right, getHeight() - insets.top - insets.bottom);

		if (_modalDialogPanel != null) {
			_modalDialogPanel.setBounds(insets.left, insets.top, getWidth()
					- insets.left - insets.right, getHeight() - insets.top
					- insets.bottom);
		}
	}

	public NPanel getContentPane() {
		return _contentPane;
	}

	public void addWindow(NWindow panel) {

		// A modal dialog that is already visible is handed straight to modalDialogShown instead of
		// a layer.
		if (panel instanceof NDialog) {
			if (((NDialog) panel).isModal()) {
				if (panel.isVisible()) {
					modalDialogShown((NDialog) panel);
				} else {
					_layeredPane.setLayer(panel, 200, 0);
				}
			} else {
				_layeredPane.setLayer(panel, 100, 0);
			}
		} else {
			_layeredPane.setLayer(panel, 50, 0);
		}

		_windows.addElement(panel);
	}

	public void removeWindow(NWindow panel) {
		// The window must still have a parent, since it is detached from it first.
		panel.getParent().remove(panel);

		if (panel instanceof NDialog) {
			if (((NDialog) panel).isModal()) {
				modalDialogHidden((NDialog) panel);
			}
		}

		_windows.removeElement(panel);
	}

	public Vector getWindows() {
		return _windows;
	}

	public NDialog getModalDialog() {
		if (_modalDialogs.size() == 0) {
			return null;
		}
		return (NDialog) _modalDialogs.elementAt(_modalDialogs.size() - 1);
	}

	public void modalDialogShown(NDialog panel) {

		// A dialog already on the stack is ignored, so a second show changes nothing.
		if (_modalDialogs.contains(panel)) {
			return;
		}

		// Before the dialog takes over, open popups are closed, any pressed mouse is released and
		// a running drag is cancelled.
		getApplicationContext().getPopupManager().hidePopupsNotAncestorOf(null);

		getApplicationContext().getGlobalEventListener()
				.fireMouseReleaseOnLastPressedComponent();

		NDialogPane dragPane = getDragPane();
		if (dragPane != null) {
			NDragOutline dragOutline = dragPane.getDragOutline();
			if (dragOutline != null) {
				dragOutline.cancelDrag();
			}
		}

		NDialog oldModalDialog = null;

		if (_modalDialogs.size() > 0) {
			oldModalDialog = (NDialog) _modalDialogs
					.elementAt(_modalDialogs.size() - 1);
		}

		// The previous top dialog goes back to layer 200 of the desktop's layered pane, leaving
		// the modal panel to the new one.
		if (oldModalDialog != null) {
			_modalDialogPanel.getLayeredPane().remove(oldModalDialog);
			getLayeredPane().setLayer(oldModalDialog, 200,
					0);
		}

		_modalDialogs.addElement(panel);

		_modalDialogPanel.setVisible(true);

		if (panel.getParent() != null) {
			panel.getParent().remove(panel);
		}

		panel.requestFocus();
		_modalDialogPanel.getLayeredPane().setLayer(panel, 100, 0);
	}

	public void modalDialogHidden(NDialog panel) {
		_modalDialogs.removeElement(panel);

		if (_modalDialogs.size() == 0) {
			_modalDialogPanel.setVisible(false);
			return;
		}

		// Searches from the top of the stack down for the first dialog still visible and moves it
		// into the modal panel with focus.
		for (int i = _modalDialogs.size() - 1; i >= 0; i--) {

			NDialog next = (NDialog) _modalDialogs.elementAt(i);

			if (next.isVisible()) {
				getLayeredPane().remove(next);
				next.requestFocus();
				_modalDialogPanel.getLayeredPane().setLayer(next, 100, 0);
				return;
			}
		}
	}

	public boolean getUseBuffer() {
		return _useBuffer;
	}
}
