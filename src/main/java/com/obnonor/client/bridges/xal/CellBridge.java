/*
 * Handles a cell element in a tree table that has no widget of its own, so it acts on the table
 * through the peer of its parent row. The selected and editing attributes drive the table's cell
 * selection and editing, and image attributes start image loading and cause relayout. Cell
 * geometry comes from the cell's value index in the row. As image observer and image-entry
 * observer it revalidates or repaints the row when image size or content arrives. Every action
 * does nothing, or returns null, when the element is not under a row.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellHandler;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.displayservice.image.ImageEntry;
import com.obnonor.client.displayservice.image.ImageEntryObserver;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ImageObserver;

/**
 * Basic tag parsing for a custom renderer cell bridge.
 */
public class CellBridge extends AbstractTagImpl 
                        implements XalTokens, CellHandler, ImageEntryObserver {

    /**
     * Attribute names that start an image load in attributeSet.
     */
    public static final String[] CELL_IMG_TAG_NAMES = 
	{ BACKGROUND_IMAGE, IMAGE_DISABLED, IMAGE_HINT, IMAGE  };
  
  ///////////////////////////////////////////////////////////////////////////
  
  /// AttributeChangeListener Methods
  
  ///////////////////////////////////////////////////////////////////////////
  
  /////////////////////////////
  // attributeSet
  /////////////////////////////

  public void attributeSet (AttributeChangeEvent event) {
       
    // A cell that is not under a row ignores the change completely, including the repaint.
    NRow parentRow = getParentRow();
    if (parentRow == null) return;
    
    // "true" adds the cell to the table selection and "false" removes it; other values do nothing.
    if (event.getName() == SELECTED) {
      NTreeTable table = parentRow.getTreeTable();
      if (table != null) {
        NTreeTable.CellLocation location = getCellLocation();
        if (location != null) {
          if (event.getNewValue().equals(TRUE))
            table.addSelectedCell(location._row, location._column, false);
          else if (event.getNewValue().equals(FALSE))
            table.removeSelectedCell(location._row, location._column, false);
        }
      }
    }
    else if (event.getName() == EDITING) {
      // "true" starts editing at this cell's column and "false" cancels whatever edit is running.
      NTreeTable table = parentRow.getTreeTable();
      if (table != null) {
        NTreeTable.CellLocation location = getCellLocation();
        if (location != null) {
          if (event.getNewValue().equals(TRUE))
            table.startEditing(parentRow, table.getColumnIndex(location._column), true);
          else if (event.getNewValue().equals(FALSE))
            table.cancelEditing();
        }
      }
    }

    // Asking for the width registers this cell as observer, so imageUpdate later revalidates the
    // row once the size is known.
    for(int i = 0 ; i < CELL_IMG_TAG_NAMES.length ; i++) { 
      if (CELL_IMG_TAG_NAMES[i].equals(event.getName())) {
        Image image = loadImage(event.getNewValue()).getBackingImage();
        if (image != null)
          // Need to trigger the retrieval of the image attributes.
          image.getWidth(this);
      }
    }
    
    // Every handled set under a row ends with a relayout and repaint, even for attributes nothing
    // above matched; unlike removal, nothing goes to the superclass.
    parentRow.revalidate();
    parentRow.repaint();
  }

  /////////////////////////////
  // imageUpdate
  /////////////////////////////

  public boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height)
    {
	// the "WIDTH" and "HEIGHT" flags tells us that we finally have 
        // the necessary layout information and therefore revalidate
	if(((infoflags & ImageObserver.WIDTH) > 0) || ((infoflags & ImageObserver.HEIGHT) > 0))
	{
	    // Example: flags WIDTH|HEIGHT revalidate the row; once ERROR, ABORT or ALLBITS is set, the
	    // method returns false and further updates stop.
	    NRow parentRow = getParentRow();
	    if(parentRow != null)
	    {
		parentRow.revalidate();
		parentRow.repaint();
	    }
	}
	
	// return the status of the ImageObserver -> return true if still interested...
	return (infoflags & (ImageObserver.ERROR | ImageObserver.ABORT | ImageObserver.ALLBITS)) == 0;
    }

  /////////////////////////////
  // onAttributeRemoved
  /////////////////////////////

  public void onAttributeRemoved (AttributeChangeEvent event) {

    // Removing selected deselects this cell, removing editing cancels any edit in the table, and
    // other removals go to the superclass.
    NRow parentRow = getParentRow();
    if (parentRow == null) return;

    if (event.getName() == SELECTED) {
      NTreeTable table = parentRow.getTreeTable();
      if (table == null)
        return;
      NTreeTable.CellLocation location = getCellLocation();
      if (location != null)
        table.removeSelectedCell(location._row, location._column, false);
    }
    else if (event.getName() == EDITING) {
      NTreeTable table = parentRow.getTreeTable();
      if (table == null)
        return;
      table.cancelEditing();
    }
    else
    {
    super.onAttributeRemoved (event);
    }
  }

  ///////////////////////////////////////////////////////////////////////////
  
  /// Client Methods
  
  ///////////////////////////////////////////////////////////////////////////

  public Rectangle getCellBounds()
  {
    // Returns null if the row, the table or the cell's value index is missing (index below 0).
    NRow parentRow = getParentRow();
    if (parentRow == null) return null;
    NTreeTable table = parentRow.getTreeTable();
    if (table == null) return null;
    int column = parentRow.getValueIndex(getElement());
    if (column < 0)
      return null;
    return table.getCellBounds(parentRow, table.getColumn(column));
  }
  
  /**
   * Same lookup as getCellBounds, plus a check that the column object exists.
   */
  public Point getLocationOnScreen()
  {
    NRow parentRow = getParentRow();
    if (parentRow == null) return null;
    NTreeTable table = parentRow.getTreeTable();
    if (table == null) return null;
    int column = parentRow.getValueIndex(getElement());
    if (column < 0)
      return null;
    NColumn columnObj = table.getColumn(column);
    if (columnObj == null)
      return null;
    return table.getCellLocationOnScreen(parentRow, columnObj);
  }

  /**
   * Builds the location used for selection and editing from the parent row and the column at the
   * cell's value index.
   */
  private NTreeTable.CellLocation getCellLocation()
  {
    NRow parentRow = getParentRow();
    if (parentRow == null) return null;
    NTreeTable table = parentRow.getTreeTable();
    if (table == null) return null;
    int column = parentRow.getValueIndex(getElement());
    if (column < 0)
      return null;
    NColumn columnObj = table.getColumn(column);
    return new NTreeTable.CellLocation(parentRow, columnObj);
  }
  
  /**
   * Attributes are parsed first, then the element is registered as its own peer.
   */
  public void init(){
    parseInitialAttributes(getElement());
    setPeer(getElement());
  }
  
  /**
   * A row only counts when the parent element's peer is an NRow; otherwise the cell is treated as
   * detached.
   */
  public NRow getParentRow() {

    Element parentElement = getElement().getParent();
    if (parentElement == null)
      return null;  // we've been cut loose from the tree
    
    Object parent = getPeer(parentElement);
    
    if (parent instanceof NRow) {
      return (NRow) parent;
    } else {
      return null;
    }
  }

 /**
  * Returns the shared list of image tag names, not CELL_IMG_TAG_NAMES.
  */
 public String[] getUrlAttributeNames()
 {
   return XalTokens.IMG_TAG_NAMES;
 }

  
  /**
   * The element's own script wins over the stylesheet; with neither, null is returned and nothing
   * fires.
   */
  public Object fireEvent(String eventName, ClientEvent event) {
    String script = null;
    Element element = getElement();
    
    script = element.getAttribute(eventName);
    
    if (script == null) {
      // check the stylesheet...
      script = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache().getNormalStyleSheetAttributeValueForElement(element, element.getAttribute(CLASSNAME), eventName);
    }
    
    if (script != null) {
      return fireEvent(eventName, script, element, event);
    } else {
      return null;
    }
  }

/**
 * New image content only needs a repaint of the row.
 */
public void entryImageUpdated() {
  NRow row = getParentRow();
  if (row != null)
    row.repaint();
}

/**
 * A new image size changes layout, so the row is revalidated.
 */
public void entrySizeAvailable(int width, int height){
  NRow row = getParentRow();
  if (row != null)
    row.revalidate();
}

/**
 * Without a row, the client panel's tree lock is used instead.
 */
public Object getTreeLock(){
    if(getParentRow() == null){
          return ((ClientSessionImpl)getSession()).getClientPanel().getTreeLock();
      }

      return getParentRow().getTreeLock();
}
  
}
