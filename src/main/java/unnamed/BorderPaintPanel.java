/*
 * Paints this panel, then paints background over its border where the selected tab of the parent
 * TabPane touches it. The tab's bounds are moved into this panel's coordinates. getBoxModel copies
 * the selected tab's border widths, margins and offsets into this panel's model, so the strip that
 * gets erased matches the tab's border.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 *	paints background over border of selected tab
 */

class BorderPaintPanel extends TextEditor {

	private final TabPane owner;

	BorderPaintPanel(TabPane owner, ClientContext clientContext) {
		super(clientContext);
		this.owner = owner;
	}

	public void paintStyle(Graphics g) {
		super.paintStyle(g);

		Container parent = getParent();
		if (parent == null)
			return;

		// The parent must be a TabPane, and getLayoutHost makes the same cast.
		TabPane pane = (TabPane) parent;

		if (pane.getSelectedTab() == null)
			return;

		Rectangle selectedTab = pane.getSelectedTab().getBounds();
		// This moves the tab out of the scrolled viewport into this panel. For example, a tab at x
		// 100, scrolled by 30, in a viewport at x 5 ends up at x 75.
		selectedTab.x -= TabPane.scrollPaneOf(pane).getViewport().getViewPosition().x;
		selectedTab.y -= TabPane.scrollPaneOf(pane).getViewport().getViewPosition().y;

		selectedTab.x += TabPane.scrollPaneOf(pane).getViewport().getBounds().x;
		selectedTab.y += TabPane.scrollPaneOf(pane).getViewport().getBounds().y;

		Rectangle bounds = getBounds();

		// Border widths come in the order top, right, bottom, left.
		int w[] = getBoxModel().getBorderWidths();
		int left = w[3];
		int right = w[1];
		int top = w[0];
		int bottom = w[2];

		g.setColor(getBackground());
		// Placement 1 erases along the top edge, 2 along the bottom, 3 along the right and 4 along
		// the left. copyArea moves a border corner to the tab's edge, then fillRect covers the
		// span between the tab's side borders. With 2-pixel borders and a tab at x 75 and width
		// 80, placement 1 fills x 77 to 152 in rows 0 to 1.
		if (TabPane.placementOf(pane) == 1) {
			g.copyArea(0, top, left, top, selectedTab.x, -top);
			g.fillRect(selectedTab.x + left, 0, selectedTab.width - right - left, top);
		} else if (TabPane.placementOf(pane) == 2) {
			g.copyArea(0, bottom, left, bottom, selectedTab.x, bounds.height - bottom - bottom);
			g.fillRect(selectedTab.x + left, bounds.height - bottom, selectedTab.width - right - left, bottom);
		} else if (TabPane.placementOf(pane) == 3) {
			g.copyArea(bounds.width - right - right, 0, right, top, right, selectedTab.y);
			g.fillRect(bounds.width - right, selectedTab.y + top, right, selectedTab.height - top - bottom);
		} else if (TabPane.placementOf(pane) == 4) {
			g.copyArea(left, 0, left, top, -left, selectedTab.y);
			g.fillRect(0, selectedTab.y + top, left, selectedTab.height - top - bottom);
		}
	}

	public AttributeDefaults getBoxModel() {
		TabPanel layoutHost = getLayoutHost();
		AttributeDefaults superboxModel =  super.getBoxModel();
		// With no parent or no selected tab, the superclass model is used unchanged.
		if (layoutHost == null)	return super.getBoxModel();
		AttributeDefaults boxModel = layoutHost.getBoxModel();
		superboxModel.setBorderWidths(boxModel.getBorderWidths());
		superboxModel.setMargins(boxModel.getMargins());
		superboxModel.setOffsets(boxModel.getOffsets());
		return superboxModel;
	}

	protected TabPanel getLayoutHost() {
		return getParent() == null ? null : ((TabPane)getParent()).getSelectedTab();
	}
}
