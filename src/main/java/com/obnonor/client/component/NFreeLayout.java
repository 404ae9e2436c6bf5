/*
 * Lays out children without moving them: each keeps the location it already has and is only
 * resized to its preferred size. The preferred container size reaches the right and bottom edges
 * of the farthest visible child, plus the right and bottom insets.
 */
package com.obnonor.client.component;

import com.obnonor.client.richtext.TextFieldForIme;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Rectangle;

public class NFreeLayout implements LayoutManager 
{
    public void addLayoutComponent ( String name, Component comp ) { }


    public void removeLayoutComponent ( Component comp ) { }


    public void layoutContainer(Container target) 
    {
        for ( int i=0; i < target.getComponentCount(); i++ )
        {
            Component c = target.getComponent(i);
            // Only the size changes; the child's current location is kept.
            c.setSize(c.getPreferredSize());
        }
    }

    public Dimension minimumLayoutSize(Container target) 
    {
       return new Dimension(0,0);
    }

    public Dimension preferredLayoutSize(Container target) 
    {
        int rightMost = 0;
        int bottomMost = 0;
        Insets insets = target.getInsets();
        Dimension d = new Dimension(0,0);
        Component [] childComponents = target.getComponents();
        for ( int i=0; i < childComponents.length; i++ )
        {
            Component cp = childComponents[i];
            // Hidden children and TextFieldForIme instances do not enlarge the container.
            if ( cp.isVisible() && !(cp instanceof TextFieldForIme) )
            {
                Rectangle rect = cp.getBounds();

                // A child set larger than its preferred size counts at its current size.
                rect.width = Math.max(cp.getPreferredSize().width, rect.width);
                rect.height = Math.max(cp.getPreferredSize().height, rect.height);


                if (rightMost < rect.x + rect.width)
                    rightMost = rect.x + rect.width;

                if (bottomMost < rect.y + rect.height)
                    bottomMost = rect.y + rect.height;
            }
        }
        
        // Left and top insets are not added; child coordinates are used as they stand.
        d.width = rightMost + insets.right;
        d.height = bottomMost + insets.bottom;
        
        return d;
    }
}
