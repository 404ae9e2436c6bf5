package com.obnonor.client.component.accessible.treetable;

import unnamed.NGrid;

/**
 * Behaves exactly as AccessibleNTree.
 */
public class AccessibleNTreeTable extends AccessibleNTree
{

    public AccessibleNTreeTable(NGrid grid)
    {
        super(grid);
    }

}
