package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.CardLayout;
import java.awt.Component;

/**
 * A single tab wrapping a single component.
 */
public class TabPanel extends ToggleButton {
	/**
	 * Creates a tab for the given client context.
	 */
	public TabPanel(ClientContext context) {
		super(context);
		// The tab takes no key events of its own, so it stops listening to itself.
		removeKeyListener(this);
	}

	/**
	 * The container is told to reveal its selected tab before the superclass applies the new
	 * state.
	 */
	void applySelected(boolean takeFocus, boolean selected) {
		if (getTabContainer() != null) {
			TabPane.revealSelectedOf(getTabContainer());
		}
		super.applySelected(takeFocus, selected);
		// Focus is requested only when the tab becomes selected and the caller asked for focus.
		if (selected && takeFocus) {
			requestFocus();
		}
	}

	/**
	 * Determines if this tab is the selected tab of its container.
	 * @return 1 if this tab is selected, -99 otherwise.
	 */
	public int getTabIndex() {
		TabPane container = getTabContainer();
		if (container != null && container.getSelectedTab() == this) {
			return 1;
		} else {
			return -99;
		}
	}

	/**
	 * Returns the component wrapped by this tab.
	 * @return the component wrapped by this tab.
	 */
	public Component getComponent3() {
		return component;
	}

	/**
	 * Sets the component wrapped by this tab.
	 * @param component The component.
	 */
	public void setComponent(Component component) {
		// Unnamed components get a generated name, used as their card key; the lock keeps the
		// shared counter from handing out one value twice.
		if (component != null && component.getName() == null) {
			synchronized (this) {
				component.setName(String.valueOf(nextId++));
			}
		}
		TabPane container = getTabContainer();
		if (container != null) {
			if (this.component != null) {
				// The previous component leaves the card panel before the new one is added.
				TabPane.cardPanelOf(container).remove(this.component);
			}

			if (component != null) {
				if (!TabPane.cardPanelOf(container).isAncestorOf(component)) {
					TabPane.cardPanelOf(container).add(component, component.getName());
				}
				// The new card is shown at once only when this tab is the selected one.
				if (container.getSelectedTab() == this) {
					((CardLayout) TabPane.cardPanelOf(container).getLayout()).show(TabPane.cardPanelOf(container), component.getName());
				}
			}
			TabPane.cardPanelOf(container).requestRefresh();
			TabPane.cardPanelOf(container).repaint();
		}
		// Without a container the component is only stored, not added to any card panel.
		this.component = component;
	}

	private void setPlacementProperty(int oldPlacement, int newPlacement) {
		notifyPropertyChange("tabPlacement", new Integer(oldPlacement), new Integer(newPlacement));
	}

	/**
	 * Shows or hides this tab. Hiding the selected tab makes the container
	 * select another one.
	 * @param visible True to show tab.
	 */
	public void setVisible(boolean visible) {
		// Repeating the current visibility changes nothing and does not trigger a new selection.
		if (visible == isVisible()) {
			return;
		}
		super.setVisible(visible);
		if (!visible && getTabContainer() != null && this == getTabContainer().getSelectedTab()) {
			TabPane.selectFirstVisibleOf(getTabContainer());
		}
	}

	/**
	 * Walks up the parent chain; returns null when the tab is in no TabPane.
	 */
	private TabPane getTabContainer() {
		Component parent = getParent();
		while (parent != null) {
			if (parent instanceof TabPane) {
				return (TabPane) parent;
			}
			parent = parent.getParent();
		}
		return null;
	}

	static void applyPlacement(TabPanel tab, int oldPlacement, int newPlacement) {
		tab.setPlacementProperty(oldPlacement, newPlacement);
	}

	private Component component = null;
	private static int nextId = 0;
}
