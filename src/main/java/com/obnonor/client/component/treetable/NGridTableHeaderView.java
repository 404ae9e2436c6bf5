/*
 * Header view for grid tables that installs NGridTableHeaderLayout and listens to its own
 * component events. Adding or removing a header flags the layout to rebuild its header order.
 * Clicks on sortable headers go either to the table's fireOnSort or to the inherited handler. A
 * move with locked columns present relays out with invalidation suppressed; otherwise invalidate
 * also reaches the table's view.
 */
package com.obnonor.client.component.treetable;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.component.NButton;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

public class NGridTableHeaderView extends NTreeTableHeaderView implements ComponentListener
{
    private boolean _shouldInvalidate = true;

    public NGridTableHeaderView(ApplicationContext context, NTreeTable table)
    {
        super(context, table);

        setLayout(new NGridTableHeaderLayout((NGridTable) table));

        //listen to its xloc changes
        addComponentListener(this);
    }

    public void actionPerformed(ActionEvent anEvent)
    {
        NGridTableViewLayout viewLayout = (NGridTableViewLayout)_table._view.getLayout();

        NColumn col = getColumnForHeader((NButton) anEvent.getSource());

        if (!col.isSortable()) {
            return;
        }

        // With row spans in the view layout, or with a grouped column, sorting goes to fireOnSort
        // instead of the inherited handler.
        if (viewLayout.hasRowSpans() || col.getChildColumnCount() > 0) {
            _table.fireOnSort(col);
        } else {
            super.actionPerformed(anEvent);
        }
    }

    public void componentResized(ComponentEvent evt) {}
    public void componentShown(ComponentEvent evt){}
    public void componentHidden(ComponentEvent evt){}
    public void componentMoved(ComponentEvent evt)
    {
        if (_table._hasLockedColumns) {
            // The locked-header shift depends on this view's x, so a move reruns layout.
            // Invalidation is suppressed meanwhile, and finally restores it even if layout throws.
            _shouldInvalidate = false;

            try {
                doLayout();
            } finally {
                _shouldInvalidate = true;
            }
        }
    }

    protected void paintLockedColumns(Graphics g){}

    /**
     * Reordering is flagged before delegating so the next preferred-size pass includes the new
     * header.
     */
    public void addHeader(Component header, NColumn col, int location)
    {
        ((NGridTableHeaderLayout)getLayout()).needsReordering();
        super.addHeader(header, col, location);
    }

    public void removeHeader(Component header)
    {
        ((NGridTableHeaderLayout)getLayout()).needsReordering();
        super.removeHeader(header);
    }

    public void invalidate(){
        // Skips invalidating both this view and the table view while componentMoved is laying out.
        if (!_shouldInvalidate) {
            return;
        }

        super.invalidate();

        ((NGridTableView) ((NGridTable)_table)._view).invalidate();
    }
}
