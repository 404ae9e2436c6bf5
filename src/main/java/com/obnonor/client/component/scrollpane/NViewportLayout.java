/*
 * Lays out the single view of an NViewport. It asks the view for its preferred size at the
 * viewport's width and pulls the view position back so no empty band shows past the view's right
 * or bottom edge. Along an axis scrolled to zero, it stretches the view to fill the viewport.
 */
package com.obnonor.client.component.scrollpane;

import com.obnonor.client.component.NPanel;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.LayoutManager;
import java.awt.Point;

public class NViewportLayout implements LayoutManager 
{
    public void addLayoutComponent(String name, java.awt.Component comp) {}

    public void removeLayoutComponent(java.awt.Component comp) {}
    
    public Dimension preferredLayoutSize(Container parent)
    {
        java.awt.Component view = ((NViewport)parent).getView();
        
        if (view == null)
            return new Dimension(0, 0);
        else
            return view.getPreferredSize();
    }
                
    public Dimension minimumLayoutSize(Container parent)
    {
        // A fixed 4x4 minimum, whatever the view.
        return new Dimension(4, 4);
    }
                        
    public void layoutContainer(Container parent)
    {
        NViewport vp = (NViewport)parent;
        java.awt.Component view = vp.getView();

        if(view == null)
        {
            return;
        }

        Dimension viewSize = vp.getSize();
        // toViewCoordinates gives the space the view has to work with; in NViewport it is a copy
        // of the viewport size.
        Dimension viewDims = vp.toViewCoordinates(viewSize);
        Object preferredSize = null;
        
        // NPanel views are sized for the viewport's width, as in NViewport.getViewSize(int).
        if (view != null && view instanceof NPanel)
        {
            preferredSize = ((NPanel)vp.getView()).getWidthBasedPreferredSize(true, viewDims.width);            
        }
        else
        {
            preferredSize = view.getPreferredSize();            
        }
        
        Dimension viewPrefSize = new Dimension((Dimension)preferredSize);

        Point viewPos = vp.getViewPosition();
        
        // If the new viewport size would leave empty space to the
        // right of the view, right justify the view or left justify
        // if the view is the same width as the viewport.
        if (viewPos.x + viewDims.width > viewPrefSize.width)
            viewPos.x = Math.max(0, viewPrefSize.width -  viewDims.width);
                                    
        // Likewise for the y coordinate.
        if (viewPos.y + viewDims.height > viewPrefSize.height)
            viewPos.y = Math.max(0, viewPrefSize.height - viewDims.height);
                                                   
        // With a viewport 300 wide and a view that prefers 200, x becomes max(0, -100) = 0 and the
        // view is widened to 300 to fill the viewport; a view wider than the viewport keeps its
        // preferred width.
        if ((viewPos.x == 0) && (viewSize.width > ((Dimension)preferredSize).width))
            viewPrefSize.width = viewSize.width;

        if ((viewPos.y == 0) && (viewSize.height > ((Dimension)preferredSize).height))
            viewPrefSize.height = viewSize.height;
            
        // The position is set before the size; if the size changes, the view's componentResized
        // event lets the viewport scroll again to a tracked component or to the bottom.
        vp.setViewPosition(viewPos);
        vp.getView().setSize(viewPrefSize);
    }
}
