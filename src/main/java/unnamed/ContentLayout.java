/*
 * Lays out a container's children in one pass. The main component given to setMainComponent fills
 * the area inside the parent's insets, popup windows get their preferred size where they stand,
 * and ContentComponent children are placed by their layout type. The parent's preferred and
 * minimum sizes are always reported as zero. Add and remove notifications are ignored, so the only
 * state kept is the main component.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

/**
 * Lays out the main component and the floating content components of a container
 *
 */
public class ContentLayout implements LayoutManager {

    private ContainerPanel mainComponent = null;

    public void layoutContainer(Container parent) {

        // Only the width and height of the parent bounds are used, so child coordinates are
        // relative to the parent.
        Rectangle bounds = parent.getBounds();
        Insets insets = parent.getInsets();

        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component component = ContainerPanel.componentAt(parent, i);
            if (null == component) {
                continue;
            }

            if (component == mainComponent) {
                component.setBounds(insets.left, insets.top, bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);
            } else if (component instanceof PopupWindow) {
                component.setSize(component.getPreferredSize());
            } else if (component instanceof ContentComponent) {
                ContentComponent comp = (ContentComponent) component;
                int margin[] = comp.getBorder().getWidths();
                Dimension prefsize = comp.getPreferredSize();

                // Layout type 2 stretches the component past every edge by its own border widths,
                // so the border falls outside the parent: with widths of 2 on each side and an
                // 800x600 parent it gets (-2,-2) and 804x604.
                if (comp.getLayoutType() == 2) {
                    comp.setLocation(-margin[ThemeConstants.LEFT], -margin[ThemeConstants.TOP]);
                    comp.setSize(bounds.width + margin[ThemeConstants.LEFT] + margin[ThemeConstants.RIGHT], bounds.height + margin[ThemeConstants.TOP] + margin[ThemeConstants.BOTTOM]);
                } else if (comp.getLayoutType() == 1) {
                    // Layout type 1 keeps the current width and sets the height to the header's
                    // preferred height plus the top and bottom border widths.
                    int height = comp.getHeader().getPreferredSize().height + margin[ThemeConstants.TOP] + margin[ThemeConstants.BOTTOM];
                    comp.setSize(comp.getSize().width, height);
                } else {
                    // Other types take the preferred size unless an explicit size was set. An
                    // explicit size also skips placement, so such a component keeps its location.
                    if (!comp.hasExplicitSize()) {
                        comp.setSize(prefsize);

                        if (!comp.hasExplicitLocation()) {
                            if (comp.isCentered()) {
                                // Centering clamps at zero: a 300x200 component in an 800x600
                                // parent goes to (250,200), and one wider than the parent goes to
                                // x 0.
                                comp.setLocation(Math.max(0, (bounds.width - comp.getBounds().width) / 2), Math.max(0, (bounds.height - comp.getBounds().height) / 2));
                            } else if (comp.hasStoredLocation()) {
                                comp.setLocation(comp.getStoredLocation());
                            }
                        }
                    }
                }

            }
        }
    }

    public void setMainComponent(ContainerPanel main) {
        mainComponent = main;
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public Dimension preferredLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void removeLayoutComponent(Component comp) {
    }

    public void addLayoutComponent(String s, Component component) {
    }
}
