/*
 * Links a table cell element to the TreeTable that owns its parent row. The selected and editing
 * attributes drive cell selection and editing, and image attributes start image loading. Any
 * attribute change on a cell with a row marks that row dirty and fires an update. getParentRow
 * looks up the parent element's peer, and getCell maps the element's index in that row to a
 * visible column. As an ImageObserver, the bridge refreshes the row again once an image's size
 * becomes known.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.awt.image.ImageObserver;

import unnamed.CellLocation;
import unnamed.Column;
import unnamed.EditorLabels;
import unnamed.Row;
import unnamed.TreeTable;

public class CellBridge extends AbstractTagImpl implements EditorLabels, ImageObserver {

    /**
     * Attribute names whose values are image references; attributeSet loads the image for any of
     * them.
     */
    public static final String[] CELL_IMG_TAG_NAMES =
    {
        unnamed.EditorLabels.imgBackground, unnamed.EditorLabels.imgDisabled, unnamed.EditorLabels.imgHintProp,
        unnamed.EditorLabels.img
    };

    public void attributeSet(AttributeChangeEvent aev) {
        Row row = this.getParentRow();
        // A cell whose parent element has no Row peer is ignored entirely, including the row
        // refresh at the end.
        if (row == null) {
            return;
        }

        if (aev.getName() == EditorLabels.selected) {
            TreeTable table = row.getRootRow();
            if (table != null) {
                CellLocation cell = this.getCell();
                if (cell != null) {
                    // Only the exact true and false values act; any other value changes nothing
                    // here, but the row still refreshes. Selecting also makes the cell's row and
                    // column the table's selected row and column.
                    if (aev.getNewValue().equals(EditorLabels.trueValue)) {
                        table.selectCell(cell.row, cell.column, false);
                        table.setSelectedRow(cell.row);
                        table.setSelectedColumn(cell.column);
                    } else if (aev.getNewValue().equals(EditorLabels.falseValue)) {
                        table.deselectCell(cell.row, cell.column, false);
                    }
                }
            }
        } else if (aev.getName() == EditorLabels.editing) {
            TreeTable table = row.getRootRow();

            if (table != null) {
                CellLocation cell = this.getCell();
                if (cell != null) {
                    if (aev.getNewValue().equals(EditorLabels.trueValue)) {
                        // The column is converted to its visible index before editing starts.
                        table.startEditingCell(row, table.getVisibleIndex(cell.column), true);
                    } else if (aev.getNewValue().equals(EditorLabels.falseValue)) {
                        table.cancelEditing();
                    }
                }

            }
        }
        // Add in recognition of cell icon/image attributes.
        for (int i = 0; i < CELL_IMG_TAG_NAMES.length; i++) {
            if (CELL_IMG_TAG_NAMES[i].equals(aev.getName())) {
                // Runs for each image-name match. Here the name is compared with equals, unlike
                // the == tests above.
                Image img = loadImage(aev.getNewValue()).getImage();
                if (img != null) {
                    // asking for the width registers this bridge as observer of the image
                    img.getWidth(this);
                }
            }
        }
        // Reached for every attribute change once a row exists, so the row updates even for
        // attributes this method does not otherwise handle.
        row.markDirty();
        row.fireUpdate();

    }

    /**
     * For example, flags WIDTH|HEIGHT refresh the row and return true. A call whose flags include
     * ALLBITS returns false, so no more updates arrive.
     */
    public boolean imageUpdate(Image img, int infoflags,
    int x, int y,
    int width, int height) {
        // Once the width or height of the image is known, the row needs to be
        // resized and repainted.
        if (((infoflags & ImageObserver.WIDTH) > 0) ||
        ((infoflags & ImageObserver.HEIGHT) > 0)) {
            Row row = this.getParentRow();
            if (row != null) {
                row.markDirty();
                row.fireUpdate();
            }
        }

        // Keep receiving updates until the image is complete, failed or aborted.
        boolean ret = (infoflags & (ImageObserver.ABORT | ImageObserver.ALLBITS | ImageObserver.ERROR)) == 0;

        return ret;

    }

    public void onAttributeRemoved(AttributeChangeEvent aev) {
        Row row = this.getParentRow();
        if (row == null) {
            return;
        }

        // Removing selected deselects this cell. Removing editing calls cancelEditing on the table
        // without checking which cell is being edited. Unlike attributeSet, removal does not mark
        // the row dirty.
        if (aev.getName() == EditorLabels.selected) {
            TreeTable table = row.getRootRow();
            if (table != null) {
                CellLocation cell = this.getCell();
                if (cell == null) {
                    return;
                }

                table.deselectCell(cell.row, cell.column, false);
            }
        } else if (aev.getName() == EditorLabels.editing) {
            TreeTable table = row.getRootRow();
            if (table != null) {
                table.cancelEditing();
            }
        } else {
            super.onAttributeRemoved(aev);
        }
    }

    /**
     * The item's index in the row is used as a visible column index; for example, the third cell
     * element (index 2) maps to table.getVisibleColumn(2). Returns null when there is no row, no
     * table, or the element is not an item of the row.
     */
    private CellLocation getCell() {
        Row row = this.getParentRow();
        if (row == null) {
            return null;
        }

        TreeTable table = row.getRootRow();
        if (table == null) {
            return null;
        }

        int index = row.indexOfItem(this.getElement());
        if (index < 0) {
            return null;
        }

        Column col = table.getVisibleColumn(index);

        CellLocation cell = new CellLocation(row, col);
        return cell;
    }

    /**
     * Initial attributes are parsed before the element is registered as its own peer.
     */
    public void init() {
        parseInitialAttributes(getElement());

        setPeer(getElement());
    }

    /**
     * Returns null when the element has no parent or the parent's peer is not a Row.
     */
    public Row getParentRow() {
        Element parentEl = this.getElement().getParent();
        if (parentEl == null) {
            return null;
        }

        Object obj = this.getPeer(parentEl);
        if (!(obj instanceof Row)) {
            return null;
        }

        return (Row) obj;
    }

    /**
     * A handler is looked up first in the element's attribute named after the event, then through
     * the style resolver using the element's class. If neither finds one, nothing fires and null
     * is returned.
     */
    public Object fireEvent(String eventName, ClientEvent clEvent) {
        Element element = this.getElement();
        String ev = element.getAttribute(eventName);

        if (ev == null) {
            String className = element.getAttribute(EditorLabels.cssClass);

            ev = ((ClientSessionImpl) getSession()).getUiManager().getStyleResolver()
            .findEventHandler(element, className, eventName);
        }

        if (ev != null) {
            return fireEvent(eventName, ev, element, clEvent);
        } else {
            return null;
        }
    }
}
