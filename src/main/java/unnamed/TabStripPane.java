/*
 * A tabbed pane: the card panel in the center shows the selected tab's content, and an outer panel
 * on one side holds a scroll pane around the tab strip plus previous and next arrow buttons. The
 * pane is itself the layout manager of the tab strip, placing visible tabs in a row or column with
 * padding, spacing and border overlap. addTab and removeTab keep the tabs vector, the strip's
 * children, the selection list and the card panel in step; the strip's child 0 is always the
 * hidden panel, so tab i sits at child i+1. The arrow buttons scroll through findNextTab and
 * getScrollTarget, and left or right arrow keys cycle the selection.
 */
package unnamed;

import com.obnonor.client.ClientSession;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Implements LayoutManager for tabArea only (installed there in the constructor), not for this
 * pane, which uses a BorderLayout.
 */
public class TabStripPane extends BasePanel implements LayoutManager, ActionListener {
	private static final long serialVersionUID = 1779225675103576226L;

	/**
	 * Tabs in display order; tabArea holds the same tabs shifted by one child index because of the
	 * hidden panel.
	 */
	Vector tabs = new Vector();

	BasePanel cardPanel;
	BasePanel tabArea;

	ScrollPane scrollPane;
	/**
	 * Placement code: 1 north, 2 south, 3 east, 4 west; stays -1 until the constructor calls
	 * setPlacement(1).
	 */
	int placement = -1;
	/**
	 * Only the value 2 changes anything: layoutContainer then shifts the tabs toward the far end
	 * of the strip.
	 */
	private int compression = 0;
	private SelectionList selection = new SelectionList();
	/**
	 * Subtracted once per tab along the strip, so a positive spacing makes neighbouring tabs
	 * overlap.
	 */
	private int spacing = 0;
	/**
	 * Extra size given to the selected tab on each side, and added to the strip's preferred cross
	 * size.
	 */
	private int padding = 2;

	private ArrowButton prevButton;
	private ArrowButton nextButton;
	private BasePanel hiddenPanel;
	private BasePanel outerPanel;
	/**
	 * Assigned last in the constructor; addTab and removeTab check it for null, so tabs added
	 * before then skip the scroll-button update.
	 */
	private ResizeListener resizeListener;

	public TabStripPane(ClientSession cw) {
		super(cw);
		setLayout(new BorderLayout(0, 0));
		cardPanel = new CardPanel(this, cw);
		cardPanel.setOpaqueFill(true);
		cardPanel.setBorderType(10);
		cardPanel.setLayout(new CardLayout());

		add(cardPanel, BorderLayout.CENTER);

		this.scrollPane = new ScrollPane(cw, null, 21, 31);
		this.scrollPane.setOpaqueFill(true);
		this.tabArea = new BasePanel(cw);
		this.tabArea.setOpaqueFill(true);
		this.tabArea.setStyleFlags(UiConstants.TAB_AREA_STYLE);
		this.hiddenPanel = new BasePanel(cw);
		this.hiddenPanel.setVisible(false);
		this.hiddenPanel.setLayout(new HiddenTabLayout());
		this.prevButton = new ArrowButton(cw);
		this.prevButton.setFocusable(false);
		this.prevButton.addButtonListener(this);
		this.prevButton.setVisible(false);
		this.prevButton.getPainter().install(this.prevButton);
		this.nextButton = new ArrowButton(cw);
		this.nextButton.setFocusable(false);
		this.nextButton.addButtonListener(this);
		this.nextButton.getPainter().install(this.nextButton);
		this.nextButton.setVisible(false);
		this.tabArea.add(this.hiddenPanel);
		this.tabArea.setLayout(this);
		this.scrollPane.setView(this.tabArea);
		this.scrollPane.setBorderType(1);
		this.outerPanel = new BasePanel(cw);
		this.outerPanel.setLayout(new TabAreaLayout());
		this.outerPanel.add(this.scrollPane, BorderLayout.CENTER);
		// placement is still -1 here, so the buttons first go north and south; setPlacement(1)
		// below re-adds them west and east.
		if (isHorizontal()) {
			this.outerPanel.add(this.prevButton, BorderLayout.WEST);
			this.outerPanel.add(this.nextButton, BorderLayout.EAST);
		} else {
			this.outerPanel.add(this.prevButton, BorderLayout.NORTH);
			this.outerPanel.add(this.nextButton, BorderLayout.SOUTH);
		}

		this.prevButton.setFixedWidth(20);
		this.nextButton.setFixedWidth(20);
		this.prevButton.setFixedHeight(20);
		this.nextButton.setFixedHeight(20);

		// Works because placement is -1, so the equality check in setPlacement cannot return
		// early.
		setPlacement(1);
		this.outerPanel.addComponentListener(this.resizeListener = new ResizeListener(this));
	}

	private boolean isHorizontal() {
		return this.placement == 1 || this.placement == 2;
	}

	/**
	 * tabArea is null until the constructor creates it, and earlier calls such as setLayout can
	 * reach this override, hence the check.
	 */
	public void invalidate() {
		super.invalidate();
		if (this.tabArea != null)
			this.tabArea.invalidate();
	}

	// Scroll button handling
	public ArrowButton getPrevButton() {
		return this.prevButton;
	}

	public ArrowButton getNextButton() {
		return this.nextButton;
	}

	/**
	 * The previous button scrolls back to getScrollTarget(false), the next button forward to
	 * getScrollTarget(true); the relayout is needed because layoutContainer positions the hidden
	 * panel from the current scroll offset.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (isHorizontal()) {
			if (ae.getSource() == this.prevButton)
				this.scrollPane.scrollToComponent(getScrollTarget(false));
			else if (ae.getSource() == this.nextButton)
				this.scrollPane.scrollToComponent(getScrollTarget(true));
		} else {
			if (ae.getSource() == this.prevButton)
				this.scrollPane.scrollToComponent(getScrollTarget(false));
			else if (ae.getSource() == this.nextButton)
				this.scrollPane.scrollToComponent(getScrollTarget(true));
		}
		if (this.tabArea != null) {
			this.tabArea.relayout();
			repaint();
		}
	}

	/**
	 * Returns early when unchanged to avoid a needless relayout; padding and spacing below
	 * relayout on every call.
	 */
	public void setCompression(int compression) {
		if (this.compression == compression)
			return;
		this.compression = compression;
		this.tabArea.relayout();
		this.tabArea.repaint();
	}

	public int getPlacement() {
		return this.placement;
	}

	public void setPadding(int padding) {
		this.padding = padding;
		this.tabArea.relayout();
		this.tabArea.repaint();
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
		this.tabArea.relayout();
		this.tabArea.repaint();
	}

	public void setPlacement(int placement) {
		if (placement == this.placement)
			return;
		// Existing tab placement is detached first so outerPanel can be re-added on the new
		// BorderLayout side.
		HiddenTabLayout hiddenLayout = (HiddenTabLayout) this.hiddenPanel.getLayout();
		remove(this.outerPanel);
		// 1 = north, 2 = south, 3 = east, 4 = west
		switch (placement) {
			case 1:
				add(this.outerPanel, BorderLayout.NORTH);
				// Orientation 1 is set for north and south, 0 for east and west.
				hiddenLayout.setOrientation(1);
				break;
			case 2:
				add(this.outerPanel, BorderLayout.SOUTH);
				hiddenLayout.setOrientation(1);
				break;
			case 3:
				add(this.outerPanel, BorderLayout.EAST);
				hiddenLayout.setOrientation(0);
				break;
			case 4:
				add(this.outerPanel, BorderLayout.WEST);
				hiddenLayout.setOrientation(0);
				break;
			default:
				return;
		}
		// The old value is kept for the property event and for each tab's placementChanged call.
		int oldPlacement = this.placement;
		this.placement = placement;
		// Re-adding the arrow buttons with new constraints moves them to the ends that match the
		// new strip direction.
		if (isHorizontal()) {
			this.outerPanel.add(this.prevButton, BorderLayout.WEST);
			this.outerPanel.add(this.nextButton, BorderLayout.EAST);
		} else {
			this.outerPanel.add(this.prevButton, BorderLayout.NORTH);
			this.outerPanel.add(this.nextButton, BorderLayout.SOUTH);
		}
		firePropertyUpdate("tabPlacement", new Integer(oldPlacement), new Integer(this.placement));
		for (int i = 0; i < this.tabs.size(); i++)
			((TabItem) this.tabs.elementAt(i)).placementChanged(oldPlacement, this.placement);
		relayout();
		repaint();
	}

	/**
	 * Moves the selected tab to child 1, right after the hidden panel, so AWT stacking draws it
	 * above the other tabs, then scrolls it into view and shows its card.
	 */
	void scrollToSelected() {
		TabItem ti = (TabItem) this.selection.getSelected();
		if (ti == null)
			return;
		Rectangle b = ti.getBounds();

		this.tabArea.remove(ti);
		this.tabArea.add(ti, 1);
		// Subtracting the viewport's view position turns the tab's tabArea bounds into coordinates
		// relative to the visible area.
		b.x -= this.scrollPane.getViewport().getViewPosition().x;
		b.y -= this.scrollPane.getViewport().getViewPosition().y;
		this.scrollPane.scrollToRect(b);
		ti.invalidate();
		if (ti.getContent() != null)
			((CardLayout) this.cardPanel.getLayout()).show(this.cardPanel, ti.getContent().getName());
		this.cardPanel.relayout();
		repaint();
		this.resizeListener.updateScrollButtons();
	}

	public TabItem getSelectedTab() {
		return (TabItem) this.selection.getSelected();
	}

	/**
	 * TabItems go through removeTab so the list, selection, key listener and card stack are
	 * updated too.
	 */
	public void remove(Component c) {
		if (c instanceof TabItem)
			removeTab((TabItem) c);
		else
			super.remove(c);
	}

	/**
	 * Returns the live vector, not a copy; changing it bypasses addTab and removeTab.
	 */
	public Vector getTabs() {
		return this.tabs;
	}

	/**
	 * A negative or too large index appends the tab to the list and to the tab area; in the tab
	 * area the tab goes after the hidden panel at 0.
	 */
	public void addTab(TabItem ti, int index) {
		// The selected flag is read, cleared while inserting, and restored at the end. Example:
		// with tabs [A,B], addTab(C,1) gives tabs [A,C,B] and tabArea [hidden,A,C,B].
		boolean sel = ti.isSelected();
		synchronized (getTreeLock()) {
			ti.setSelected(false, false);
			// Lets keyPressed below receive arrow keys pressed on the tab.
			ti.addKeyListener(this);
			this.selection.addItem(ti);
			if (index < 0 || index >= this.tabs.size()) {
				this.tabs.addElement(ti);
				this.tabArea.add(ti);
			} else {
				this.tabs.insertElementAt(ti, index);
				this.tabArea.add(ti, index + 1);
			}

			if (ti.getContent() != null) {
				this.cardPanel.add(ti.getContent(), ti.getContent().getName());
			}
		}

		// A lone tab is always selected, as is a tab that arrived already selected.
		if (this.tabs.size() == 1 || sel)
			ti.setSelected(true, false);
		// -1 stands for no earlier placement, matching the field's value before setPlacement runs.
		ti.placementChanged(-1, this.placement);

		if (childListener != null)
			childListener.childReplaced(null, ti);

		// Lays out the outer panel now and queues a TabScrollTask on the client's event
		// dispatcher.
		if (this.resizeListener != null) {
			this.outerPanel.doLayout();
			getClient().getEventDispatcher().invokeLater(new TabScrollTask(this));
		}
	}

	public void removeTab(TabItem ti) {
		if (childListener != null)
			childListener.childReplaced(ti, null);

		ti.removeKeyListener(this);
		this.tabs.removeElement(ti);
		this.tabArea.remove(ti);
		// Remove from card stack
		if (ti.getContent() != null) {
			this.cardPanel.remove(ti.getContent());
		}

		// Captured before removeItem so the code can tell whether the removed tab was the selected
		// one.
		TabItem oldSel = getSelectedTab();
		this.selection.removeItem(ti);
		this.tabArea.invalidate();

		if (ti == oldSel) {
			selectFirstVisibleTab();
		}
		relayout();
		repaint();
		if (this.resizeListener != null)
			this.resizeListener.updateScrollButtons();
	}

	/**
	 * Picks the first visible tab in list order, enabled or not; if none is visible, nothing is
	 * selected.
	 */
	void selectFirstVisibleTab() {
		synchronized (getTreeLock()) {
			for (int i = 0; i < this.tabs.size(); i++) {
				TabItem ti = (TabItem) this.tabs.elementAt(i);
				if (ti.isVisible()) {
					ti.setSelected(true, false);
					return;
				}
			}
		}
	}

	/**
	 * Only left and right presses coming from the selected tab itself are handled. The search runs
	 * away from the selection, then wraps around from the other end, skipping hidden or disabled
	 * tabs. Example: tabs [A,B,C] with B hidden and A selected: right selects C; left finds
	 * nothing before A, then wraps and selects C. A handled press returns without calling super;
	 * if no other tab qualifies the event falls through to super.keyPressed.
	 */
	public void keyPressed(KeyEvent e) {
		if (e.isConsumed())
			return;

		if (e.getKeyCode() != KeyEvent.VK_LEFT && e.getKeyCode() != KeyEvent.VK_RIGHT)
			return;

		TabItem sel = getSelectedTab();
		if (sel != e.getSource())
			return;

		int selIndex = this.tabs.indexOf(sel);
		if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_UP) {
			// cycle to previous tab, including wrapping to last if in the first.
			for (int iA = selIndex - 1; iA >= 0; iA--) {
				TabItem ti = (TabItem) this.tabs.elementAt(iA);
				if (ti.isVisible() && ti.isEnabled()) {
					ti.setSelected(true, true);
					ti.requestFocus();
					return;
				}
			}
			for (int iA = this.tabs.size() - 1; iA > selIndex; iA--) {
				TabItem ti = (TabItem) this.tabs.elementAt(iA);
				if (ti.isVisible() && ti.isEnabled()) {
					ti.setSelected(true, true);
					ti.requestFocus();
					return;
				}
			}
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_DOWN) {
			// cycle to next tab, including wrapping to first if in the last.
			for (int iA = selIndex + 1; iA < this.tabs.size(); iA++) {
				TabItem ti = (TabItem) this.tabs.elementAt(iA);
				if (ti.isVisible() && ti.isEnabled()) {
					ti.setSelected(true, true);
					ti.requestFocus();
					return;
				}
			}
			for (int iA = 0; iA < selIndex; iA++) {
				TabItem ti = (TabItem) this.tabs.elementAt(iA);
				if (ti.isVisible() && ti.isEnabled()) {
					ti.setSelected(true, true);
					ti.requestFocus();
					return;
				}
			}
		}

		super.keyPressed(e);
	}

	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
	}

	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
	}

	public void addLayoutComponent(String alias, Component c) {
	}

	public void removeLayoutComponent(Component c) {
	}

	/**
	 * First pass finds the largest visible tab width and height and maxSpread, the largest border
	 * inset on the entry chosen per placement; tabs are then moved toward the content side by
	 * maxSpread.
	 */
	public void layoutContainer(Container parent) {
		int startPoint = 0;
		TabItem ti;
		Dimension prefSize;
		int maxH = 0;
		int maxW = 0;
		int maxSpread = 0;
		for (int i = 0; i < this.tabs.size(); i++) {
			ti = (TabItem) this.tabs.elementAt(i);
			if (ti.isVisible()) {
				prefSize = ti.getPreferredSize();
				maxW = Math.max(maxW, prefSize.width);
				maxH = Math.max(maxH, prefSize.height);
				int[] borderInsets = ti.getBorderPainter().getInsetValues();
				if (this.placement == 1)
					maxSpread = Math.max(borderInsets[2], maxSpread);
				else if (this.placement == 2)
					maxSpread = Math.max(borderInsets[0], maxSpread);
				else if (this.placement == 4)
					maxSpread = Math.max(borderInsets[1], maxSpread);
				else if (this.placement == 3)
					maxSpread = Math.max(borderInsets[3], maxSpread);
			}
		}
		Rectangle parentBounds = parent.getBounds();
		Point scrollOffset = this.scrollPane.getViewport().getViewPosition();
		if (this.placement == 1 || this.placement == 2) {
			// The hidden panel sits at the far end of the visible part of the strip; adding the
			// scroll offset keeps it there while scrolling.
			this.hiddenPanel.setSize(this.hiddenPanel.getPreferredSize());
			if (this.placement == 1)
				this.hiddenPanel.setLocation(getBounds().width - this.hiddenPanel.getSize().width + scrollOffset.x, parentBounds.height - this.hiddenPanel.getSize().height);
			else
				this.hiddenPanel.setLocation(getBounds().width - this.hiddenPanel.getSize().width + scrollOffset.x, 0);
			for (int i = 0; i < this.tabs.size(); i++) {
				ti = (TabItem) this.tabs.elementAt(i);
				if (ti.isVisible()) {
					prefSize = ti.getPreferredSize();
					if (this.placement == 1) {
						if (ti == getSelectedTab())
							ti.setBounds(Math.max(startPoint - this.padding, 0), parentBounds.height - maxH - this.padding + maxSpread, prefSize.width + (this.padding * 2) + (startPoint - this.padding - Math.max(startPoint - this.padding, 0)), parentBounds.height);
						else
							ti.setBounds(startPoint, parentBounds.height - maxH + maxSpread, prefSize.width, parentBounds.height);
					} else if (this.placement == 2) {
						if (ti == getSelectedTab())
							ti.setBounds(Math.max(startPoint - this.padding, 0), -maxSpread, prefSize.width + (this.padding * 2) + (startPoint - this.padding - Math.max(startPoint - this.padding, 0)), maxH + this.padding);
						else
							ti.setBounds(startPoint, -maxSpread, prefSize.width, maxH);
					}
					startPoint += prefSize.width - this.spacing;
				}
			}
			// Right-aligns the tabs. Example: parent width 300, tabs 100 and 80 wide, spacing 0,
			// padding 2: startPoint ends at 180, becomes 182, extra is 118, and each visible tab
			// moves right by 118.
			if (this.compression == 2) {
				// shift the tabs toward the far end when there is room left
				startPoint += this.spacing;
				startPoint += this.padding;
				int extra = parent.getBounds().width - startPoint;
				for (int i = 0; i < this.tabs.size(); i++) {
					if (extra <= 0)
						break;
					ti = (TabItem) this.tabs.elementAt(i);
					if (!ti.isVisible())
						continue;
					ti.setLocation(ti.getLocation().x + extra, ti.getLocation().y);
				}
			}
		} else if (this.placement == 4 || this.placement == 3) {
			this.hiddenPanel.setSize(this.hiddenPanel.getPreferredSize());
			if (this.placement == 4) {
				// West placement aligns the tabs to the right edge of the strip, next to the
				// content; east places them at x = -maxSpread.
				this.hiddenPanel.setLocation(parentBounds.width - this.hiddenPanel.getSize().width, getBounds().height - this.hiddenPanel.getSize().height + scrollOffset.y);
			} else {
				this.hiddenPanel.setLocation(0, getBounds().height - this.hiddenPanel.getSize().height + scrollOffset.y);
			}
			for (int i = 0; i < this.tabs.size(); i++) {
				ti = (TabItem) this.tabs.elementAt(i);
				if (ti.isVisible()) {
					prefSize = ti.getPreferredSize();
					if (this.placement == 4) {
						if (ti == getSelectedTab())
							ti.setBounds(parentBounds.width - maxW - this.padding + maxSpread, Math.max(startPoint - this.padding, 0), parentBounds.width, prefSize.height + (this.padding * 2) + (startPoint - this.padding - Math.max(startPoint - this.padding, 0)));
						else
							ti.setBounds(parentBounds.width - maxW + maxSpread, startPoint, parentBounds.width, prefSize.height);
					} else if (this.placement == 3) {
						if (ti == getSelectedTab())
							ti.setBounds(-maxSpread, Math.max(startPoint - this.padding, 0), maxW, prefSize.height + (this.padding * 2) + (startPoint - this.padding - Math.max(startPoint - this.padding, 0)));
						else
							ti.setBounds(-maxSpread, startPoint, maxW, prefSize.height);
					}
					startPoint += prefSize.height - this.spacing;
				}
			}

			if (this.compression == 2) {
				// shift the tabs toward the far end when there is room left
				startPoint += this.spacing;
				startPoint += this.padding;
				// Same right-alignment as above, applied along the vertical axis.
				int extra = parent.getBounds().height - startPoint;
				for (int i = 0; i < this.tabs.size(); i++) {
					if (extra <= 0)
						break;
					ti = (TabItem) this.tabs.elementAt(i);
					if (!ti.isVisible())
						continue;
					ti.setLocation(ti.getLocation().x, ti.getLocation().y + extra);
				}
			}
		}
	}

	/**
	 * Minimum and preferred sizes are the same.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}

	/**
	 * Sums the visible tabs along the strip and takes the largest across it. Example, north, tabs
	 * 60x20 and 40x20, spacing 2, padding 2: width 58+38+2 = 98, height 22.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension returnSize = new Dimension(100, 100);
		int width = 0;
		int height = 0;
		if (this.placement == 1 || this.placement == 2) {
			for (int i = 0; i < this.tabs.size(); i++) {
				TabItem ti = (TabItem) this.tabs.elementAt(i);
				if (ti.isVisible()) {
					Dimension di = ti.getPreferredSize();
					width += di.width - this.spacing;
					height = Math.max(height, di.height);
				}
			}
			returnSize = new Dimension(width + this.spacing, height + this.padding);
		} else {
			for (int i = 0; i < this.tabs.size(); i++) {
				TabItem ti = (TabItem) this.tabs.elementAt(i);
				if (ti.isVisible()) {
					Dimension di = ti.getPreferredSize();
					height += di.height - this.spacing;
					width = Math.max(width, di.width);
				}
			}
			returnSize = new Dimension(width + this.padding, height + this.spacing);
		}
		return returnSize;
	}

	public void addNotify() {
		super.addNotify();
		// Repeats a shown notification to the resize listener once the pane has its native peer.
		if (this.resizeListener != null)
			this.resizeListener.componentShown(null);
	}

	/**
	 * Walks the visible tabs summing their extents along the strip, with the selected tab counted
	 * 8 larger. Forward returns the tab after the first one ending beyond value+visibleAmount;
	 * backward returns the tab before the first one ending beyond value+8. Example, 50-wide tabs,
	 * spacing 0, none selected, value 120, visible 100: forward, tab 5 ends at 250 > 220, so tab 6
	 * is returned; backward, tab 3 ends at 150 > 128, so tab 2 is returned.
	 */
	private TabItem findNextTab(boolean forward) {
		// Both buttons are re-enabled first; the search below disables the one that has reached
		// its end.
		this.getNextButton().setEnabled(true);
		this.getPrevButton().setEnabled(true);
		TabItem makeTabVisible = null;
		Vector vector = getVisibleTabs();
		Enumeration en = vector.elements();
		int cumulativeTabSize = 0;
		ScrollModel info = null;
		if (isHorizontal()) {
			info = this.scrollPane.getHorizontalModel();

		} else {
			info = this.scrollPane.getVerticalModel();
		}
		TabItem oldComp = null;
		while (en.hasMoreElements()) {
			TabItem comp = (TabItem) en.nextElement();
			Dimension size = comp.getPreferredSize();
			if (isHorizontal()) {
				cumulativeTabSize += size.width - (comp.equals(getSelectedTab()) ? -8 : this.spacing);

			} else {
				cumulativeTabSize += size.height - (comp.equals(getSelectedTab()) ? -8 : this.spacing);
			}
			int mostRight = info.getValue() + info.getVisibleAmount();
			if (forward) {
				if (cumulativeTabSize > mostRight) {
					if (en.hasMoreElements()) {
						makeTabVisible = (TabItem) en.nextElement();
						if (!en.hasMoreElements())
							this.getNextButton().setEnabled(false);
						return makeTabVisible;
					}
				}
			} else {
				if (cumulativeTabSize > info.getValue() - -8) {
					if (oldComp == null || oldComp.equals(vector.elementAt(0)))
						this.prevButton.setEnabled(false);
					makeTabVisible = oldComp;
					return makeTabVisible;
				}

			}
			oldComp = comp;
		}
		// When no tab crossed the edge yet the view is not at its maximum, the last visible tab is
		// the forward target.
		if (vector.size() > 0 && forward) {
			if (info.getValue() + info.getVisibleAmount() < info.getMaximum())
				return (TabItem) vector.elementAt(vector.size() - 1);
		}
		return null;
	}

	/**
	 * Builds a new vector on each call, in tabs order.
	 */
	public Vector getVisibleTabs() {
		Enumeration en = getTabs().elements();
		Component c = null;

		Vector vector = new Vector();
		while (en.hasMoreElements()) {
			c = (TabItem) en.nextElement();
			if (c.isVisible())
				vector.addElement(c);
		}
		return vector;
	}

	/**
	 * Falls back to the last or first visible tab when findNextTab returns null; needs at least
	 * one visible tab, since with none elementAt throws ArrayIndexOutOfBoundsException.
	 */
	private TabItem getScrollTarget(boolean forward) {
		TabItem target = findNextTab(forward);
		if (target == null) {
			return forward ? (TabItem) this.getVisibleTabs().elementAt(getVisibleTabs().size() - 1) : (TabItem) this.getVisibleTabs().elementAt(0);

		} else {
			// Reaching the last visible tab disables the next button.
			if (forward && target.equals(this.getVisibleTabs().elementAt(getVisibleTabs().size() - 1))) {
				this.nextButton.setEnabled(false);
			}
			return target;
		}
	}
}
