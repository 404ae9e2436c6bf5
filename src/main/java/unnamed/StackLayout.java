/*
 * Stacks a container's visible components along one axis and sizes them like a weighted box
 * layout. Each child starts at its preferred size, with its position across the axis set by the
 * alignment. The space left over or missing along the axis is then shared out by weight over
 * several passes, clamping children to maximum or minimum size and dropping clamped children from
 * later passes. Children are finally placed one after another from a start point set by the
 * distribution. The setters revalidate the container given through setContainer.
 */
package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NPanel;

public class StackLayout implements LayoutManager2, ContainerAware
{
    // axis: 0 stacks components top to bottom, 1 left to right
    private int axis = 1;
    // alignment across the axis: 0 start, 1 end, 2 center, 4 stretch
    private int alignment = 2;
    // placement of leftover space along the axis: 0 start, 1 end, 2 center
    private int distribution = 0;
    /**
     * Component to Integer weight; a component without an entry has weight 0 and takes no share of
     * free space.
     */
    private Hashtable constraints = new Hashtable();
    /**
     * Used only to revalidate after a setter; null until setContainer is called.
     */
    private Container container;

    public StackLayout()
    {
    }

    public StackLayout(int axis, int alignment, int distribution)
    {
        setAxis(axis);
        setAlignment(alignment);
        setDistribution(distribution);
    }

    public void setContainer(Container container)
    {
        this.container = container;
    }

    public void setAxis(int axis)
    {
        this.axis = axis;
        // Changing a setting lays out the container again.
        NBorderLayout.revalidate(container);
    }

    public void setAlignment(int alignment)
    {
        this.alignment = alignment;
        NBorderLayout.revalidate(container);
    }

    public void setDistribution(int distribution)
    {
        this.distribution = distribution;
        NBorderLayout.revalidate(container);
    }

    /**
     * Performs no operation.
     */
    public void addLayoutComponent(String name, Component comp)
    {
        // no op
    }

    /**
     * Removes the weight registered for the component.
     */
    public void removeLayoutComponent(Component comp)
    {
        constraints.remove(comp);
    }

    /**
     * Returns the packed size for the container based on preferred sizes of
     * children, including the container's insets.
     */
    public Dimension preferredLayoutSize(Container container)
    {
        return computeSize(container, false);
    }

    /**
     * Returns the packed size for the container based on minimum sizes of
     * children, including the container's insets.
     */
    public Dimension minimumLayoutSize(Container container)
    {
        return computeSize(container, true);
    }

    /**
     * Assign each component its preferred size and then spread free space over
     * each one according to its weight. The layout is responsible for the
     * border of the container.
     *
     * @param container the container that is stacking its components
     */

    public void layoutContainer(Container container)
    {
        Rectangle bounds = container.getBounds();
        int count = container.getComponentCount();
        Insets insets = container.getInsets();
        int x = insets.left;
        int y = insets.top;
        // Room inside the insets.
        int width = bounds.width - insets.left - insets.right;
        int height = bounds.height - insets.top - insets.bottom;
        int unreserved_width = width;
        int unreserved_height = height;

        Rectangle[] rects = new Rectangle[count];

        int total_weight = 0;

        for(int i=0;i<count;i++)
        {
            // Hidden or missing children come back null and are skipped in every loop below,
            // leaving their rects entry null.
            Component component = NPanel.getVisibleComponent(container, i);

            if (null == component)
                continue;

            Dimension preferred_size = null;

            if(component instanceof NPanel)
            {
                // NPanel children are measured against the available width rather than by plain
                // preferred size.
                preferred_size = ((NPanel)component).getWidthBasedPreferredSize(false, width);
            }
            else
            {
                preferred_size = component.getPreferredSize();
            }

            total_weight += getWeight(component);

            int component_width = preferred_size.width;
            int component_height= preferred_size.height;

            if (axis == 0)
            {
                // Top to bottom: the width is capped at the container's, x follows the alignment,
                // and y holds the -1 marker meaning not yet clamped; the y variable only sums
                // heights to measure used space.
                int allocated_width = Math.min(component_width, width);

                switch(alignment)
                {
                    case 0: // start
                        x = insets.left;
                        break;

                    case 1: // end
                        x = insets.left + (width - allocated_width);
                        break;

                    case 2: // center
                        x = insets.left + (width - allocated_width)/2;
                        break;

                    case 4: // stretch
                        // Stretch fills the width and keeps x at insets.left, since nothing else
                        // changes x on this axis.
                        allocated_width = width;
                        break;
                }
                rects[i]= new Rectangle(x,-1, allocated_width, preferred_size.height);
                y += component_height;
            }
            else
            {
                int allocated_height = Math.min(component_height, height);

                switch(alignment)
                {
                    case 0: // start
                        y = insets.top;
                        break;

                    case 1: // end
                        y = insets.top + (height - allocated_height);
                        break;

                    case 2: // center
                        y = insets.top + (height - allocated_height)/2;
                        break;

                    case 4: // stretch
                        allocated_height = height;
                        break;
                }

                // Left to right mirrors this: y follows the alignment, x holds the -1 marker, and
                // the x variable sums widths.
                rects[i]= new Rectangle(-1,y, component_width, allocated_height);
                x += component_width;
            }
        }

        // now grow the extra space according to the weights

        int unused_space = (axis == 1) ?
            (unreserved_width - x + insets.left) : (unreserved_height - y + insets.top);

        // unused_space is the room along the axis minus the summed preferred lengths: 300 wide
        // with preferred widths 50, 70 and 80 leaves 100; it is negative when the children do not
        // fit.
        int boundary = 1;
        int pass = 0;

        // Each pass shares unused_space by weight among children not yet clamped. A child clamped
        // to its maximum (growing) or minimum (shrinking) gets its along-axis coordinate set to
        // the pass number and loses its weight. The loop repeats until a pass clamps nobody or no
        // weight is left.
        while (total_weight > 0 && boundary != 0)
        {
            boundary = 0;

            // allocated tracks space still free after this pass and becomes the next pass's
            // unused_space.
            int allocated = unused_space;

            for(int i=0;i<count;i++)
            {
                Component component = NPanel.getVisibleComponent(container, i);

                // don't expand beyond a boundary

                if (null == component)
                    continue;

                // Skips children clamped in an earlier pass, whose marker holds that pass number,
                // now below pass.
                if ((axis == 0 && rects[i] != null && rects[i].y < pass && rects[i].y != -1) ||
                    (axis == 1 && rects[i] != null && rects[i].x < pass && rects[i].x != -1))
                    continue;

                // With 100 spare and weights 1 and 1 each child is offered 50; if A can grow only
                // by 20 it is clamped, and allocated ends at 30 after B takes 50, so the next pass
                // gives B the other 30 alone.
                float share = (float)getWeight(component)/total_weight;

                if (axis == 0)
                {
                    // The share is truncated, so 100 over three equal weights gives 33 each and
                    // the leftover 1 stays in unused_space for the distribution step.
                    int component_height = rects[i].height + (int)(unused_space * share);

                    int assigned_height = component_height;

                    if (unused_space > 0)
                    {
                        assigned_height = Math.min(component_height, component.getMaximumSize().height);
                    }
                    else
                    {
                        assigned_height = Math.max(component_height, component.getMinimumSize().height);
                    }
                    allocated -= assigned_height - rects[i].height;

                    rects[i].height = assigned_height;

                    if (assigned_height != component_height)
                    {
                        // Marks the child as clamped in this pass; this coordinate is not used for
                        // placement, which follows a running start below.
                        rects[i].y = pass;
                        boundary = 1;
                    }
                }
                else
                {
                    int component_width = rects[i].width + (int)(unused_space * share);
                    int assigned_width = component_width;

                    if (unused_space > 0)
                    {
                        assigned_width = Math.min(component_width, component.getMaximumSize().width);
                    }
                    else
                    {
                        assigned_width = Math.max(component_width, component.getMinimumSize().width);
                    }
                    allocated -= assigned_width - rects[i].width;

                    rects[i].width = assigned_width;

                    if (assigned_width != component_width)
                    {
                        rects[i].x = pass;
                        boundary = 1;
                    }
                }
            }

            // subtract out the weights of those elements that we reached the maximum size


            for(int i=0;i<count;i++)
            {
                // Drops the weight of each child clamped in this pass, so later passes share space
                // among the rest only.
                if (!(axis == 0 && rects[i] != null && rects[i].y == pass ||
                      axis == 1 && rects[i] != null && rects[i].x == pass))
                    continue;

                Component component = NPanel.getVisibleComponent(container, i);

                if (null == component)
                    continue;

                total_weight -= getWeight(component);
            }


            unused_space = allocated;

            pass++;
        }

        // start from the beginning or end, position them
        int start = (axis == 0) ? insets.top : insets.left;

        // End distribution moves all children by the leftover space and center by half of it; 0
        // and other values leave them at the start. A negative leftover pulls the start before the
        // inset.
        switch(distribution)
        {
            case 1: // end
                start += unused_space;
                break;

            case 2: // center
                start += unused_space /2;
                break;
        }

        for(int i=0;i<count;i++)
        {
            Component component = NPanel.getVisibleComponent(container, i);

            if (null == component)
                continue;

            if (axis == 0)
            {
                // Each child goes at the running start with its final length, so children sit end
                // to end without gaps.
                component.setBounds(rects[i].x, start, rects[i].width, rects[i].height);
                start += rects[i].height;
            }
            else
            {
                component.setBounds(start, rects[i].y, rects[i].width, rects[i].height);
                start += rects[i].width;
            }
        }
    }

    /**
     * Sizes are computed afresh on every call, so there is no cached state to drop.
     */
    public void invalidateLayout(Container target)
    {

    }

    /**
     * Adds the component with the specified constraint.
     *
     * @param component the component being added
     * @param weight an integer weight indicating how to allocate free space
     */
    public void addLayoutComponent(Component component, Object weight)
    {
        // Only Integer constraints are stored; any other value is ignored, leaving an earlier
        // weight for the same component in place.
        if (weight instanceof Integer)
            constraints.put(component, weight);
    }

    public int getWeight(Component component)
    {
        // explicit weight, 0 if none was registered
        Integer w = (Integer)constraints.get(component);

        if (null != w)
        {
            return w.intValue();
        }
        return 0;
    }

    public float getLayoutAlignmentX(Container target)
    {
        // Both alignment values are 0, the origin side.
        return 0.0f;
    }

    public float getLayoutAlignmentY(Container target)
    {
        return 0.0f;
    }

    public Dimension maximumLayoutSize(Container target)
    {
        // Places no limit on the container's size.
        return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
    }

    /**
     * Computes the size for the container based on the component sizes.
     */
    protected Dimension computeSize(Container container, boolean minimum)
    {
        // Packed size: lengths add up along the axis, the largest size wins across it, and the
        // insets are added; plain sizes are used here even for NPanel children.
        int count = container.getComponentCount();
        Insets padding = container.getInsets();
        int height = 0;
        int width = 0;

        for (int i = 0; i < count; i++)
        {
            Component comp = NPanel.getVisibleComponent(container, i);

            if (null == comp)
                continue;

            Dimension d;

            if (minimum)
                d = comp.getMinimumSize();
            else
                d = comp.getPreferredSize();

            if (axis == 0)
            {
                // Top to bottom: children of 40x20 and 60x10 give 60 by 30 before insets.
                width = Math.max(d.width, width);
                height += d.height;
            }
            else
            {
                height = Math.max(d.height, height);
                width += d.width;
            }
        }

        height += (padding.top + padding.bottom);
        width += (padding.left + padding.right);

        return new Dimension(width, height);
    }
}
