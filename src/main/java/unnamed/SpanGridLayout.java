/*
 * Lays out visible children on a grid with a set number of columns. Each child goes into the next
 * free cell, row by row, and may span several rows and columns. Here x, spanX, fillX and offsetX
 * concern rows and height, while y, spanY, fillY and offsetY concern columns and width.
 * preferredLayoutSize measures column widths and row heights and records which columns and rows
 * may grow. layoutContainer calls it first, spreads the extra space, and sets bounds while
 * replaying the same walk through markOccupied and findNextFree over the shared occupied grid.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Point;
import java.util.Hashtable;
import java.util.Vector;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NPanel;

public class SpanGridLayout implements LayoutManager2, ContainerAware
{
    private int columns = 1;

    private boolean uniformWidth = false;

    /**
     * Per-component GridConstraints. Components added without them get a default entry from
     * getConstraints.
     */
    private Hashtable constraints = new Hashtable();

    private int rowGap = 5;

    private int columnGap = 10;

    /**
     * Column widths and row heights from the last preferredLayoutSize run, read again by
     * layoutContainer.
     */
    int[] columnWidths;

    Vector rowHeights;

    /**
     * One boolean[columns] per row, marking the cells already taken during a placement walk. It is
     * rebuilt at the start of each walk.
     */
    private Vector occupied = new Vector();

    private Container container;

    /**
     * Sized for the initial single column; preferredLayoutSize reallocates it to the current
     * column count.
     */
    boolean[] expandableColumns = new boolean[columns];

    Vector expandableRows = new Vector();

    public void setColumns(int columns)
    {
        // Each setter triggers a revalidation of the container set through setContainer, so a
        // change shows on the next layout.
        this.columns = columns;
        NBorderLayout.revalidate(container);
    }

    private GridConstraints getConstraints(Component component)
    {
        // The lazily created default is stored, so later calls return the same object.
        GridConstraints constraints = (GridConstraints) this.constraints.get(component);
        if (constraints == null) {
            constraints = new GridConstraints();
            this.constraints.put(component, constraints);
        }
        return constraints;
    }

    public void setContainer(Container container)
    {
        this.container = container;
    }

    public void setUniformWidth(boolean uniformWidth)
    {
        this.uniformWidth = uniformWidth;
        NBorderLayout.revalidate(container);
    }

    public void setRowGap(int rowGap)
    {
        this.rowGap = rowGap;
        NBorderLayout.revalidate(container);
    }

    public void setColumnGap(int columnGap)
    {
        this.columnGap = columnGap;
        NBorderLayout.revalidate(container);
    }

    private void markOccupied(int x, int y, int spanX, int spanY)
    {
        // Rows are appended until row x+spanX-1 exists. Column indexes stay below columns because
        // callers clamp spanY first.
        while (occupied.size() < x + spanX) {
            occupied.addElement(new boolean[columns]);
        }
        for (int i = x; i < x + spanX; i++) {
            boolean[] xOccupied = (boolean[]) occupied.elementAt(i);
            for (int j = y; j < y + spanY; j++) {
                xOccupied[j] = true;
            }
        }
    }

    /**
     * Scans the rest of the current row, then later rows, for the first free cell. When every
     * known row is full it starts a new row at column 0 after the last known row.
     */
    private Point findNextFree(int x, int y)
    {
        // markOccupied has just filled row x, so that row is already in occupied.
        boolean[] xOccupied = (boolean[]) occupied.elementAt(x);
        for (int j = y + 1; j < xOccupied.length; j++) {
            if (xOccupied[j] == false) {
                return new Point(x, j);
            }
        }

        for (int i = x + 1; i < occupied.size(); i++) {
            xOccupied = (boolean[]) occupied.elementAt(i);
            for (int j = 0; j < xOccupied.length; j++) {
                if (xOccupied[j] == false) {
                    return new Point(i, j);
                }
            }
        }
        // When every existing row is full, the walk resumes at column 0 of the first new row. For
        // example, a child spanning rows 0 and 1 in a one-column grid leads to (2, 0).
        if (x + 1 >= occupied.size()) {
            return new Point(x + 1, 0);
        }
        else {
            return new Point(occupied.size(), 0);
        }
    }

    public Dimension preferredLayoutSize(Container container)
    {
        int x = 0, y = 0;
        int maxSingleColumnWidth = 0;

        // All measurement state is reset, so each call starts from the current children and column
        // count.
        rowHeights = new Vector();
        occupied = new Vector();
        expandableColumns = new boolean[columns];
        expandableRows = new Vector();
        columnWidths = new int[columns];

        for (int q = 0; q < container.getComponentCount(); q++) {
            Component component = NPanel.getVisibleComponent(container, q);
            if (null != component) {
                GridConstraints constraints = getConstraints(component);
                Dimension dimension = component.getPreferredSize();

                int spanY = constraints.spanY;
                // The column span is clipped to the columns left in the row. A span of 3 starting
                // at column 2 of 4 becomes 2.
                if (spanY > columns - y) {
                    spanY = columns - y;
                }
                // The first pass sizes each column from single-column children only, so the
                // spanning children in the second pass can see what widths already exist.
                if (spanY == 1) {
                    columnWidths[y] = Math.max(columnWidths[y], dimension.width);
                    maxSingleColumnWidth = Math.max(maxSingleColumnWidth, dimension.width);
                }
                markOccupied(x, y, constraints.spanX, spanY);

                Point next = findNextFree(x, y);
                if (next != null) {
                    x = next.x;
                    y = next.y;
                }
            }
        }
        // The grid is cleared so that the second pass replays the same placement walk.
        occupied = new Vector();
        x = 0;
        y = 0;

        for (int q = 0; q < container.getComponentCount(); q++) {
            Component component = NPanel.getVisibleComponent(container, q);
            if (null != component) {
                GridConstraints constraints = getConstraints(component);
                Dimension dimension = component.getPreferredSize();
                int spanY = constraints.spanY;
                if (spanY > columns - y) {
                    spanY = columns - y;
                }
                // A spanning child whose width exceeds its columns widens only its last column by
                // the shortfall. With widths 50 and 30 and a child of 100, 100-50-30 = 20 is
                // added, so column 1 becomes 50.
                if (spanY > 1) {
                    int widthLeft = dimension.width;
                    for (int jx = y; jx < y + spanY; jx++) {
                        widthLeft -= columnWidths[jx];
                        if (widthLeft <= 0) {
                            break;
                        }
                        else if (jx == y + spanY - 1) {
                            columnWidths[jx] += widthLeft;
                            maxSingleColumnWidth = Math.max(maxSingleColumnWidth, columnWidths[jx]);
                        }
                    }
                }
                // fillY marks the last column the child covers as able to grow.
                if (constraints.fillY) {
                    expandableColumns[y + spanY - 1] = true;
                }

                int spanX = constraints.spanX;
                // The child's height is shared evenly among its rows, with the remainder dropped:
                // 90 over 3 rows asks 30 of each. Each row keeps the largest share it is asked
                // for.
                int spanHeight = (dimension.height / spanX);
                for (int ix = x; ix < x + spanX; ix++) {
                    if (rowHeights.size() <= ix) {
                        rowHeights.addElement(new Integer(0));
                        expandableRows.addElement(new Boolean(false));
                    }
                    if (spanHeight > ((Integer) rowHeights.elementAt(ix)).intValue()) {
                        rowHeights.setElementAt(new Integer(spanHeight), ix);
                    }
                }
                // fillX marks the last row the child covers as able to grow.
                if (constraints.fillX) {
                    expandableRows.setElementAt(new Boolean(true), x + spanX - 1);
                }
                markOccupied(x, y, spanX, spanY);
                Point next = findNextFree(x, y);
                if (next != null) {
                    x = next.x;
                    y = next.y;
                }
            }
        }
        Dimension result = new Dimension();
        // In uniform mode every column counts as wide as the widest single-column measure,
        // including widths grown by spanning children.
        if (!uniformWidth) {
            for (int w = 0; w < columns; w++) {
                result.width += columnWidths[w];
            }
        }
        else {
            result.width = maxSingleColumnWidth * columns;
        }
        for (int i = 0; i < rowHeights.size(); i++) {
            result.height += ((Integer) rowHeights.elementAt(i)).intValue();
        }

        Insets insets = container.getInsets();
        result.width += insets.left + insets.right;
        result.height += insets.top + insets.bottom;
        result.width += columnGap * (columns - 1);
        // Gaps are counted between all columns and between the rows recorded in occupied by the
        // second pass.
        result.height += rowGap * (occupied.size() - 1);

        return result;
    }

    public Dimension minimumLayoutSize(Container container)
    {
        return new Dimension(10, 10);
    }

    public Dimension maximumLayoutSize(Container container)
    {
        return new Dimension(32767, 32767);
    }

    public void removeLayoutComponent(Component component)
    {
    }

    public void addLayoutComponent(String name, Component component)
    {
    }

    public void addLayoutComponent(Component component, Object constraint)
    {
        if (!(constraint instanceof GridConstraints)) {
            return;
        }
        GridConstraints originalCons = (GridConstraints) constraint;
        GridConstraints myConst;
        // A new GridConstraints is built from the given values and stored, so a later change to
        // the caller's object does not reach this layout. Constraints of other types are ignored.
        myConst = new GridConstraints(originalCons.spanX, originalCons.spanY, originalCons.offsetX, originalCons.offsetY, originalCons.fillY, originalCons.fillX, 0);
        constraints.put(component, myConst);
    }

    public void layoutContainer(Container container)
    {
        Insets insets = container.getInsets();
        Dimension containerSize = container.getSize();
        containerSize.width -= insets.left + insets.right;
        containerSize.height -= insets.top + insets.bottom;

        // This also refreshes columnWidths, rowHeights, the expandable flags and occupied, which
        // are all read below.
        Dimension preferredSize = preferredLayoutSize(container);

        preferredSize.width -= insets.left + insets.right;
        preferredSize.height -= insets.top + insets.bottom;
        int[] processedColumnWidths = new int[columns];

        for (int i = 0; i < processedColumnWidths.length; i++) {
            processedColumnWidths[i] = columnWidths[i];
        }

        // Insets and gaps are taken off both sizes, so only the column and row content sizes are
        // compared.
        containerSize.width -= columnGap * (columns - 1);
        containerSize.height -= rowGap * (occupied.size() - 1);
        preferredSize.width -= columnGap * (columns - 1);
        preferredSize.height -= rowGap * (occupied.size() - 1);

        if (uniformWidth) {
            for (int i = 0; i < columns; i++) {
                // Uniform mode ignores the expandable columns and gives each column an equal
                // share, dropping any remainder.
                processedColumnWidths[i] = containerSize.width / columns;
            }
        }
        else {
            int widthLeft = containerSize.width - preferredSize.width;
            int numExpandable = 0;
            for (int i = 0; i < columns; i++) {
                if (expandableColumns[i]) {
                    numExpandable++;
                }
            }
            if (numExpandable > 0) {
                // The extra width is split evenly with the remainder dropped: 100 spare pixels
                // over 3 columns adds 33 each. A container narrower than the preferred size gives
                // a negative share and shrinks those columns.
                widthLeft = widthLeft / numExpandable;
                for (int i = 0; i < columns; i++) {
                    if (expandableColumns[i]) {
                        processedColumnWidths[i] += widthLeft;
                    }
                }
            }
        }

        int[] processedRowHeights = new int[rowHeights.size()];
        for (int i = 0; i < processedRowHeights.length; i++) {
            processedRowHeights[i] = ((Integer) rowHeights.elementAt(i)).intValue();
        }
        int heightLeft = containerSize.height - preferredSize.height;
        int numExpandableRows = 0;
        for (int i = 0; i < expandableRows.size(); i++) {
            if (((Boolean) expandableRows.elementAt(i)).booleanValue()) {
                numExpandableRows++;
            }
        }
        if (numExpandableRows > 0) {
            // Rows grow or shrink by the same even split of the spare height.
            heightLeft = heightLeft / numExpandableRows;
            for (int i = 0; i < rowHeights.size(); i++) {
                if (((Boolean) expandableRows.elementAt(i)).booleanValue()) {
                    processedRowHeights[i] += heightLeft;
                }
            }
        }

        int x = 0;
        int y = 0;
        int offsetX = insets.left;
        int offsetY = insets.top;
        occupied = new Vector();

        for (int count = 0; count < container.getComponentCount(); count++) {
            Component component = NPanel.getVisibleComponent(container, count);
            if (null != component) {
                GridConstraints constraints = getConstraints(component);
                int spanY = constraints.spanY;
                if (spanY > columns - y) {
                    spanY = columns - y;
                }

                // A spanning cell's width includes the gaps between the columns it covers, so it
                // lines up with its neighbours' edges.
                int width = processedColumnWidths[y];
                for (int jx = y + 1; jx < y + spanY; jx++) {
                    width = width + processedColumnWidths[jx] + columnGap;
                }
                int spanX = constraints.spanX;
                int height = processedRowHeights[x];
                for (int jx = x + 1; jx < x + spanX; jx++) {
                    height = height + processedRowHeights[jx] + rowGap;
                }

                int cellOffsetX = offsetX;
                int cellOffsetY = offsetY;
                int cellWidth = width;
                int cellHeight = height;
                Dimension prefSize = component.getPreferredSize();

                // Any offsetY other than 3 shrinks the width to the preferred width, then 1
                // centres it and 2 aligns it right. For a 100-wide cell and a 60-wide child, 1
                // shifts it by 20 and 2 by 40.
                if (constraints.offsetY != 3) {
                    cellWidth = Math.min(cellWidth, prefSize.width);
                    if (constraints.offsetY == 1) {
                        cellOffsetX = cellOffsetX + (width - cellWidth) / 2;
                    }
                    else if (constraints.offsetY == 2) {
                        cellOffsetX = cellOffsetX + width - cellWidth;
                    }
                }

                // offsetX works the same way vertically: the height is shrunk unless the value is
                // 3, then 1 centres and 2 aligns to the bottom.
                if (constraints.offsetX != 3) {
                    cellHeight = Math.min(cellHeight, prefSize.height);
                    if (constraints.offsetX == 1) {
                        cellOffsetY = cellOffsetY + (height - cellHeight) / 2;
                    }
                    else if (constraints.offsetX == 2) {
                        cellOffsetY = cellOffsetY + height - cellHeight;
                    }
                }

                component.setBounds(cellOffsetX, cellOffsetY, cellWidth, cellHeight);

                markOccupied(x, y, spanX, spanY);
                Point next = findNextFree(x, y);
                if (next != null) {
                    x = next.x;
                    y = next.y;
                    offsetX = insets.left;
                    offsetY = insets.top;
                    // The next cell's origin is rebuilt from the insets by adding the widths and
                    // gaps of the columns before y and the heights and gaps of the rows before x.
                    for (int jx = 0; jx < y; jx++) {
                        offsetX = offsetX + processedColumnWidths[jx] + columnGap;
                    }
                    for (int jx = 0; jx < x; jx++) {
                        offsetY = offsetY + processedRowHeights[jx] + rowGap;
                    }
                }
            }
        }
    }

    public void invalidateLayout(Container container)
    {
    }

    public float getLayoutAlignmentX(Container target)
    {
        return 0;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0;
    }
}
