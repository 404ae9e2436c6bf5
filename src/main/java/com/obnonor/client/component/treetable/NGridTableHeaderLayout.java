/*
 * Lays out grid-table column headers on a grid where each header spans rows and columns according
 * to the column tree. When reordering is flagged, preferredLayoutSize walks the column tree level
 * by level, records headers in layout order and gives each header a span constraint.
 * getVisibleObject then returns the header at a given index in that order. Preferred widths come
 * from a column's calculated width or, failing that, the larger of the header width and the stored
 * column width. After the base layout, locked top-level headers and their descendants are shifted
 * by the container's x position.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.component.NGridLayout;
import com.obnonor.util.performance.Token;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Vector;

public class NGridTableHeaderLayout extends NGridLayout
{
    private NGridTable _gridTable;
    private Vector _layoutOrderColumns = new Vector();
    /**
     * Starts true so the first preferredLayoutSize call builds the header order; it is cleared
     * after each rebuild and set again by needsReordering.
     */
    private boolean _needsReordering = true;

    public NGridTableHeaderLayout(NGridTable gridTable)
    {
        _gridTable = gridTable;

        _verticalGap = 0;
        _horizontalGap = 0;
    }

    protected Dimension getPreferredSize(Object obj,int col, int x, int y)
    {   
        Token token1 = _meter.start("getPreferredSize()");

        Token token2 = _meter.start("getPreferredSize().step1.getComponentPreferredSize()");
        Component comp = (Component)obj; 

        Dimension dim = comp.getPreferredSize();

        _meter.stop(token2);
        
        token2 = _meter.start("getPreferredSize().step2.getColumnForHeader()");

        Dimension answer = new Dimension(dim.width, dim.height);

        NColumn col1 = _gridTable._headerView.getColumnForHeader(comp);

        _meter.stop(token2);

        // A component with no matching column keeps its own preferred size.
        if (col1 == null) {
            return answer;
        }

        // Hidden columns collapse to zero width but keep their height.
        if (!col1.isVisible()) {
            return new Dimension(0, dim.height);
        }

        // Leaf columns start one pixel wider; for example, a header preferring 80 starts at 81.
        if (col1.getChildColumnCount() == 0) {
            answer = new Dimension(dim.width + 1, dim.height);
        }

        token2 = _meter.start("getPreferredSize().step3.calcWidth()");

        //find out the max, either header's preferred width or column's preferred width or column's calculated width
        int width = col1.calcWidth(_gridTable);

        // A positive calculated width wins outright. Otherwise the larger of the header width and
        // the stored width is used and written back; for example, a header at 81 and a stored
        // width of 60 give 81.
        if (width > 0) {
            answer.width = width;
        } else {
            answer.width = Math.max(answer.width, _gridTable.getColumnPreferredWidth(col1));
            //save it for drawing headers divider
            _gridTable.setColumnPreferredWidth(col1, answer.width);
        }
        
        _meter.stop(token2);
        _meter.stop(token1);

        return answer;
    }

    public void layoutContainer(Container target) 
    {
        super.layoutContainer(target);
        
        //adjust headers to its rightful location in the presence of locked columns
        int colCount = _gridTable.getTopLevelColumnCount();

        // Only top-level columns are tested here; adjustLockedHeaders recurses into the children
        // of locked ones.
        for (int i = 0; i < colCount; i++) {
            NColumn col = _gridTable.getTopLevelColumn(i);

            if (col.isLocked()) {
                adjustLockedHeaders(col, target);
            }
        }
    }

    public Dimension preferredLayoutSize(Container target)
    {
        //reorder headers
        if (_needsReordering) {
            // _layoutOrderColumns is cleared before rebuilding so headers are not listed twice.
            setColumns(_gridTable.getColumnCount());
            _layoutOrderColumns.removeAllElements();

            Vector rootColumns = new Vector();
            Vector columns = new Vector();

            for (int i = 0; i < _gridTable.getTopLevelColumnCount(); i++) {
                columns.addElement(_gridTable.getTopLevelColumn(i));
            }

            // The top-level columns are wrapped as a single group because adjustHeadersAndColumns
            // takes a vector of column groups.
            rootColumns.addElement(columns);

            adjustHeadersAndColumns(rootColumns, 0);

            _needsReordering = false;
        }

        return super.preferredLayoutSize(target);
    }

    protected boolean stretchLastColumn() {
        return true;
    }

    protected Object getVisibleObject(Container target,int col, int x, int y)
    {
        // An index past the ordered list yields no header for that cell.
        if (_layoutOrderColumns == null || col > _layoutOrderColumns.size() -1) {
            return null;
        } else {
            return ((NColumn)_layoutOrderColumns.elementAt(col)).getHeader();
        }
    }

    private void adjustHeadersAndColumns(Vector columns, int level)
    {
        Vector newColumns = new Vector();

        for (int i = 0; i < columns.size(); i++) {
            Vector cols = (Vector)columns.elementAt(i);

            for (int j = 0; j < cols.size(); j++) {
                NColumn col = (NColumn)cols.elementAt(j);
                
                // A column deeper than the current level is carried to the next pass alone in its
                // own group. Otherwise it is placed now, and its children become a group for the
                // next level, so headers are ordered level by level and left to right.
                if (col.getRowDepth() > level) {
                    //create dummy
                    Vector cols1 = new Vector();

                    cols1.addElement(col);
                    newColumns.addElement(cols1);
                } else {
                    //real
                    _layoutOrderColumns.addElement(col);

                    newColumns.addElement(col.getChildColumns());

                    int rowSpan = col.getSingleColumnCount();

                    // The constraint is built from the column's row span and its count of single
                    // columns.
                    Constraint constraint = new Constraint(col.getRowSpan(), rowSpan, 3, 3, false, true, 0);

                    updateContstraint(col.getHeader(), constraint);
                }
            }
        }

        // Leaves contribute empty child groups, which add nothing on the next pass, so recursion
        // stops one level below the deepest column.
        if (newColumns.size() > 0) {
            adjustHeadersAndColumns(newColumns, level + 1);
        }
    }

    public void needsReordering()
    {
        _needsReordering = true;
    }

    private void adjustLockedHeaders(NColumn col, Container target)
    {
        Component header = col.getHeader();

        // Subtracts the container's x from the header's x; a header at 120 in a container at 40
        // moves to 80. Each descendant header gets the same shift.
        header.setLocation(header.getLocation().x - target.getLocation().x, header.getLocation().y);

        for (int i = 0; i < col.getChildColumnCount(); i ++) {
            adjustLockedHeaders(col.getChildColumn(i), target);
        }
    }
}
