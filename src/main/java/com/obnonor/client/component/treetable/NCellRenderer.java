/*
 * Contract a tree-table cell renderer fulfils for each cell: building its component, producing
 * sort, form and display values from the cell's context, and taking editing and selection state.
 */
package com.obnonor.client.component.treetable;

import java.awt.Component;

public interface NCellRenderer
{

    public Component getComponent(NCellRendererContext context);
    public boolean isHeavyweightRenderer();

    public Object getSortValue(NCellRendererContext context);
    public String getFormValue(NCellRendererContext context);
    public String getText(NCellRendererContext context);

    public void setEditingState(boolean state, NCellRendererContext context);
    public void setEditedValue(Object value, NCellRendererContext context);
    public boolean isEditable(NCellRendererContext context);
    public void setSelected(boolean b, NCellRendererContext context);

}
