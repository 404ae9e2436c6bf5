package com.obnonor.client.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * This layout works like AWT FlowLayout but can flow vertically. START, CENTER and END align
 * components along the flow axis.
 */
public class NFlowLayout implements LayoutManager, NConstrainableLayout {

    // Alignment and orientation values
    public static final int START = 0, CENTER = 1, END = 2;
    public static final int VERTICAL = 1, HORIZONTAL = 2;
    private int _alignment = START, _orientation = HORIZONTAL;

    /**
     * This value indicates the horizontal gap between components.
     */
    private int _hGap;

    /**
     * This value indicates the vertical gap between components.
     */
    private int _vGap;

    /**
     * The container that is being laid out.
     */
    private Container _target;

    /**
     * Constructs a new flow layout manager with a default
     * start alignment and 5 pixel horizontal and vertical gaps.
     */
    public NFlowLayout() {
        this(START, 5, 5);
    }

    /**
     * Constructs a new flow layout manager with the specified
     * alignment and a default 5 pixel horizontal and vertical gap.
     *
     * @param align the alignment for the layout
     */
    public NFlowLayout(int align) {
        this(align, 5, 5);
    }

    /**
     * Sets the parent container.
     *
     * @param container the parent container
     */
    public void setContainer(Container container) {
        // This must be set before any setter is called so that revalidate has a container to
        // refresh.
        _target = container;
    }

    /**
     * Constructs a new flow layout manager with the specified
     * alignment and horizontal and vertical gaps.
     *
     * @param align the alignment for the layout
     * @param hgap  the amount of horizontal space between components
     * @param vgap  the amount of vertical space between components
     */
    public NFlowLayout(int align, int hgap, int vgap) {
        _hGap = hgap;
        _vGap = vgap;
        _alignment = align;
    }

    /**
     * Get the alignment.
     *
     * @return the alignement of this layout manager
     */
    public int getAlignment() {
        return _alignment;
    }

    /**
     * Set the alignment.
     *
     * @param align the desired alignment
     */
    public void setAlignment(int align) {
        _alignment = align;
        NBorderLayout.revalidate(_target);
    }

    /*
     * Returns the horizontal gap of this layout manager in pixels.
     */
    public int getHgap() {
        return _hGap;
    }

    public void setOrientation(int orientation) {
        _orientation = orientation;
        NBorderLayout.revalidate(_target);
    }

    public int getOrientation() {
        return _orientation;
    }

    /**
     * Sets the horizontal gap of this layout manager in pixels.
     *
     * @param hgap the horizontal gap in pixels
     */
    public void setHgap(int hgap) {
        _hGap = hgap;
        NBorderLayout.revalidate(_target);
    }

    /*
     * Returns the vertical gap of this layout manager in pixels.
     */
    public int getVgap() {
        return _vGap;
    }

    /**
     * Sets the vertical gap of this layout manager in pixels.
     *
     * @param vgap the vertical gap in pixels
     */
    public void setVgap(int vgap) {
        _vGap = vgap;
        NBorderLayout.revalidate(_target);
    }

    /*
     * Does not apply to this type of layout.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    /*
     * Does not apply to this type of layout.
     */
    public void removeLayoutComponent(Component comp) {
    }

    /**
     * Gets the preferred dimensions for this target given the components
     * it contains.
     *
     * @param target the target container to be laid out
     * @param d      the dimensions of container, using Component dimensions
     *               as an initial estimate so we can figure out how many rows/columns we need.
     */
    public Dimension preferredLayoutSize(Container target, Dimension d) {

        // Only a usable constraint (positive width or height) switches to a wrapping size
        // calculation. Otherwise the single-line preferred size is used.
        if ((d != null) && (d.width > 0 || d.height > 0)) {
            return calculateSize(target, d);

        } else {

            return preferredLayoutSize(target);
        }
    }


    /**
     * Gets the preferred dimensions for this target given the components
     * it contains.
     *
     * @param target the target container to be laid out
     */
    public Dimension preferredLayoutSize(Container target) {
        // Preferred size lays all visible components out in one line with no wrapping, plus the
        // insets and a gap on each outer side. Three 20-wide components with hGap 5 give a width
        // of 20*3 + 5*2 + 5*2 = 80 before insets.
        synchronized (target.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = target.getComponentCount();
            boolean firstVisibleComponent = true;

            for (int i = 0; i < nmembers; i++) {
                Component m = NPanel.getVisibleComponent(target, i);

                if (null != m) {
                    Dimension d = m.getPreferredSize();
                    if (_orientation == NFlowLayout.HORIZONTAL) {
                        dim.height = Math.max(dim.height, d.height);
                        if (firstVisibleComponent) {
                            firstVisibleComponent = false;
                        } else {
                            dim.width += _hGap;
                        }
                        dim.width += d.width;
                    } else if (_orientation == NFlowLayout.VERTICAL) {
                        dim.width = Math.max(dim.width, d.width);
                        if (firstVisibleComponent) {
                            firstVisibleComponent = false;
                        } else {
                            dim.height += _vGap;
                        }
                        dim.height += d.height;
                    }
                }
            }


            Insets insets = target.getInsets();
            dim.width += insets.left + insets.right + _hGap * 2;
            dim.height += insets.top + insets.bottom + _vGap * 2;

            return dim;
        }
    }

    /**
     * Gets the minimum dimensions for this target given the components
     * it contains.
     *
     * @param target the target container to be laid out
     */
    public Dimension minimumLayoutSize(Container target) {
        synchronized (target.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = target.getComponentCount();


            for (int i = 0; i < nmembers; i++) {
                Component m = NPanel.getVisibleComponent(target, i);
                if (null != m) {
                    Dimension d = m.getMinimumSize();
                    if (_orientation == HORIZONTAL) {
                        dim.height = Math.max(dim.height, d.height);
                        // This tests the child index, not the first visible component, so a gap is
                        // added even when only earlier components are hidden. The result differs
                        // from preferredLayoutSize in that case.
                        if (i > 0) {
                            dim.width += _hGap;
                        }
                        dim.width += d.width;
                    } else if (_orientation == VERTICAL) {
                        dim.width = Math.max(dim.width, d.width);
                        if (i > 0) {
                            dim.height += _vGap;
                        }
                        dim.height += d.height;
                    }
                }
            }
            Insets insets = target.getInsets();
            dim.width += insets.left + insets.right + _hGap * 2;
            dim.height += insets.top + insets.bottom + _vGap * 2;
            return dim;
        }
    }

    /*
     * Aligns the elements in the specified row according to the alignment, if there is any slack.
     * @param target the component which needs to be moved
     * @param x the x coordinate
     * @param y the y coordinate
     * @param width the width dimensions
     * @param height the height dimensions
     * @param rowStart the beginning of the row
     * @param rowEnd the the ending of the row
     */
    private void moveComponents(Container target, int x, int y, int width, int height, int rowStart, int rowEnd) {
        synchronized (target.getTreeLock()) {
            if (_orientation == HORIZONTAL) {
                switch (_alignment) {
                    case START:
                        break;
                    case CENTER:
                        // width is the row's leftover space. CENTER shifts by half of it and END
                        // by all of it. A negative width, from a component wider than the area,
                        // shifts the row backwards.
                        x += width / 2;
                        break;
                    case END:
                        x += width;
                        break;
                }
                for (int i = rowStart; i < rowEnd; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Rectangle bounds = m.getBounds();
                        // Each component is centred across the row. The integer division rounds
                        // toward zero.
                        m.setLocation(x, y + (height - bounds.height) / 2);
                        x += bounds.width + _hGap;
                    }
                }
            } else if (_orientation == VERTICAL) {
                switch (_alignment) {
                    case START:
                        break;
                    case CENTER:
                        y += height / 2;
                        break;
                    case END:
                        y += height;
                        break;
                }
                for (int i = rowStart; i < rowEnd; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Rectangle bounds = m.getBounds();
                        m.setLocation(x + (width - bounds.width) / 2, y);
                        y += bounds.height + _vGap;
                    }
                }
            }
        }
    }

    /**
     * Lays out the container in the specified panel.
     *
     * @param target the component which needs to be laid out
     */
    public void layoutContainer(Container target) {
        Rectangle bounds = target.getBounds();

        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            int nmembers = target.getComponentCount();

            if (_orientation == HORIZONTAL) {
                // maxwidth is the room left after the insets and one outer gap on each side.
                int maxwidth = bounds.width - (insets.left + insets.right + _hGap * 2);
                int x = 0, y = (insets.top) + _vGap;
                int rowh = 0, start = 0;
                for (int i = 0; i < nmembers; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Dimension d = m.getPreferredSize();
                        m.setSize(d.width, d.height);

                        // A component that starts a row is always placed, even when it is wider
                        // than maxwidth, so every row holds at least one component.
                        if ((x == 0) || ((x + d.width) <= maxwidth)) {
                            if (x > 0) {
                                x += _hGap;
                            }
                            x += d.width;
                            rowh = Math.max(rowh, d.height);
                        } else {
                            // The finished row covers indexes start to i-1. Its slack is maxwidth
                            // - x.
                            moveComponents(target, insets.left + _hGap, y, maxwidth - x, rowh, start, i);
                            x = d.width;
                            y += _vGap + rowh;
                            rowh = d.height;
                            start = i;
                        }
                    }
                }
                // This places the last row, which the loop never flushes. It still runs when the
                // container has no visible components.
                moveComponents(target, insets.left + _hGap, y, maxwidth - x, rowh, start, nmembers);
            } else if (_orientation == VERTICAL) {
                int maxheight = bounds.height - (insets.top + insets.bottom + _vGap * 2);
                int x = insets.left + _hGap, y = 0;
                int roww = 0, start = 0;
                for (int i = 0; i < nmembers; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Dimension d = m.getPreferredSize();
                        m.setSize(d.width, d.height);

                        if ((y == 0) || ((y + d.height) <= maxheight)) {
                            if (y > 0) {
                                y += _vGap;
                            }
                            y += d.height;
                            roww = Math.max(roww, d.width);
                        } else {
                            // This mirrors the horizontal case: the finished column is placed with
                            // its slack maxheight - y.
                            moveComponents(target, x, insets.top + _vGap, roww, maxheight - y, start, i);
                            y = d.height;
                            x += _hGap + roww;
                            roww = d.width;
                            start = i;
                        }
                    }
                }
                moveComponents(target, x, insets.top + _vGap, roww, maxheight - y, start, nmembers);
            }
        }
    }

    /**
     * Gets the preferred dimensions for this target given the components
     * it contains and the constraints from the container.
     *
     * @param target      the target container to be laid out
     * @param constraints the dimensions of container, using Component dimensions
     *                    as an initial estimate so we can figure out how many rows/columns we need.
     */
    public Dimension calculateSize(Container target, Dimension constraints) {
        // An axis with no positive constraint is treated as unbounded, so the layout never wraps
        // along it.
        final int MAX = Integer.MAX_VALUE;

        Rectangle bounds = new Rectangle(0, 0, MAX, MAX);
        if (constraints.width > 0) {
            bounds.width = constraints.width;
        }
        if (constraints.height > 0) {
            bounds.height = constraints.height;
        }

        synchronized (target.getTreeLock()) {
            Insets insets = target.getInsets();
            Dimension returnValue = new Dimension(insets.left + insets.right, insets.top + insets.bottom);

            int nmembers = target.getComponentCount();


            if (_orientation == HORIZONTAL) {
                int maxwidth = bounds.width - (insets.left + insets.right + _hGap * 2);
                int x = 0, y = (insets.top) + _vGap;
                int rowh = 0;
                for (int i = 0; i < nmembers; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Dimension d = m.getPreferredSize();

                        if ((x == 0) || ((x + d.width) <= maxwidth)) {
                            if (x > 0) {
                                x += _hGap;
                            }
                            x += d.width;
                            rowh = Math.max(rowh, d.height);
                            // Size is tracked as a running maximum, so the widest row and the
                            // bottom of the last row set the result.
                            returnValue.width = Math.max(returnValue.width, x + insets.left + insets.right + _hGap * 2);
                            returnValue.height = Math.max(returnValue.height, y + rowh + insets.bottom + _vGap);
                        } else {
                            x = d.width;
                            y += _vGap + rowh;
                            rowh = d.height;
                            returnValue.width = Math.max(returnValue.width, x + insets.left + insets.right + _hGap * 2);
                            returnValue.height = Math.max(returnValue.height, y + rowh + insets.bottom + _vGap);
                        }
                    }
                }
            } else if (_orientation == VERTICAL) {
                int maxheight = bounds.height - (insets.top + insets.bottom + _vGap * 2);
                int x = insets.left + _hGap, y = 0;
                int roww = 0;
                for (int i = 0; i < nmembers; i++) {
                    Component m = NPanel.getVisibleComponent(target, i);
                    if (null != m) {
                        Dimension d = m.getPreferredSize();
                        if ((y == 0) || ((y + d.height) <= maxheight)) {
                            if (y > 0) {
                                y += _vGap;
                            }
                            y += d.height;
                            roww = Math.max(roww, d.width);
                            // This adds insets.top again on top of y, unlike the horizontal
                            // branch, which starts y at insets.top.
                            returnValue.height = Math.max(returnValue.height, y + insets.top + insets.bottom + _vGap * 2);
                            returnValue.width = Math.max(returnValue.width, x + roww + insets.right + _hGap);
                        } else {
                            y = d.height;
                            x += _hGap + roww;
                            roww = d.width;
                            returnValue.height = Math.max(returnValue.height, y + insets.top + insets.bottom + _vGap * 2);
                            returnValue.width = Math.max(returnValue.width, x + roww + insets.right + _hGap);
                        }
                    }
                }
            }
            return returnValue;

        }
    }

}
