/*
 * Shows a row of tab headers in a scrolling strip and, in a CardLayout panel at the center, the
 * card of the selected tab. The pane is also the layout manager of that strip: it lays tabs in one
 * scrolling line along any of four edges or, in multi-row mode, stacks rows of TabGroup objects
 * upward from the strip's bottom. In multi-row mode the tabs vector holds TabGroup objects rather
 * than Tab objects, so code that walks it branches on multiRow to reach the right level. The
 * SelectionModel keeps the selected tab; refreshSelection raises that tab, scrolls it into view
 * and shows its card, while the prev/next buttons and arrow keys move through the tabs.
 */
package unnamed;

import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.le;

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

public class TabbedPane extends ContainerPanel implements LayoutManager, ActionListener { 

	private static final long serialVersionUID = 1779225675103576226L;

	/**
	 * Holds Tab objects when multiRow is false and TabGroup rows when it is true; setMultiRow only
	 * flips the flag and converts nothing, so the mode has to be chosen before any tab is added.
	 */
	Vector tabs = new Vector();
	ContainerPanel cardPanel; 
	/**
	 * Its child at index 0 is overflowPanel, added in the constructor, and its layout manager is
	 * this pane, so layoutContainer and preferredLayoutSize receive it as parent.
	 */
	ContainerPanel tabStrip; 
	ScrollPane scrollPane; 
	// 1 = top, 2 = bottom, 3 = right, 4 = left
	int tabPlacement = -1; 
	// 2 shifts the tabs to the far end of the strip
	private int tabAlignment = 0; 
	private SelectionModel selectionModel = new SelectionModel();
	/**
	 * Overlap between neighbouring tabs: each tab advances the running position by its size minus
	 * this value.
	 */
	private int tabSpacing = 0; 
	/**
	 * How far the selected tab grows on each side beyond its preferred size;
	 * computeGroupPreferredSize also adds it once to the row height.
	 */
	private int tabPadding = 2; 
	private ActionMenuItem prevButton;
	private ActionMenuItem nextButton;
	/**
	 * Starts hidden; layoutScrolling sizes it to its preferred size and pins it to the far end of
	 * the visible part of the strip.
	 */
	private ContainerPanel overflowPanel;
	/**
	 * Holds the scroll pane at its center with prevButton and nextButton at its two ends;
	 * setTabPlacement docks it on the chosen edge of this pane.
	 */
	private ContainerPanel stripPanel;
	private ResizeListener resizeListener;


	private boolean multiRow = false;
	private String displayPolicy;
	/**
	 * Viewport width at the last stacked rebalance; insertIntoGroup and removeFromGroup set it to
	 * -1 so the next stacked layout rebalances even when the width is unchanged.
	 */
	private int lastWidth;



	
	/**
	 * Builds the card panel, then the tab strip inside the scroll pane, then the strip panel with
	 * its two 20 by 20 scroll buttons, and registers resizeListener on the strip panel and both
	 * buttons last.
	 */
	public TabbedPane(le contextName) { 
		super(contextName);


		setLayout(new BorderLayout(0, 0));        
		cardPanel = new CardPanel(this, contextName); 
		cardPanel.setOpaque(true);
		cardPanel.setBorderSize(10);	
		cardPanel.setLayout(new CardLayout());
		add(cardPanel, "Center");  

		scrollPane = new ScrollPane(contextName, null, 21, 31); 
		scrollPane.setOpaque(true); 


		tabStrip = new ContainerPanel(contextName); 
		tabStrip.setOpaque(true); 
		tabStrip.setThemeColor(ThemeConstants.TAB_STRIP_COLOR); 




		overflowPanel = new ContainerPanel(contextName);
		overflowPanel.setVisible(false);
		overflowPanel.setLayout(new TabLayout()); 

		prevButton = new ActionMenuItem(contextName);
		prevButton.setFocusable(false);        
		prevButton.addActionListener(this);
		prevButton.setVisible(false);
		prevButton.getController().attach(prevButton);
		nextButton = new ActionMenuItem(contextName);
		nextButton.setFocusable(false);
		nextButton.addActionListener(this);
		nextButton.getController().attach(nextButton);
		nextButton.setVisible(false);

		tabStrip.add(overflowPanel); 

		tabStrip.setLayout(this); 

		scrollPane.addToViewport(tabStrip); 
		scrollPane.setBorderSize(1); 

		stripPanel = new ContainerPanel(contextName);
		stripPanel.setLayout(new CenterLayout());
		stripPanel.add(scrollPane, "Center");

		// With tabPlacement still -1 this takes the else branch; setTabPlacement(1) below adds the
		// buttons again on the West and East sides.
		if (isHorizontalPlacement()) { 
			stripPanel.add(prevButton, "West");
			stripPanel.add(nextButton, "East");
		} else {
			stripPanel.add(prevButton, "North");
			stripPanel.add(nextButton, "South");
		}
		prevButton.setFixedWidth(20);
		nextButton.setFixedWidth(20);
		prevButton.setFixedHeight(20);
		nextButton.setFixedHeight(20);

		// Because the field starts at -1, this call is not skipped by the equality check; it docks
		// stripPanel North and gives the overflow layout direction 1.
		setTabPlacement(1); 
		resizeListener = new ResizeListener(this); 
		stripPanel.addComponentListener(resizeListener);
		prevButton.addComponentListener(resizeListener);
		nextButton.addComponentListener(resizeListener);

	}

	public ContainerPanel getCardPanel() { 
		return cardPanel;
	}

	private boolean isHorizontalPlacement() {
		return tabPlacement == 1 || tabPlacement == 2;
	}

	/**
	 * The add calls early in the constructor can reach this before tabStrip is assigned, hence the
	 * null check.
	 */
	public void invalidate() { 
		super.invalidate();
		if (tabStrip != null) {
			tabStrip.invalidate();
		}
	}

	public ActionMenuItem getPrevButton() {return prevButton; }

	public ActionMenuItem getNextButton() {return nextButton; }

	/**
	 * Scrolls the strip to the tab getNextTab picks, forward for nextButton and backward for
	 * prevButton, then lays the strip out again so overflowPanel, which is placed relative to the
	 * view position, follows the scroll.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (isHorizontalPlacement()) {
			if (ae.getSource() == prevButton) {
				scrollPane.scrollToComponent(getNextTab(false));
			} else if (ae.getSource() == nextButton) {
				scrollPane.scrollToComponent(getNextTab(true));
			}
		} else {
			if (ae.getSource() == prevButton) {
				scrollPane.scrollToComponent(getNextTab(false));
			} else if (ae.getSource() == nextButton) {
				scrollPane.scrollToComponent(getNextTab(true));
			}
		}
		if (tabStrip != null) {

			tabStrip.relayout();
			this.repaint();
		}
	}

	/**
	 * Only value 2 changes anything, in layoutScrolling, where it pushes the tabs to the far end;
	 * the early return skips the relayout when the value is unchanged.
	 */
	public void setTabAlignment(int align) {
		if (tabAlignment == align)
			return;

		this.tabAlignment = align;
		tabStrip.relayout();
		tabStrip.repaint();

	}

	public int getTabPlacement() {
		return tabPlacement;
	}

	public void setTabPadding(int padding) {
		tabPadding = padding;
		tabStrip.relayout();
		tabStrip.repaint();
	}

	public void setTabSpacing(int spacing) {
		tabSpacing = spacing;
		tabStrip.relayout();
		tabStrip.repaint();
	}

	/**
	 * Accepts 1 to 4 as listed at the tabPlacement field; it moves stripPanel to that edge, seats
	 * the buttons on the new axis, fires a tabPlacement property change and tells every tab its
	 * old and new placement.
	 */
	public void setTabPlacement(int tabPlacement) {
		if (tabPlacement == this.tabPlacement)
			return;

		TabLayout tabLayout = (TabLayout)overflowPanel.getLayout();      

		remove(stripPanel);
		// Top and bottom strips give the overflow layout direction 1, side strips direction 0.
		switch (tabPlacement) {            
		case 1:
			add(stripPanel, "North");
			tabLayout.setDirection(1);
			break;
		case 2:
			add(stripPanel, "South");
			tabLayout.setDirection(1);
			break;
		case 3:
			add(stripPanel, "East");           
			tabLayout.setDirection(0);
			break;
		case 4:
			add(stripPanel, "West");
			tabLayout.setDirection(0);
			break;
		default:
			return;
		} 

		// The old value is read only after the switch has accepted the new one, so listeners and
		// tabs get the real previous placement.
		int oldTabPlacement = this.tabPlacement;
		this.tabPlacement = tabPlacement;

		// The buttons are added again so they sit at the ends of the new axis, West and East for a
		// horizontal strip and North and South for a vertical one.
		if (isHorizontalPlacement()) {
			stripPanel.add(prevButton, "West");
			stripPanel.add(nextButton, "East");
		} else {
			stripPanel.add(prevButton, "North");
			stripPanel.add(nextButton, "South");
		}

		notifyPropertyChange("tabPlacement", new Integer(oldTabPlacement), new Integer(this.tabPlacement));

		// In multi-row mode the rows are flattened into one list so each Tab, rather than each
		// TabGroup, receives placementChanged.
		Vector allTabs = tabs;
		if (multiRow) {
			allTabs = new Vector();
			for (int i = 0; i < tabs.size(); i++)
				allTabs.addAll(((TabGroup)tabs.elementAt(i)).tabs);
		}
		for (int i = 0; i < allTabs.size(); i++) {
			Tab tab = (Tab)allTabs.elementAt(i);
			tab.placementChanged(oldTabPlacement, this.tabPlacement);
			}
		relayout();
		this.repaint();
	}

	/**
	 * Brings the selected tab above its neighbours, scrolls it into view, shows its card and
	 * repaints; with no selection it does nothing.
	 */
	void refreshSelection() {
		Tab selected = (Tab)this.selectionModel.getSelected();
		if (selected == null)
			return; 

		Rectangle rect = selected.getBounds();
		moveToFront(selected);
		// Turns the tab's strip coordinates into coordinates relative to the visible area: a tab
		// at x=300 with the view at x=200 gives x=100.
		rect.x -= scrollPane.getViewport().getViewPosition().x;
		rect.y -= scrollPane.getViewport().getViewPosition().y;
		scrollPane.showRect(rect);

		selected.invalidate();

		// Cards are registered under their names in addTab, so showing by name switches the center
		// panel; a tab without a card leaves the current card shown.
		if (selected.getCard() != null) {
			CardLayout cardLayout = (CardLayout)cardPanel.getLayout();
			cardLayout.show(cardPanel, selected.getCard().getName());
		}
		cardPanel.relayout();

		this.repaint();
		resizeListener.refresh();
	}

	/**
	 * Lower child indices sit higher in the z-order, so inserting at index 1, just after
	 * overflowPanel, draws a tab over the others.
	 */
	private void moveToFront(Tab selectedTab) {
		Container container = tabStrip;
		Vector tabs2 = tabs;
		if (multiRow) {
			int groupIdx = findGroupIndex(tabs2, Tab.getGroup(selectedTab));

			// the selected tab's group becomes the last row, nearest the content
			if (groupIdx != tabs2.size() - 1) {
				TabGroup selectedTabGroup = (TabGroup)tabs2.remove(groupIdx);
				tabs2.addElement(selectedTabGroup);
				Vector groupTabs = selectedTabGroup.tabs;
				// Each tab of the moved row is inserted again at index 1, so the whole row lies
				// above other rows' tabs, in reverse of its vector order.
				for (int i = 0; i < groupTabs.size(); i++) {
					Tab aTab = (Tab)groupTabs.elementAt(i);
					container.remove(aTab);
					container.add(aTab, 1);
				}             
			}
		}


		// Done last, so the selected tab ends at index 1, above even the rest of its own row.
		container.remove(selectedTab);
		container.add(selectedTab, 1);
	}

	public Tab getSelectedTab() {
		return (Tab)selectionModel.getSelected();
	}

	/**
	 * Tabs go through removeTab so the row, card and selection bookkeeping stay in step; removeTab
	 * removes from tabStrip rather than from this pane, so this does not recurse.
	 */
	public void remove(Component comp) {
		if (comp instanceof Tab)
			removeTab((Tab)comp);
		else
			super.remove(comp);
	}

	/**
	 * Returns the live vector, which holds TabGroup rows in multi-row mode; changes made through
	 * it skip the layout and selection bookkeeping.
	 */
	public Vector getTabs() { 
		return tabs;
	}

	/**
	 * Registers the tab with the selection model, its row and the strip under the tree lock, adds
	 * its card, then selects it if it came in selected or tabs has one entry; in multi-row mode
	 * that count is of rows, not tabs.
	 */
	public void addTab(Tab tab, int index) {
		boolean wasSelected = tab.isSelected();
		synchronized (getTreeLock()) {
			// Cleared so the selection is decided only after the tab is fully registered;
			// wasSelected keeps the state it came in with.
			tab.setSelected(false, false); 
			// Arrow keys pressed on the tab reach keyPressed below.
			tab.addKeyListener(this); 

			selectionModel.add(tab);

			insertIntoGroup(tab, index);
			addToContainer(tab, index);

			if (tab.getCard() != null) { 
				cardPanel.add(tab.getCard(), tab.getCard().getName());
			}
		}

		if (tabs.size() == 1 || wasSelected) {
			tab.setSelected(true, false);
		}
		tab.placementChanged(-1, this.tabPlacement);
		if (childListener != null)
			childListener.childChanged(null, tab);

		if(resizeListener != null) {
			stripPanel.doLayout();
			// A LayoutTask is queued on the context's dispatcher so another layout pass runs
			// later.
			getContext().getDispatcher().invokeLater(new LayoutTask(this));
			tab.addComponentListener(resizeListener);
		}

	}

	/**
	 * An index past the end appends. The strip's children include overflowPanel and reordered
	 * selected tabs, so this index need not match the tab's position in the tabs vector.
	 */
	private void addToContainer(Tab tab, int index) {
		Container container = tabStrip;
		if (index < container.getComponentCount())
			container.add(tab, index);
		else
			container.add(tab, -1);
	}

	/**
	 * Returns 0 when no row has that name, the same as a match on the first row.
	 */
	private int findGroupIndex(Vector tabGroups, String groupName) {
		for (int i = 0; i < tabGroups.size(); i++) {
			TabGroup group = (TabGroup)tabGroups.elementAt(i);
			if (group.name.equals(groupName))
				return i;
		}

		return 0;
	}

	/**
	 * In stacked mode the tab's group is overwritten with the last row's name, or 0 when there are
	 * no rows, and lastWidth is reset so the next layout spills overflow into later rows; in
	 * grouped mode the tab's own group attribute decides. A negative or out-of-range index
	 * appends.
	 */
	private void insertIntoGroup(Tab tab, int index) {
		Vector tabs2 = tabs;
		if (multiRow) {
			if (isStacked()) {
				lastWidth = -1;
				if (tabs2.isEmpty()) {
					Tab.setGroup(tab, String.valueOf(0));
				} else {
					TabGroup lastGroup = (TabGroup)tabs2.lastElement();
					String groupName = lastGroup.name;
					Tab.setGroup(tab, groupName);
				}
			}

			TabGroup group = findOrCreateGroup(tabs2, Tab.getGroup(tab));
			tabs2 = group.tabs;
		}

		if (index < 0 || index >= tabs2.size())
			tabs2.addElement(tab);
		else
			tabs2.insertElementAt(tab, index);
	}

	/**
	 * Linear search by name; an unknown name creates an empty row at the end of tabGroups, and a
	 * null name throws IllegalArgumentException.
	 */
	private TabGroup findOrCreateGroup(Vector tabGroups, String groupName) {
		if (groupName == null)
			throw new IllegalArgumentException("Tab requires a 'group' attribute");

		if (!tabGroups.isEmpty()) {
			for (int i = 0; i < tabGroups.size(); i++) {
				TabGroup group = (TabGroup)tabGroups.elementAt(i);
				if (group.name.equals(groupName))
					return group;
			}
		}

		TabGroup group = new TabGroup(groupName, new Vector());
		tabGroups.addElement(group);

		return group;
	}

	/**
	 * Undoes addTab in reverse order: listener, key listener, strip, row and card, then the
	 * selection; if the removed tab was selected, the first visible tab takes over.
	 */
	public void removeTab(Tab tab) {
		if (childListener != null)
			childListener.childChanged(tab, null);
		tab.removeKeyListener(this);

		removeFromContainer(tab);          
		removeFromGroup(tab);     
		if (tab.getCard() != null)
			cardPanel.remove(tab.getCard());

		// Read before the tab leaves the selection model, so the check below compares against the
		// selection as it stood.
		Tab selectedOldTab = getSelectedTab();
		selectionModel.remove(tab);

		tabStrip.invalidate();

		if (tab == selectedOldTab) {
			selectFirstVisibleTab();
		}

		relayout();
		this.repaint();
		if(resizeListener != null) {
			resizeListener.refresh();
		}
	}

	private void removeFromContainer(Tab tab) {
		tabStrip.remove(tab);
	}

	/**
	 * A row about to lose its last tab is removed from tabs first; the tab is then taken out of
	 * the row's own vector. lastWidth is reset so the stacked layout rebalances.
	 */
	private void removeFromGroup(Tab tab) {
		Vector tabs2 = tabs;
		if (multiRow) {
			String groupAttr = Tab.getGroup(tab);
			TabGroup group = findOrCreateGroup(tabs, groupAttr);
			tabs2 = group.tabs;
			if (tabs2.size() == 1)
				tabs.removeElement(group);
			lastWidth = -1;
		}

		tabs2.removeElement(tab);
	}

	/**
	 * In multi-row mode only the first row is searched, so if none of its tabs is visible nothing
	 * gets selected.
	 */
	void selectFirstVisibleTab() {
		Vector tabs2 = tabs;
		if (multiRow && !tabs2.isEmpty()) 
			tabs2 = ((TabGroup)tabs2.firstElement()).tabs;

		synchronized (this.getTreeLock()) {
			for (int i = 0; i < tabs2.size(); i++) {
				Tab tab = (Tab)tabs2.elementAt(i);
				if (tab.isVisible()) {
					tab.setSelected(true, false);
					return;
				}
			}
		}
	}

	/**
	 * Acts on arrow keys only when they come from the selected tab: left and right, or up and down
	 * in single-row mode, move within the current row with wraparound, while up and down in
	 * multi-row mode rotate the rows.
	 */
	public void keyPressed(KeyEvent evt) {
		if (evt.isConsumed())
			return;

		if (evt.getKeyCode() != KeyEvent.VK_LEFT && 
				evt.getKeyCode() != KeyEvent.VK_RIGHT &&
				evt.getKeyCode() != KeyEvent.VK_UP &&
				evt.getKeyCode() != KeyEvent.VK_DOWN)
			return;

		Tab old = getSelectedTab();
		if (old != evt.getSource())
			return;

		Vector tabs2 = tabs;
		if (multiRow) {
			TabGroup group = findOrCreateGroup(tabs2, Tab.getGroup(old));
			tabs2 = group.tabs;
		}

		int selIdx = tabs2.indexOf(old);
		int size = tabs2.size();				

		if (evt.getKeyCode() == KeyEvent.VK_LEFT || 
				(evt.getKeyCode() == KeyEvent.VK_UP && !multiRow)) {
			for (int i = 0; i < size; i++) {
				// Walks backward with wraparound: with size 5 and selIdx 0 it tries indices 4, 3,
				// 2, 1 and finally 0, skipping hidden or disabled tabs.
				if (tryFocusTab(tabs2, (selIdx - i - 1 + size) % size))
					break;
			}

		} else if (evt.getKeyCode() == KeyEvent.VK_UP && multiRow && tabs.size() > 1) {
			// rotate the rows so the previous one comes to the front
			Object item = tabs.remove(tabs.size() - 1);
			tabs.insertElementAt(item, 0);
			selectFirstInLastGroup();
		} else if (evt.getKeyCode() == KeyEvent.VK_RIGHT || 
				(evt.getKeyCode() == KeyEvent.VK_DOWN && !multiRow)) {
			for (int i = 0; i < size; i++) {
				// Walks forward with wraparound: with size 5 and selIdx 3 it tries 4, 0, 1, 2 and
				// then 3.
				if (tryFocusTab(tabs2, (selIdx + i + 1) % size))
					break;
			}

		} else if (evt.getKeyCode() == KeyEvent.VK_DOWN && multiRow && tabs.size() > 1) {
			// rotate the rows so the next one comes to the front
			Object item = tabs.remove(0);
			tabs.addElement(item);
			selectFirstInLastGroup();
		} else {

			// Reached by the remaining arrow cases, such as up or down in multi-row mode with only
			// one row.
			super.keyPressed(evt);
		}
	}

	/**
	 * The last row is the one drawn nearest the content, so after a rotation this selects and
	 * focuses its first visible, enabled tab; if it has none, the selection stays.
	 */
	private void selectFirstInLastGroup() {
		TabGroup currGroup = (TabGroup)tabs.lastElement();
		Vector tabs2 = currGroup.tabs;

		for (int i = 0; i < tabs2.size(); i++) {
			if (tryFocusTab(tabs2, i))
				break;
		}
	}

	/**
	 * Hidden or disabled tabs are skipped; otherwise the tab is selected with true as the second
	 * argument and given focus.
	 */
	private boolean tryFocusTab(Vector tabs, int index) {
		Tab t = (Tab)tabs.elementAt(index);
		if (t.isVisible() && t.isEnabled()) {
			t.setSelected(true, true);
			t.requestFocus();
			return true;
		} else
			return false;
	}

	public void keyReleased(KeyEvent evt) {
		super.keyReleased(evt);
	}

	public void keyTyped(KeyEvent evt) {
		super.keyTyped(evt);
	}

	/**
	 * Nothing is tracked here: layout reads the tabs vector, not constraints.
	 */
	public void addLayoutComponent(String name, Component comp) {}
	public void removeLayoutComponent(Component comp)           {}

	public void layoutContainer(Container parent) {
		if (multiRow)
			layoutStacked(parent, tabs);
		else
			layoutScrolling(parent, tabs);
	}

	/**
	 * Lays out rows only for top placement; other placements return without moving any tab. Rows
	 * are placed from the last group at the bottom of the parent upward, each row starting at x=0.
	 */
	public void layoutStacked(Container parent, Vector tabGroups) { 
		if (tabPlacement != 1)
			return; 

		int tabStripWidth = scrollPane.getViewport().getWidth();


		// Rebalancing runs only when the viewport width or the tabs have changed since the last pass. It
		// repeats until no tab moves, since each call makes at most one change.
		if (isStacked() && lastWidth != tabStripWidth) {
			while (rebalanceGroups(tabGroups, tabStripWidth)) {


				; 
			}
			lastWidth = tabStripWidth;
		}

		int nGroups = tabGroups.size();
		int y = parent.getBounds().height;

		for (int iGroup = nGroups-1; iGroup >= 0; iGroup--) {
			TabGroup group = (TabGroup)tabGroups.elementAt(iGroup);
			Vector tabs2 = group.tabs;  
			int nTabs = tabs2.size();

			// The largest paddings[2] among the row's tabs; it shifts the row down and adds to its
			// height.
			int stackOffset = maxStackOffset(tabs2);

			Rectangle groupBounds = computeGroupBounds(tabs2);

			int fill = 0;
			int remainder = 0;
			// Leftover width is shared out: with a strip of 400, a row of 370 and 4 tabs, fill is
			// 7 and remainder 2, so the first two visible tabs get 8 extra and the others 7.
			if (groupBounds.width < tabStripWidth) {
				fill = (tabStripWidth - groupBounds.width) / nTabs;
				remainder = (tabStripWidth - groupBounds.width) % nTabs;
			}

			int x = 0; 
			for (int i = 0; i < nTabs; i++) {
				Tab tab = (Tab)tabs2.elementAt(i);
				if (!tab.isVisible())
					continue;

				int tabWidth = tab.getPreferredSize().width + fill;
				if (remainder > 0) {
					tabWidth++;
					remainder--;
				}

				// The selected tab widens by tabPadding on each side, except at the row ends: with
				// padding 2, a middle tab gains 4, a first or last tab 2, and a tab alone in its
				// row 0.
				int extra = (tabPadding << 1);
				if(i == 0) extra -= tabPadding;
				if(i == nTabs-1) extra -= tabPadding;

				if (tab == getSelectedTab()) {
					tab.setBounds(Math.max(x - tabPadding, 0), y - groupBounds.height - tabPadding + stackOffset, tabWidth + extra, groupBounds.height + stackOffset + 1);
				} else {
					tab.setBounds(x, y - groupBounds.height + stackOffset, tabWidth, groupBounds.height + stackOffset + 1);
				}
				x += tabWidth - tabSpacing;
			}

			y -= groupBounds.height;
		}
	}


	// Moves one tab between neighbouring rows; returns true while something changed.
	private boolean rebalanceGroups(Vector groups, int tabStripWidth) {
		for (int iGroup = 0; iGroup < groups.size(); iGroup++) {
			TabGroup group = (TabGroup)groups.elementAt(iGroup);
			Vector tabs2 = group.tabs;  

			// An empty row is dropped and true returned, so the caller's loop rescans from the
			// first row.
			if (tabs2.size() == 0) {
				groups.removeElementAt(iGroup);
				return true;
			}

			Rectangle groupBounds = computeGroupBounds(tabs2);
			// An overlong row with more than one tab pushes its last tab to the front of the row
			// named by its first character plus one, for example from 0 to 1, creating that row at
			// the end if it is missing.
			if (groupBounds.width > tabStripWidth && tabs2.size() > 1) {
				Tab lastTab = (Tab)tabs2.lastElement();
				Tab.setGroup(lastTab, String.valueOf((char)(Tab.getGroup(lastTab).charAt(0) + 1)));
				tabs2.remove(lastTab);

				TabGroup newGroup = findOrCreateGroup(groups, Tab.getGroup(lastTab));
				newGroup.tabs.insertElementAt(lastTab, 0);
				return true;
			}

			if (groups.size() > iGroup + 1) {
				TabGroup nextGroup = (TabGroup)groups.elementAt(iGroup + 1);
				Vector nextTabs = nextGroup.tabs;  

				if(nextTabs.size() == 0)
					continue;

				Tab firstTab = (Tab)nextTabs.firstElement();

				// Pulls the next row's first tab up when it fits, taking this row's first tab's
				// name; the tabSpacing allowance matches the overlap it would get. Row 350, next
				// tab 50, strip 400 and spacing 0 give 400 <= 400, so it moves.
				if (groupBounds.width + firstTab.getPreferredSize().width <= tabStripWidth + tabSpacing) {
					Tab.setGroup(firstTab, Tab.getGroup((Tab)tabs2.firstElement()));
					tabs2.addElement(firstTab);
					nextTabs.removeElementAt(0);
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Sums the preferred widths of all tabs, hidden ones included, less one overlap between each
	 * pair: three tabs of 100 with spacing 5 give 3*95+5=290; the height is that of the tallest
	 * tab.
	 */
	private Rectangle computeGroupBounds(Vector tabs2) {
		int h = 0;
		int w = 0;  
		for (int i = 0; i < tabs2.size(); i++) {
			Tab tab = (Tab)tabs2.elementAt(i);
			Dimension tabSize = tab.getPreferredSize();

			w += tabSize.width - tabSpacing;
			h = Math.max(h, tabSize.height);
		}
		return new Rectangle(w + tabSpacing, h);
	}

	/**
	 * Only top placement yields a nonzero offset, the largest paddings[2] in the row.
	 */
	private int maxStackOffset(Vector tabs2) {
		int stackOffset = 0;
		for (int i = 0; i < tabs2.size(); i++) {
			Tab tab = (Tab)tabs2.elementAt(i); 

			int[] paddings = tab.getStyle().getPaddings();

			if (this.tabPlacement == 1)
				stackOffset = Math.max(paddings[2], stackOffset);
		}
		return stackOffset;
	}

	/**
	 * First finds the widest and tallest visible tab and the largest padding at the index chosen
	 * by placement, then places tabs one after another along the strip's axis; CurrentX holds the
	 * x offset for top and bottom strips and the y offset for side strips.
	 */
	public void layoutScrolling(Container parent, Vector tabs2) {
		int tabHeight = 0;

		int tabWidth = 0;

		int stackOffset = 0;
		for (int i = 0; i < tabs2.size(); i++) {
			Tab tab = (Tab)tabs2.elementAt(i);
			if (!tab.isVisible())
				continue;

			Dimension tabSize = tab.getPreferredSize();

			tabWidth = Math.max(tabWidth, tabSize.width);
			tabHeight = Math.max(tabHeight, tabSize.height);

			int[] paddings = tab.getStyle().getPaddings();

			if (this.tabPlacement == 1)
				stackOffset = Math.max(paddings[2], stackOffset);
			else if (this.tabPlacement == 2)
				stackOffset = Math.max(paddings[0], stackOffset);
			else if (this.tabPlacement == 4)
				stackOffset = Math.max(paddings[1], stackOffset);
			else if (this.tabPlacement == 3) 
				stackOffset = Math.max(paddings[3], stackOffset);
		}
		Rectangle bounds = parent.getBounds();
		int CurrentX = 0;
		Point viewPos = scrollPane.getViewport().getViewPosition();

		if (this.tabPlacement == 1 || this.tabPlacement == 2) {
			overflowPanel.setSize(overflowPanel.getPreferredSize());
			if (this.tabPlacement == 1) {
				// Adding the view position keeps overflowPanel at the far end of the visible area
				// however far the strip is scrolled; the width comes from this pane, not the
				// strip.
				overflowPanel.setLocation(getBounds().width - overflowPanel.getSize().width + viewPos.x, bounds.height - overflowPanel.getSize().height);
			} else {
				overflowPanel.setLocation(getBounds().width - overflowPanel.getSize().width + viewPos.x, 0);
			}

			for (int listIdx = 0; listIdx < tabs2.size(); listIdx++) {


				Tab currTab = (Tab)tabs2.elementAt(listIdx);
				if (!currTab.isVisible())
					continue;

				Dimension tabSize = currTab.getPreferredSize();

				if (this.tabPlacement == 1) { 

					if (currTab == getSelectedTab()) {
						// The selected tab widens by tabPadding on each side; near the start its
						// left edge is clamped to 0 and the width loses the clamped amount: with
						// CurrentX 0 and padding 2, x is 0 and the width is the preferred width
						// plus 2.
						currTab.setBounds(Math.max(CurrentX - tabPadding, 0), bounds.height - tabHeight - tabPadding + stackOffset, tabSize.width + (tabPadding << 1) + (CurrentX - tabPadding - Math.max(CurrentX - tabPadding, 0)), bounds.height);
					} else {
						currTab.setBounds(CurrentX, bounds.height - tabHeight + stackOffset, tabSize.width, bounds.height);
					}

				} else if (this.tabPlacement == 2) { 

					if (currTab == getSelectedTab()) {
						currTab.setBounds(Math.max(CurrentX - tabPadding, 0), -stackOffset, tabSize.width + (tabPadding << 1) + (CurrentX - tabPadding - Math.max(CurrentX - tabPadding, 0)), tabHeight + tabPadding);

					} else {
						currTab.setBounds(CurrentX, -stackOffset, tabSize.width, tabHeight);
					}                     
				} 

				CurrentX += tabSize.width - tabSpacing;
			}

			// Shifts every visible tab by the unused length: with a 500 wide strip, CurrentX 300,
			// spacing 0 and padding 2, each tab moves 198 to the right; nothing moves when no
			// space is left over.
			if (tabAlignment == 2) {
				int currentTabSize = CurrentX + tabSpacing + tabPadding;
				int availableSpace = parent.getBounds().width - currentTabSize;

				for (int listIdx = 0; listIdx < tabs2.size() && availableSpace > 0; listIdx++) {
					Tab currTab = (Tab)tabs2.elementAt(listIdx);
					if (!currTab.isVisible())
						continue;

					currTab.setLocation(currTab.getLocation().x + availableSpace, currTab.getLocation().y);
				}
			}

		} else if (this.tabPlacement == 4 || this.tabPlacement == 3) { 
			overflowPanel.setSize(overflowPanel.getPreferredSize());
			if (this.tabPlacement == 4) {
				// Same pinning as for horizontal strips, along y.
				overflowPanel.setLocation(bounds.width - overflowPanel.getSize().width, getBounds().height-overflowPanel.getSize().height + viewPos.y); 
			} else {
				overflowPanel.setLocation(0, getBounds().height - overflowPanel.getSize().height + viewPos.y); 
			}


			for (int listIdx = 0; listIdx < tabs2.size(); listIdx++) { 
				Tab currTab = (Tab)tabs2.elementAt(listIdx);

				if (!currTab.isVisible())
					continue;

				Dimension tabSize = currTab.getPreferredSize();
				if (this.tabPlacement == 4) { 
					if (currTab == getSelectedTab()) {
						// For placement 4 each tab starts tabWidth, the widest tab's width, in
						// from the strip's right side, shifted by stackOffset, and the selected
						// one starts tabPadding further left.
						currTab.setBounds(bounds.width - tabWidth - tabPadding + stackOffset, Math.max(CurrentX - tabPadding, 0), bounds.width, tabSize.height + (tabPadding << 1) + (CurrentX-tabPadding-Math.max(CurrentX-tabPadding, 0)));
					} else {
						currTab.setBounds(bounds.width - tabWidth + stackOffset, CurrentX, bounds.width, tabSize.height);
					}
				} else if (this.tabPlacement == 3) {
					if (currTab == getSelectedTab()) {
						currTab.setBounds(-stackOffset, Math.max(CurrentX - tabPadding, 0), tabWidth, tabSize.height + (tabPadding<<1)+(CurrentX-tabPadding-Math.max(CurrentX-tabPadding, 0)));
					} else {
						currTab.setBounds(-stackOffset, CurrentX, tabWidth, tabSize.height);
					}

				}
				CurrentX += tabSize.height - tabSpacing;
			}

			if (tabAlignment == 2) {
				int currentTabSize = CurrentX + tabSpacing + tabPadding;
				int availableSpace = parent.getBounds().height - currentTabSize;

				for (int listIdx = 0; listIdx < tabs2.size() && availableSpace > 0; listIdx++) {
					Tab currTab = (Tab)tabs2.elementAt(listIdx);
					if (!currTab.isVisible())
						continue;

					currTab.setLocation(currTab.getLocation().x, currTab.getLocation().y + availableSpace);
				}
			}
		}   
	}

	public Dimension minimumLayoutSize(Container parent) { 
		return preferredLayoutSize(parent);
	}

	/**
	 * Top and bottom strips in multi-row mode take the widest row and the sum of the row heights,
	 * each already including tabPadding; side strips sum visible tab heights less the overlaps,
	 * and throw in multi-row mode.
	 */
	public Dimension preferredLayoutSize(Container parent) {
		Dimension d = new Dimension(100, 100); 
		int prefHeight = 0;
		int prefWidth = 0;

		if (this.tabPlacement == 1 || this.tabPlacement == 2) {

			if (multiRow) {
				int stackHeight = 0;

				for (int i = 0; i < tabs.size(); i++) {
					TabGroup currGroup = (TabGroup)tabs.elementAt(i);
					Dimension groupSize = computeGroupPreferredSize(currGroup.tabs);
					prefWidth = Math.max(prefWidth, groupSize.width);
					stackHeight += groupSize.height;
				}

				return new Dimension(prefWidth, stackHeight);

			} else {
				return computeGroupPreferredSize(tabs);
			}

		} else {


			if (multiRow) {
				throw new IllegalArgumentException("Left/Right placement is not supported with multiRow tab placement at the moment");
			} else {
				for (int listIdx = 0; listIdx < tabs.size(); listIdx++) {
					Tab currTab = (Tab)tabs.elementAt(listIdx);
					if (!currTab.isVisible())
						continue;

					Dimension tabSize = currTab.getPreferredSize();
					prefHeight += tabSize.height - tabSpacing;
					prefWidth = Math.max(prefWidth, tabSize.width);
				}

				// One tabSpacing is added back to the length: tabs 30 and 40 tall with spacing 2
				// give 28+38+2=68.
				d = new Dimension(prefWidth + tabPadding, prefHeight + tabSpacing);
			}
		}

		return d;
	}

	/**
	 * Counts visible tabs only: two tabs 80 and 60 wide with spacing 4 and padding 2, both 20
	 * tall, give 76+56+4=136 by 22.
	 */
	private Dimension computeGroupPreferredSize(Vector tabs2) {   
		int prefHeight = 0;
		int prefWidth = 0;

		for (int listIdx = 0; listIdx < tabs2.size(); listIdx++) {
			Tab CurrTab = (Tab)tabs2.elementAt(listIdx);
			if (!CurrTab.isVisible())
				continue;

			Dimension TabDim = CurrTab.getPreferredSize();
			prefWidth += TabDim.width - tabSpacing;
			prefHeight = Math.max(prefHeight, TabDim.height);
		}

		return new Dimension(prefWidth + tabSpacing, prefHeight + tabPadding);      
	}

	/**
	 * Once the pane becomes displayable, the resize listener's componentShown is called directly,
	 * with a null event, to run its update.
	 */
	public void addNotify() {
		super.addNotify();

		if (resizeListener != null) {
			resizeListener.componentShown(null);
		}
	}

	/**
	 * Accumulates visible tab lengths, with the selected tab counted 8 longer for its padding.
	 * Forward mode returns the tab after the first one that crosses the viewport end, and backward
	 * mode returns the tab before the first one that crosses the viewport start. The button enabled
	 * states are updated along the way.
	 */
	private Tab findNextVisibleTab(boolean forward) {
		getNextButton().setEnabled(true);
		getPrevButton().setEnabled(true);
		Tab tab = null;
		Tab prevTab = null;
		Vector tabList = getVisibleTabs();
		Enumeration e = tabList.elements();
		int cumTabWidth = 0;
		TabMetrics scrollBar;
		Point viewPos = scrollPane.getViewport().getViewPosition();
		int scrollOffset;

		if (isHorizontalPlacement()) {
			scrollBar = scrollPane.getHorizontalScrollBar();
			scrollOffset = viewPos.x;
		} else {
			scrollBar = scrollPane.getVerticalScrollBar();
			scrollOffset = viewPos.y;
		}


		while (e.hasMoreElements()) {        
			prevTab = tab;
			tab = (Tab)e.nextElement();
			Dimension tabSize;
			tabSize = tab.getPreferredSize();

			if (isHorizontalPlacement())
				cumTabWidth += tabSize.width - (tab.equals(getSelectedTab()) ? -8 : tabSpacing);
			else
				cumTabWidth+= tabSize.height - (tab.equals(getSelectedTab()) ? -8 : tabSpacing);

			// Where the visible area ends along the axis: offset 100, viewport 300 and trailing
			// inset 20 give 420.
			int viewportDisplayableSize = scrollOffset + scrollBar.getViewportSize() + scrollBar.getTrailingInset();

			if (forward) { 

				// Going forward, the first tab whose running end passes that point is stepped over
				// and the one after it returned, provided one exists; nextButton is disabled when
				// the returned tab is the last.
				if (cumTabWidth  > viewportDisplayableSize && e.hasMoreElements()) { 
					tab = (Tab)e.nextElement();
					if (!e.hasMoreElements()) {
						getNextButton().setEnabled(false);
					}
					return tab;
				} 

			} else { 
				// scrollOffset - (-8) is scrollOffset + 8, so a tab must reach 8 past the view
				// start; prevButton is disabled when there is no earlier tab or it is the first.
				if (cumTabWidth > scrollOffset - (-8)) { 
					if (prevTab == null || prevTab.equals(tabList.elementAt(0)))
						prevButton.setEnabled(false);
					return prevTab;
				}
			}
		}

		// When no tab crosses the limit, going forward with content longer than the viewport
		// returns the last visible tab; otherwise null, which getNextTab maps to an end tab.
		if (tabList.size() > 0 && forward && scrollBar.getViewportSize() + scrollBar.getTrailingInset() < scrollBar.getContentSize())
			return (Tab)tabList.elementAt(tabList.size() - 1);
		else
			return null; 

	}

	/**
	 * Builds a new vector of visible tabs; in multi-row mode only the selected tab's row is
	 * searched.
	 */
	public Vector getVisibleTabs() {
		Vector tabList = getTabs();
		if (multiRow) {
			TabGroup group = findOrCreateGroup(tabList, Tab.getGroup(getSelectedTab()));
			tabList = group.tabs;
		}

		Enumeration e = tabList.elements();
		Vector visibleTabList = new Vector();
		while (e.hasMoreElements()) {
			Tab tabItem = (Tab)e.nextElement();
			if (tabItem.isVisible()) {
				visibleTabList.addElement(tabItem);
			}
		}
		return visibleTabList;
	}

	/**
	 * A null result becomes the last visible tab going forward and the first going back; with no
	 * visible tabs elementAt throws ArrayIndexOutOfBoundsException.
	 */
	private Tab getNextTab(boolean forward) {
		Tab tab = findNextVisibleTab(forward);

		if (tab == null)
			return (Tab)(forward ? getVisibleTabs().elementAt(getVisibleTabs().size() - 1) : getVisibleTabs().elementAt(0));
		else {
			// Reaching the last visible tab going forward disables nextButton here as well.
			if (forward && tab.equals(getVisibleTabs().elementAt(getVisibleTabs().size() - 1)))
				nextButton.setEnabled(false);
			return tab;
		} 
	}

	public void setMultiRow(boolean multiRow) {
		this.multiRow = multiRow;
	}

	private boolean isGrouped() {
		return XalTokens.TAB_DISPLAY_POLICY_GROUPED.equals(displayPolicy);
	}

	private boolean isStacked() {
		return XalTokens.TAB_DISPLAY_POLICY_STACKED.equals(displayPolicy);
	}

	/**
	 * Grouped and stacked policies turn multi-row on; any other value, null included, turns it
	 * off. Only stacked also rebalances rows in layoutStacked.
	 */
	public void setDisplayPolicy(String displayPolicy) {
		this.displayPolicy = displayPolicy;
		setMultiRow(isGrouped() || isStacked());
	}

}
