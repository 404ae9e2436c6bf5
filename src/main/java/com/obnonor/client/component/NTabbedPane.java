package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.scrollpane.NScrollPane;
import com.obnonor.client.stylesheet.Style;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.util.Vector;

/**
The NTabbedPane is a component that includes a scrollable row of tab bar buttons (NTab) and 
a view pane whose contents change when different tab buttons are selected. Views contained in
the NTabbedPane are first associated with an NTab.  This NTab is then contained in the NTabbedPane.
*/

public class NTabbedPane 
	extends 	NPanel
	implements	LayoutManager, 
				ActionListener
	{

	/** Constant: Positions the tab bar to the top of the page and left justifies the tabs. */
	public final static int TAB_PLACEMENT_TOP		= 1;
	/** Constant: Positions the tab bar to the bottom of the page and left justifies the tabs. */
	public final static int TAB_PLACEMENT_BOTTOM	= 2;
	/** Constant: Positions the tab bar to the right of the page and top justifies the tabs. */
	public final static int TAB_PLACEMENT_RIGHT		= 3;
	/** Constant: Positions the tab bar to the left of the page and top justifies the tabs. */
	public final static int TAB_PLACEMENT_LEFT		= 4;


	private Vector				_tabs = new Vector();
	private NPanel				_mainPanel;
	private NPanel				_buttonPanel;
	NScrollPane					_scrollPane;
	int 						_tabPlacement = -1;
	private int					_tabAlignment = 0;
	private NButtonGroup		_buttonGroup = new NButtonGroup();
	private int					_tabOverlap = 0;
	private int					_tabGrowth  = 2;
	NButton						_scrollLeftButton;
	NButton						_scrollRightButton;
	private NPanel				_scrollButtonPanel;

	

	public NTabbedPane(ApplicationContext c)
	{
		super(c);

		setLayout(new BorderLayout(0, 0));

		_mainPanel = new NPanel(c)
			{
				// Overdraws the strip of this panel's border beside the selected tab so the tab
				// and the card area read as one surface; skipped when there is no selected tab.
				public void paintBorder(Graphics g)
				{
					super.paintBorder (g);
					Container parent = getParent();
					if (parent == null)
						return;
					NTabbedPane pane = (NTabbedPane)parent;

					if (pane.getSelectedTab() == null)
						return;

					// The tab's bounds are in button-panel coordinates; subtracting the view
					// position and adding the viewport's offset maps them into this panel's space,
					// e.g. a tab at x=300 with the view scrolled to 120 and the viewport at x=0
					// lands at x=180.
					Rectangle r = pane.getSelectedTab().getBounds();
					r.x -= pane._scrollPane.getViewport().getViewPosition().x;
					r.y -= pane._scrollPane.getViewport().getViewPosition().y;
					r.x += pane._scrollPane.
						getViewport().getBounds().x;
					r.y += pane._scrollPane.getViewport().getBounds().y;
					

					Rectangle bounds = getBounds();
					// border widths are ordered top, right, bottom, left
					int[]   widths = getBorder().getWidths();
					int		leftB = widths[3];
					int		rightB = widths[1];
					int		topB = widths[0];
					int		bottomB = widths[2];

					g.setColor(getBackground ());

					// Each branch copies a corner of the border over to the tab's edge, then fills
					// the rest of the tab's width or height with the background colour to erase
					// the border line there.
					if (pane._tabPlacement == TAB_PLACEMENT_TOP)
					{
						g.copyArea(0, topB, leftB, topB, r.x, -topB);
						g.fillRect(r.x + leftB, 0,
							r.width - rightB - leftB, topB);
					}
					else if (pane._tabPlacement == TAB_PLACEMENT_BOTTOM)
					{
						g.copyArea(0, bottomB, leftB, bottomB, r.x, bounds.height - bottomB - bottomB);
						g.fillRect(r.x + leftB, bounds.height - bottomB, 
							r.width - rightB - leftB, bottomB);
					}
					else if (pane._tabPlacement == TAB_PLACEMENT_RIGHT)
					{
						g.copyArea(bounds.width - rightB - rightB, 0, rightB, topB, rightB, r.y);
						g.fillRect(bounds.width - rightB, r.y + topB,
							rightB, r.height - topB - bottomB);
					}
					else if (pane._tabPlacement == TAB_PLACEMENT_LEFT)
					{
						g.copyArea(leftB, 0, leftB, topB, -leftB, r.y);
						g.fillRect(0, r.y + topB, leftB, r.height - topB - bottomB);
					}
				}

				// Mirrors the selected tab's border widths, colours and styles onto this panel's
				// own border object, so the card area always uses the same border as the active
				// tab.
				public NBorder getBorder ()
				{
					NTab tab = getSelectedTab();
					NBorder border = super.getBorder();
					if (tab == null)
						return super.getBorder();

					NBorder tabBorder = tab.getBorder();

					border.setWidths (tabBorder.getWidths ());
					border.setColors (tabBorder.getColors ());
					border.setStyles (tabBorder.getStyles ());

					return border;
				}
				protected NTab getSelectedTab ()
				{
					if (getParent() == null)
						return null;
					return ((NTabbedPane)getParent()).getSelectedTab ();
				}
			};
		// The card panel takes tab order 10 and the scroll pane 1, so keyboard focus reaches the
		// tab strip before the view contents.
		_mainPanel.setIgnoreEvents(true);
		_mainPanel.setTabOrder (10);
		_mainPanel.setLayout(new CardLayout());
		add (_mainPanel, BorderLayout.CENTER);
	
		// vertical and horizontal scroll bar policies
		_scrollPane = new NScrollPane(c, null, NScrollPane.VERTICAL_SCROLLBAR_NEVER, NScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		_scrollPane.setIgnoreEvents(true);

		_buttonPanel = new NPanel(c);
		_buttonPanel.setIgnoreEvents(true);
		_buttonPanel.setBackgroundPattern(Style.TRANSPARENT_COLOR);

		_scrollButtonPanel = new NPanel (c);
		_scrollButtonPanel.setVisible (false);
		_scrollButtonPanel.setLayout(new NBoxLayout());

		_scrollLeftButton = new NButton (c);
		_scrollLeftButton.setFocusable (false);
		_scrollLeftButton.addActionListener(this);
		// The scroll buttons are not focusable and are taken out of focus traversal, so they never
		// take focus from the tabs.
		_scrollLeftButton.getFocusManager().unregister(_scrollLeftButton);

		_scrollRightButton = new NButton (c);
		_scrollRightButton.setFocusable (false);
		_scrollRightButton.addActionListener(this);
		_scrollRightButton.getFocusManager().unregister(_scrollRightButton);
		
		_scrollButtonPanel.add (_scrollLeftButton);
		_scrollButtonPanel.add (_scrollRightButton);

		_buttonPanel.add(_scrollButtonPanel);
		// This pane is the layout manager of the button panel, so layoutContainer below positions
		// the tabs and the scroll buttons.
		_buttonPanel.setLayout(this);
		_scrollPane.setViewportView(_buttonPanel);
		_scrollPane.setTabOrder (1);

		// _tabPlacement starts at -1 so this call never hits the early return and always adds the
		// scroll pane to the border layout.
		setTabPlacement(TAB_PLACEMENT_TOP);
		// The check runs when the pane is resized and when the tab strip grows or is scrolled.
		addComponentListener(new ResizeListener(this));
		_buttonPanel.addComponentListener(new ResizeListener(this));
	}

	/**
	 * Invalidates the button panel too, because its layout depends on this pane's size
	 * (scroll-button visibility and the free space used for alignment 2).
	 */
	public void invalidate()
	{
		super.invalidate();
		if (_buttonPanel != null)
			_buttonPanel.invalidate();
	}

	public NButton getScrollButtonLeft ()
	{
		return _scrollLeftButton;
	}
	public NButton getScrollButtonRight ()
	{
		return _scrollRightButton;
	}
	/**
	 * Each press scrolls by a third of this pane's width; the vertical case also uses the width,
	 * not the height. The left button scrolls back and the right button scrolls forward on both
	 * axes.
	 */
	public void actionPerformed(ActionEvent e)
	{
		if ((_tabPlacement == TAB_PLACEMENT_TOP) || 
			(_tabPlacement == TAB_PLACEMENT_BOTTOM))
		{
			if (e.getSource() == _scrollLeftButton)
			{
				_scrollPane.getHorizontalScrollBar().setValueByUser(
					_scrollPane.getHorizontalScrollBar().getValue () - 
						getWidth() / 3, false);
			}
			else if (e.getSource() == _scrollRightButton)
			{
				_scrollPane.getHorizontalScrollBar().setValueByUser(
					_scrollPane.getHorizontalScrollBar().getValue () + 
						getWidth() / 3, false);
			}
		}
		else
		{
			if (e.getSource() == _scrollLeftButton)
			{
				_scrollPane.getVerticalScrollBar().setValueByUser(
					_scrollPane.getVerticalScrollBar().getValue () - 
						getWidth() / 3, false);
			}
			else if (e.getSource() == _scrollRightButton)
			{
				_scrollPane.getVerticalScrollBar().setValueByUser(
					_scrollPane.getVerticalScrollBar().getValue () + 
						getWidth() / 3, false);
			}
		}
		if (_buttonPanel != null)
			_buttonPanel.revalidate();
	}

	/**
	 * Sets the method of justification for tabs in the tab bar.  A value of 2
	 * moves the tabs to the far end of the tab area.
	 */
	public void setTabAlignment(int alignment)
	{
		// Any value other than 2 packs tabs from the start of the strip.
		if (_tabAlignment == alignment)
			return;
		_tabAlignment = alignment;
		_buttonPanel.revalidate();
		_buttonPanel.repaint();
	}

	public NScrollPane getScrollPane ()
		{ return _scrollPane; }

	public int getTabPlacement()
		{ return _tabPlacement; }
	

	/**
	 * Sets how much a button gets bigger when selected, in pixels.
	 */
	public void setTabGrowth(int growth)
	{
		_tabGrowth = growth;
		_buttonPanel.revalidate();
		_buttonPanel.repaint();
	}
	
	/**
	 * Sets how much two tabs overlap, in pixels.
	 */
	public void setTabOverlap(int overlap)
	{
		_tabOverlap = overlap;
		_buttonPanel.revalidate();
		_buttonPanel.repaint();
	}
	
	
	/**
	 * Sets the position of the tabs relative to the card panel.  Valid values are:
	 * <TABLE WIDTH="100%">
	 * <TR><TD WIDTH="30%"><TT>TAB_PLACEMENT_TOP</TT></TD><TD>Position the tabs on the top of the card panel.</TD>
	 * <TR><TD WIDTH="30%"><TT>TAB_PLACEMENT_BOTTOM</TT></TD><TD>Position the tabs on the bottom of the card panel.</TD>
	 * <TR><TD WIDTH="30%"><TT>TAB_PLACEMENT_LEFT</TT></TD><TD>Position the tabs on the left of the card panel.</TD>
	 * <TR><TD WIDTH="30%"><TT>TAB_PLACEMENT_RIGHT</TT></TD><TD>Position the tabs on the right of the card panel.</TD>
	 * </TABLE>
	 */
	public void setTabPlacement(int placement)
	{
		if (placement == _tabPlacement)
			return;

		// The scroll buttons sit in a row (orientation 1) for top and bottom tabs and in a column
		// (orientation 0) for side tabs.
		NBoxLayout _scrollButtonPanelLayout = (NBoxLayout)_scrollButtonPanel.getLayout();
		remove(_scrollPane);
		
		switch(placement)
		{
		case TAB_PLACEMENT_TOP:
			add(_scrollPane, BorderLayout.NORTH);
			_scrollButtonPanelLayout.setOrientation (1);
			break;
		case TAB_PLACEMENT_BOTTOM:
			add(_scrollPane, BorderLayout.SOUTH);
			_scrollButtonPanelLayout.setOrientation (1);
			break;
		case TAB_PLACEMENT_RIGHT:
			add(_scrollPane, BorderLayout.EAST);
			_scrollButtonPanelLayout.setOrientation (0);
			break;
		case TAB_PLACEMENT_LEFT:
			add(_scrollPane, BorderLayout.WEST);
			_scrollButtonPanelLayout.setOrientation (0);
			break;
		// An unknown placement returns only after the scroll pane has been removed, so the tab
		// strip disappears until a valid placement is set.
		default:
			return;
		}

		int oldPlacement = _tabPlacement;
		_tabPlacement = placement;
		
		fire11PropertyChange("tabPlacement", new Integer(oldPlacement), new Integer(_tabPlacement));
	
		// Each tab is told of the change so it can fire its own tabPlacement property event.
		for (int i = 0; i < _tabs.size(); i++)
			((NTab)_tabs.elementAt(i)).tabPlacementChanged(oldPlacement, _tabPlacement);
		
		revalidate();
		repaint();
	}


	/**
	 * Called by NTab before the button group records the new selection, so the selected button
	 * read here can still be the old one.
	 */
	private void selectionChanged()
	{
		NTab newSelectedTab = (NTab)_buttonGroup.getSelectedButton();
		if (newSelectedTab == null)
			return;

		Rectangle bounds = newSelectedTab.getBounds();
		// Re-adding the tab at index 1, right after the scroll-button panel at index 0, puts it
		// early in paint order; it keeps its place in _tabs, so layout order does not change.
		_buttonPanel.remove(newSelectedTab);
		_buttonPanel.add(newSelectedTab, 1);
		bounds.x -= _scrollPane.getViewport().getViewPosition().x;
		bounds.y -= _scrollPane.getViewport().getViewPosition().y;
		// The stored bounds are adjusted by the view position before being scrolled into view.
		_scrollPane.scrollRectToVisible (bounds);
		newSelectedTab.invalidate ();
		if (newSelectedTab.getView() != null)
			((CardLayout)_mainPanel.getLayout()).show(_mainPanel, newSelectedTab.getView ().getName ());

		_mainPanel.revalidate ();
		repaint ();
	}

	/**
	  * Gets the selected tab in the tab bar.
	  */
		public NTab getSelectedTab()
		{
		return (NTab)_buttonGroup.getSelectedButton();
	}


	/**
	  * Removes a tab and its associated view from the NTabbedPane
	  */
	public void remove (Component c)
	{
		if (c instanceof NTab)
			removeTab((NTab)c);
		else
			super.remove (c);
	}

	/**
	  * Gets a list of all the NTabs contained in the NTabbedPane
	  */
	public Vector getTabs()
		{ return _tabs; }

	/** 
	  * Adds an NTab to the TabbedPane and any accompanying view to the main card panel
	  */
	public void addTab (NTab tab, int index)
	{
		boolean isSelected = tab.isSelected();

		// The tab is deselected first so the button group does not end up with two selected
		// members. Its old selection is reapplied afterwards, outside the tree lock.
		synchronized (getTreeLock())
		{
			tab.setSelected(false, false);
			tab.addKeyListener(this);
			_buttonGroup.addMember (tab);
	   
			// An index that is out of range, or negative, appends to _tabs; the button panel holds
			// the scroll button panel at 0, so the tab goes one position after its place in _tabs.
			if ((index >= 0) && (index < _tabs.size()))
				_tabs.insertElementAt(tab, index);
			else
				_tabs.addElement (tab);
		
			_buttonPanel.add (tab, _tabs.indexOf(tab) + 1);
		
			if (tab.getView() != null)
				_mainPanel.add(tab.getView (), tab.getView ().getName ());
		}

		// The first tab added is always selected. A tab that arrived selected takes over the
		// selection.
		if (_tabs.size() == 1 || isSelected)
			tab.setSelected(true, false);
		
		// -1 as the old placement tells the tab it has just been attached.
		tab.tabPlacementChanged(-1, _tabPlacement);
	}
	
	/** 
	  * Removes an NTab from the TabbedPane and its view from the main card panel
	  */
	public void removeTab (NTab tab)
	{
		tab.removeKeyListener(this);

		_tabs.removeElement(tab);
		_buttonPanel.remove(tab);

		if (tab.getView() != null)
			_mainPanel.remove (tab.getView ());
		
		// The selection is read before the tab leaves the button group, so a removed selected tab
		// can be detected and a replacement picked.
		NTab selectedTab = getSelectedTab();
		_buttonGroup.removeMember (tab);
		_buttonPanel.invalidate();
		if (tab == selectedTab)
			selectNewTab();

		revalidate();
		repaint();
	}

	/**
	 * Selects the first visible tab in _tabs order. If no tab is visible, nothing is selected.
	 */
	private void selectNewTab()
	{
		synchronized (getTreeLock())
		{
			for (int i = 0; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					tab.setSelected(true, false);
					return;
				}
			}
		}
	}

	/** The arrow keys to change the selected tab.
	  */
	public void keyPressed (KeyEvent e)
	{
		if (e.isConsumed ())
			return;
	
		// Only the left and right keys are handled; the up and down checks below can never be
		// true. Events from tabs other than the selected one are ignored.
		if (e.getKeyCode () != KeyEvent.VK_LEFT &&
			e.getKeyCode () != KeyEvent.VK_RIGHT)
			return;

		NTab selectedTab = getSelectedTab();

		if (selectedTab != e.getSource ())
			return;

		int tabIndex = _tabs.indexOf(selectedTab);
		if (e.getKeyCode() == KeyEvent.VK_LEFT || 
			e.getKeyCode() == KeyEvent.VK_UP)
		{
			// Searches backwards for the nearest visible tab, then wraps around from the end.
			// Right does the mirror search, so navigation cycles and skips hidden tabs.
			for (int i = tabIndex - 1; i >= 0; i--)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					tab.setSelected(true, true);
					tab.requestFocus();
					return;
				}
			}
			for (int i = _tabs.size() - 1; i > tabIndex; i--)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					tab.setSelected(true,  true);
					tab.requestFocus();
					return;
				}
			}
		}
		else if (e.getKeyCode() == KeyEvent.VK_RIGHT ||
			e.getKeyCode() == KeyEvent.VK_DOWN)
		{
			for (int i = tabIndex + 1; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					tab.setSelected(true, true);
					tab.requestFocus();
					return;
				}
			}
			for (int i = 0; i < tabIndex; i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					tab.setSelected(true, true);
					tab.requestFocus();
					return;
				}
			}
		}
		// Reached only when no other visible tab exists.
		super.keyPressed(e);
	}

	/** @see java.awt.event.KeyListener#keyReleased(KeyEvent) */
	public void keyReleased(KeyEvent e)
	{
		super.keyReleased(e);
	}

	/** @see java.awt.event.KeyListener#keyTyped(KeyEvent) */
	public void keyTyped(KeyEvent e) 
	{
		super.keyTyped(e);
	}

	public void addLayoutComponent(String name, Component comp)
			 {}
	public void removeLayoutComponent(Component comp)
			 {}

	/**
	 * Top and bottom tabs are laid out from top to bottom and left to right.
	 * Left and right tabs are laid out from left to right and top to bottom.
	 *
	 * The tabs all go together in one big clump starting from either 
 	 * the left or the top.
	 */
	public void layoutContainer (Container parent)
	{
		// The first pass collects the largest preferred width and height of the visible tabs, and
		// the thickest border edge that faces the card panel, for example the bottom border when
		// tabs are on top.
		int maxHeight = 0;
		int maxWidth = 0;
		int maxBorder = 0;
		for (int i = 0; i < _tabs.size(); i++)
		{
			NTab tab = (NTab)_tabs.elementAt(i);

			if (tab.isVisible())
			{
				Dimension d = tab.getPreferredSize();

				maxWidth = Math.max (maxWidth, d.width); 
				maxHeight = Math.max (maxHeight, d.height);
				// border widths are ordered top, right, bottom, left
				int[] borderWidth = tab.getBorder().getWidths();
				if (_tabPlacement == TAB_PLACEMENT_TOP)
					maxBorder = Math.max(borderWidth[2], maxBorder);
				else if (_tabPlacement == TAB_PLACEMENT_BOTTOM)
					maxBorder = Math.max(borderWidth[0], maxBorder);
				else if (_tabPlacement == TAB_PLACEMENT_LEFT)
					maxBorder = Math.max(borderWidth[1], maxBorder);
				else if (_tabPlacement == TAB_PLACEMENT_RIGHT)
					maxBorder = Math.max(borderWidth[3], maxBorder);
			}
		}

		Rectangle parentRect = parent.getBounds();

		Point viewPosition = _scrollPane.getViewport().getViewPosition();
		Dimension viewDimension = _scrollPane.getViewport().getView().getSize();

		if (_tabPlacement == TAB_PLACEMENT_TOP || _tabPlacement == TAB_PLACEMENT_BOTTOM)
		{
			int xPos = 0;
			
			// The scroll buttons are pinned to the visible end of the strip by adding the view
			// position. They are shown only when the strip is wider or taller than this pane.
			_scrollButtonPanel.setSize (_scrollButtonPanel.getPreferredSize());
								
			if (_tabPlacement == TAB_PLACEMENT_TOP)
				_scrollButtonPanel.setLocation (getBounds ().width - 
					_scrollButtonPanel.getSize ().width + viewPosition.x,
					parentRect.height - _scrollButtonPanel.getSize ().height);
			else
				_scrollButtonPanel.setLocation (getBounds ().width - 
					_scrollButtonPanel.getSize ().width + viewPosition.x, 0);

			if (viewDimension.width > getBounds ().width)
				_scrollButtonPanel.setVisible (true);
			else
				_scrollButtonPanel.setVisible (false);

			for (int i = 0; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);

				if (tab.isVisible())
				{
					Dimension d = tab.getPreferredSize();

					if (_tabPlacement == TAB_PLACEMENT_TOP)
					{
						if (tab == getSelectedTab ())
						{
							// The selected tab grows by _tabGrowth on each side and is clamped at
							// 0. The last term takes back what the clamp removed, e.g. xPos=0 and
							// growth 2 give x=0 and width d.width+2, not +4.
							tab.setBounds(Math.max(xPos - _tabGrowth, 0), 
								parentRect.height - maxHeight - _tabGrowth + maxBorder,
								d.width + _tabGrowth * 2 + 
									(xPos - _tabGrowth - Math.max(xPos - _tabGrowth, 0)),
								parentRect.height);
						}
						else
						{
							// Tabs start maxBorder below their normal top, so their edge facing
							// the card panel extends past the strip and can overlap the card
							// border.
							tab.setBounds(xPos, parentRect.height - maxHeight + maxBorder,
								d.width, parentRect.height);
						}
					}
					else if (_tabPlacement == TAB_PLACEMENT_BOTTOM)
					{
						if (tab == getSelectedTab ())
						{
							tab.setBounds(Math.max(xPos - _tabGrowth, 0), 
								-maxBorder,
								d.width + _tabGrowth * 2 + 
									(xPos - _tabGrowth - Math.max(xPos - _tabGrowth, 0)),
								maxHeight + _tabGrowth);
						}
						else
						{
							tab.setBounds(xPos, -maxBorder,
								d.width, maxHeight);
						}
					}
					// Each tab starts _tabOverlap pixels before the previous tab ends.
					xPos += d.width - _tabOverlap;
				}
			}

			// If the tabs actually do not fill the entire tab area...
			if (_tabAlignment == 2)
			{
				// Undoes the last overlap subtraction and reserves room for growth. For example, a
				// 400-wide strip with tabs ending at 250 leaves freeSpace 150, and every visible
				// tab is shifted by that amount. Nothing is shifted if freeSpace is zero or
				// negative.
				xPos += _tabOverlap;
				xPos += _tabGrowth;
				int freeSpace = parent.getBounds().width - xPos;

				for (int i = 0; i < _tabs.size() && freeSpace > 0; i++)
				{
					NTab tab = (NTab)_tabs.elementAt(i);

					if (tab.isVisible())
						tab.setLocation(tab.getLocation().x + freeSpace, tab.getLocation().y);
				}	

			}
		}
		else if (_tabPlacement == TAB_PLACEMENT_LEFT || 
				_tabPlacement == TAB_PLACEMENT_RIGHT)
		{
			_scrollButtonPanel.setSize (_scrollButtonPanel.getPreferredSize());
								
			if (_tabPlacement == TAB_PLACEMENT_LEFT)
				_scrollButtonPanel.setLocation (parentRect.width - 
					_scrollButtonPanel.getSize ().width,
					getBounds ().height - 
					_scrollButtonPanel.getSize ().height + viewPosition.y);
			else
				_scrollButtonPanel.setLocation (0, 
				getBounds ().height - 
					_scrollButtonPanel.getSize ().height + viewPosition.y);
				

			if (viewDimension.height > getBounds ().height)
				_scrollButtonPanel.setVisible (true);
			else
				_scrollButtonPanel.setVisible (false);

			int yPos = 0;
			for (int i = 0; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					Dimension d = tab.getPreferredSize();

					if (_tabPlacement == TAB_PLACEMENT_LEFT)
					{
						if (tab == getSelectedTab ())
						{
							tab.setBounds(parentRect.width - maxWidth - _tabGrowth + maxBorder,
								Math.max(yPos - _tabGrowth, 0),
								parentRect.width, d.height + _tabGrowth * 2 + 
									(yPos - _tabGrowth - Math.max(yPos - _tabGrowth, 0)));
						}
						else
						{
							tab.setBounds(parentRect.width - maxWidth + maxBorder, yPos, 
								parentRect.width, d.height);
						}
					}
					else if (_tabPlacement == TAB_PLACEMENT_RIGHT)
					{
						if (tab == getSelectedTab())
						{
							tab.setBounds(-maxBorder, Math.max(yPos - _tabGrowth, 0), 
									maxWidth,
									d.height + _tabGrowth * 2 + 
									(yPos - _tabGrowth - Math.max(yPos - _tabGrowth, 0)));
						}
						else
						{
							tab.setBounds(-maxBorder, yPos, maxWidth, d.height);
						}
					}
					yPos += d.height - _tabOverlap;
				}
			}
			// If the tabs actually do not fill the entire tab area...
			if (_tabAlignment == 2)
			{
				yPos += _tabOverlap;
				yPos += _tabGrowth;
				int freeSpace = parent.getBounds().height - yPos;

				for (int i = 0; i < _tabs.size() && freeSpace > 0; i++)
				{
					NTab tab = (NTab)_tabs.elementAt(i);

					if (tab.isVisible())
						tab.setLocation(tab.getLocation().x, tab.getLocation().y + freeSpace);
				}	
			}
		}
		_mainPanel.repaint();
	}


	public Dimension minimumLayoutSize (Container parent)
	{
		return preferredLayoutSize(parent);
	}


	/**
	 * The 100x100 default is overwritten before use. With no visible tabs, the result is just
	 * (_tabOverlap, _tabGrowth). Otherwise the size is the sum of tab lengths minus the overlaps,
	 * plus one overlap back, by the largest thickness plus growth.
	 */
	public Dimension preferredLayoutSize (Container parent)
	{
		// Default...
		Dimension d = new Dimension(100, 100);

		int pos = 0;
		int maxSize = 0;
		if (_tabPlacement == TAB_PLACEMENT_TOP || _tabPlacement == TAB_PLACEMENT_BOTTOM)
		{
			for (int i = 0; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					d = tab.getPreferredSize();
					pos += d.width - _tabOverlap;
					maxSize = Math.max (maxSize, d.height);
				}
			}
			return new Dimension(pos + _tabOverlap, maxSize + _tabGrowth);
		}
		else
		{
			for (int i = 0; i < _tabs.size(); i++)
			{
				NTab tab = (NTab)_tabs.elementAt(i);
				if (tab.isVisible())
				{
					d = tab.getPreferredSize();
					pos += d.height - _tabOverlap;
					maxSize = Math.max (maxSize, d.width);
				}
			}
			return new Dimension(maxSize + _tabGrowth, pos + _tabOverlap);
		}
	}



	

	// Inner Class ----------------------------------------------
	/** A tab button class that is only used for the purpose
	  * of the NTabbedPane class.
	  * This is used as its own class so that the class which 
	  * implements a data type held in an NTabbedPane, only
	  * needs to keep track of the NTab and the view component.
	  */
	 public static class NTab extends NToggleButton
	 {
		private Component			_tabView = null;
		/**
		 * A shared counter that gives unnamed views unique card names, because CardLayout switches
		 * cards by name.
		 */
		private static int 			s_viewCount = 0;

		/**
		 * Notifies the pane before the superclass updates the selection state.
		 */
		void setSelectedInternal(boolean selected, boolean userInitiated)
		{
			if (getTabbedPane() != null)
				getTabbedPane().selectionChanged();

			super.setSelectedInternal(selected, userInitiated);
			if (userInitiated  && selected)
				requestFocus();	
		}

		public NTab (ApplicationContext c)
		{
			super (c);
			removeKeyListener(this);
		}

		/**
		 * The selected tab takes tab order 1 and the others -99, so focus traversal reaches only
		 * the selected tab.
		 */
		public int getTabOrder()
		{
			NTabbedPane pane = getTabbedPane ();
			
			if (pane != null && pane.getSelectedTab() == this)
				return 1;
			else
				return TAB_ORDER_NO_TAB;
		}


		/**
		 * Gets the component associated with this tab.
		 */
		public Component getView ()
		{
			return _tabView;
		}

		/**
		 * Sets the component associated with this tab.  The component will be
		 * added to the main card panel of the tabbed pane and use the CardLayout
		 * to switch from one component to the next.
		 *
		 * This element is added directly into the main panel of the tabbed pane
		 * so layout managers can be used in this component without affecting
		 * the main NTabbedPane.
		 */
		public void setView (Component c)
		{
			// The lock is on this tab, but the counter is static, so tabs running on different
			// threads could still draw the same number.
			if (c != null && c.getName () == null)
			{
				synchronized (this)
				{
					c.setName (String.valueOf (s_viewCount++));
				}
			}
			
			NTabbedPane pane = getTabbedPane ();
			if (pane != null)
			{
				if (_tabView != null)
					pane._mainPanel.remove (_tabView);

				if (c != null)
				{
					// The view is added to the card panel only once. It is shown right away if
					// this tab is selected.
					if (!pane._mainPanel.isAncestorOf(c))
						pane._mainPanel.add (c, c.getName ());

					if (pane.getSelectedTab() == this)
						((CardLayout)pane._mainPanel.getLayout()).show(pane._mainPanel, c.getName());
				}
				pane._mainPanel.revalidate();
				pane._mainPanel.repaint ();
			}
			// A view set before the tab is in a pane is stored only; addTab adds it to the card
			// panel later.
			_tabView = c;
		}

		private void tabPlacementChanged(int oldPlacement, int newPlacement)
		{
			fire11PropertyChange("tabPlacement", new Integer(oldPlacement), new Integer(newPlacement));
		}

		public void setVisible(boolean visible)
		{
			if (visible == isVisible())
				return;

			super.setVisible(visible);
			// Hiding the selected tab moves the selection to the first visible tab.
			if (!visible && getTabbedPane () != null && this == getTabbedPane ().getSelectedTab())
				getTabbedPane().selectNewTab ();
		}

		/**
		 * Walks up through the button panel, viewport and scroll pane to reach the enclosing
		 * NTabbedPane. Returns null when the tab is not attached.
		 */
		public NTabbedPane getTabbedPane ()
		{
			Container p = getParent();
			while(p != null)
			{
				if(p instanceof NTabbedPane)
				{
					return (NTabbedPane)p;
				}
				p = p.getParent();
			}
			return null;
		}
	 }

	/**
	 * The nearest visible tab lying partly or wholly outside the viewport towards the right or
	 * bottom (right == true) or towards the left or top; null when there is none.
	 */
	NTab getFirstInvisibleTab(boolean right)
	{
		boolean horizontal = (_tabPlacement == TAB_PLACEMENT_TOP) || (_tabPlacement == TAB_PLACEMENT_BOTTOM);
		Point viewPosition = _scrollPane.getViewport().getViewPosition();
		Dimension extent = _scrollPane.getViewport().getExtentSize();
		for (int i = 0; i < _tabs.size(); i++)
		{
			NTab tab = (NTab)_tabs.elementAt(right ? i : _tabs.size() - 1 - i);
			if (!tab.isVisible())
				continue;
			Rectangle b = tab.getBounds();
			int start = horizontal ? b.x - viewPosition.x : b.y - viewPosition.y;
			int end = start + (horizontal ? b.width : b.height);
			if (right ? end > (horizontal ? extent.width : extent.height) : start < 0)
				return tab;
		}
		return null;
	}

	/** After each resize or scroll, enables the scroll buttons that have hidden tabs to scroll to. */
	static class ResizeListener extends ComponentAdapter
	{
		final NTabbedPane tabbedPane;

		ResizeListener(NTabbedPane tabbedPane)
		{
			this.tabbedPane = tabbedPane;
		}

		public void componentResized(ComponentEvent e)
		{
			EventQueue.invokeLater(new NTabbedPaneClosure3(this));
		}

		public void componentMoved(ComponentEvent e)
		{
			componentResized(e);
		}
	}
}
