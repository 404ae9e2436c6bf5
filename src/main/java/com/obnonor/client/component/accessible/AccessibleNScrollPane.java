/*
 * Exposes an NScrollPane to assistive technology with the SCROLL_PANE role. When it is built, it
 * links the pane to its horizontal and vertical scrollbars through entries in the inherited
 * relation set. A bar gets entries only if it exists and is visible at that moment.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.component.scrollpane.NScrollPane;

import javax.accessibility.AccessibleRelation;
import javax.accessibility.AccessibleRole;

/**
 * This class implements accessibility support for the <code>NScrollPane</code>
 * class.
 */

public class AccessibleNScrollPane extends AccessibleNPanel {

    private NScrollPane nscrollpane;

    public AccessibleNScrollPane(NScrollPane nscrollpane) {
        super(nscrollpane);
        this.nscrollpane = nscrollpane;
        // The null and visibility checks run only here, so relations reflect the bars as they were
        // when the context was built.
        NScrollbar horizontalScrollbar = nscrollpane.getHorizontalScrollBar();
        if (horizontalScrollbar != null) {
            if (horizontalScrollbar.isVisible()) {
                setScrollBarRelations(horizontalScrollbar);
            }
        }
        NScrollbar verticalScrollbar = nscrollpane.getVerticalScrollBar();
        if (verticalScrollbar != null) {
            if (verticalScrollbar.isVisible()) {
                setScrollBarRelations(verticalScrollbar);
            }
        }
    }

    /**
     * Adds a CONTROLLED_BY relation targeting the given scrollbar and a CONTROLLER_FOR relation
     * targeting the pane, both to this context's relation set.
     */
    private void setScrollBarRelations(NScrollbar scrollbar) {
        AccessibleRelation ar1 = new AccessibleRelation(AccessibleRelation.CONTROLLED_BY, scrollbar);
        AccessibleRelation ar2 = new AccessibleRelation(AccessibleRelation.CONTROLLER_FOR, nscrollpane);
        getAccessibleRelationSet().add(ar2);
        getAccessibleRelationSet().add(ar1);
    }

    /**
     * Returns the accessible role for this object.
     */
    public AccessibleRole getAccessibleRole() {
        return AccessibleRole.SCROLL_PANE;
    }

}
