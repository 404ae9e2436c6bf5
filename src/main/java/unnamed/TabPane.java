package unnamed;

import com.obnonor.client.ClientContext;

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
import java.util.Vector;

/**
 * A tabbed container: a strip of tabs placed on one side inside a scroll pane, and a card panel
 * that shows the content of the selected tab.
 * While a selected tab has the focus, the left and right arrow keys move the selection between
 * the visible tabs.
 * <p/>
 * When the tabs do not fit, two buttons are shown that scroll the tab strip.
 */
public class TabPane extends StyledContainer implements LayoutManager, ActionListener {
	
	/**
	 * Every TabPanel added through addTab, in tab order; keyboard navigation and layout walk this
	 * order, skipping tabs that are not visible.
	 */
	private Vector tabs = new Vector();
	
	private StyledContainer cardPanel;
	private StyledContainer contentPanel;
	private ScrollPane scrollPane;
	
	// 1 = top, 2 = bottom, 3 = right, 4 = left; -1 until first set
	private int placement = -1;
	
	// 2 pushes the tabs to the far end of the strip
	private int scrollMode = 0;
	
	/**
	 * Tracks which tab is active; getSelectedTab reads it and the arrow keys move it.
	 */
	private ActiveTabSet focusOrder = new ActiveTabSet();
	
	/**
	 * Pixels by which each tab is drawn over the previous one; layout steps by width minus
	 * overlap.
	 */
	private int overlap = 0;
	
	/**
	 * Extra pixels on each side of the selected tab, so it stands out from its neighbours.
	 */
	private int padding = 2;
	
	private PushButton leftButton;
	private PushButton rightButton;
	private StyledContainer buttonHolder;
	
	/**
	 * Creates a new TabPane instance
	 *
	 * @param context the context
	 */
	public TabPane(ClientContext context) {
		super(context);
		
		// The card panel takes the center; the tab strip's scroll pane is placed on a border side
		// by setTabPlacement.
		setLayout(new BorderLayout(0, 0));
		cardPanel = new BorderPaintPanel(this, context);
		cardPanel.setMouseEventsEnabled(true);
		cardPanel.setExplicitTabIndex(10);
		cardPanel.setLayout(new CardLayout());
		add(cardPanel, BorderLayout.CENTER);
		
		scrollPane = new ScrollPane(context, null, 21, 31);
		scrollPane.setMouseEventsEnabled(true);
		contentPanel = new StyledContainer(context);
		contentPanel.setMouseEventsEnabled(true);
		// The tab pane itself is this panel's layout manager, set in the constructor once the
		// button holder is added.
		contentPanel.setBackgroundValue(StyleRule.LOCK);
		
		buttonHolder = new StyledContainer(context);
		buttonHolder.setVisible(false);
		buttonHolder.setLayout(new StackLayout());
		
		leftButton = new PushButton(context);
		leftButton.setFocusable(false);
		leftButton.addActionListener(this);
		leftButton.getEventManager().register(leftButton);
		
		rightButton = new PushButton(context);
		rightButton.setFocusable(false);
		rightButton.addActionListener(this);
		rightButton.getEventManager().register(rightButton);
		
		buttonHolder.add(leftButton);
		buttonHolder.add(rightButton);
		// The button holder is a child of the scrolled strip, so layoutContainer adds the view
		// position to keep it pinned at the visible edge.
		contentPanel.add(buttonHolder);
		
		contentPanel.setLayout(this);
		scrollPane.setViewComponent(contentPanel);
		scrollPane.setExplicitTabIndex(1);
		// placement starts at -1, so this first call always proceeds and adds the scroll pane at
		// the top.
		setTabPlacement(1);
	}
	
	public void invalidate() {
		super.invalidate();
		
		// invalidate can run during the superclass constructor, before contentPanel is assigned.
		if (contentPanel != null) {
			contentPanel.invalidate();
		}
	}
	
	/**
	 * Returns the button that scrolls the tab strip backwards when the tabs don't fit
	 *
	 * @return the left button
	 */
	public PushButton getLeftButton() {
		return leftButton;
	}
	
	/**
	 * Returns the button that scrolls the tab strip forwards when the tabs don't fit
	 *
	 * @return the right button
	 */
	public PushButton getRightButton() {
		return rightButton;
	}
	
	public void actionPerformed(ActionEvent event) {
		// Placements 1 and 2 step the horizontal bar, 3 and 4 the vertical one; each press moves
		// by a third of this pane's width, e.g. 90 pixels for a 270-pixel-wide pane.
		if (placement == 1 || placement == 2) {
			if (event.getSource() == leftButton) {
				scrollPane.getHorizontalScrollBar().setValue(scrollPane.getHorizontalScrollBar().getValue() - getWidth() / 3, false);
			} else if (event.getSource() == rightButton) {
				scrollPane.getHorizontalScrollBar().setValue(scrollPane.getHorizontalScrollBar().getValue() + getWidth() / 3, false);
			}
		} else {
			if (event.getSource() == leftButton) {
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() - getWidth() / 3, false);
			} else if (event.getSource() == rightButton) {
				scrollPane.getVerticalScrollBar().setValue(scrollPane.getVerticalScrollBar().getValue() + getWidth() / 3, false);
			}
		}
		
		if (contentPanel != null) {
			contentPanel.requestRefresh();
		}
	}
	
	/**
	 * Sets the alignment mode of the tab strip; mode 2 pushes the tabs to the far end
	 *
	 * @param mode the mode
	 */
	public void setScrollMode(int mode) {
		// Skips the relayout when the mode is unchanged.
		if (scrollMode == mode) {
			return;
		}
		scrollMode = mode;
		contentPanel.requestRefresh();
		contentPanel.repaint();
	}
	
	/**
	 * Gets the placement of tabs on this pane: 1 (top), 2 (bottom), 3 (right) or 4 (left)
	 *
	 * @return an integer that represents the placement of tabs.
	 */
	public int getTabPlacement() {
		return placement;
	}
	
	/**
	 * Sets the padding by which the selected tab is enlarged
	 *
	 * @param padding the padding in pixels
	 */
	public void setPadding(int padding) {
		this.padding = padding;
		contentPanel.requestRefresh();
		contentPanel.repaint();
	}
	
	/**
	 * Sets the overlap between consecutive tabs
	 *
	 * @param overlap the number of pixels two consecutively placed tabs will overlap
	 */
	public void setOverlap(int overlap) {
		this.overlap = overlap;
		contentPanel.requestRefresh();
		contentPanel.repaint();
	}
	
	/**
	 * Sets the side on which the tab strip is placed; unknown values are ignored
	 *
	 * @param placement 1 (top), 2 (bottom), 3 (right) or 4 (left)
	 */
	public void setTabPlacement(int placement) {
		// Returning here also keeps the property change event from firing for a repeated value.
		if (placement == this.placement) {
			return;
		}
		
		StackLayout layout = (StackLayout) buttonHolder.getLayout();
		
		// The scroll pane is removed before the switch, so an unknown value returns with the strip
		// detached until a valid placement is set.
		remove(scrollPane);
		switch (placement) {
			case 1:
				add(scrollPane, BorderLayout.NORTH);
				// Axis 1 stacks the scroll buttons for top and bottom strips; axis 0 for left and
				// right strips.
				layout.setAxis(1);
				break;
			case 2:
				add(scrollPane, BorderLayout.SOUTH);
				layout.setAxis(1);
				break;
			case 3:
				add(scrollPane, BorderLayout.EAST);
				layout.setAxis(0);
				break;
			case 4:
				add(scrollPane, BorderLayout.WEST);
				layout.setAxis(0);
				break;
			default:
				return;
		}
		
		int oldPlacement = this.placement;
		this.placement = placement;
		
		// Fired before the tabs are updated, so listeners see the new value while tabs still carry
		// the old placement.
		firePropertyChange("tabPlacement", new Integer(oldPlacement), new Integer(this.placement));
		
		for (int n = 0; n < tabs.size(); n++) {
			// Each tab adjusts itself from the old to the new side; on the first call the old side
			// is -1.
			TabPanel.applyPlacement((TabPanel) tabs.elementAt(n), oldPlacement, this.placement);
		}
		
		requestRefresh();
		repaint();
	}
	
	private void revealSelectedTab() {
		TabPanel tp = (TabPanel) focusOrder.getActive();
		if (tp == null) {
			return;
		}
		
		Rectangle tpBounds = tp.getBounds();
		// Re-adding at index 1 moves the tab to just after the button holder (index 0), so it
		// stacks on top of its overlapping neighbours.
		contentPanel.remove(tp);
		contentPanel.add(tp, 1);
		
		// Bounds are converted to viewport coordinates before asking the scroll pane to bring them
		// into view.
		tpBounds.x -= scrollPane.getViewport().getViewPosition().x;
		tpBounds.y -= scrollPane.getViewport().getViewPosition().y;
		scrollPane.setViewBounds(tpBounds);
		
		tp.invalidate();
		
		if (tp.getComponent3() != null) {
			CardLayout cl = (CardLayout) cardPanel.getLayout();
			// Cards are registered under the content component's name in addTab, so the name must
			// not change while the tab is added.
			cl.show(cardPanel, tp.getComponent3().getName());
		}
		cardPanel.requestRefresh();
		
		repaint();
	}
	
	/**
	 * Returns the currently selected tab
	 *
	 * @return a TabPanel instance
	 */
	public TabPanel getSelectedTab() {
		return (TabPanel) focusOrder.getActive();
	}
	
	/**
	 * Tabs must go through removeTab so the tab list, focus order and card stay in step.
	 */
	public void remove(Component comp) {
		if (comp instanceof TabPanel) {
			removeTab((TabPanel) comp);
		} else {
			super.remove(comp);
		}
	}
	
	/**
	 * Adds a tab and its corresponding content card
	 *
	 * @param tp    the tab panel instance to add
	 * @param index the position to insert the tab at
	 */
	public void addTab(TabPanel tp, int index) {
		// Selection is cleared during insertion and restored afterwards, so adding a tab does not
		// change the current selection unless the tab arrived selected.
		boolean beenSelected = tp.isSelected();
		synchronized (getTreeLock()) {
			tp.select(false, false);
			tp.addKeyListener(this);
			focusOrder.addTab(tp);
			// An out-of-range or negative index appends; contentPanel also holds the button holder
			// at 0, so the tab goes one position after its place in the tab list.
			if (index >= 0 && index < tabs.size()) {
				tabs.insertElementAt(tp, index);
			} else {
				tabs.addElement(tp);
			}
			contentPanel.add(tp, tabs.indexOf(tp) + 1);
			if (tp.getComponent3() != null) {
				cardPanel.add(tp.getComponent3(), tp.getComponent3().getName());
			}
		}
		// The first tab added is always selected.
		if (tabs.size() == 1 || beenSelected) {
			tp.select(true, false);
		}

		// -1 as the old placement means the tab receives the current placement as new.
		TabPanel.applyPlacement(tp, -1, placement);
	}
	
	/**
	 * Removes a tab and its corresponding content card
	 *
	 * @param tp the tab panel to remove
	 */
	public void removeTab(TabPanel tp) {
		tp.removeKeyListener(this);
		tabs.removeElement(tp);
		contentPanel.remove(tp);
		if (tp.getComponent3() != null) {
			cardPanel.remove(tp.getComponent3());
		}
		
		// The selection is read before the tab leaves the focus order, to know whether the removed
		// tab was the active one.
		TabPanel oldSel = getSelectedTab();
		focusOrder.removeTab(tp);
		
		contentPanel.invalidate();
		
		// If no visible tab remains, nothing is selected.
		if (tp == oldSel) {
			selectFirstVisible();
		}
		
		requestRefresh();
		repaint();
	}
	
	private void selectFirstVisible() {
		synchronized (getTreeLock()) {
			for (int n = 0; n < tabs.size(); n++) {
				TabPanel p = (TabPanel) tabs.elementAt(n);
				if (p.isVisible()) {
					p.select(true, false);
					break;
				}
			}
		}
	}
	
	/**
	 * Processes the keys left or right to switch the active tab
	 *
	 * @param e the key event
	 */
	public void keyPressed(KeyEvent e) {
		if (e.isConsumed()) {
			return;
		}
		
		// Only left and right reach the checks below, so the up and down tests further on never
		// match.
		if (e.getKeyCode() != KeyEvent.VK_LEFT && e.getKeyCode() != KeyEvent.VK_RIGHT) {
			return;
		}
		TabPanel tp = getSelectedTab();
		// Only acts when the key came from the selected tab, since every tab has this pane as its
		// key listener.
		if (tp != e.getSource()) {
			return;
		}
		
		// Each direction first searches toward the end, then wraps around from the other end; with
		// no other visible tab the event falls through to the superclass.
		int idx = tabs.indexOf(tp);
		if (e.getKeyCode() == KeyEvent.VK_LEFT || e.getKeyCode() == KeyEvent.VK_UP) {
			for (int n = idx - 1; n >= 0; n--) {
				TabPanel p = (TabPanel) tabs.elementAt(n);
				if (p.isVisible()) {
					p.select(true, true);
					p.requestFocus();
					return;
				}
			}
			for (int n = tabs.size() - 1; n > idx; n--) {
				TabPanel p = (TabPanel) tabs.elementAt(n);
				if (p.isVisible()) {
					p.select(true, true);
					p.requestFocus();
					return;
				}
			}
		} else if (e.getKeyCode() == KeyEvent.VK_RIGHT || e.getKeyCode() == KeyEvent.VK_DOWN) {
			for (int n = idx + 1; n < tabs.size(); n++) {
				TabPanel p = (TabPanel) tabs.elementAt(n);
				if (p.isVisible()) {
					p.select(true, true);
					p.requestFocus();
					return;
				}
			}
			for (int n = 0; n < idx; n++) {
				TabPanel p = (TabPanel) tabs.elementAt(n);
				if (p.isVisible()) {
					p.select(true, true);
					p.requestFocus();
					return;
				}
			}
		}
		super.keyPressed(e);
	}
	
	/**
	 * Passes the event on to the superclass handler
	 *
	 * @param e the key event
	 */
	public void keyReleased(KeyEvent e) {
		super.keyReleased(e);
	}
	
	/**
	 * Passes the event on to the superclass handler
	 *
	 * @param e the key event
	 */
	public void keyTyped(KeyEvent e) {
		super.keyTyped(e);
	}
	
	public void addLayoutComponent(String name, Component comp) {
	}
	
	public void removeLayoutComponent(Component comp) {
	}
	
	/**
	 * Positions tabs along the strip. Rest tabs share one baseline; the selected tab is widened by
	 * padding on both sides and raised by padding.
	 */
	public void layoutContainer(Container parent) {
		int maxWidth = 0;
		int maxHeight = 0;
		int maxRKerning = 0;
		
		for (int tn = 0; tn < tabs.size(); tn++) {
			TabPanel panel = (TabPanel) tabs.elementAt(tn);
			if (panel.isVisible() == false) {
				continue;
			}
			
			Dimension size = panel.getPreferredSize();
			maxWidth = Math.max(maxWidth, size.width);
			maxHeight = Math.max(maxHeight, size.height);
			
			// The edge width on the side facing the content (bottom for top tabs, and so on) is
			// collected as maxRKerning and shifts every tab toward the content by that amount.
			int[] kerning = panel.getBoxModel().getEdgeWidths();
			
			if (placement == 1) {
				maxRKerning = Math.max(kerning[2], maxRKerning);
			} else if (placement == 2) {
				maxRKerning = Math.max(kerning[0], maxRKerning);
			} else if (placement == 4) {
				maxRKerning = Math.max(kerning[1], maxRKerning);
			} else if (placement == 3) {
				maxRKerning = Math.max(kerning[3], maxRKerning);
			}
		}
		
		Rectangle bounds = parent.getBounds();
		Point viewPort = scrollPane.getViewport().getViewPosition();
		Dimension realSize = scrollPane.getViewport().getViewedComponent().getSize();
		
		if (placement == 1 || placement == 2) {
			int px = 0;
			
			buttonHolder.setSize(buttonHolder.getPreferredSize());
			
			if (placement == 1) {
				buttonHolder.setLocation(getBounds().width - buttonHolder.getSize().width + viewPort.x, bounds.height - buttonHolder.getSize().height);
			} else {
				buttonHolder.setLocation(getBounds().width - buttonHolder.getSize().width + viewPort.x, 0);
			}
			
			// Scroll buttons appear only when the strip's real size exceeds this pane along the
			// strip.
			if (realSize.width > getBounds().width) {
				buttonHolder.setVisible(true);
			} else {
				buttonHolder.setVisible(false);
			}
			
			for (int k = 0; k < tabs.size(); k++) {
				TabPanel panel = (TabPanel) tabs.elementAt(k);
				if (panel.isVisible() == false) {
					continue;
				}
				
				Dimension size = panel.getPreferredSize();
				if (placement == 1) {
					if (panel == getSelectedTab()) {
						// The left edge is clamped at 0; the width term subtracts the clamped
						// amount. E.g. px 0, padding 2: x = 0, width = size + 4 - 2.
						panel.setBounds(Math.max(px - padding, 0), bounds.height - maxHeight - padding + maxRKerning, size.width + padding * 2 + (px - padding - Math.max(px - padding, 0)), bounds.height);
					} else {
						panel.setBounds(px, bounds.height - maxHeight + maxRKerning, size.width, bounds.height);
					}
				} else if (placement == 2) {
					if (panel == getSelectedTab()) {
						panel.setBounds(Math.max(px - padding, 0), -maxRKerning, size.width + padding * 2 + (px - padding - Math.max(px - padding, 0)), maxHeight + padding);
					} else {
						panel.setBounds(px, -maxRKerning, size.width, maxHeight);
					}
				}
				// Consecutive tabs overlap by overlap pixels.
				px += size.width - overlap;
			}
			
			// Mode 2 shifts all visible tabs by the leftover space e to the far end; with no
			// leftover (e <= 0) nothing moves.
			if (scrollMode == 2) {
				px += overlap + padding;
				int e = parent.getBounds().width - px;
				for (int k = 0; k < tabs.size() && e > 0; k++) {
					TabPanel panel = (TabPanel) tabs.elementAt(k);
					if (panel.isVisible() == false) {
						continue;
					}
					panel.setLocation(panel.getLocation().x + e, panel.getLocation().y);
				}
			}
		} else if (placement == 4 || placement == 3) {
			buttonHolder.setSize(buttonHolder.getPreferredSize());
			
			if (placement == 4) {
				buttonHolder.setLocation(bounds.width - buttonHolder.getSize().width, getBounds().height - buttonHolder.getSize().height + viewPort.y);
			} else {
				buttonHolder.setLocation(0, getBounds().height - buttonHolder.getSize().height + viewPort.y);
			}
			
			if (realSize.height > getBounds().height) {
				buttonHolder.setVisible(true);
			} else {
				buttonHolder.setVisible(false);
			}
			
			int py = 0;
			for (int k = 0; k < tabs.size(); k++) {
				
				TabPanel panel = (TabPanel) tabs.elementAt(k);
				if (panel.isVisible() == false) {
					continue;
				}
				
				Dimension size = panel.getPreferredSize();
				if (placement == 4) {
					if (panel == getSelectedTab()) {
						panel.setBounds(bounds.width - maxWidth - padding + maxRKerning, Math.max(py - padding, 0), bounds.width, size.height + padding * 2 + (py - padding - Math.max(py - padding, 0)));
					} else {
						panel.setBounds(bounds.width - maxWidth + maxRKerning, py, bounds.width, size.height);
					}
				} else if (placement == 3) {
					if (panel == getSelectedTab()) {
						panel.setBounds(-maxRKerning, Math.max(py - padding, 0), maxWidth, size.height + padding * 2 + (py - padding - Math.max(py - padding, 0)));
					} else {
						panel.setBounds(-maxRKerning, py, maxWidth, size.height);
					}
				}
				py += size.height - overlap;
			}
			
			if (scrollMode == 2) {
				py += overlap + padding;
				int e = parent.getBounds().height - py;
				for (int k = 0; k < tabs.size() && e > 0; k++) {
					TabPanel panel = (TabPanel) tabs.elementAt(k);
					if (panel.isVisible() == false) {
						continue;
					}
					panel.setLocation(panel.getLocation().x, panel.getLocation().y + e);
				}
			}
		}
		
		cardPanel.repaint();
	}
	
	/**
	 * The minimum equals the preferred size, so the strip is never laid out smaller than its tabs.
	 */
	public Dimension minimumLayoutSize(Container parent) {
		return preferredLayoutSize(parent);
	}
	
	/**
	 * Returns 100x100 only when the placement is not yet set; with no visible tabs the size along
	 * the strip is just overlap.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension maxSize = new Dimension(100, 100);
		int dim = 0;
		int possibleAllowedMax = 0;
		
		if (placement == 1 || placement == 2) {
			
			for (int n = 0; n < tabs.size(); n++) {
				TabPanel panel = (TabPanel) tabs.elementAt(n);
				if (panel.isVisible() == false) {
					continue;
				}
				
				Dimension size = panel.getPreferredSize();
				dim += size.width - overlap;
				possibleAllowedMax = Math.max(possibleAllowedMax, size.height);
			}
			
			// Adds back the overlap the last tab does not share. E.g. tabs 50 and 60 wide, overlap
			// 5: 45 + 55 + 5 = 105.
			dim += overlap;
			
			maxSize = new Dimension(dim, possibleAllowedMax + padding);
		} else {
			for (int n = 0; n < tabs.size(); n++) {
				TabPanel panel = (TabPanel) tabs.elementAt(n);
				if (panel.isVisible() == false) {
					continue;
				}
				
				Dimension size = panel.getPreferredSize();
				dim += size.height - overlap;
				possibleAllowedMax = Math.max(possibleAllowedMax, size.width);
			}
			
			maxSize = new Dimension(possibleAllowedMax + padding, dim + overlap);
		}
		
		return maxSize;
	}
	
	
}
