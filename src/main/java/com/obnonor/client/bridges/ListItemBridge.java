/*
 * A list-item row bridge that uses an NRow as its table cross-section and repaints that row when
 * cell image attributes change or finish loading. attributeSet starts loading any image named by a
 * cell image attribute, with this bridge as the ImageObserver. imageUpdate then revalidates and
 * repaints the row once image dimensions arrive. Added children are ignored, while removals go to
 * afterChildRemoved.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.xImage;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

public class ListItemBridge extends RowBridge implements ImageObserver {
    /**
     * @see com.obnonor.xml.events.AttributeChangeListener#attributeSet(AttributeChangeEvent)
     */
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        super.attributeSet(e);
        // The name is checked against every cell image attribute name. Calling getWidth with this
        // observer starts an asynchronous load that reports back through imageUpdate.
        for(int i=0; i< CellBridge.CELL_IMG_TAG_NAMES.length; i++)
        {
            if(CellBridge.CELL_IMG_TAG_NAMES[i].equals(e.getName()))
            {
                xImage ximg = loadImage(e.getNewValue());
                Image img = ximg != null ? ximg.getBackingImage() : null;
                if(img != null)
                    img.getWidth(this); // get it loading
            }
        }
        // The row is revalidated and repainted after every attribute set, not just image ones.
        getRow().revalidate();
        getRow().repaint();
    }

    public boolean imageUpdate(Image img,int flags,int x,int y,int w,int h)
    {
        // Once a width or height becomes known, the row's layout may change, so it is revalidated.
        if(((flags & ImageObserver.WIDTH) > 0) || (flags & ImageObserver.HEIGHT) > 0) 
        {
            getRow().revalidate();
            getRow().repaint();
        }
        // Returning true keeps updates coming; they stop once loading completes, fails or is
        // aborted.
        return (flags & (ALLBITS|ERROR|ABORT)) == 0;
    }

    protected void createTableCrossSection() {
        setTableCrossSection(new NRow());
        // The row is created first and the element is then inserted as its value.
        getRow().insertValue(getElement(),-1);
    }

    public NRow getRow() {
        return (NRow)getTableCrossSection();
    }
    
    /**
     * Intentionally empty: added children need no handling here.
     */
    public void onChildAdded(StructureChangeEvent e) {
        // added children are not handled here
    }
    
    public void onChildRemoved(StructureChangeEvent e) {
        afterChildRemoved(e);
    }
    
}
