/*
 * Lays out an AWT container without moving anything. Each child is resized to its preferred size
 * at its current location. The container's preferred size reaches the furthest right and bottom
 * edges of its visible children, plus the right and bottom insets. The minimum size is always
 * zero.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import com.obnonor.client.richtext.TextFieldForIme;

public class PreferredSizeLayout implements LayoutManager {

    public void addLayoutComponent(String name, Component comp) {}

    public void removeLayoutComponent(Component comp) {}

    public void layoutContainer(Container parent) {
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component comp = parent.getComponent(i);
            comp.setSize(comp.getPreferredSize());
        }
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public Dimension preferredLayoutSize(Container parent) {
        int newWidth = 0;
        int newHeight = 0;
        Insets insets = parent.getInsets();
        Dimension dim = new Dimension(0, 0);

        Component comps[] = parent.getComponents();
        for (int index = 0; index < comps.length; index++) {
            Component c = comps[ index ];
            // Hidden children and TextFieldForIme instances do not contribute to the preferred
            // size.
            if (c.isVisible() && !(c instanceof TextFieldForIme)) {
                // Ignore text input fields
                Rectangle bounds = c.getBounds();

                // Set the width/height using the preferred size of the component
                bounds.width = Math.max(c.getPreferredSize().width, bounds.width);
                // Each child counts with the larger of its current and preferred size. For
                // example, a child at x=10 with width 30 and preferred width 50 extends the width
                // to 60.
                bounds.height = Math.max(c.getPreferredSize().height, bounds.height);
                if (newWidth < (bounds.x + bounds.width)) {
                    newWidth = bounds.x + bounds.width;
                }
                if (newHeight < (bounds.y + bounds.height)) {
                    newHeight = bounds.y + bounds.height;
                }
            }
        }

        // Only the right and bottom insets are added, because the children's x and y are already
        // measured from the container's origin.
        dim.width = newWidth + insets.right;
        dim.height = newHeight + insets.bottom;
        return dim;
    }

}
