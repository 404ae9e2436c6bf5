/*
 * A toggle button used as a shared view. Each getComponent2 call resets this one instance to
 * defaults, reconfigures it from a StyleResolver and returns it. Its parent is kept in a field set
 * to the scroll pane's viewed component, not in the AWT tree. getLocationOnScreen therefore adds
 * layoutBounds to that parent's screen position. Repaint calls do nothing, and the style chosen
 * during getComponent2 is later passed to the context menu.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;

public class StateContainer extends ToggleButton implements ViewAccessor, PropertyNames {

	private Container parent;
	
	/**
	 * Paddings applied on every getComponent2 call.
	 */
	private static final int[] borders = new int[] {2, 2, 4, 2};
	
	public StateContainer(ClientContext context) {
		super(context);
	}

	public Object getValue(StyleResolver resolver) {
		return resolver.convertValue((String)resolver.getValue());
	}

	public void setValue(Object value, StyleResolver resolver) {
	}

	public void setVisible2(boolean state, StyleResolver resolver) {
	}

	public void setEnabled2(boolean state, StyleResolver resolver) {
	}

	public boolean isVisible2(StyleResolver resolver) {
		return false;
	}

	/**
	 * Style recorded by the last getComponent2 call and handed to the element editor in
	 * showContextMenu.
	 */
	private Object savedState = null;

	public Component getComponent2(StyleResolver resolver) {
		// The AWT tree lock is held for the whole reset, and the finally pops the sync state
		// pushed below even if a setter throws.
		synchronized (getTreeLock()) {
			ScrollPane scrollpane = (ScrollPane) resolver.getComponent();
			try {
				SyncState.pushSyncState(false);
				// State events stay suppressed while properties are reset, and are re-enabled
				// before the style snapshot is set.
				setStateEventsSuppressed(true);
	
				setCurrentStyle(null);
				setParent((Container) ((ScrollPane) scrollpane).getViewport().getViewedComponent());
				resetState();
				commitEdit();
				setPrefWidth(-1);
				setPrefHeight(-1);
				setFontSize(-1);
				setBackgroundImage(null);
				setBackgroundValue(null);
				setEnabled(true);
				setFocusable(false);
				setForeground(null);
				setFontName(null);
				setFontBold(-1);
				setFontStrikeThrough(-1);
				setFontItalic(-1);
				setFontUnderlined(-1);
				select(false, false);
				getBoxModel().setPaddings(borders);
				getBoxModel().setBorderWidths(AttributeDefaults.DEFAULT_BORDER_WIDTHS);
				getBoxModel().setMargins(AttributeDefaults.DEFAULT_MARGINS);
				getBoxModel().setOffsets(AttributeDefaults.DEFAULT_OFFSETS);
				setText((String) resolver.getValue());
				setDragArmed(false);
				setBusy(false);
				// Each property is then passed through the resolver together with its just-reset
				// value.
				setBackgroundValue(resolver.resolveValue(getBackgroundValue()));
				setForeground(resolver.resolveColor(getForegroundColor()));
				setFontBold(resolver.resolveWidth(fontBold));
				setFontItalic(resolver.resolveMargin(fontItalic));
				setFontUnderlined(resolver.resolveHeight(fontUnderlined));
				setFontSize(resolver.resolveAlignment(fontSize));
				setFontName(resolver.resolveText(fontName));
				setStateEventsSuppressed(false);
				
				// savedState is cleared while the snapshot is applied. It then records the
				// resolver's style, or the parent style when there is no element editor, always
				// matching the snapshot in use.
				savedState = null;
				setCurrentStyle(resolver.getStyle().getSnapshot());
				savedState = resolver.getStyle();
				
				if (getElementEditor() == null) {
					savedState = resolver.getParentStyle();
					setCurrentStyle(resolver.getParentStyle().getSnapshot());
				}
				applyPending();
			} finally {
				SyncState.popSyncState(false);
			}
			return this;
		}
	}

	protected void showContextMenu(Point pt) {
		ElementEditor menu = getElementEditor();
		// Context menu listeners are notified even when there is no element editor, but a menu is
		// shown only when one exists.
		fireContextMenu(menu);
		if (menu == null) return;
		menu.setSavedState(savedState);
		menu.showAt(this, pt.x, pt.y);
		menu.requestFocus();
	}

	public Point getLocationOnScreen() {
		// parent must first be set by getComponent2 or setParent.
		Point pt = parent.getLocationOnScreen();
		pt.x += layoutBounds.x;
		pt.y += layoutBounds.y;
		return pt;
	}

	public String getText(StyleResolver resolver) {
		return (String)resolver.getValue();
	}

	public boolean isActive2() {
		return false;
	}

	public void requestRefresh() {
	}

	public void repaint() {
	}

	public void repaint(long time, int x, int y, int w, int h) {
	}
	
	public void setParent(Container parent) {
		this.parent = parent;
	}
	
	public Container getParent() {
		return parent;
	}
}
