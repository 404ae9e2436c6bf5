/*
 * A hidden panel that appears on POPUP_LAYER of the layered pane inside the dialog pane that
 * encloses its invoker. It is placed either against the invoker's bounds by a display policy or at
 * an offset from a reference container. setInvoker finds that dialog pane, and showPopup computes
 * a position in layered-pane coordinates. setVisible(true) then puts the popup on the layer and
 * registers it with the popup manager, while hiding unregisters and removes it. The invoker's
 * screen location is cached at show time, and doLayout reuses it with _deltaX and _deltaY to place
 * the popup again when its size changes.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;

public class NPopup extends NPanel {

	public final static int AFTER_START = 0;
	public final static int END_BEFORE = 5;
	public final static int TOOLTIP = 8;

	private Container _invoker = null;
	private Object _reference = null;
	private int _displayPolicy = AFTER_START;
	private NDialogPane _rootPane;

	private boolean _isExclusive = true;

	private boolean _isContextPopup = false;
	private boolean _isShowingAsTooltip = false;

	private Point _invokerScreenLocation = null;
	private Point _invokerLocation = null;
	private Dimension _invokerSize = null;
	/**
	 * When both deltas are -1 the popup is placed against the invoker's bounds; otherwise they
	 * hold the offset given to showPopup(Container, int, int).
	 */
	private int _deltaX = -1;
	private int _deltaY = -1;
	/**
	 * Upper bound on preferred height and lower bound on preferred width, applied in doLayout.
	 */
	private int _maxHeight = Integer.MAX_VALUE;
	private int _minWidth = 0;

	public NPopup(ApplicationContext context) {
		super(context);
		this.setVisible(false);
		this.setTabOrder(TAB_ORDER_NO_TAB);
	}

	public NPopup(ApplicationContext context, Container comp, int displayPolicy) {
		super(context);
		this.setDisplayPolicy(displayPolicy);
		this.setInvoker(comp);
		this.setVisible(false);
		this.setTabOrder(TAB_ORDER_NO_TAB);
	}

	public void setMaxHeight(int maxHeight) {
		_maxHeight = maxHeight;
	}

	public void setMinWidth(int maxWidth) {
		_minWidth = maxWidth;
	}

	public void setAsContextPopup(boolean b) {
		_isContextPopup = b;
	}

	public boolean isContextPopup() {
		return _isContextPopup;
	}

	public boolean isExclusive() {
		return _isExclusive;
	}

	public void setExclusive(boolean b) {
		_isExclusive = b;
	}

	public boolean isShowingAsTooltip() {
		return _isShowingAsTooltip;
	}

	public void setShowingAsTooltip(boolean b) {
		_isShowingAsTooltip = b;
	}

	public void setDisplayPolicy(int showPos) {
		_displayPolicy = showPos;
	}

	public void setDialogPane(NDialogPane p) {
		// Moving to another dialog pane takes the popup off the old layered pane and hides it; the
		// same pane changes nothing.
		if (_rootPane == p) {
			return;
		}
		if (_rootPane != null) {
			_rootPane.getLayeredPane().remove(this);
			this.setVisible(false);
		}
		_rootPane = p;
	}

	public NDialogPane getDragPane() {
		if (_rootPane != null) {
			return _rootPane;
		}
		return super.getDragPane();
	}

	/**
	 * Sets the invoker and attaches the popup to the invoker's dialog pane.
	 */
	public void setInvoker(Container comp) {
		_invoker = comp;
		// With no dialog pane above comp, _rootPane becomes null, and the popup is then placed at
		// (0, 0) and put on no layer.
		setDialogPane(getDialogPane(comp));
	}

	public Container getInvoker() {
		return _invoker;
	}

	public void clearInvoker() {
		_invoker = null;
	}

	public Container getLogicalParent() {
		return _invoker;
	}

	public Container getLogicalFocusParent() {
		if (_isContextPopup) {
			return null;
		}
		return getLogicalParent();
	}

	private NDialogPane getDialogPane(Component component) {
		if (component instanceof NDialogPane) {
			return (NDialogPane) component;
		}
		Container parent = component.getParent();
		while (parent != null) {
			if (parent instanceof NDialogPane) {
				return (NDialogPane) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	public void showPopup() {
		_deltaX = -1;
		_deltaY = -1;
		// Needs a showing invoker, since getLocationOnScreen throws IllegalComponentStateException
		// otherwise; resetting the deltas selects invoker-relative placement for later relayouts.
		_invokerScreenLocation = getInvoker().getLocationOnScreen();
		_invokerSize = getInvoker().getSize();
		showPopup(_invokerScreenLocation, _invokerSize);
	}

	private void showPopup(Point screenLocation, Dimension size) {
		final Point drawPos = calculatePosition(screenLocation, size, _displayPolicy);
		this.setVisibleAt(drawPos);
	}

	protected void setVisibleAt(Point drawPos) {
		this.setLocation(drawPos);
		this.setVisible(true);
	}

	/**
	 * Showing puts the popup on the popup layer and registers it with the popup manager; hiding unregisters it and
	 * removes it from the layer.
	 */
	public void setVisible(boolean b) {
		// Returning on an unchanged state limits manager registration and layer changes to one per
		// transition.
		if (b == this.isVisible()) {
			return;
		}
		if (b) {
			resetLayer();

			// A submenu's popup is not registered itself; only popups of top-level menus and of
			// other invokers are.
			if (getInvoker() instanceof NMenu) {
				if (((NMenu) getInvoker()).isSubMenu() == false) {
					getPopupManager().addPopup(this);
				}
			} else {
				getPopupManager().addPopup(this);
			}
		} else {
			getPopupManager().removePopup(this);
			removePopupFromLayer();
		}
		super.setVisible(b);
	}

	/**
	 * Reference is a generic Object that, like invoker, the developer can use to associate the popup to anything else.
	 */
	public void setReference(Object reference) {
		_reference = reference;
	}

	public Object getReference() {
		return _reference;
	}

	public void showPopup(Container ref, int rx, int ry) {
		setInvoker(ref);
		_deltaX = rx;
		_deltaY = ry;
		_invokerScreenLocation = ref.getLocationOnScreen();
		// rx and ry are offsets from ref's top-left corner; the popup is placed against a
		// zero-size rectangle at that screen point.
		_invokerLocation = ref.getLocation();
		showPopup(_invokerScreenLocation, _invokerLocation, rx, ry);
	}

	private void showPopup(Point invokerLocationOnScreen, Point invokerLocation, int rx, int ry) {
		Rectangle rect = new Rectangle(invokerLocation.x + rx, invokerLocation.y + ry, 0, 0);
		rect = new Rectangle(invokerLocationOnScreen.x + rx, invokerLocationOnScreen.y + ry, 0, 0);
		Point drawPos = calculatePosition(rect, _displayPolicy);
		this.setVisibleAt(drawPos);
	}

	public boolean isFocusTraversable() {
		// _isFocusable is inherited; context popups can take focus even when it is false.
		return (_isContextPopup || _isFocusable) && isEnabled();
	}

	public void doLayout() {
		// Size limits are applied to the preferred size before laying out, so children are
		// arranged within the clamped size.
		if (getAwtPreferredSize().width < _minWidth) {
			setPreferredWidth(_minWidth);
		}
		if (getAwtPreferredSize().height > _maxHeight) {
			setPreferredHeight(_maxHeight);
		}
		super.doLayout();
		// Placement is repeated from the cached screen location so that a popup whose size changed
		// stays inside the layered pane; the invoker is not measured again.
		if (_rootPane != null && _invoker != null && this.isShowing()) {
			if (_deltaX == -1) {
				showPopup(_invokerScreenLocation, _invokerSize);
			} else {
				showPopup(_invokerScreenLocation, _invokerLocation, _deltaX, _deltaY);
			}
		}
	}

	protected Component getFocusComponent() {
		Component component = getInvoker();
		// Walks up from the invoker, following logical parents through NPanels so nested popups
		// lead back to their invoker, and stops at the first ClientPanel or focus-traversable
		// component.
		while (component != null) {
			if (component instanceof ClientPanel) {
				return component;
			}
			if (component.isFocusTraversable()) {
				return component;
			}
			if (component instanceof NPanel) {
				component = ((NPanel) component).getLogicalParent();
				continue;
			}

			component = component.getParent();
		}
		return null;
	}

	public void hidePopup() {
		Component c = null;

		// A focused tooltip passes focus to the next component, while a context popup or any other
		// focused popup sends focus to getFocusComponent.
		if (_isShowingAsTooltip) {
			if (getFocusManager().getFocusedComponent() == this) {
				c = getFocusManager().getNext(this);
			}
		} else {
			if (_isContextPopup || getFocusManager().getFocusedComponent() == this) {
				c = getFocusComponent();
			}
		}

		if (c != null) {
			// If setActive returns false, the popup stays visible and the deltas are kept.
			boolean bActive = getFocusManager().setActive(c, false, null);
			if (bActive == true) {
				_deltaX = -1;
				_deltaY = -1;
				setVisible(false);
				c.requestFocus();
			}
		} else {
			_deltaX = -1;
			_deltaY = -1;
			setVisible(false);
		}
	}

	public void resetLayer() {
		if (_rootPane != null) {
			_rootPane.getLayeredPane().setLayer(this, NLayeredPane.POPUP_LAYER, 0);
		}
	}

	public void removePopupFromLayer() {
		if (_rootPane != null) {
			_rootPane.getLayeredPane().removePopupFromLayer(this);
		}
	}

	private Point calculatePosition(Rectangle refBounds, int policy) {
		Point p = new Point(0, 0);
		if (refBounds == null) {
			return p;
		}

		setInvoker(getInvoker()); // refreshes the dialog pane from the current
									// invoker.

		if (_rootPane == null || _rootPane.getLayeredPane() == null) {
			return p;
		}

		final Rectangle layeredBounds = _rootPane.getLayeredPane().getBounds();
		final int layeredWidth = layeredBounds.width;
		final int layeredHeight = layeredBounds.height;
		// Reference coordinates are on screen, so the layered pane's screen origin is subtracted
		// to get coordinates inside it.
		final Point layeredScreenCoords = _rootPane.getLayeredPane().getLocationOnScreen();

		Point referenceLocation = new Point(refBounds.x, refBounds.y);
		Dimension referenceDimension = new Dimension(refBounds.width, refBounds.height);

		resetLayer();

		final Dimension prefSize = getPreferredSize();
		// AFTER_START and TOOLTIP place the popup below the reference with left edges aligned, and
		// TOOLTIP drops it 20 more pixels; other policies place it to the right with top edges
		// aligned.
		if (policy == AFTER_START || policy == TOOLTIP) {
			p.x = referenceLocation.x - layeredScreenCoords.x;
			p.y = referenceLocation.y - layeredScreenCoords.y + referenceDimension.height;
		} else {
			p.x = referenceLocation.x - layeredScreenCoords.x + referenceDimension.width;
			p.y = referenceLocation.y - layeredScreenCoords.y;
		}

		if (policy == TOOLTIP) {
			p.y += 20;
		}

		if (policy == END_BEFORE) {
			if (p.x + prefSize.width > layeredWidth) {
				// pop it up over the edge before.
				p.x = referenceLocation.x - prefSize.width - layeredScreenCoords.x;
			}
		}
		// Example: with the layered pane at screen (100, 50) and 800 by 600, an invoker at (700,
		// 560) sized 80 by 20 and a popup of 150 by 120, y becomes 530; since 530 + 120 > 600 it
		// flips above to 560 - 120 - 50 = 390, while x is 600 and fits.
		if ((policy == AFTER_START || policy == TOOLTIP)) {
			if (p.y + prefSize.height > layeredHeight) {
				// pop it up above the reference.
				p.y = referenceLocation.y - prefSize.height - layeredScreenCoords.y;
			}
		}

		// keep the popup inside the layered pane

		if (p.x + prefSize.width > layeredWidth) {
			// shift left so the popup fits.
			p.x = layeredWidth - prefSize.width;
		}
		// Shifting left first and then clamping to 0 means a popup wider than the pane starts at
		// the pane's left edge.
		if (p.x < 0) {
			p.x = 0;
		}
		if (p.x + prefSize.width > layeredWidth) {
			prefSize.width = layeredWidth;
		}

		if (p.y + prefSize.height > layeredHeight) {
			p.y = layeredHeight - prefSize.height;
		}
		if (p.y < 0) {
			p.y = 0;
		}
		if (p.y + prefSize.height > layeredHeight) {
			prefSize.height = layeredHeight;
		}

		return p;
	}

	private Point calculatePosition(Point invokerScreenLocation, Dimension invokerSize, int policy) {
		return calculatePosition(
				new Rectangle(invokerScreenLocation.x, invokerScreenLocation.y, invokerSize.width, invokerSize.height),
				policy);
	}
}
