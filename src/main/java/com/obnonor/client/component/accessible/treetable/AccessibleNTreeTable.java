/*
 * Gives an NTreeTable the accessibility behaviour of AccessibleNTree, adding nothing of its own.
 */
package com.obnonor.client.component.accessible.treetable;

import com.obnonor.client.component.treetable.NTreeTable;

public class AccessibleNTreeTable extends AccessibleNTree
{

    public AccessibleNTreeTable(NTreeTable grid)
    {
        super(grid);
    }

}
