/*
 * Places two components on either side of a draggable divider panel and acts as its own
 * LayoutManager. The split ratio, from 0 to 1, is the single source of position: setSplitRatio
 * clamps it, fires a "split-percentage" property change and asks for a refresh, and
 * layoutContainer turns it into the divider rectangle and the two component bounds. Pressing and
 * dragging on the divider panel update the ratio, and the drag and release send WeightedValue
 * events holding the ratio as a percentage to the ScrollListeners in listeners, with the flag true
 * while dragging and false on release. The two arrow labels jump the ratio to 0 or 1.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.Vector;

public class SplitPane extends TextEditor implements LayoutManager, ActionListener {

    // Components stacked top and bottom, divider is a horizontal bar
    private static final int VERTICAL_SPLIT = 1;
    // Components side by side, divider is a vertical bar
    private static final int HORIZONTAL_SPLIT = 2;

    /**
     * Starts as VERTICAL_SPLIT, matching the arrow placement the constructor uses.
     */
    private int orientation = VERTICAL_SPLIT;
    private HeaderLabel panel;
    private HeaderLabel startArrow;
    private HeaderLabel endArrow;
    private Vector listeners = new Vector();
    private Component firstComponent;
    private Component secondComponent;
    /**
     * Recomputed by every computeDividerRect call; preferredLayoutSize uses whatever value was
     * computed last.
     */
    private int dividerSize = 6;
    /**
     * Fraction of the inner height or width at which the divider's center sits; setSplitRatio
     * keeps it within 0 to 1.
     */
    private float splitRatio = 0.5f;
    /**
     * Set by a left-button press on the divider panel; drags and releases change the ratio only
     * while it is true.
     */
    private boolean dragging = false;

    public SplitPane(ClientContext aContext) {
        super(aContext);
        // Makes this pane its own layout manager, so layoutContainer positions the panel and both
        // components.
        setLayout(this);

        panel = new HeaderLabel(aContext);
        // The pane listens to its own divider panel; every mouse handler checks that the source is
        // the panel.
        panel.addMouseListener(this);
        panel.addMouseMotionListener(this);
        panel.setLayout(new BorderLayout());

        startArrow = new HeaderLabel(aContext);
        panel.add(startArrow, BorderLayout.EAST);

        endArrow = new HeaderLabel(aContext);
        panel.add(endArrow, BorderLayout.WEST);

        // Wire-up the addListener bindings
        startArrow.addActionListener(this);
        endArrow.addActionListener(this);

        add(panel);
    }

    public HeaderLabel getPanel() {
        return panel;
    }

    public HeaderLabel getStartArrow() {
        return startArrow;
    }

    public HeaderLabel getEndArrow() {
        return endArrow;
    }

    /**
     * startArrow moves the divider fully to the top or left (ratio 0) and endArrow fully to the
     * bottom or right (ratio 1).
     */
    public void actionPerformed(ActionEvent e) {

        if (e.getSource() == startArrow) {
            setSplitRatio(0.0f);
        } else if (e.getSource() == endArrow) {
            setSplitRatio(1.0f);
        }
    }

    /**
     * Adding the arrows again under new BorderLayout constraints moves them within the panel;
     * setting the same value again returns early and changes nothing.
     */
    public void setOrientation(int aValue) {

        if (orientation == aValue) {
            return;
        }

        orientation = aValue;

        if (orientation == VERTICAL_SPLIT) {
            panel.add(startArrow, BorderLayout.EAST);
            panel.add(endArrow, BorderLayout.WEST);
        } else {
            panel.add(startArrow, BorderLayout.NORTH);
            panel.add(endArrow, BorderLayout.SOUTH);
        }

        requestRefresh();
        repaint();
    }

    /**
     * Clamps after assigning; for example, 1.3 becomes 1.0 and -0.2 becomes 0.0. Listeners get the
     * old and new values.
     */
    public void setSplitRatio(float aValue) {

        float oldRatio = splitRatio;
        splitRatio = aValue;
        splitRatio = Math.min(splitRatio, 1.0f);
        splitRatio = Math.max(splitRatio, 0.0f);

        notifyPropertyChange("split-percentage", new Float(oldRatio),
                new Float(splitRatio));
        requestRefresh();
        repaint();
    }

    /**
     * Removes the previous child before adding the new one; null just removes it.
     */
    public void setFirstComponent(Component aValue) {
        if (firstComponent != null) {
            this.remove(firstComponent);
        }
        firstComponent = aValue;
        if (firstComponent != null) {
            this.add(firstComponent);
        }
    }

    public void setSecondComponent(Component aValue) {
        if (secondComponent != null) {
            this.remove(secondComponent);
        }
        secondComponent = aValue;
        if (secondComponent != null) {
            this.add(secondComponent);
        }
    }

    private Rectangle getDividerBounds() {
        return computeDividerRect(splitRatio);
    }

    /**
     * Centers a bar of dividerSize at percent of the inner extent and clamps it inside the insets.
     * Example: inner height 200, no insets, size 6: at 0.5, y = 100 - 3 = 97; at 0, y would be -3
     * and is clamped to 0; at 1, y = 200 - 6 = 194.
     */
    protected Rectangle computeDividerRect(float percent) {

        Insets insets = getInsets();
        Rectangle rect = getBounds();
        Rectangle divider = null;
        int height = rect.height - insets.top - insets.bottom;
        int width = rect.width - insets.left - insets.right;

        // The panel's preferred width sets the thickness in both orientations; without one, it
        // falls back to 6.
        if (panel.hasPrefWidth()) {
            dividerSize = panel.getPreferredSize().width;
        } else {
            dividerSize = 6;
        }

        if (orientation == VERTICAL_SPLIT) {
            divider = new Rectangle(insets.left, (int) ((height * percent)
                    - (dividerSize / 2) + insets.top),
                    rect.width - insets.left - insets.right, dividerSize);

            if (divider.y < insets.top) {
                divider.y = insets.top;
            }
            if ((divider.y + dividerSize) > (rect.height - insets.bottom)) {
                divider.y = rect.height - dividerSize - insets.bottom;
            }
        } else {
            divider = new Rectangle((int) ((width * percent)
                    - (dividerSize / 2) + insets.left), insets.top,
                    dividerSize, rect.height - insets.top - insets.bottom);
            if (divider.x < insets.left) {
                divider.x = insets.left;
            }
            if ((divider.x + dividerSize) > (rect.width - insets.right)) {
                divider.x = rect.width - dividerSize - insets.right;
            }
        }

        return divider;
    }

    /**
     * Consumed events are ignored. The click point is converted from panel coordinates to the
     * pane's inner coordinates, so the divider is centered on the clicked position right away.
     */
    public void mousePressed(MouseEvent aEvent) {
        if (aEvent.isConsumed()) {
            return;
        }

        if ((aEvent.getSource() == panel) && TextEditor.isLeftButton(aEvent)) {
            dragging = true;
            Point p = aEvent.getPoint();
            Rectangle rect = panel.getBounds();
            p.x = p.x + rect.x;
            p.x = p.x - getInsets().left;

            p.y = p.y + rect.y;
            p.y = p.y - getInsets().top;
            moveDividerTo(p);
        }
        super.mousePressed(aEvent);
    }

    public void mouseReleased(MouseEvent aEvent) {

        // A release recomputes the ratio from the event position and sends the final event with
        // the flag false; setSplitRatio clamps it if the mouse left the pane.
        if ((aEvent.getSource() == panel) && dragging) {
            Rectangle rect = panel.getBounds();
            dragging = false;
            Rectangle bounds = getBounds();

            float split = splitRatio;
            Insets insets = getInsets();

            if (orientation == VERTICAL_SPLIT) {
                // Example: inner height 200, panel at y 97, release at y 3 inside the panel: (3 +
                // 97) / 200 = 0.5.
                split = (float) (aEvent.getY()
                        - insets.top + rect.y)
                        / (float) (bounds.height - (insets.top + insets.bottom));
            } else if (orientation == HORIZONTAL_SPLIT) {
                split = (float) (aEvent.getX()
                        - insets.left + rect.x)
                        / (float) (bounds.width - (insets.left + insets.right));
            }

            // Update our split ratio
            setSplitRatio(split);

            // Fire the split percentage change event
            fireSplitChanged(new WeightedValue(this, splitRatio * 100.0f, false));
        }
        super.mouseReleased(aEvent);
    }

    /**
     * A vertical split moves the divider up and down, so it uses the north resize cursor; a
     * horizontal split uses the east resize cursor.
     */
    public void mouseEntered(MouseEvent e) {

        if (orientation == VERTICAL_SPLIT) {
            panel.setCursor(Cursor.getPredefinedCursor(
                    Cursor.N_RESIZE_CURSOR));
        } else {
            panel.setCursor(Cursor.getPredefinedCursor(
                    Cursor.E_RESIZE_CURSOR));
        }

        super.mouseEntered(e);
    }

    public void mouseExited(MouseEvent e) {
        panel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
        super.mouseExited(e);
    }

    public void mouseDragged(MouseEvent aEvent) {

        // Every drag step moves the divider and sends an event with the flag true.
        if ((aEvent.getSource() == panel) && dragging) {
            Point p = aEvent.getPoint();
            Rectangle rect = panel.getBounds();
            p.x = p.x + rect.x;
            p.x = p.x - getInsets().left;

            p.y = p.y + rect.y;
            p.y = p.y - getInsets().top;

            moveDividerTo(p);

            // Fire the split percentage change event
            fireSplitChanged(new WeightedValue(this, splitRatio * 100.0f,true));
        }
        super.mouseDragged(aEvent);
    }

    /**
     * Divides the point by the inner extent along the split axis. Example: inner height 200 and y
     * = 50 gives 0.25.
     */
    private void moveDividerTo(Point aPoint) {

        Rectangle bounds = getBounds();
        Insets insets = getInsets();
        float value = splitRatio;

        if (orientation == VERTICAL_SPLIT) {
            value = (float) aPoint.y
                    / (float) (bounds.height - insets.bottom - insets.top);
        } else if (orientation == HORIZONTAL_SPLIT) {
            value = (float) aPoint.x
                    / (float) (bounds.width - insets.left - insets.right);
        }

        value = Math.max(Math.min(value, 1.0f), 0.0f);
        setSplitRatio(value);
    }

    protected void fireSplitChanged(WeightedValue aValue) {
        // Locking the vector keeps it from changing during the loop; every element must be a
        // ScrollListener, or the cast fails.
        synchronized (listeners) {
            for (int i = 0; i < listeners.size(); i++) {
                ScrollListener l = (ScrollListener) listeners.elementAt(i);
                l.adjustmentValueChanged(aValue);
            }
        }
    }

    /**
     * Does nothing, because the children are tracked in firstComponent and secondComponent rather
     * than through layout constraints.
     */
    public void addLayoutComponent(String name, Component comp) {
    }

    public void removeLayoutComponent(Component comp) {
    }

    /**
     * The first component gets the space before the divider and the second the space after it.
     * Example: height 200, divider at y 97 with height 6: the first is 97 high and the second
     * starts at 103 and is 97 high.
     */
    public void layoutContainer(Container parent) {

        Rectangle bounds = getBounds();
        Insets insets = getInsets();
        Rectangle dividerRect = getDividerBounds();
        panel.setBounds(dividerRect.x, dividerRect.y,
                dividerRect.width, dividerRect.height);

        if (orientation == VERTICAL_SPLIT) {
            if (firstComponent != null) {
                firstComponent.setBounds(insets.left, insets.top,
                        bounds.width - insets.right - insets.left,
                        dividerRect.y - insets.top);
            }
            if (secondComponent != null) {
                secondComponent.setBounds(insets.left,
                        dividerRect.y + dividerRect.height,
                        bounds.width - insets.right - insets.left,
                        bounds.height - insets.bottom - (dividerRect.y + dividerRect.height));
            }
        } else if (orientation == HORIZONTAL_SPLIT) {
            if (firstComponent != null) {
                firstComponent.setBounds(insets.left, insets.top,
                        dividerRect.x - insets.left,
                        bounds.height - insets.top - insets.bottom);
            }
            if (secondComponent != null) {
                secondComponent.setBounds(dividerRect.x + dividerRect.width,
                        insets.top,
                        bounds.width - (dividerRect.x + dividerRect.width) - insets.right,
                        bounds.height - insets.top - insets.bottom);
            }
        }
    }

    /**
     * A fixed 10 by 10 minimum, whatever the children need.
     */
    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(10, 10);
    }

    /**
     * Adds the preferred sizes of both children and the divider along the split axis and takes the
     * larger of the two across it. Example: a vertical split with heights 100 and 80 and a divider
     * of 6 gives a height of 186.
     */
    public Dimension preferredLayoutSize(Container parent) {

        Dimension pref = new Dimension(0, 0);
        Dimension prefFirst = new Dimension(0, 0);
        Dimension prefSecond = new Dimension(0, 0);

        if (firstComponent != null) {
            prefFirst = firstComponent.getPreferredSize();
        }

        if (secondComponent != null) {
            prefSecond = secondComponent.getPreferredSize();
        }

        if (orientation == VERTICAL_SPLIT) {
            pref.height = prefFirst.height + prefSecond.height + dividerSize;
            pref.width = Math.max(prefFirst.width, prefSecond.width);
        } else {
            pref.width = prefFirst.width + prefSecond.width + dividerSize;
            pref.height = Math.max(prefFirst.height, prefSecond.height);
        }

        return pref;
    }
}
