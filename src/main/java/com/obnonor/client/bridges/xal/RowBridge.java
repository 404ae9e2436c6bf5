package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.component.NDragListener;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

/**
 * Bridges a table row; the row also listens for its own drag and drop.
 */
public class RowBridge extends TableCrossSectionBridge implements
		XalTokens, NDragListener {

	public NRow getRow() {
		return (NRow) getTableCrossSection();
	}

	protected void createTableCrossSection() {
		// A footerRow element creates a footer row; every other element creates a normal row.
		if ("footerRow".equals(getElement().getLocalName())) {
			setTableCrossSection(
					new NRow(true));
		} else {
			setTableCrossSection(
					new NRow());
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getPropertyName().equals(XalTokens.SELECTED)) {
			// Keeps the selected attribute in the DOM in step with the row: set to true when
			// selected, removed when not.
			if (((Boolean) evt.getNewValue()).booleanValue())
				writeBackAttribute(XalTokens.SELECTED, XalTokens.TRUE);
			else
				writeBackRemoveAttribute(XalTokens.SELECTED);
		}
	}

	/**
	 * Attribute is set on the row
	 * 
	 * @param evt
	 *            The attribute change event
	 */
	public void attributeSet(AttributeChangeEvent evt)
			throws AttributeConversionException {
		
		String attrName = evt.getName();
		String attrValue = evt.getNewValue();

		NRow row = (NRow) getTableCrossSection();
		// "2.5em" gives setRelativeHeight(2.5, 1); a "%" value uses unit 3; anything else is a
		// fixed measure.
		if (attrName == XalTokens.HEIGHT) {
			// 1 = height in ems, 3 = height in percent
			if (attrValue.endsWith("em")) //$NON-NLS-1$
				row.setRelativeHeight(AttributeConverter.toFloat(attrValue
						.substring(0, attrValue.length() - 2)),
						1);
			else if (attrValue.endsWith("%")) //$NON-NLS-1$
				row.setRelativeHeight(XalAttributeConverter
						.toPercentageMeasure(attrValue),
						3);
			else
				row.setHeight(XalAttributeConverter.toMeasure(attrValue));

		} else if (attrName == XalTokens.EXPANDED) {
			row.setExpanded(AttributeConverter.toBoolean(attrValue));
		} else if (attrName == XalTokens.TABLE_LEAF_IMAGE) {
			row.setLeafImage(backingImage(attrValue));
		} else if (attrName == XalTokens.TABLE_OPEN_IMAGE) {
			row.setExpandedImage(backingImage(attrValue));
		} else if (attrName == XalTokens.TABLE_CLOSED_IMAGE) {
			row.setCollapsedImage(backingImage(attrValue));
		} else if (attrName == XalTokens.DRAGGABLE) {
			// Turning dragging off does not remove the listener added earlier.
			boolean state = AttributeConverter.toBoolean(attrValue);
			row.setDraggable(state);
			if (state)
				row.addDragDropListener(this);
		} else if (attrName == XalTokens.DROPPABLE) {
			boolean state = AttributeConverter.toBoolean(attrValue);
			row.setDroppable(state);
			if (state)
				row.addDragDropListener(this);
		} else if (attrName == XalTokens.VISIBLE) {
			row.setVisible(AttributeConverter.toBoolean(attrValue)); 
		} 
		else {
			super.attributeSet(evt);
		}
	}

	/**
	 * Resets the removed attribute on the row
	 */
	public void onAttributeRemoved(AttributeChangeEvent evt) {

		String attrName = evt.getName();
		NRow row = (NRow) getTableCrossSection();

		if (attrName == XalTokens.HEIGHT) {
			// Removal resets each attribute to its off value; height 0 clears any fixed height.
			row.setHeight(0);
		} else if (attrName == XalTokens.EXPANDED) {
			row.setExpanded(false);
		} else if (attrName == XalTokens.DRAGGABLE) {
			row.setDraggable(false);
		} else if (attrName == XalTokens.DROPPABLE) {
			row.setDroppable(false);
		} else {
			super.onAttributeRemoved(evt);
		}
	}

	/*
	 * Child category added. 0) The ui component of the row is a category.
	 * Cells, rows are added to it in the same order they appear in the DOM. The
	 * change object is either: o a string value in which case a NTable Value is
	 * added to store the string. o an Element in which case the getPeer method
	 * is called the result: o is either added as a Value to the category o or,
	 * if it's a NRow an added as a child.
	 */
	public void onChildAdded(StructureChangeEvent evt) {
		// The index counts values and child rows together; -1 means append.
		int index = evt.getIndex();
		if (evt.getType() == StructureChangeEvent.TEXT_NODE) {
			// Text children are trimmed and stored as values at the same index.
			String value = ((String) evt.getChange()).trim();
			getRow().insertValue(value, index);
		} else {
			Element listItem = (Element) evt.getChange();
			Object item = getPeer(listItem);
			
			NRow category = getRow();
			
			if (item instanceof Element || item instanceof Component) {
				category.insertValue(item, index);
				category.revalidate();
				category.repaint();
			} else if (item instanceof NRow) {
				if (index == -1)
					category.addChild((NRow) item, null);
				else {
					// Since this row might contain both values
					// and child rows index tells us
					// in which position this child should occure
					// relative to values AND children.
					// Use this to calculate position we should
					// add the row as a child to category.
					int relativeIndex = index - category.getValueCount();
					// Example: 2 values and 3 children, index 3 gives relative index 1, so the row
					// goes before child 1; out of range appends.
					if (relativeIndex >= category.getChildCount()
							|| relativeIndex < 0)
						category.addChild((NRow) item, null);
					else
						category.addChild((NRow) item, category
								.getChild(relativeIndex));
				}
			}
		}

	}

	public void onChildRemoved(StructureChangeEvent evt) {

		NRow category = getRow();

		// Text children are removed by position, element children by their peer.
		if (evt.getType() == StructureChangeEvent.TEXT_NODE) {
			category.removeValue(category.getValue(evt.getIndex()));
		} else {
			Element listItem = (Element) evt.getChange();
			Object item = getPeer(listItem);
			if (item instanceof NRow)
				category.removeChild((NRow) item);
			else if (item instanceof Element || item instanceof Component)
				category.removeValue(item);
			afterChildRemoved(evt);
		}
	}
	
}
