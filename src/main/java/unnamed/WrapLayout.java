/*
 * Lays out a container's visible children in rows that wrap when the width runs out, or in columns
 * that wrap when the height runs out, depending on orientation. layoutContainer sizes each child
 * to its preferred size, groups the children greedily and hands each group to layoutRow, which
 * uses the leftover space for alignment. wrappedSize repeats the same grouping without moving
 * anything, to report the size a given bound would need. computeSize chooses between that and the
 * unwrapped preferredLayoutSize. Setters revalidate the container given to setContainer.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NPanel;

/**
 * A layout that wraps its components into rows or columns.
 */
public class WrapLayout implements LayoutManager, LayoutSizer {
    /**
     * Compared with FlowLayout.CENTER and RIGHT in layoutRow; LEFT and any other value start at
     * the first edge.
     */
    private int alignment = FlowLayout.LEFT;
    // 2 lays components out in rows, 1 in columns
    private int orientation = 2;
    /**
     * Gaps serve both between neighbours and as an outer margin on each side, so every size
     * calculation adds them twice around the content.
     */
    private int hgap;
    private int vgap;
    /**
     * Only the setters read this, to revalidate after a change; it stays null until setContainer
     * is called.
     */
    private Container container;

    public WrapLayout() {
        this(FlowLayout.LEFT, 5, 5);
    }

    public WrapLayout(int alignment) {
        this(alignment, 5, 5);
    }

    public void setContainer(Container container) {
        this.container = container;
    }

    public WrapLayout(int alignment, int hgap, int vgap) {
        this.hgap = hgap;
        this.vgap = vgap;
        this.alignment = alignment;
    }

    /**
     * Lets this be changed dynamically
     * @param alignment The WrapLayout alignment, must be either FlowLayout.LEFT,
     * FlowLayout.CENTER or FlowLayout.RIGHT.
     */
    public void setAlignment(int alignment) {
        // Revalidating makes the new setting take effect on the next layout pass; the other
        // setters do the same.
        this.alignment = alignment;
        NBorderLayout.revalidate(container);
    }

    /**
     * Set the orientation.
     * @param orientation 2 for rows, 1 for columns
     */
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        NBorderLayout.revalidate(container);
    }

    public void setHgap(int hgap) {
        this.hgap = hgap;
        NBorderLayout.revalidate(container);
    }

    public void setVgap(int vgap) {
        this.vgap = vgap;
        NBorderLayout.revalidate(container);
    }

    /**
     * Nothing is recorded per component: the layout reads the container's children directly on
     * every pass.
     */
    public void addLayoutComponent(String s, Component component) {}

    public void removeLayoutComponent(Component component) {}

    public Dimension computeSize(Container container, Dimension boundhint) {
        // A null hint, or one with no positive side, gives the single-line preferred size.
        // Otherwise wrappedSize uses each positive side as a limit, so (300, 0) wraps at width 300
        // with no height limit.
        return (null == boundhint || 0 >= boundhint.width && 0 >= boundhint.height) ? preferredLayoutSize(container) : wrappedSize(container, boundhint);
    }

    /**
     * Puts every visible child in one unwrapped line. In rows, width is the sum of widths plus a
     * gap between neighbours, and height is the tallest child. Example with hgap 5 and no insets:
     * widths 40 and 60 give 40 + 5 + 60 = 105, plus two outer gaps for 115.
     */
    public Dimension preferredLayoutSize(Container container) {
        boolean first = true;

        synchronized (container.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = container.getComponentCount();
            
            for (int i = 0; i < nmembers; ++i) {
                // A null result is skipped and adds no gap; the first flag puts gaps only between
                // visible children.
                Component m = NPanel.getVisibleComponent(container, i);

                if (null != m) {
                    Dimension d = m.getPreferredSize();

                    if (orientation == 2) {
                        dim.height = Math.max(dim.height, d.height);

                        if (first) {
                            first = false;
                        } else {
                            dim.width += hgap;
                        }

                        dim.width += d.width;
                        
                    } else if (orientation == 1) {
                        dim.width = Math.max(dim.width, d.width);

                        if (first) {
                            first = false;
                        } else {
                            dim.height += vgap;
                        }

                        dim.height += d.height;
                    }
                }
            }
            
            Insets insets = container.getInsets();
            dim.width += insets.left + insets.right + hgap * 2;
            dim.height += insets.top + insets.bottom + vgap * 2;
            return dim;
        }
    }

    /**
     * Mirrors preferredLayoutSize with minimum sizes, but adds the gap before each visible child
     * whose container index is above 0.
     */
    public Dimension minimumLayoutSize(Container container) {
        synchronized (container.getTreeLock()) {
            Dimension dim = new Dimension(0, 0);
            int nmembers = container.getComponentCount();
            
            for (int i = 0; i < nmembers; ++i) {
                Component m = NPanel.getVisibleComponent(container, i);

                if (null != m) {
                    Dimension d = m.getMinimumSize();

                    if (orientation == 2) {
                        dim.height = Math.max(dim.height, d.height);

                        if(0 < i) {
                            dim.width += hgap;
                        }

                        dim.width += d.width;
                        
                    } else if (orientation == 1) {
                        dim.width = Math.max(dim.width, d.width);

                        if (0 < i) {
                            dim.height += vgap;
                        }

                        dim.height += d.height;
                    }
                }
            }
            
            Insets insets = container.getInsets();
            dim.width += insets.left + insets.right + hgap * 2;
            dim.height += insets.top + insets.bottom + vgap * 2;
            return dim;
        }
    }

    /**
     * Places children startIndex up to endIndex - 1 along one line from (x, y). In row mode wid is
     * the spare width and ht the line height; in column mode wid is the column width and ht the
     * spare height.
     */
    private void layoutRow(Container container, int x, int y, int wid, int ht, int startIndex, int endIndex) {
        synchronized (container.getTreeLock()) {
            if (orientation == 2) {
                switch (alignment) {
                case FlowLayout.CENTER:
                    // CENTER shifts the line by half the spare space and RIGHT by all of it, so 40
                    // spare pixels move a centred row 20 to the right.
                    x += wid / 2;
                    break;
                case FlowLayout.RIGHT:
                    x += wid;
                    /* fall through */
                case FlowLayout.LEFT:
                default:
                }

                for (int i = startIndex; i < endIndex; i++) {
                    Component m = NPanel.getVisibleComponent(container, i);

                    if (null != m) {
                        Rectangle bounds = m.getBounds();
                        // Each child is centred within the line height: ht 30 and a 20-high child
                        // give an offset of 5. Sizes come from getBounds, so layoutContainer must
                        // size the children first.
                        m.setLocation(x, y + (ht - bounds.height) / 2);
                        x += bounds.width + hgap;
                    }
                }
                
            } else if (orientation == 1) {
                switch (alignment) {
                case FlowLayout.CENTER:
                    y += ht / 2;
                    break;
                case FlowLayout.RIGHT:
                    y += ht;
                    /* fall through */
                case FlowLayout.LEFT:
                default:
                }

                for (int i = startIndex; i < endIndex; i++) {
                    Component m = NPanel.getVisibleComponent(container, i);

                    if (null != m) {
                        Rectangle bounds = m.getBounds();
                        // In columns each child is centred across the column width, and the next
                        // one starts below it plus vgap.
                        m.setLocation(x + (wid - bounds.width) / 2, y);
                        y += bounds.height + vgap;
                    }
                }
            }
        }
    }

    public void layoutContainer(Container container) {
        Rectangle bounds = container.getBounds();

        synchronized (container.getTreeLock()) {
            Insets insets = container.getInsets();
            int nmembers = container.getComponentCount();

            if (orientation == 2) {
                // Width available for a row once the insets and both outer gaps are taken off.
                int maxwidth = bounds.width - (insets.left + insets.right + hgap * 2);
                int rowWidth = 0;
                int xpos = insets.left + hgap;
                int ypos = insets.top + vgap;
                int rowht = 0;
                int startIndex = 0;

                for (int i = 0; i < nmembers; ++i) {
                    Component m = NPanel.getVisibleComponent(container, i);

                    if (null != m) {
                        Dimension d = m.getPreferredSize();
                        // Sizing here matters because layoutRow reads each child's bounds when
                        // placing it.
                        m.setSize(d.width, d.height);

                        // A row breaks only when it already holds something, so a child wider than
                        // maxwidth still gets a row of its own. Example with maxwidth 100 and hgap
                        // 5: widths 40 and 50 test 90 and fill the row to 95. A 30 then tests 125,
                        // so the first row is laid out with 5 spare and a new row starts at 30.
                        if (0 != rowWidth && rowWidth + d.width > maxwidth) {
                            layoutRow(container, xpos, ypos, maxwidth - rowWidth, rowht, startIndex, i);
                            rowWidth = d.width;
                            // The next row starts below the finished row's tallest child plus
                            // vgap.
                            ypos += (vgap + rowht);
                            rowht = d.height;
                            startIndex = i;
                        } else {
                            if (0 < rowWidth) {
                                rowWidth += hgap;
                            }

                            rowWidth += d.width;
                            rowht = Math.max(rowht, d.height);
                        }
                    }
                }

                // Lays out the last, unfinished row; passing nmembers as the end also covers
                // trailing invisible children, which layoutRow skips.
                layoutRow(container, xpos, ypos, maxwidth - rowWidth, rowht, startIndex, nmembers);
                
            } else if (orientation == 1) {
                // Column mode mirrors the row logic with height as the wrapping limit; rowHeight
                // holds the filled height of the current column.
                int maxheight = bounds.height - (insets.top + insets.bottom + vgap * 2);
                int rowHeight = 0;
                int xpos = insets.left + hgap;
                int ypos = insets.top + vgap;
                int colwid = 0;
                int startIndex = 0;

                for (int i = 0; i < nmembers; ++i) {
                    Component m = NPanel.getVisibleComponent(container, i);

                    if (null != m) {
                        Dimension d = m.getPreferredSize();
                        m.setSize(d.width, d.height);

                        if (0 != rowHeight && rowHeight + d.height > maxheight) {
                            // The spare height goes in as ht so alignment shifts the column
                            // vertically; xpos then moves past the widest child plus hgap.
                            layoutRow(container, xpos, ypos, colwid, maxheight - rowHeight, startIndex, i);
                            rowHeight = d.height;
                            xpos += hgap + colwid;
                            colwid = d.width;
                            startIndex = i;
                        } else {
                            if (0 < rowHeight) {
                                rowHeight += vgap;
                            }

                            rowHeight += d.height;
                            colwid = Math.max(colwid, d.width);
                        }
                    }
                }

                layoutRow(container, xpos, ypos, colwid, maxheight - rowHeight, startIndex, nmembers);
            }
        }
    }

    /**
     * Repeats layoutContainer's grouping without moving or resizing children and returns the
     * bounding size. A side given as 0 or less becomes Integer.MAX_VALUE, so lines never wrap
     * along it.
     */
    public Dimension wrappedSize(Container container, Dimension bounds) {
        Rectangle dimBounds = new Rectangle(0, 0, Integer.MAX_VALUE, Integer.MAX_VALUE);
        if (0 < bounds.width) {
            dimBounds.width = bounds.width;
        }

        if (0 < bounds.height) {
            dimBounds.height = bounds.height;
        }

        synchronized (container.getTreeLock()) {
            Insets insets = container.getInsets();
            // Starts at the insets alone, which is the result when no child is visible; the outer
            // gaps enter only with the first child.
            Dimension dim = new Dimension(insets.left + insets.right, insets.top + insets.bottom);
            int nmembers = container.getComponentCount();

            if (orientation == 2) {
                int maxwidth = dimBounds.width - (insets.left + insets.right + hgap * 2);
                int rowWidth = 0;
                int ypos = insets.top + vgap;
                int rowht = 0;

                for (int i = 0; i < nmembers; ++i) {
                    Component m = NPanel.getVisibleComponent(container, i);
                    
                    if (null != m) {
                        Dimension d = m.getPreferredSize();

                        if (0 != rowWidth && rowWidth + d.width > maxwidth) {
                            rowWidth = d.width;
                            ypos += (vgap + rowht);
                            rowht = d.height;
                            // Width grows with the widest line plus insets and outer gaps. Height
                            // tracks the bottom of the current row (ypos is its top) plus the
                            // bottom inset and vgap. Example with top inset 0, vgap 5 and rows 20
                            // and 30 high: 5 + 20 + 5 + 30 + 5 = 65.
                            dim.width = Math.max(dim.width, rowWidth + insets.left + insets.right + hgap * 2);
                            dim.height = Math.max(dim.height, ypos + rowht + insets.bottom + vgap);
                            
                        } else {
                            if (0 < rowWidth) {
                                rowWidth += hgap;
                            }

                            rowWidth += d.width;
                            rowht = Math.max(rowht, d.height);
                            dim.width = Math.max(dim.width, rowWidth + insets.left + insets.right + hgap * 2);
                            dim.height = Math.max(dim.height, ypos + rowht + insets.bottom + vgap);
                        }
                    }
                }
                
            } else if (orientation == 1) {
                int maxheight = dimBounds.height - (insets.top + insets.bottom + vgap * 2);
                int columnHeight = 0;
                int xpos = insets.left + hgap;
                int colwid = 0;

                for (int i = 0; i < nmembers; ++i) {
                    Component m = NPanel.getVisibleComponent(container, i);

                    if (null != m) {
                        Dimension d = m.getPreferredSize();

                        // Columns mirror rows: height tracks the tallest column with insets and
                        // two gaps, and width the right edge of the current column (xpos is its
                        // left) plus the right inset and hgap.
                        if (0 != columnHeight && columnHeight + d.height > maxheight) {
                            columnHeight = d.height;
                            xpos += (hgap + colwid);
                            colwid = d.width;
                            dim.height = Math.max(dim.height, columnHeight + insets.top + insets.bottom + vgap * 2);
                            dim.width = Math.max(dim.width, xpos + colwid + insets.right + hgap);
                            
                        } else {
                            if (0 < columnHeight) {
                                columnHeight += vgap;
                            }

                            columnHeight += d.height;
                            colwid = Math.max(colwid, d.width);
                            dim.height = Math.max(dim.height, columnHeight + insets.top + insets.bottom + vgap * 2);
                            dim.width = Math.max(dim.width, xpos + colwid + insets.right + hgap);
                        }
                    }
                }
            }

            return dim;
        }
    }
}
