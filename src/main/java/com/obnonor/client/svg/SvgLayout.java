/*
 * Places the children of an SVG container. Group roots are stretched to fill it, and invalid
 * primitives are transformed again. Children registered with a Float constraint go to that
 * fraction along the container's path. Alignment and Text anchors then adjust each primitive's
 * location. Float constraints live in a Hashtable keyed by component, created on first add and
 * cleared per component on removal.
 */
package com.obnonor.client.svg;

import com.obnonor.client.component.NFreeLayout;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

public class SvgLayout extends NFreeLayout implements LayoutManager2
{
	/**
	 * Holds only Float constraints; addLayoutComponent ignores any other constraint type.
	 */
	private Hashtable _componentsToLocations;
	
	public void removeLayoutComponent(Component c)
	{
		if ( _componentsToLocations != null ) {
			_componentsToLocations.remove(c);
		}
	}
	
	public void addLayoutComponent(String name, Component c)
	{

	}
	
	public void addLayoutComponent(Component c, Object o)
	{
		if ( o instanceof Float ) {
			if ( _componentsToLocations == null ) {
				_componentsToLocations = new Hashtable();
			}
			_componentsToLocations.put(c, o);
		}
	}
	
	public float getLayoutAlignmentY(Container c) {
		return 0;
	}
	
	public float getLayoutAlignmentX(Container c) {
		return 0;
	}
	
	public void invalidateLayout(Container c)
	{
		// do nothing
	}
	
	public void layoutContainer(Container target) 
	{
		Rectangle targetBounds = target.getBounds();
    Insets insets = target.getInsets();
    for (int i = 0; i < target.getComponentCount(); i++) {
    	Component c = target.getComponent(i);
    	boolean placed = false;
    	// Group roots cover the whole container from its origin.
    	if ( c instanceof SvgRoot && ((SvgRoot)c)._isGroup ) {
    		c.setBounds(0, 0, target.getBounds().width, target.getBounds().height);
    	}
    	// An invalid primitive has changed geometry; transformTree recomputes its bounds, and
    	// marking it placed enables alignment below.
    	if ( c instanceof SvgPrimitive && !c.isValid() ) {
    		((SvgPrimitive)c).transformTree();
    		placed = true;
    	}
    	if ( _componentsToLocations != null ) {
    		Float f = (Float)_componentsToLocations.get(c);
    		if ( f != null ) {
    			c.setSize(c.getPreferredSize());
    			// The position comes from the container's getPointAlongPath, whose base version
    			// returns (0,0).
    			c.setLocation(((SvgPrimitive)target).getPointAlongPath(f.floatValue()));
    			placed = true;
    		}
    	}
    	if ( c instanceof SvgPrimitive ) {
    		SvgPrimitive svg = (SvgPrimitive)c;
	    	int x = svg.getX();
	    	int y = svg.getY();
	    	// Alignment only shifts components placed in this pass: ALIGN_CENTER on a 40-wide
	    	// component moves x left by 20, ALIGN_END by 40.
	    	if ( placed && svg._xPoint == SvgPrimitive.ALIGN_CENTER ) {
	    		x -= svg.getSize().width/2;
	    	} else if ( placed && svg._xPoint == SvgPrimitive.ALIGN_END ) {
	    		x -= svg.getSize().width;
	    	}
	    	if ( placed && svg._yPoint == SvgPrimitive.ALIGN_CENTER ) {
	    		y -= svg.getSize().height/2;
	    	} else if ( placed && svg._yPoint == SvgPrimitive.ALIGN_END ) {
	    		y -= svg.getSize().height;
	    	}
	    	
	    	// Text anchors override alignment: start pins the text to the inset edge, end pins it
	    	// so its far side meets the opposite inset; the default 0 leaves it unchanged.
	    	if ( svg instanceof Text )  {
	    		Text text = (Text)svg;
	    		if ( text._xAnchor == SvgPrimitive.ALIGN_START ) {
	    			x = insets.left;
	    		} else if ( text._xAnchor == SvgPrimitive.ALIGN_END ) {
	    			x = targetBounds.width-insets.right-text.getSize().width;
	    		}
	    		if ( text._yAnchor == SvgPrimitive.ALIGN_START ) {
	    			y = insets.top;
	    		} else if ( text._yAnchor == SvgPrimitive.ALIGN_END ) {
	    			y = targetBounds.height-insets.bottom-text.getSize().height;
	    		}
	    	}
	    		
	    	// Only moves the component when the computed location differs.
	    	if ( x != svg.getX() || y != svg.getY() ) {
	    		svg.setLocation(x, y);
	    	}
    	}
    }
	}
	
	public Dimension preferredLayoutSize(Container parent) {
    return super.preferredLayoutSize(parent);
	}
	
	public Dimension maximumLayoutSize(Container parent) {
    // Places no upper limit on the container size.
    return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
	}
	
}
