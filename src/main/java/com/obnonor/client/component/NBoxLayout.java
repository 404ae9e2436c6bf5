package com.obnonor.client.component;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * <code>NBoxLayout</code> lays out the components according to the orientation, alignment and the pack of the
 * container.
 * 
 */
public class NBoxLayout implements LayoutManager2, NLayout {

    // orientation options
    public static final int VERTICAL = 0;
    public static final int HORIZONTAL = 1;

    // align options
    public static final int START = 0;
    public static final int END = 1;
    public static final int CENTER = 2;
    /**
     * STRETCH is 4, not 3, so it never clashes with the pack values START, END, CENTER.
     */
    public static final int STRETCH = 4; //A fake value that will be treated as an align value.

    /**
     * These index constants are not used in this class.
     */
    public static final int ORIENT = 0;
    public static final int ALIGN = 1;
    public static final int PACK = 2;

    private int _orientation = HORIZONTAL;

    private int _pack = NBoxLayout.START;

    private Hashtable _componentsToFlex = new Hashtable();

    private int _alignment = CENTER;

    private Container _target;

    public NBoxLayout() {
    }//NBoxLayout

    public NBoxLayout(int orient, int align, int pack) {
        setOrientation(orient);
        setAlignment(align);
        setPack(pack);

    }//NBoxLayout

    /**
     * Sets the container to revalidate on changes.
     * 
     * @param c
     *            the container
     */
    public void setContainer(Container c) {
        _target = c;
    }//setContainer

    /**
     * Sets the orientation of the container.
     * 
     * @param newVal
     *            specifies the orientation of the container - VERTICAL or HORIZONTAL
     */
    public void setOrientation(int newVal) {
        // The constructor calls these setters before any container is set, so they revalidate
        // nothing then.
        _orientation = newVal;
        //Call revalidate to allow BoxLayout to work
        NBorderLayout.revalidate(_target);
    }//setOrientation

    public int getOrientation() {
        return _orientation;
    }

    /**
     * Sets the alignment of the container, applied along the axis opposite to the orientation.
     * 
     * @param newVal
     *            specifies the alignment - START, CENTER, END or STRETCH
     */
    public void setAlignment(int newVal) {
        _alignment = newVal;
        //Call revalidate to allow BoxLayout to work
        NBorderLayout.revalidate(_target);
    }//setAlignment

    /**
     * Sets the pack of the container.
     * 
     * @param newVal
     *            Specifies how to justify the end of the container if the one axis does not need all of the container.
     */
    public void setPack(int newVal) {
        _pack = newVal;
        //Call revalidate to allow BoxLayout to work
        NBorderLayout.revalidate(_target);
    }//setPack

    /**
     * Method declared in LayoutManager2 and ignored in this implementation
     */
    public float getLayoutAlignmentY(Container c) {
        return (float) 0.0;
    }//getLayoutAlignmentY

    /**
     * Method declared in LayoutManager2 and ignored in this implementation
     */
    public float getLayoutAlignmentX(Container c) {
        return (float) 0.0;
    }//getLayoutAlignmentX

    /**
     * Method declared in LayoutManager2 that returns the maximum size that the layout can handle. We won't handle any
     * maximum size so return the max width and height.
     * 
     * @return Dimension with width and height set to the max value for an int.
     */
    public Dimension maximumLayoutSize(Container c) {
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }//maximumLayoutSize

    /**
     * Performs the layout.
     * 
     * @param target
     *            the container
     */
    public void layoutContainer(Container target) {

        // Get the rectangle associated with the container.
        Rectangle r = target.getBounds();

        // Get the number of components in the container.
        int n = target.getComponentCount();

        // get the insets of the container.
        Insets insets = target.getInsets();

        // base x and y co-ordinates for the components.
        int x = insets.left;
        int y = insets.top;

        Dimension prefSize = null;

        // Available space inside the insets; may be negative when the container is smaller than
        // its insets.
        int parentWidth = r.width - insets.left - insets.right;
        int parentHeight = r.height - insets.top - insets.bottom;
        int width = parentWidth;
        int height = parentHeight;
        Rectangle[] compRects = new Rectangle[n];

        int totalFlex = 0;
        for (int i = 0; i < n; i++) {
            // Hidden components give null and keep a null slot in compRects, so every later loop
            // must check visibility with the same index.
            Component c = NPanel.getVisibleComponent(target, i);
            if (null != c) {

                if (c instanceof NPanel) {
                    // NPanel children get a preferred size computed for the available width so
                    // wrapped content reports its real height.
                    prefSize = ((NPanel) c).getWidthBasedPreferredSize(false, parentWidth);
                }
                else {
                    prefSize = c.getPreferredSize();
                }
                totalFlex += getFlex(c);
                width = prefSize.width;
                height = prefSize.height;
                //Set the component's bounds

                if (_orientation == VERTICAL) {
                    width = Math.min(width, parentWidth);
                    switch (_alignment) {
                        case START:
                            x = insets.left;
                            break;
                        case END:
                            x = parentWidth - width + insets.left;
                            break;
                        case CENTER://Center the container
                            x = (parentWidth - width) / 2 + insets.left;
                            break;
                        case STRETCH:
                            width = parentWidth;
                            break;
                    }
                    // The main-axis coordinate is set to -1 for now; it is later used as the round
                    // number in which a component got capped.
                    compRects[i] = new Rectangle(x, -1, width, prefSize.height);
                    y += height;
                }//if
                else {
                    height = Math.min(height, parentHeight);
                    switch (_alignment) {
                        case START:
                            y = insets.top;
                            break;
                        case END:
                            y = parentHeight - height + insets.top;
                            break;
                        case CENTER://Center the container
                            y = (parentHeight - height) / 2 + insets.top;
                            break;
                        case STRETCH:
                            height = parentHeight;
                            break;
                    }
                    compRects[i] = new Rectangle(-1, y, prefSize.width, height);
                    x += width;

                }
            }
        }//for

        // Leftover space along the main axis; negative when the preferred sizes overflow, in which
        // case flex shrinks items.
        int spaceLeft = parentHeight - y + insets.top;
        if (_orientation == HORIZONTAL) {
            spaceLeft = parentWidth - x + insets.left;
        }
        boolean wasCapped = true;
        int round = 0;
        // Each round shares the leftover by flex ratio; a component hitting its max or min size is
        // marked with the round number and dropped from later rounds, with the unused space passed
        // on. Example: 100 extra over flex 1 and 1, first capped at +20, next round gives the
        // other the remaining 30.
        while (totalFlex > 0 && wasCapped) {
            wasCapped = false;
            int spaceStillLeft = spaceLeft;
            for (int i = 0; i < n; i++) {
                Component c = NPanel.getVisibleComponent(target, i);
                if (null != c) {
                    //Do we scale the component? Components capped in an earlier round are skipped.
                    if ((_orientation != VERTICAL || compRects[i] == null || compRects[i].y >= round || compRects[i].y == -1)
                        && (_orientation != HORIZONTAL
                            || compRects[i] == null
                            || compRects[i].x >= round || compRects[i].x == -1)) {
                        int flex = getFlex(c);
                        //How much of the space does the component occupy?
                        float ratio = (float) flex / totalFlex;
                        if (_orientation == VERTICAL) {
                            // Truncation of spaceLeft*ratio can leave a few pixels undistributed,
                            // which then goes to the pack offset.
                            int desiredSize = compRects[i].height + (int) (spaceLeft * ratio);
                            int newSize = desiredSize;
                            //Make sure we don't go below the minimum or above the maximum.
                            if (spaceLeft > 0) {
                                newSize = Math.min(desiredSize, c.getMaximumSize().height);
                            }
                            else {
                                newSize = Math.max(desiredSize, c.getMinimumSize().height);
                            }
                            spaceStillLeft -= (newSize - compRects[i].height);
                            compRects[i].height = newSize;
                            if (newSize != desiredSize)
                            {
                                compRects[i].y = round;
                                wasCapped = true;
                            }
                        }//if
                        else {
                            int desiredSize = compRects[i].width + (int) (spaceLeft * ratio);
                            int newSize = desiredSize;
                            //Make sure we don't go below the minimum or above the maximum.
                            if (spaceLeft > 0) {
                                newSize = Math.min(desiredSize, c.getMaximumSize().width);
                            }
                            else {
                                newSize = Math.max(desiredSize, c.getMinimumSize().width);
                            }
                            spaceStillLeft -= (newSize - compRects[i].width);
                            compRects[i].width = newSize;
                            if (newSize != desiredSize)
                            {
                                compRects[i].x = round;
                                wasCapped = true;
                            }
                        }
                    }
                }
            }
            //Readjust our totalflex
            for (int i = 0; i < n; i++) {
                // Components capped in this round leave the flex total so the next round divides
                // only among the rest.
                if ((_orientation == VERTICAL && compRects[i] != null && compRects[i].y == round)
                    || (_orientation == HORIZONTAL
                        && compRects[i] != null
                        && compRects[i].x == round)) {
                    Component c = NPanel.getVisibleComponent(target, i);
                    if (null != c) {
                        totalFlex -= getFlex(c);
                    }
                }
            }
            spaceLeft = spaceStillLeft;
            round++;
        }//while

        int startPos = _orientation == VERTICAL ? insets.top : insets.left;
        switch (_pack) {
            case END:
                // Pack applies only the space flex did not use; with negative space END and CENTER
                // shift items before insets.
                startPos += spaceLeft;
                break;
            case CENTER:
                startPos += spaceLeft / 2;
        }

        for (int i = 0; i < n; i++) {
            Component c = NPanel.getVisibleComponent(target, i);
            if (null != c) {
                if (_orientation == VERTICAL) {
                    // The main-axis position now comes from running startPos, overwriting the
                    // round marks stored in compRects.
                    c.setBounds(compRects[i].x, startPos, compRects[i].width, compRects[i].height);
                    startPos += compRects[i].height;
                }
                else {
                    c.setBounds(startPos, compRects[i].y, compRects[i].width, compRects[i].height);
                    startPos += compRects[i].width;
                }
            }
        }//for
    }//layoutContainer

    /**
     * Required by LayoutManager2. Don't need this - added just to avoid confusion.
     */
    public void invalidateLayout(Container target) {
    }//invalidateLayout

    /**
     * Required by LayoutManager. Not used by this layout.
     * 
     * @param name
     *            unique key for the <code>Component</code>
     * @param comp
     *            the component being added
     */
    public void addLayoutComponent(String name, Component comp) {
    }//addLayoutComponent

    /**
     * Keeps a hashtable that maps a component to its flex. Only Integer constraints are stored.
     * 
     * @param c
     *            the component being added
     * @param constraint
     *            information to hash. Can be null.
     */
    public void addLayoutComponent(Component c, Object constraint) {
        // Non-Integer constraints are ignored, so such components get a flex of 0.
        if (constraint instanceof Integer) {
            _componentsToFlex.put(c, constraint);
        }
    }//addLayoutComponent

    /**
     * Required by LayoutManager2. Removes the component and its constraints from the hashtable(s).
     * 
     * @param comp
     *            the component being removed
     */
    public void removeLayoutComponent(Component comp) {
        _componentsToFlex.remove(comp);
    }//removeLayoutComponent

    /**
     * Returns the flex of the component, or 0 if none was set.
     */
    public int getFlex(Component c) {
        Integer i = (Integer) _componentsToFlex.get(c);
        if (i != null) return i.intValue();
        return 0;
    }//getFlex

    /**
     * Required by LayoutManager2. Computes the preferred size of the specified target container according to in the
     * (orientation, align) of the container.
     * 
     * @param target
     *            the container
     * @return the preferred dimension of the container for the given (orientation, align)
     */
    public Dimension preferredLayoutSize(Container target) {
        return calcSize(target, false);
    }//preferredLayoutSize

    /**
     * Required by LayoutManager2. Computes the minimum size of the specified target container according to in the
     * (orientation, align) of the container.
     * 
     * @param target
     *            the container
     * @return the minimum dimension of the container for the given (orientation, align)
     */
    public Dimension minimumLayoutSize(Container target) {
        return calcSize(target, true);
    }//minimumLayoutSize

    /**
     * Special calc size function that allows for minimum or preferred sizes.
     * 
     * @param target
     *            the container
     * @return the preferred/minimum dimension of the container for the given (orientation, align)
     */
    protected Dimension calcSize(Container target, boolean min) {
        // Sums along the orientation axis and takes the largest across it, then adds insets;
        // alignment and flex do not affect the result.
        int n = target.getComponentCount();
        Insets insets = target.getInsets();
        int height = 0, width = 0;

        for (int i = 0; i < n; i++) {
            Component c = NPanel.getVisibleComponent(target, i);
            if (null != c) {
                Dimension size;
                if (min) {
                    size = c.getMinimumSize();
                }
                else {
                    size = c.getPreferredSize();
                }
                if (_orientation == VERTICAL) {
                    width = Math.max(size.width, width);
                    height += size.height;
                }
                else {
                    height = Math.max(size.height, height);
                    width += size.width;
                }
            }
        }//for

        height += (insets.top + insets.bottom);
        width += (insets.left + insets.right);

        return new Dimension(width, height);
    }//calcSize
}//NBoxLayout
