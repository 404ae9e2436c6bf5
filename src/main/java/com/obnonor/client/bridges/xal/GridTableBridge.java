/*
 * Maps the grid table's own attributes onto an NGridTable and passes every other attribute change
 * to TableBridge. The selection mode name is turned into an integer through the two parallel
 * arrays below, while drag selection is accepted but has no effect.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.treetable.NGridTable;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

/**
 * <code>GridTableBridge</code> is a bridge to the grid table component.
 */
public class GridTableBridge extends TableBridge {

	/**
	 * Must keep the same length and order as SELECTION_VALUES, since the converter pairs names
	 * with values by position. For example, SINGLE_CELL at position 1 yields 5.
	 */
	private static final String[] SELECTION_NAMES = 
	{ XalTokens.SINGLE_ROW, XalTokens.SINGLE_CELL, XalTokens.SINGLE_COLUMN, XalTokens.MULTI_ROW,
	  XalTokens.MULTI_CELL, XalTokens.MULTI_COLUMN, XalTokens.SINGLE_ROW_SPAN, XalTokens.MULTI_ROW_SPAN,
	  XalTokens.SINGLE_COLUMN_SPAN, XalTokens.MULTI_COLUMN_SPAN, XalTokens.NONE };
	
	// Selection mode values matching SELECTION_NAMES by index
	private static final int[] SELECTION_VALUES =
	{ 17, 5, 9, 18, 6, 10, 49, 50, 41, 42, 0 };
  
  protected void createUiComponent() {
    setUiComponent(new NGridTable(getApplicationContext()));
  }
  
  public void attributeSet(AttributeChangeEvent event) 
    throws AttributeConversionException 
  {
    String name = event.getName();
    String value = event.getNewValue();
    // The cast below relies on createUiComponent having installed an NGridTable as the component.
    if ( name == XalTokens.SELECTION_MODE ) {
      ((NGridTable)getUiComponent()).setSelectionMode(
        AttributeConverter.toIntFromEnum(value,SELECTION_NAMES,SELECTION_VALUES));
    }
    else if (name == XalTokens.DRAG_SELECTION_ENABLED )
    {
      // drag selection is not supported by the grid table; ignored
    }
    else
      super.attributeSet(event);
  }
}
