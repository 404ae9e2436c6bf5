/*
 * Paints the panel under an NTabbedPane so that it looks joined to the selected tab. It borrows
 * that tab's border and then paints over the stretch of its own border that touches the tab. The
 * tab's bounds are first moved into this panel's coordinates by taking off the viewport's scroll
 * position and adding the viewport's offset plus the left scroll button's size when that button is
 * visible. The placement value, 1 to 4, picks which edge gets the opening.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;

/**
 * NPanel that paints the border "glue" joining it to the selected tab.
 */
class NTabbedPaneClosure extends NPanel
{
    private static final long serialVersionUID = -6299577231298979926L;

    private final NTabbedPane tabbedPane;

    NTabbedPaneClosure(NTabbedPane tabbedPane, ApplicationContext appContext)
    {
        super(appContext);
        this.tabbedPane = tabbedPane;
    }

    public void paintBorder(Graphics g)
    {
        super.paintBorder(g);

        Container parent = getParent();
        if (parent == null)
            return;

        // The parent is assumed to be an NTabbedPane; any other parent would throw
        // ClassCastException.
        NTabbedPane tabs = (NTabbedPane) parent;
        if (tabs.getSelectedTab() == null)
            return;

        // position of the selected tab, adjusted for scrolling and the visible scroll button
        Rectangle rcTabRelative = tabs.getSelectedTab().getBounds();
        // Tab bounds are in the scrolled view's space, so a tab at x=300 with the view scrolled to
        // 200 ends up at x=100 before the offsets are added.
        rcTabRelative.x -= tabs._scrollPane.getViewport().getViewPosition().x;
        rcTabRelative.y -= tabs._scrollPane.getViewport().getViewPosition().y;
        rcTabRelative.x += tabs._scrollPane.getViewport().getBounds().x
                + (tabbedPane._scrollLeftButton.isVisible() ? tabbedPane._scrollLeftButton.getWidth() : 0);
        rcTabRelative.y += tabs._scrollPane.getViewport().getBounds().y
                + (tabbedPane._scrollLeftButton.isVisible() ? tabbedPane._scrollLeftButton.getHeight() : 0);

        Rectangle bounds = getBounds();

        // border widths are ordered top, right, bottom, left
        int[] widths = getBorder().getWidths();
        // These widths come from the selected tab, through the getBorder override below.
        int nWeft = widths[3];
        int nWeftRight = widths[1];
        int nWeftTop = widths[0];
        int nWeftBottom = widths[2];

        g.setColor(getBackground());

        // Placement 1 copies the top border's left corner piece over the tab's left edge, then
        // fills the rest with background; a tab at x=100, width 80, with 2-pixel borders gets a
        // fill from x=102 that is 76 wide.
        if (tabs._tabPlacement == 1)
        {
            g.copyArea(0, nWeftTop, nWeft, nWeftTop, rcTabRelative.x,
                    -nWeftTop);
            g.fillRect(rcTabRelative.x + nWeft, 0, rcTabRelative.width
                    - nWeftRight - nWeft, nWeftTop);
        }
        else if (tabs._tabPlacement == 2)
        {
            g.copyArea(0, nWeftBottom, nWeft, nWeftBottom,
                    rcTabRelative.x, bounds.height - nWeftBottom
                    - nWeftBottom);
            g.fillRect(rcTabRelative.x + nWeft, bounds.height
                    - nWeftBottom, rcTabRelative.width - nWeftRight
                    - nWeft, nWeftBottom);
        }
        else if (tabs._tabPlacement == 3)
        {
            g.copyArea(bounds.width - nWeftRight - nWeftRight, 0,
                    nWeftRight, nWeftTop, nWeftRight, rcTabRelative.y);
            g.fillRect(bounds.width - nWeftRight,
                    rcTabRelative.y + nWeftTop, nWeftRight,
                    rcTabRelative.height - nWeftTop - nWeftBottom);
        }
        else if (tabs._tabPlacement == 4)
        {
            g.copyArea(nWeft, 0, nWeft, nWeftTop, -nWeft,
                    rcTabRelative.y);
            g.fillRect(0, rcTabRelative.y + nWeftTop, nWeft,
                    rcTabRelative.height - nWeftTop - nWeftBottom);
        }
    }

    /**
     * With a tab selected, the tab's widths, colors and styles are copied onto the border that
     * super returns; with no tab, the panel's own border is returned as it is.
     */
    public NBorder getBorder()
    {
        NPanel selectedTab = getSelectedTab();
        NBorder nBorder = super.getBorder();

        if (selectedTab == null)
        {
            return super.getBorder();
        }
        NBorder nSelectedTabBorder = selectedTab.getBorder();
        nBorder.setWidths(nSelectedTabBorder.getWidths());
        nBorder.setColors(nSelectedTabBorder.getColors());
        nBorder.setStyles(nSelectedTabBorder.getStyles());

        return nBorder;
    }

    /**
     * Returns null while the panel has no parent.
     */
    protected NTabbedPane.NTab getSelectedTab()
    {
        if (getParent() == null)
            return null;

        return ((NTabbedPane) getParent()).getSelectedTab();
    }

}
