/*
 * Maps a table row element onto a TreeNode and keeps the two in step. Attribute changes set the
 * node's height, open state, images, and drag, drop and visibility flags. Text and element
 * children become items of the node, while child rows become nested nodes placed after those
 * items. A change to the node's selected property is written back to the element as an attribute.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;

import unnamed.ImageHolder;
import unnamed.TreeNode;
import unnamed.DragDropListener;
import unnamed.PropertyNames;

public class RowBridge extends TableCrossSectionBridge
    implements PropertyNames, DragDropListener {

    public TreeNode getRow() {
        return (TreeNode) getTableCrossSection();
    }

    /**
     * A row whose element is named footerRow gets a node built with the true flag; every other row
     * gets a default node.
     */
    protected void createTableCrossSection() {
        if ("footerRow".equals(getElement().getLocalName())) {
            setTableCrossSection(new TreeNode(true));
        } else {
            setTableCrossSection(new TreeNode());
        }
    }

    /**
     * A true selected value writes the attribute as true; false removes the attribute instead of
     * writing false.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        if (evt.getPropertyName().equals(selected)) {
            if ( ((Boolean)evt.getNewValue()).booleanValue() )
                writeBackAttribute(PropertyNames.selected, trueValue);
            else
                writeBackRemoveAttribute(PropertyNames.selected);
        }
    }

    public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException {
        String name = evt.getName();
        String value = evt.getNewValue();
        TreeNode row = getRow();

        if ( name == heightName ) {
            row.setHeight(AttributeConverter.toInteger(value));
        }
        else if ( name == expanded ) {
            boolean bool = AttributeConverter.toBoolean(value);
            row.setOpen(bool);
        }
        else if ( name == imgLeaf ) {
            // When loadImage returns null, the node's current image is left unchanged; the same
            // holds for the open and closed images.
            ImageHolder leaf = loadImage(value);
            if ( leaf != null )
                row.setImage(leaf.getImage());
        }
        else if ( name == imgOpen ) {
            ImageHolder opened = loadImage(value);
            if ( opened != null )
                row.setHoverImage(opened.getImage());
        }
        else if ( name == imgClosed ) {
            ImageHolder closed = loadImage(value);
            if ( closed != null )
                row.setDisabledImage(closed.getImage());
        }
        else if ( name == draggable ) {
            // A true value also registers this bridge as a listener on the node. A false value
            // only clears the flag and leaves any listener in place.
            boolean bool = AttributeConverter.toBoolean(value);
            row.setEnabled(bool);
            if ( bool ) row.addListener(this);
        }
        else if ( name == droppable ) {
            boolean bool = AttributeConverter.toBoolean(value);
            row.setVisible(bool);
            if ( bool ) row.addListener(this);
        }
        else if ( name == visibleName ) {
            boolean bool = AttributeConverter.toBoolean(value);
            row.setVisible3(bool);
        }
        else {
            super.attributeSet(evt);
        }
    }

    /**
     * Removal resets height to 0 and sets expanded, draggable and droppable to false. Image and
     * visibility attributes go to the superclass.
     */
    public void onAttributeRemoved(AttributeChangeEvent evt) {
        String name = evt.getName();
        TreeNode row = getRow();

        if ( name == heightName ) {
            row.setHeight(0);
        }
        else if ( name == expanded ) {
            row.setOpen(false);
        }
        else if ( name == draggable ) {
            boolean bool = false;
            row.setEnabled(bool);
        }
        else if ( name == droppable ) {
            boolean bool = false;
            row.setVisible(bool);
        }
        else {
            super.onAttributeRemoved(evt);
        }
    }

    /**
     * Places a new child in the node at the position matching its index in the element. Text is
     * trimmed before it is inserted as an item.
     */
    public void onChildAdded(StructureChangeEvent evt) {
        int childIndex = evt.getIndex();
        // type 1: a text child
        if ( evt.getType() == 1 ) {
            String text = ((String) evt.getChange()).trim();
            getRow().insertItem(text, childIndex);
        } else {
            Object child = getPeer((Element) evt.getChange());
            TreeNode row = getRow();
            // Item children mark the node dirty and fire an update; nested node children do
            // neither.
            if ( child instanceof Element || child instanceof Component  ) {
                row.insertItem(child, childIndex);
                row.markDirty();
                row.fireUpdate();
            } else if ( child instanceof TreeNode   ) {
                // An index of -1 appends the node.
                if ( childIndex == -1 ) {
                    row.insertChild((TreeNode)child, null);
                } else {
                    // child nodes are indexed after the row's items
                    int treeNodeIndex = childIndex - row.getItemCount();
                    // For example, child index 5 with 3 items gives node index 2, so the node is
                    // inserted before the current third child node. A negative result, or one at
                    // or past the child count, appends using a null reference.
                    if ( treeNodeIndex >= row.getChildCount() || treeNodeIndex < 0 ) {
                        row.insertChild((TreeNode)child, null);
                    } else {
                        row.insertChild((TreeNode)child, row.getChild(treeNodeIndex));
                    }
                }
            }
        }
    }

    /**
     * Text children are removed by their trimmed value, matching the trimming done when they were
     * added.
     */
    public void onChildRemoved(StructureChangeEvent evt) {
        TreeNode row = getRow();
        int type = evt.getType();
        // type 1: a text child
        if ( type == 1 ) {
            row.removeItem(((String) evt.getChange()).trim());
        } else {
            Object child = getPeer((Element)evt.getChange());
            if ( child instanceof TreeNode ) {
                row.removeChild((TreeNode)child);
            } else if ( child instanceof Element || child instanceof Component ) {
                row.removeItem(child);
            }
            // afterChildRemoved runs only for element children, not for text.
            afterChildRemoved(evt);
        }
    }
}
