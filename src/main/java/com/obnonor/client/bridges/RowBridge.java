/*
 * Keeps a tree-table row (NRow) in step with its element. Attributes set height, expansion, tree
 * images, drag and drop, and visibility. Text children and element children backed by components
 * become cell values, while child row elements become nested rows. Selection changes flow back
 * from the row into the element through propertyChange. Each handler casts the cross-section made
 * in createTableCrossSection to NRow.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NDragListener;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.xImage;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

public class RowBridge extends TableCrossSectionBridge implements XmlTokens, NDragListener
{
    public NRow getRow() {
        return (NRow)getTableCrossSection();
    }

    protected void createTableCrossSection() {
        // A footerRow element gets a row built with the true flag; any other local name gets a
        // plain row.
        if ("footerRow".equals(getElement().getLocalName()))
                setTableCrossSection(new NRow(true));
            else
                setTableCrossSection(new NRow());
    }


    /**
     * Update tag attributes if you are synchronizing certain states of the
     * actual components with the state of their tag representations.
     * @param e event to inspect.  Do not throw any exceptions.
     */
    public void propertyChange(PropertyChangeEvent e)
    {
        if (e.getPropertyName().equals(SELECTED)) {
            // Selecting writes the attribute as TRUE, but deselecting removes it, so the element
            // carries the attribute only while the row is selected.
            if (((Boolean)e.getNewValue()).booleanValue())
                writeBackAttribute(SELECTED, TRUE);
            else
                writeBackRemoveAttribute(SELECTED);
        }
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NRow row = (NRow)getTableCrossSection();
        // Names are compared by reference against the XmlTokens constants. Image attributes are
        // ignored when loadImage returns null, leaving the previous image in place.
        if (attributeName == HEIGHT)
            row.setHeight(AttributeConverter.toInteger(attributeValue));
        else if (attributeName == EXPANDED)
            row.setExpanded(AttributeConverter.toBoolean(attributeValue));
        else if (attributeName == TABLE_LEAF_IMAGE) {
            xImage image = loadImage(attributeValue);
            if (image != null)
                row.setLeafImage(image.getBackingImage());
        }
        else if (attributeName == TABLE_OPEN_IMAGE) {
            xImage image = loadImage(attributeValue);
            if (image != null)
                row.setExpandedImage(image.getBackingImage());
        }
        else if (attributeName == TABLE_CLOSED_IMAGE) {
            xImage image = loadImage(attributeValue);
            if (image != null)
                row.setCollapsedImage(image.getBackingImage());
        }
        else if (attributeName == DRAGGABLE) {
            boolean draggable = AttributeConverter.toBoolean(attributeValue);
            row.setDraggable(draggable);
            // The bridge is registered as the row's drag/drop listener only when the flag turns
            // on.
            if (draggable)
                row.addDragDropListener(this);
        }
        else if (attributeName == DROPPABLE) {
            boolean droppable = AttributeConverter.toBoolean(attributeValue);
            row.setDroppable(droppable);
            if (droppable)
                row.addDragDropListener(this);
        }
        else if (attributeName == VISIBLE) {
            row.setVisible(AttributeConverter.toBoolean(attributeValue));
        }
        else
            super.attributeSet(e);
    }

    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        String attributeName = e.getName();
        NRow row = (NRow)getTableCrossSection();
        // Removing an attribute resets it to a default: height 0, collapsed, not draggable, not
        // droppable. Removing an image or visibility attribute falls through to super.
        if (attributeName == HEIGHT)
            row.setHeight(0);
        else if (attributeName == EXPANDED)
            row.setExpanded(false);
        else if (attributeName == DRAGGABLE)
            row.setDraggable(false);
        else if (attributeName == DROPPABLE)
            row.setDroppable(false);
        else
            super.onAttributeRemoved(e);
    }


    public void onChildAdded(StructureChangeEvent e)
    {
        int index = e.getIndex();

        // type 1: a text child
        if (e.getType() == StructureChangeEvent.TEXT_NODE) {
            String text = (String)e.getChange();
            // Text is trimmed before insertion; onChildRemoved trims the same way so that removal
            // matches the stored value.
            text = text.trim();
            NRow row = getRow();
            row.insertValue(text, index);
        }
        else {
            Element childAdded = (Element)e.getChange();
            Object peerObject = getPeer(childAdded);
            NRow row = getRow();
            // An element child is inserted at its DOM index as a cell value, and the row is then
            // revalidated and repainted so the new cell shows.
            if (peerObject instanceof Element || peerObject instanceof Component) {
                row.insertValue(peerObject, index);
                row.revalidate();
                row.repaint();
            }
            else if (peerObject instanceof NRow) {
                // An index of -1 means no position, so the child row is appended.
                if (index == -1) {
                    row.addChild((NRow)peerObject, null);
                }
                else {
                    // Values are taken to come before child rows in the DOM order, so the value
                    // count is subtracted. For example, with 3 values and index 4, nextRowIndex is
                    // 1, and the new row goes before existing child row 1.
                    int nextRowIndex = index - row.getValueCount();
                    // An index outside the existing child rows appends the row at the end.
                    if (nextRowIndex < row.getChildCount() && nextRowIndex >= 0) {
                        row.addChild((NRow)peerObject, row.getChild(nextRowIndex));
                    }
                    else
                        row.addChild((NRow)peerObject, null);
                }
            }
        }

    }

    public void onChildRemoved(StructureChangeEvent e)
    {
        NRow row = getRow();
        // Text removal matches the trimmed string, and no afterChildRemoved call follows for text
        // nodes.
        if (e.getType() == StructureChangeEvent.TEXT_NODE)
            row.removeValue(((String)e.getChange()).trim());
        else {
            Element childRemoved = (Element)e.getChange();
            Object peerObject = getPeer(childRemoved);
            if (peerObject instanceof NRow)
                row.removeChild((NRow)peerObject);
            else if (peerObject instanceof Element || peerObject instanceof Component)
                row.removeValue(peerObject);
            // Only element removals reach afterChildRemoved, after the row or value has been taken
            // out of the NRow.
            afterChildRemoved(e);
        }
    }

}
