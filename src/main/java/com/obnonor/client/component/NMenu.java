/*
 * A button that owns a popup menu: children added to the menu are passed to that popup, and
 * pressing a top-level menu opens it. A menu placed inside another popup counts as a submenu, and
 * getRootMenu follows popup invokers up to the top-level menu. Press and hover handling runs only
 * on that top menu. On a toolbar, hovering moves an already open sibling menu's popup over to this
 * menu.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class NMenu extends NButton {

	private NPopupMenu _popupMenu = null;

	public NMenu(ApplicationContext context) {
		this(context, "", null);
	}

	public NMenu(ApplicationContext context, String text, Image img) {
		super(context);
		setFocusable(false);
		setText(text);
		setImage(img, NRichLabel.ICON_NORMAL);
		this.getFocusManager().unregister(this);

		_popupMenu = new NPopupMenu(context);
		// The popup finds its dialog pane and its position through its invoker, so it is tied to
		// this menu from the start.
		_popupMenu.setInvoker(this);
	}

	public NPopupMenu getPopupMenu() {
		return _popupMenu;
	}

	public void setPopupMenu(NPopupMenu popupMenu) {
		_popupMenu = popupMenu;
		if (_popupMenu != null) {
			_popupMenu.setInvoker(this);
		}
	}

	public boolean hasPopupMenu() {
		return _popupMenu != null;
	}

	protected void addImpl(Component component, Object constraints, int index) {
		// Children go into the popup rather than the button, so add and remove on a menu build its
		// menu items.
		synchronized (getTreeLock()) {
			_popupMenu.addImpl(component, constraints, index);
		}
	}

	public void remove(int index) {
		synchronized (getTreeLock()) {
			_popupMenu.remove(index);
		}
	}

	public void remove(Component component) {
		synchronized (getTreeLock()) {
			_popupMenu.remove(component);
		}
	}

	public NMenu getRootMenu() {
		synchronized (getTreeLock()) {
			if (isSubMenu() == false) {
				return this;
			}
			Component parent = this.getParent();
			// Example: a submenu inside the popup of a toolbar menu reports that toolbar menu; a
			// submenu whose parent popup has a non-menu invoker is its own root.
			if (parent instanceof NPopupMenu && ((NPopupMenu) parent).getInvoker() instanceof NMenu) {
				return ((NMenu) ((NPopupMenu) this.getParent()).getInvoker()).getRootMenu();
			}
			return this;
		}
	}

	public boolean isSubMenu() {
		if (getParent() == null) {
			return false;
		}
		if (this.getParent() instanceof NPopupMenu) {
			return true;
		}
		return false;
	}

	public void mousePressed(MouseEvent event) {
		if (event.isConsumed()) {
			return;
		}
		if ((isEnabled() == false)) {
			return;
		}
		if (NPanel.isLeftMouseButton(event) && event.isConsumed() == false) {
			// Only a top-level menu opens its popup on press; submenu presses are left to the
			// superclass handling.
			if (event.getSource() == this && this.getRootMenu() == this) {
				emulateClick();
			}
		}
		super.mousePressed(event);
	}

	public void emulateClick() {
		// A popup that is already visible is left as is, so a second press does not show it again.
		if (_popupMenu.isVisible() == false) {
			setHighlightedState(true);
			if (this.getParent() instanceof NPopupMenu) {
				((NPopupMenu) this.getParent()).setHighlightedChild(this);
			}
			showPopup(false);
		}
	}

	public void mouseEntered(MouseEvent event) {
		if (isEnabled() == false) {
			return;
		}
		super.mouseEntered(event);
		if (event.getSource() == this && this.getRootMenu() == this) {
			if (this.getParent() instanceof NToolbar) { // On a toolbar, hovering
														// switches an open
														// sibling menu to this one.
				getPopupMenu().setInvoker(this);
				NPopup popup = getPopupManager().getCurrentPopup();
				if (popup == null) {
					return;
				}
				Component invoker = popup.getInvoker();

				// The switch happens only for a showing popup whose invoker is another menu under
				// the same toolbar; the hovered menu takes over the highlight and opens its own
				// popup.
				if ((invoker instanceof NMenu) && popup.isShowing()) {
					if (invoker == this) {
						return;
					}

					if (invoker.getParent() != this.getParent()) {
						return;
					}

					NMenu activeMenu = (NMenu) invoker;
					activeMenu.setHighlightedState(false);
					setHighlightedState(true);
					showPopup(false);
				}
			}
		}
	}

	public void showPopup(boolean selectFirstItem) {
		boolean wasShowing = getPopupMenu().isShowing();

		getPopupMenu().showPopup(selectFirstItem);

		// The "popup" action event fires only when the popup goes from hidden to showing.
		if (wasShowing == false) {
			this.processActionEvent(new java.awt.event.ActionEvent(this, ActionEvent.ACTION_PERFORMED, "popup"));
		}

	}

}
