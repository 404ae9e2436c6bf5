/*
 * Ties a cell element to the NRow peer of its parent element within an NTreeTable. The selected
 * and editing attributes become selection and editing calls on the tree table at the cell's
 * location. That location comes from the cell's index among the row's values and the column at
 * that index. Image attributes are loaded with this cell as their observer, so the row is laid out
 * again once image sizes arrive. fireEvent looks for a handler on the element first and then in
 * the style cache.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

/**
 *  Implementation of the <nx.cell> tag
 *
 */
public class CellBridge extends AbstractTagImpl
    implements  XmlTokens, ImageObserver
{
    /**
     * Attributes whose values are image sources; attributeSet loads them and waits on their size
     * before relayout.
     */
    public static final String[] CELL_IMG_TAG_NAMES =
    {
        BACKGROUND_IMAGE,
        IMAGE_DISABLED,
        IMAGE_HINT,
        IMAGE

    };
    
    
    public void attributeSet(AttributeChangeEvent e)
    {
        //  Get the parent, if it doesn't exist, no-op.
        //------------------------------------------------------------------------
        NRow parentRow = getParentRow();
        // A cell whose parent has no NRow peer ignores attribute changes entirely, including image
        // loading and relayout.
        if (parentRow == null)
        {
            return;                
        }            

        if( e.getName() == SELECTED)
        {
            NTreeTable treeTable = parentRow.getTreeTable();

            if ( treeTable != null )
            {
                NTreeTable.CellLocation location = getCellLocation();
                if ( location != null )
                {
                    // Only the exact TRUE and FALSE tokens act; any other value leaves selection
                    // unchanged, though the row is still revalidated below.
                    if (e.getNewValue().equals(TRUE))
                    {
                        // Selecting a cell also makes its row and column the active ones.
                        treeTable.addSelectedCell( location._row, location._column, false);
                        treeTable.setActiveRow(location._row);
                        treeTable.setActiveColumn(location._column);
                    }
                    else if (e.getNewValue().equals(FALSE))
                    {
                        treeTable.removeSelectedCell( location._row, location._column, false);
                    }
                }
            }
        }
        else if (e.getName() == EDITING)
        {
            NTreeTable treeTable = parentRow.getTreeTable();
            if ( treeTable != null )
            {
                NTreeTable.CellLocation location = getCellLocation();
                if ( location != null )
                {
                    if (e.getNewValue().equals(TRUE))
                    {
                        // The NColumn from the location is turned back into a column index for
                        // startEditing.
                        treeTable.startEditing( parentRow, treeTable.getColumnIndex( location._column), true);
                    }
                    else if (e.getNewValue().equals(FALSE))
                    {
                        treeTable.cancelEditing();
                    }
                }
            }            
        }

        // Runs for every attribute, including selected and editing, but only names in
        // CELL_IMG_TAG_NAMES load an image; this check uses equals rather than reference
        // comparison.
        for (int i = 0; i < CELL_IMG_TAG_NAMES.length; i++)
        {
            if (CELL_IMG_TAG_NAMES[i].equals(e.getName()))
            {
                //For these images we will make sure they are fully loaded before the row size is updated.
                Image image = loadImage(e.getNewValue()).getBackingImage();
                if( image != null )
                {
                    // Calling getWidth with this cell as observer starts size tracking, so
                    // imageUpdate runs when the size is known; the returned width is not used.
                    image.getWidth(this);
                }
            }
        }

        // Every handled attribute change ends in a row revalidate and repaint, whatever its name.
        parentRow.revalidate();
        parentRow.repaint();   
    }

    //------------------------------------------------------------------
    // ImageObserver
    //------------------------------------------------------------------

    public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h)
    {
        // Lays the row out again as soon as either the width or the height is reported.
        if( (flags & ImageObserver.WIDTH ) > 0 || (flags & ImageObserver.HEIGHT) > 0 )
        {
            NRow parentRow = getParentRow();
            if (parentRow  != null)
            {
                parentRow.revalidate();
                parentRow.repaint();
            }
        }

        // Returns false once the image is fully loaded, failed or aborted, which stops further
        // updates; for example, flags containing ALLBITS give false.
        return (flags & (ImageObserver.ALLBITS | ImageObserver.ERROR | ImageObserver.ABORT)) == 0;
    }

    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        //  Get the parent, if it doesn't exist, no-op.
        // --------------------------------------------------------------------
        NRow parentRow = getParentRow();
        if (parentRow == null)
            return;
        
        // Removing selected deselects this cell, and removing editing cancels any edit in the
        // table; neither path revalidates the row, and all other removals go to the superclass.
        if (e.getName() == SELECTED)
        {
            NTreeTable treeTable = parentRow.getTreeTable();
            if (treeTable != null)
            {
                NTreeTable.CellLocation location = getCellLocation();
                if (location != null)
                {
                    treeTable.removeSelectedCell(location._row,
                            location._column, false);
                }
            }
        }
        else if (e.getName() == EDITING)
        {
            NTreeTable treeTable = parentRow.getTreeTable();
            if (treeTable != null)
            {
                treeTable.cancelEditing();
            }
        }
        else
        {
            super.onAttributeRemoved(e);
        }    
    }
    
    private NTreeTable.CellLocation getCellLocation()
    {
        NRow parentRow = getParentRow();
        if ( parentRow == null )
        {
            return null;
        }        
        
        NTreeTable treeTable = parentRow.getTreeTable();
        if ( treeTable == null )
        {
            return null;
        }
        
        // A negative index means the element is not one of the row's values, so there is no
        // location.
        int index = parentRow.getValueIndex(getElement());
        
        if (index < 0)
        {
            return null;
        }        
        
        // The cell's position among the row's values is used directly as the column index, so
        // value order has to match column order.
        NColumn column = treeTable.getColumn(index);
        
        return new NTreeTable.CellLocation( parentRow, column);
    }
    
    public void init()
    {
        // Initial attributes are parsed first, and then the element is registered as its own peer.
        this.parseInitialAttributes(this.getElement());
        setPeer(this.getElement());
    }
    
    /**
     *  Returns the parent row of the cell, if any.
     *  @return The parent row
     */
    public NRow getParentRow()
    {
        // Returns null when the element has no parent or the parent's peer is not an NRow.
        Element parentElement = this.getElement().getParent();
        if  (parentElement == null)
        {
            return null;
        }

        //  Get the parent of this Element.
        //------------------------------------------------------------------------
        Object parent = this.getPeer(parentElement);
        if (!(parent instanceof NRow))
        {
            return null;      
        }            
        return (NRow)parent;
    }
    
    /**
     * Fires an event with the designated attribute.
     * If the attribute does not exist on the Element, a check is made 
     * with the ApplicationContext's StyleSheet cache.
     * If a value is found, the event is fired.
     * @param name - Name of the Event to fire.
     * @param event - Client event associated with the underlying event.
     * @return the result of firing the event, or null if no handler was found
     */
    public Object fireEvent(String name, ClientEvent event)
    {
        Element e = getElement();
        
        String action = e.getAttribute(name);
        
        // With no handler on the element, the style cache is asked for the value this event name
        // has under the element's className.
        if (action == null)
        {
            action = ((ClientSessionImpl)getSession()).getApplicationContext().
                getStyleCache().getNormalStyleSheetAttributeValueForElement(e,
                e.getAttribute(CLASSNAME), name);
        }
        
        if (action != null)
        {
            // Hands off to the four-argument fireEvent with the handler found; when neither source
            // has one, null is returned.
            return fireEvent(name, action, e, event);
        }
        
        return null;
    }
}
