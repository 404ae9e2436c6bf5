/*
 * Gives scripts a scroll bar's range, increments, orientation and value by reading and writing the
 * NScrollbar directly. Paging and stepping use synthetic clicks through the inherited click
 * helpers, so the scroll bar responds as it would to a user.
 */
package com.obnonor.client.scriptobject;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NScrollbar;

import java.awt.Rectangle;

public class ScrollBarScriptObject extends PanelScriptObject {
    ScrollBarScriptObject(Object componentObject) {
        super(componentObject);
    }

    public int getMinPosition() {
        return getScrollBar().getMinimum();
    }

    public int getMaxPosition() {
        return getScrollBar().getMaximum();
    }

    public int getIncrement() {
        return getScrollBar().getUnitIncrement();
    }

    public int getPageIncrement() {
        return getScrollBar().getBlockIncrement();
    }

    /**
     * An orientation of 1 maps to horizontal and 2 to vertical; any other value returns an empty
     * string.
     */
    public String getOrientation() {
        String retString = "";
        int orientation = getScrollBar().getOrientation();
        switch (orientation) {
            case 1: {
                retString = "horizontal";
                break;
            }
            case 2: {
                retString = "vertical";
                break;
            }
        }

        return retString;
    }

    public int getValue() {
        return getScrollBar().getValue();
    }

    public void setValue(int value) {
        getScrollBar().setValue(value);
    }

    /**
     * Positions outside the inclusive range are ignored without error. With a minimum of 0 and a
     * maximum of 100, 100 is applied but 101 is not.
     */
    public void moveThumbButtonTo(int position) {
        int minPos = getMinPosition();
        int maxPos = getMaxPosition();
        if (position >= minPos && position <= maxPos) {
            setValue(position);
        }
    }

    /**
     * Targets 2 pixels before the thumb along the scroll axis, centered across the bar. For
     * example, a vertical bar 16 wide with the thumb at y=40 gets a click at (8, 38). For any
     * other orientation the click goes to (0, 0).
     */
    public void pageUp() {
        NScrollbar scrollBar = getScrollBar();
        NButton thumbButton = scrollBar.getThumbButton();
        Rectangle scrollBounds = scrollBar.getBounds();
        Rectangle tbBounds = thumbButton.getBounds();
        int x = 0;
        int y = 0;
        int orientation = getScrollBar().getOrientation();
        // click just before the thumb button
        switch (orientation) {
            case 1: {
                x = tbBounds.x - 2;
                y = scrollBounds.height / 2;
                break;
            }
            case 2: {
                x = scrollBounds.width / 2;
                y = tbBounds.y - 2;
                break;
            }
        }

        fireClick(scrollBar, x, y);
    }

    /**
     * Mirrors pageUp beyond the thumb's far edge. A thumb at y=40 with a height of 30 gives y=72.
     */
    public void pageDown() {
        NScrollbar scrollBar = getScrollBar();
        NButton thumbButton = scrollBar.getThumbButton();
        Rectangle scrollBounds = scrollBar.getBounds();
        Rectangle tbBounds = thumbButton.getBounds();
        int x = 0;
        int y = 0;
        int orientation = getScrollBar().getOrientation();
        // click just past the thumb button
        switch (orientation) {
            case 1: {
                x = tbBounds.x + tbBounds.width + 2;
                y = scrollBounds.height / 2;
                break;
            }
            case 2: {
                x = scrollBounds.width / 2;
                y = tbBounds.y + tbBounds.height + 2;
                break;
            }
        }

        fireClick(scrollBar, x, y);
    }

    public void increment() {
        // increment clicks the bottom button and decrement clicks the top one. Neither does
        // anything if the button is absent.
        NButton maxButton = getScrollBar().getBottomButton();
        if (maxButton != null) {
            fireClick(maxButton);
        }
    }

    public void decrement() {
        NButton minButton = getScrollBar().getTopButton();
        if (minButton != null) {
            fireClick(minButton);
        }
    }

    /**
     * Casts the wrapped component, so this class and its subclasses need an NScrollbar.
     */
    protected NScrollbar getScrollBar() {
        return (NScrollbar)_componentObject;
    }
}
