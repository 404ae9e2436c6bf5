/*
 * Connects a table element of the XML document to an NTreeTable widget in both directions.
 * Attribute changes are converted and pushed onto the table, and child elements whose peers are
 * rows or columns are inserted into or removed from it. In the other direction the bridge listens
 * to the table for expansion, selection, edit, sort and column-reorder callbacks. It turns these
 * into ClientEvents whose parameters carry element ids, found by mapping each row, column or cell
 * back to its handler. setUiComponent must run before unload, since unload uses the renderer and
 * the listeners installed there.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NComponentRenderer;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTableCrossSection;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableExpansionListener;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.client.component.treetable.NXmlCellRenderer;
import com.obnonor.client.component.treetable.StringRenderer;
import com.obnonor.client.component.xImage;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.util.Vector;

/**
 * Registered with its own table as both expansion and selection listener, so every callback below
 * refers to that one table.
 */
public class TableBridge extends ScrollPaneBridge implements NTreeTableExpansionListener, NTreeTableListener
{
	/**
	 * Written back to each column element by onColumnsReordered as its zero-based screen position.
	 */
	private static final String VISUAL_INDEX = "visualIndex".intern();
	/**
	 * ROW_ID, CELL_ID and COLUMN_ID hold comma-separated lists when taken from a selection, and a
	 * single id for expansion and cell-activation events.
	 */
	private static final String ROW_ID = "rowId";
	private static final String CELL_ID = "cellId";
	private static final String COLUMN_ID = "columnId";
	/**
	 * Paired with ROW_ID: it holds the row's getIndex value, or a comma list in the same order as
	 * the ids.
	 */
	private static final String ROW_INDEX = "rowIndex";

	/**
	 * Created in setUiComponent and destroyed in unload; both calls pass
	 * getSession().getMcoContainer().
	 */
	private NXmlCellRenderer _cellRenderer;


	/**
	 * The table is created here and handed to setUiComponent, which does the one-time wiring.
	 */
	protected void createUiComponent() {
		setUiComponent(new NTreeTable(getApplicationContext()));
	}

	
	/**
	 * Only the first call does anything: when a component is already set, the call is ignored
	 * entirely, super included, so renderers and listeners are installed once. The component must
	 * be an NTreeTable. Cell values are rendered by their class: Element values by the XML cell
	 * renderer, Component values by NComponentRenderer and String values by StringRenderer.
	 */
	public void setUiComponent(NPanel c) 
	{
		if(getUiComponent()==null)
		{
			super.setUiComponent(c);

			ClientSession session=getSession();
			_cellRenderer = new NXmlCellRenderer(getApplicationContext(), session.getMcoContainer());
			((NTreeTable)c).setCellRenderer(Element.class, _cellRenderer);
			((NTreeTable)c).setCellRenderer(Component.class, new NComponentRenderer(session));
			((NTreeTable)c).addExpansionListener(this);
			((NTreeTable)c).addSelectionListener(this);

			((NTreeTable)c).setCellRenderer(String.class, new StringRenderer(getApplicationContext()) );
		}
	}
	

	/**
	 * Destroys the renderer first, then detaches this bridge from the table's expansion and
	 * selection listeners so that no callbacks reach it after super.unload. It relies on
	 * setUiComponent having created the renderer.
	 */
	public void unload()
	{
		_cellRenderer.destroy(getSession().getMcoContainer());
		NTreeTable table=getTreeTable();
		table.removeExpansionListener(this);
		table.removeSelectionListener(this);
		super.unload();
	}


	private NTreeTable getTreeTable()
	{
		return(NTreeTable)getUiComponent();
	}

	/**
	 * Kept position for position with SELECTION_VALUES, which is passed beside it to
	 * toIntFromEnum; add or move entries in both arrays together.
	 */
	private static final String[] SELECTION_NAMES=
	{
		XmlTokens.SINGLE_ROW,XmlTokens.SINGLE_CELL,XmlTokens.SINGLE_COLUMN,
		XmlTokens.MULTI_ROW,XmlTokens.MULTI_CELL,XmlTokens.MULTI_COLUMN,
		XmlTokens.NONE
	};

	// selection mode flags matching SELECTION_NAMES
	private static final int[] SELECTION_VALUES=
	{
		17,5,9,
		18,6,10,
		0
	};

	/**
	 * Stable maps to insertion sort, which keeps equal rows in their order, and unstable maps to
	 * quicksort, which may not; positions line up with SORT_VALUES.
	 */
	private static final String[] SORT_NAMES=
	{
		XmlTokens.SORT_STABLE, XmlTokens.SORT_UNSTABLE
	};

	// sort modes matching SORT_NAMES
	private static final int[] SORT_VALUES=
	{
		NTreeTable.INSERTION_SORT, NTreeTable.QUICK_SORT
	};


	/**
	 * Each known table attribute is converted from its string value and set on the table. Names
	 * are compared with ==, so a match needs the very String instance held in XmlTokens. Any other
	 * name is passed to super. A conversion failure propagates as AttributeConversionException
	 * before the setter runs, so that attribute stays unchanged on the table.
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
	{
		String attributeName=e.getName();
	    String attributeValue=e.getNewValue();

		NTreeTable table=getTreeTable();


		// The three image attributes load the named image and pass its backing image, so the table
		// stores the underlying image rather than the xImage wrapper.
		if(attributeName==XmlTokens.TABLE_LEAF_IMAGE)
		{
			xImage img=loadImage(attributeValue);
			table.setLeafImage(img.getBackingImage());
		}
		else if(attributeName==XmlTokens.TABLE_OPEN_IMAGE)
		{
			xImage img=loadImage(attributeValue);
			table.setExpandedImage(img.getBackingImage());
		}
		else if(attributeName==XmlTokens.TABLE_CLOSED_IMAGE)
		{
			xImage img=loadImage(attributeValue);
			table.setCollapsedImage(img.getBackingImage());
		}
		else if(attributeName==XmlTokens.TREE_LINE_COLOR)
		{
			table.setTreeLineColor(AttributeConverter.toColor(attributeValue));
		}
		else if(attributeName==XmlTokens.HIGHLIGHT_FOREGROUND)
		{
			table.setHighlightForeground(AttributeConverter.toColor(attributeValue));
		}
		else if(attributeName==XmlTokens.HIGHLIGHT_BACKGROUND)
		{
			// The highlight background takes a pattern resolved through the session rather than a
			// plain colour, as the alternate row background does below.
			table.setHighlightBackgroundPattern(AttributeConverter.toPattern(attributeValue, getSession()));
		}
		else if(attributeName==XmlTokens.SELECTION_MODE)
		{
			table.setSelectionMode(AttributeConverter.toIntFromEnum(attributeValue,SELECTION_NAMES,SELECTION_VALUES));
		}
		else if(attributeName==XmlTokens.ALT_FOREGROUND)
		{
			table.setAlternateRowForeground(AttributeConverter.toColor(attributeValue));
		}
		else if(attributeName==XmlTokens.ALT_BACKGROUND)
		{
			table.setAlternateRowBackgroundPattern(AttributeConverter.toPattern(attributeValue, getSession()));
		}
		else if(attributeName==XmlTokens.SORT_TYPE)
		{
			table.setSortMode(AttributeConverter.toIntFromEnum(attributeValue,SORT_NAMES,SORT_VALUES));
		}
		else if(attributeName==XmlTokens.RESIZE_COLUMNS)
		{
			table.setColumnsResizable(AttributeConverter.toBoolean(attributeValue));
		}
		else if(attributeName==XmlTokens.KEY_MATCH_RESET)
		{
			table.setKeyMatchResetDelay(AttributeConverter.toInteger(attributeValue));
		}
		else if(attributeName==XmlTokens.HORIZONTAL_LINES)
		{
			table.setHorizontalLineColor(AttributeConverter.toColor(attributeValue));
		}
		else if(attributeName==XmlTokens.VERTICAL_LINES)
		{
			table.setVerticalLineColor(AttributeConverter.toColor(attributeValue));
		}
		else if(attributeName==XmlTokens.EXTEND_VERTICAL_LINES)
		{
			table.setExtendVerticalLines(AttributeConverter.toBoolean(attributeValue));
		}
		else if(attributeName==XmlTokens.ROW_HEIGHT)
		{
			table.setRowHeight(AttributeConverter.toInteger(attributeValue));
		}
		else if(attributeName==XmlTokens.SWAP_COLUMNS)
		{
			table.setCanSwapColumns(AttributeConverter.toBoolean(attributeValue));
		}
		else if(attributeName==XmlTokens.QUICK_EDIT)
		{
			table.setQuickEdit(AttributeConverter.toBoolean(attributeValue));
		}
		else
		{
			super.attributeSet(e);
		}
	}

	/**
	 * Works from any ContainerBridge whose UI component is an NTreeTable. Footer rows are set as
	 * the footer and never inserted. Other rows are inserted before the row of the first later
	 * sibling element that has an NRow peer. Example: a row added at index 1 of children column,
	 * new row, text, row B skips the text at 2 and takes B at 3 as nextRow. nextRow stays null
	 * when the index is -1 or no later sibling has a row peer.
	 */
	static void addChildRow(ContainerBridge treeHandler, StructureChangeEvent e, NRow row)
	{
		NTreeTable treeTable = (NTreeTable)treeHandler.getUiComponent();

		if(row.isFooter()) {
			treeTable.setFooterRow(row);
		} else {
			NRow nextRow = null;
			int index = e.getIndex();

			if(index != -1) {
				Element prevElement = null;
				Element treeElement = treeHandler.getElement();
				for(int i = index + 1; i < treeElement.getChildCount(); i++) {
					Object o = treeElement.getChildAt(i);
					if(o instanceof Element) {
						prevElement = (Element)o;
						// Elements without a handler, or whose peer is not a row, such as a
						// column, are skipped and the scan goes on.
						AbstractTagImpl handler = treeHandler.getUiContentHandler().getHandlerForElement(prevElement);
						if((handler != null) && (handler.getPeer() instanceof NRow)) {
							nextRow = (NRow)handler.getPeer();
							break;
						}
					}
				}
			}

			treeTable.addRow(row, nextRow);
		}
	}

	/**
	 * Text nodes and children whose peer is neither a row nor a column are ignored, and super is
	 * not called for them.
	 */
	public void onChildAdded(StructureChangeEvent e)
	{
		if(e.getType() == StructureChangeEvent.TEXT_NODE)
			return;

		Element childAdded=(Element)e.getChange();

		Object peer=getPeer(childAdded);
		if(peer instanceof NRow)
		{
			addChildRow(this, e, (NRow)peer);
		}
		else if(peer instanceof NColumn)
		{
			getTreeTable().addColumn((NColumn)peer);
		}
	}



	/**
	 * A footer row is detached by clearing the footer slot, since it was never added with addRow.
	 * afterChildRemoved runs for every element child, whatever its peer.
	 */
	public void onChildRemoved(StructureChangeEvent e)
	{
		if(e.getType() == StructureChangeEvent.TEXT_NODE)
			return;

		Element childRemoved=(Element)e.getChange();

		Object peerObject=getPeer(childRemoved);
		if(peerObject instanceof NRow)
		{
			NRow row = (NRow)peerObject;
			if(row.isFooter()) 
			{
				getTreeTable().setFooterRow(null);
			}
			else
			{
				getTreeTable().removeRow((NRow)peerObject);
			}
		}
		else if(peerObject instanceof NColumn)
		{
			getTreeTable().removeColumn((NColumn)peerObject);
		}

		afterChildRemoved(e);
	}


	/*** events ***/


	public void onFirstExpand(NTreeTable t, NRow r)
	{
		// ROW_ID is null when no handler is registered for the row; ROW_INDEX is the row's own
		// index as text.
		ClientEvent e = new ClientEvent(getElement());
		String s=getId(r);
		e.setParameter(ROW_ID, s);

		e.setParameter(ROW_INDEX, String.valueOf(r.getIndex()));

		fireEvent(XmlTokens.ON_FIRST_EXPAND,e);
	}	


	public void onExpand(NTreeTable t, NRow r)
	{
		// Same parameters as onFirstExpand, fired as ON_EXPAND.
		ClientEvent e = new ClientEvent(getElement());
		String s=getId(r);
		e.setParameter(ROW_ID, s);

		e.setParameter(ROW_INDEX, String.valueOf(r.getIndex()));

		fireEvent(XmlTokens.ON_EXPAND,e);
	}


	public void onCollapse(NTreeTable t, NRow r)
	{
		ClientEvent e = new ClientEvent(getElement());
		String s=getId(r);
		e.setParameter(ROW_ID, s);

		e.setParameter(ROW_INDEX, String.valueOf(r.getIndex()));

		fireEvent(XmlTokens.ON_COLLAPSE,e);
	}	


	/**
	 * Maps a row or column back to its element's id through the handler registered for that peer;
	 * TableCrossSectionBridge.init registers it and unload removes it. Returns null when no
	 * handler is registered.
	 */
	private String getId(NTableCrossSection crossSection)
	{
		AbstractTagImpl handler=getUiContentHandler().getHandlerForPeer(crossSection);
		if(handler!=null)
		{
			return handler.getElement().getAttribute(XmlTokens.ID);
		}
		else return null;
	}

	
	/**
	 * Builds a comma-separated list over the current row selection, of either element ids or row
	 * indexes. Rows with no handler are skipped in both modes, so the two lists stay position for
	 * position. Example: selected rows with ids a and b at indexes 0 and 3 give "a,b" and "0,3";
	 * an empty selection gives an empty string.
	 */
	private String getSelectedRowAttributes(NTreeTable t, boolean getIndex)
	{
		StringBuffer s=new StringBuffer();

		java.util.Vector v=t.getSelectedRows();
		for(int i=0; i<v.size(); i++)
		{
			NRow rowData=(NRow)v.elementAt(i);
			AbstractTagImpl handler=getUiContentHandler().getHandlerForPeer(rowData);
			if(handler!=null)
			{
				if(s.length()!=0) s.append(',');

				if(!getIndex)
					s.append(handler.getElement().getAttribute(XmlTokens.ID));
				else
					s.append(rowData.getIndex());
			}
		}

		return s.toString();
	}


	/**
	 * Only user actions fire events. The parameters describe the whole selection, not just the
	 * activated row, which is not used here.
	 */
	public void onRowActivated(NTreeTable source, NRow row, boolean userInitiated)
	{
		if(!userInitiated) return;

		ClientEvent e = new ClientEvent(getElement());
		e.setParameter(ROW_ID, getSelectedRowAttributes(source, false));
		e.setParameter(ROW_INDEX, getSelectedRowAttributes(source, true));
		fireEvent(XmlTokens.ON_SELECT,e);
	}

	public void onColumnSelectionChanged(NTreeTable source, boolean userInitiated)
	{
	}

	/**
	 * Same selection lists as onRowActivated, but fired as ON_STATE_CHANGE.
	 */
	public void onRowSelectionChanged(NTreeTable source, boolean userInitiated)
	{
		if(!userInitiated) return;

		ClientEvent e = new ClientEvent(getElement());
		e.setParameter(ROW_ID, getSelectedRowAttributes(source, false));
		e.setParameter(ROW_INDEX, getSelectedRowAttributes(source, true));
		fireEvent(XmlTokens.ON_STATE_CHANGE,e);
	}

	/**
	 * CELL_ID lists only cells whose value is an Element, while ROW_ID and COLUMN_ID list every
	 * selected cell, so the id list can be shorter than the other two.
	 */
	public void onCellSelectionChanged(NTreeTable source, boolean userInitiated)
	{
		if(!userInitiated) return;

		ClientEvent e = new ClientEvent(getElement());
		e.setParameter(CELL_ID, getSelectedCellAttributes(source, "id"));
		e.setParameter(ROW_ID, getIdsForCellSelection(source, false));
		e.setParameter(COLUMN_ID, getIdsForCellSelection(source, true));

		fireEvent(XmlTokens.ON_STATE_CHANGE,e);
	}

	/**
	 * CELL_ID covers the whole cell selection, whereas ROW_ID and COLUMN_ID name only the
	 * activated cell's row and column.
	 */
	public void onCellActivated(NTreeTable source, NRow row, int columnIndex, boolean userInitiated)
	{
		if(!userInitiated) return;

		ClientEvent e = new ClientEvent(getElement());
		e.setParameter(CELL_ID, getSelectedCellAttributes(source, "id"));
		e.setParameter(ROW_ID, getId(row));
		
		NColumn column = source.getColumn(columnIndex);
		e.setParameter(COLUMN_ID, getId(column));

		fireEvent(XmlTokens.ON_SELECT,e);
	}

	/**
	 * Fires ON_EDIT only when the edited cell holds an Element, sending that element's id with the
	 * new text; edits to cells holding other values produce no event. This event is not gated on
	 * userInitiated.
	 */
	public void onCellEdited(NTreeTable source, NRow row, NColumn column, String newText)
	{
		NTreeTable t=getTreeTable();
		int columnIndex=t.getColumnIndex(column);

		Object value=row.getValue(columnIndex);
		if(value instanceof Element)
		{
			String cellId=((Element)value).getAttribute(XmlTokens.ID);
			ClientEvent e = new ClientEvent(getElement());
			e.setParameter(CELL_ID, cellId);
			e.setParameter(XmlTokens.TEXT, newText);
			fireEvent(XmlTokens.ON_EDIT,e);
		}
	}

	/**
	 * Fired with no ClientEvent, so handlers get no parameters.
	 */
	public void onAfterSort(NTreeTable source)
	{
		fireEvent("onAfterSort",null);
	}

	/**
	 * Writes each column's zero-based screen position back to its element; for example, the column
	 * shown third gets visualIndex "2". Columns without a handler are skipped but still take up a
	 * position.
	 */
	public void onColumnsReordered(NTreeTable source, Vector columnsInScreenOrder)
	{
	  for(int i = 0; i < columnsInScreenOrder.size(); i++)
	  {
			NColumn column = (NColumn)columnsInScreenOrder.elementAt(i);

			AbstractTagImpl columnBridge = getUiContentHandler().getHandlerForPeer(column);
			if (columnBridge != null)
			{
				columnBridge.writeBackAttribute(VISUAL_INDEX, i + "");
			}
	  }
	}
	
	/**
	 * Lets the onSort handler veto the sort: false is returned only when the handler yields
	 * Boolean false, and null or any other result gives true.
	 */
	public boolean onColumnSorted(NTreeTable source, NColumn c)
	{
		ClientEvent e = new ClientEvent(getElement());
		e.setParameter(COLUMN_ID, getId(c));
		Object o=fireEvent("onSort",e);
		if(o instanceof java.lang.Boolean && ((Boolean)o).booleanValue()==false)
		{			
			return false;
		}
		return true;
	}

	/**
	 * Every selected cell adds one entry, so the row-id and column-id lists line up cell for cell.
	 * Ids come from getId, which returns null for peers without a handler.
	 */
	private String getIdsForCellSelection(NTreeTable t, boolean getColumns)
	{
		StringBuffer s=new StringBuffer();

		java.util.Vector v=t.getSelectedValueObjects();
		for(int i=0; i<v.size(); i++)
		{
			NTreeTable.CellLocation c=(NTreeTable.CellLocation)v.elementAt(i);
	
			if(s.length()!=0) s.append(',');
			if(!getColumns)
				s.append(getId(c._row));
			else
				s.append(getId(c._column));
		}

		return s.toString();
	}



	/**
	 * Reads attName from each selected cell whose value is an Element, first resolving the cell's
	 * column to its current index; other cells add nothing. It is static and needs only the table,
	 * not this bridge's handlers.
	 */
	protected static String getSelectedCellAttributes(NTreeTable t, String attName)
	{
		StringBuffer s=new StringBuffer();

		java.util.Vector v=t.getSelectedValueObjects();
		for(int i=0; i<v.size(); i++)
		{
			NTreeTable.CellLocation c=(NTreeTable.CellLocation)v.elementAt(i);
			Object o=c._row.getValue(t.getColumnIndex(c._column));
			if(o instanceof Element)
			{
				if(s.length()!=0) s.append(',');
				s.append(((Element)o).getAttribute(attName));
			}
		}

		return s.toString();
	}
}
