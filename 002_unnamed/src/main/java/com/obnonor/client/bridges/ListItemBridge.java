package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

import unnamed.ImageHolder;
import unnamed.TreeNode;

public class ListItemBridge extends RowBridge implements ImageObserver
{

    public void attributeSet( AttributeChangeEvent attributeChangeEvent ) throws AttributeConversionException
    {

        super.attributeSet( attributeChangeEvent );

        for ( int c = 0; c < CellBridge.CELL_IMG_TAG_NAMES.length; ++c )
        {
            if ( CellBridge.CELL_IMG_TAG_NAMES[c].equals(
                    attributeChangeEvent.getName() ) )
            {
                ImageHolder holder = loadImage( attributeChangeEvent.getNewValue() );
                Image image = holder == null ? null : holder.
                        getImage();

                if ( image != null )
                {
                    // make sure we know immediately of any updates
                    image.getWidth( this );
                }
            }
        }

        // schedule the event to get the update done...
        getRow().markDirty();
        getRow().fireUpdate();

    }

    /**
     * The image comes from the ImageObserver callback. The flag bits are in i.
     */
    public boolean imageUpdate( Image image, int i, int i2, int i3, int i4, int i5 )
    {
        // width or height became available
        if ( 0 < ( i & ( ImageObserver.WIDTH | ImageObserver.HEIGHT ) ) )
        {
            // schedule the event to get the update done...
            getRow().markDirty();
            getRow().fireUpdate();
        }

        // keep observing until the image is complete, aborted or failed
        return 0 == ( i & ( ImageObserver.ALLBITS | ImageObserver.ABORT | ImageObserver.ERROR ) );
    }

    protected void createTableCrossSection()
    {
        setTableCrossSection( new TreeNode() );
        // The index -1 is passed to insertItem along with the element for the new row.
        getRow().insertItem( getElement(), -1 );
    }

    public TreeNode getRow()
    {
        return (TreeNode) getTableCrossSection();
    }

    public void onChildAdded( StructureChangeEvent structureChangeEvent )
    {
        // does nothing at all
    }

    public void onChildRemoved( StructureChangeEvent structureChangeEvent )
    {
        afterChildRemoved( structureChangeEvent );
    }
}
