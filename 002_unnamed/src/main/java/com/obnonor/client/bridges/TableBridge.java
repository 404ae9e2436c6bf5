/*
 * Connects a table element to a TreeTable widget in both directions. setUiComponent creates the
 * widget's renderers and registers this bridge for expansion and table events; unload undoes each
 * of those registrations. attributeSet maps element attributes to widget setters, and added or
 * removed child elements become inserted or removed Row and Column peers. User actions on the
 * widget come back as callbacks that build a ClientEvent from the element and fire it. These
 * events carry row, cell or column identifiers, read from the id attributes of the elements whose
 * bridges own the selected peers.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Vector;

import unnamed.TreeTable;
import unnamed.StateContainer;
import unnamed.Row;
import unnamed.ComponentPeerHandler;
import unnamed.TableListener;
import unnamed.StyledObject;
import unnamed.PropertyNames;
import unnamed.ElementComponent;
import unnamed.Column;
import unnamed.ExpansionListener;
import unnamed.ModelBinding;
import unnamed.StyledContainer;

public class TableBridge extends ScrollPaneBridge implements ExpansionListener, TableListener {
    /**
     * Attribute name written back to each column's element after the columns are reordered.
     */
    private static final String visualIndexName = "visualIndex".intern();

    /**
     * Parameter keys used on the ClientEvents fired by the callbacks below.
     */
    private static final String rowIdName = "rowId";
    private static final String cellIdName = "cellId";
    private static final String columnIdName = "columnId";
    private static final String rowIndexName = "rowIndex";

    /**
     * Renderer for Element values; it is created with the session's Mco container and detached
     * from that same container in unload.
     */
    private ElementComponent containerListener;

    /**
     * alignmentNames and alignmentValues are matched by position for the selectionMode attribute;
     * for example PropertyNames.singleColumn selects flags 9 and PropertyNames.noneValue selects
     * 0.
     */
    private static final String[] alignmentNames = new String[] { PropertyNames.singleRow, PropertyNames.singleCell, PropertyNames.singleColumn, 
    		PropertyNames.multiRow, PropertyNames.multiCell, PropertyNames.multiColumn, PropertyNames.noneValue };
    private static final int[] alignmentValues = new int[] { 17, 5, 9, 18, 6, 10, 0 };

    /**
     * Matched by position for sortType: stable gives sort mode 2 and unstable gives 1.
     */
    private static final String[] sortNames = new String[] { PropertyNames.stable, PropertyNames.unstable };
    private static final int[] sortValues = new int[] { 2, 1 };

    protected void createUiComponent() {
        setUiComponent(new TreeTable(getApplicationContext()));
    }

    public void setUiComponent(final StyledContainer uiContainer) {
        // Runs only on the first call, so the renderers and listeners are registered once.
        if (getUiComponent() == null) {
            super.setUiComponent(uiContainer);

            final ClientSession session = getSession();
            // Each registerRenderer call pairs a value class with a renderer: Element values go to
            // containerListener, Component values to a ComponentPeerHandler and String values to a
            // StateContainer. The Class objects are loaded once into the static fields and then
            // reused.
            containerListener = new ElementComponent(getApplicationContext(), session.getMcoContainer());
            ((TreeTable) uiContainer).registerRenderer(elementClass == null ? (elementClass = loadClass("com.obnonor.xml.Element")) : elementClass, containerListener);
           ((TreeTable) uiContainer).registerRenderer(componentClass == null ? (componentClass = loadClass("java.awt.Component")) : componentClass, new ComponentPeerHandler(session));
           ((TreeTable) uiContainer).addExpansionListener(this);
           ((TreeTable) uiContainer).addTableListener(this);

            ((TreeTable) uiContainer).registerRenderer(stringClass == null ? (stringClass = loadClass("java.lang.String")) : stringClass, new StateContainer(getApplicationContext()));
        }
    }

    public void unload() {
        // Releases the Mco container link and both listeners taken in setUiComponent before the
        // superclass unloads.
        containerListener.detachMco(getSession().getMcoContainer());
        final TreeTable treeTable = getTable();
        treeTable.removeExpansionListener(this);
        treeTable.removeTableListener(this);
        super.unload();
    }

    private TreeTable getTable() {
        return (TreeTable) getUiComponent();
    }

    /**
     * Each attribute name, compared by reference identity, drives exactly one TreeTable setter.
     * The value is converted first, so a bad value raises AttributeConversionException before the
     * table is touched. Image attributes pass the Image of the loaded resource, and unmatched
     * names go to the superclass.
     */
    public void attributeSet(final AttributeChangeEvent event) throws AttributeConversionException {
        final String name = event.getName();
        final String value = event.getNewValue();
        final TreeTable tree = getTable();

        if (name == PropertyNames.imgLeaf) {
            tree.removeImageResource(loadImage(value).getImage());
        }
        else if (name == PropertyNames.imgOpen) {
            tree.setImageCache(loadImage(value).getImage());
        }
        else if (name == PropertyNames.imgClosed) {
            tree.clearImageCache(loadImage(value).getImage());
        }
        else if (name == PropertyNames.treeLines) {
            tree.setSelectionBackground(AttributeConverter.toColor(value));
        }
        else if (name == PropertyNames.highlightFontColor) {
            tree.setGridColor(AttributeConverter.toColor(value));
        }
        else if (name == PropertyNames.highlightBgColor) {
            tree.setUserData(AttributeConverter.toPattern(value, getSession()));
        }
        else if (name == PropertyNames.selectionMode) {
            // Example: a value equal to PropertyNames.multiRow becomes selection flags 18 through
            // the tables above.
            tree.setSelectionFlags(AttributeConverter.toIntFromEnum(value, alignmentNames, alignmentValues));
        }
        else if (name == PropertyNames.altFontColor) {
            tree.setSelectionForeground(AttributeConverter.toColor(value));
        }
        else if (name == PropertyNames.altBgColor) {
            tree.setDefaultValue(AttributeConverter.toPattern(value, getSession()));
        }
        else if (name == PropertyNames.sortType) {
            tree.setSortMode(AttributeConverter.toIntFromEnum(value, sortNames, sortValues));
        }
        else if (name == PropertyNames.resizeColumns) {
            tree.setSelectable(AttributeConverter.toBoolean(value));
        }
        else if (name == PropertyNames.keyMatchReset) {
            tree.setTypeAheadTimeout(AttributeConverter.toInteger(value));
        }
        else if (name == PropertyNames.horizontalLines) {
            tree.setForegroundColor(AttributeConverter.toColor(value));
        }
        else if (name == PropertyNames.verticalLines) {
            tree.setBackgroundColor(AttributeConverter.toColor(value));
        }
        else if (name == PropertyNames.extendVerticalLines) {
            tree.setAutoResize(AttributeConverter.toBoolean(value));
        }
        else if (name == PropertyNames.rowHeight) {
            tree.setRowHeight(AttributeConverter.toInteger(value));
        }
        else if (name == PropertyNames.swapColumns) {
            tree.setScrollable(AttributeConverter.toBoolean(value));
        }
        else if (name == PropertyNames.quickEdit) {
            tree.setEditable(AttributeConverter.toBoolean(value));
        }
        else {
            // Pass the attribute change to the superclass.
            super.attributeSet(event);
        }
    }

    /**
     * Static and taking the bridge as a parameter, so it works for whichever ContainerBridge owns
     * the element. A leaf row is not inserted but set as the table's pinned row. Any other row is
     * passed to insertRow together with the next following sibling whose handler's peer is a Row;
     * that successor is null when none is found or the index is -1.
     */
    static void insertRowPeer(final ContainerBridge bridge, final StructureChangeEvent event, final Row row) {
        final TreeTable table = (TreeTable) bridge.getUiComponent();

        if (row.isLeaf()) {
            table.setPinnedRow(row);
        }
        else {
            Row insertionRow = null;
            final int eventIndex = event.getIndex();

            // Example: with children [row A, a non-Element child, row B] and index 0, the scan
            // starts at index 1, skips the non-Element child and stops at index 2, so B's Row is
            // the successor.
            if (eventIndex != -1) { // Get the row that succeeds the added row
                Object o = null;
                final com.obnonor.xml.Element childContainer = bridge.getElement();
                for (int index = eventIndex + 1; index < childContainer.getChildCount(); index++) {
                    o = childContainer.getChildAt(index);

                    if (o instanceof com.obnonor.xml.Element) {
                        final com.obnonor.xml.Element element = (com.obnonor.xml.Element) o;
                        final AbstractTagImpl subComponent = bridge.getUiContentHandler().getHandlerForElement(element);

                        // Children with no handler, or with a peer that is not a Row, are passed
                        // over and the scan continues.
                        if (subComponent != null && subComponent.getPeer() instanceof Row) {
                            insertionRow = (Row) subComponent.getPeer();
                            break;
                        }
                    }
                }
            }

            table.insertRow(row, insertionRow);
        }
    }

    /**
     * Add a child to the tree.
     * @param event StructureChangeEvent
     */
    public void onChildAdded(final StructureChangeEvent event) {
        // Type 1 events are ignored here, as they are in onChildRemoved.
        if (event.getType() == 1) {
            return;
        }
        // A child whose peer is neither a Row nor a Column is ignored.
        final Object peer = getPeer((com.obnonor.xml.Element) event.getChange());

        if (peer instanceof Row) {
            insertRowPeer(this, event, (Row) peer);
        }
        else if (peer instanceof Column) {
            getTable().addColumn((Column) peer);
        }
    }

    /**
     * Remove a child from the tree, in case it was removed from the document.
     * @param event StructureChangeEvent
     */
    public void onChildRemoved(final StructureChangeEvent event) {
        if (event.getType() == 1) {
            return;
        }

        final Object peer = getPeer((com.obnonor.xml.Element) event.getChange());

        if (peer instanceof Row) {
            // Mirrors insertRowPeer: a leaf row was only pinned, so removing it clears the pinned
            // row instead of calling removeRow.
            if (((Row) peer).isLeaf()) {
                getTable().setPinnedRow(null);
            }
            else {
                getTable().removeRow((Row) peer);
            }
        }
        else if (peer instanceof Column) {
            getTable().removeColumn((Column) peer);
        }

        // Runs for every removal that is not of type 1, whatever the peer.
        afterChildRemoved(event);
    }

    /*
     * The onExpand, onCollapse and onFirstExpand events.
     */

    public void onFirstExpand(final TreeTable table, final Row rowPeer) {
        // Each expansion callback fires its own event with the row's element id and the row's
        // index as a decimal string; the table argument is not used.
        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdName, getPeerId(rowPeer));
        event.setParameter(rowIndexName, String.valueOf(rowPeer.getIndex()));
        fireEvent(PropertyNames.onFirstExpand, event);
    }

    public void onExpand(final TreeTable table, final Row rowPeer) {
        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdName, getPeerId(rowPeer));
        event.setParameter(rowIndexName, String.valueOf(rowPeer.getIndex()));
        fireEvent(PropertyNames.onExpand, event);
    }

    public void onCollapse(final TreeTable table, final Row rowPeer) {
        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdName, getPeerId(rowPeer));
        event.setParameter(rowIndexName, String.valueOf(rowPeer.getIndex()));
        fireEvent(PropertyNames.onCollapse, event);
    }

    /**
     * Returns the id attribute of the element whose bridge is registered for the peer, or null
     * when no bridge is registered.
     */
    private String getPeerId(final StyledObject peer) {
        final AbstractTagImpl bridge = getUiContentHandler().getHandlerForPeer(peer);
        return bridge != null ? bridge.getElement().getAttribute(PropertyNames.id) : null;
    }

    /**
     * Builds a comma-separated list over the current selection, of either element ids or row
     * indices. Selected rows without a bridge are skipped without leaving an empty slot: rows with
     * ids a and c at indices 0 and 4, plus one unbridged row, give "a,c" or "0,4". An empty
     * selection gives an empty string.
     */
    private String getRowIdentifiers(final TreeTable table, final boolean visualIndex) {
        final StringBuffer rowIds = new StringBuffer();
        final Vector selectedRows = table.getSelectedRows();

        for (int i = 0; i < selectedRows.size(); i++) {
            final Row nextRow = (Row) selectedRows.elementAt(i);
            final AbstractTagImpl bridge = getUiContentHandler().getHandlerForPeer(nextRow);

            if (bridge != null) {
                // A comma is added only before entries after the first, so there is no leading or
                // trailing comma.
                if (rowIds.length() != 0) {
                    rowIds.append(',');
                }
                if (!visualIndex) {
                    rowIds.append(bridge.getElement().getAttribute(PropertyNames.id));
                }
                else {
                    rowIds.append(nextRow.getIndex());
                }
            }
        }

        return rowIds.toString();
    }

    public void onRowActivated(final TreeTable table, final Row row, final boolean manual) {
        // Only calls flagged manual are reported; others return here without firing.
        if (!manual) {
            return;
        }

        final ClientEvent event = new ClientEvent(getElement());
        // The event describes the whole selection, not just the activated row, as both ids and
        // indices.
        event.setParameter(rowIdName, getRowIdentifiers(table, false));
        event.setParameter(rowIndexName, getRowIdentifiers(table, true));
        fireEvent(PropertyNames.onSelect, event);
    }

    public void onColumnSelectionChanged(final TreeTable table, final boolean manual) {
        // Not used now.
    }

    public void onRowSelectionChanged(final TreeTable table, final boolean manual) {
        if (!manual) {
            return;
        }

        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(rowIdName, getRowIdentifiers(table, false));
        event.setParameter(rowIndexName, getRowIdentifiers(table, true));
        // A selection change fires onStateChange, while activation fires onSelect.
        fireEvent(PropertyNames.onStateChange, event);
    }

    public void onCellSelectionChanged(final TreeTable table, final boolean manual) {
        if (!manual) {
            return;
        }

        final ClientEvent event = new ClientEvent(getElement());
        // cellId lists the id attributes of the selected cells. rowId is built from each selected
        // cell's model peer and columnId from its view peer, in selection order.
        event.setParameter(cellIdName, getSelectedCellAttributes(table, "id"));
        event.setParameter(rowIdName, getColumnIdentifiers(table, false));
        event.setParameter(columnIdName, getColumnIdentifiers(table, true));

        fireEvent(PropertyNames.onStateChange, event);
    }

    public void onCellActivated(final TreeTable table, final Row row, final int columnIndex, final boolean manual) {
        if (!manual) {
            return;
        }

        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(cellIdName, getSelectedCellAttributes(table, "id"));
        event.setParameter(rowIdName, getPeerId(row));
        // Unlike the selection events, the row and column ids here describe only the activated
        // cell, with the column found by its visible index; cellId still lists the whole
        // selection.
        event.setParameter(columnIdName, getPeerId(table.getVisibleColumn(columnIndex)));

        fireEvent(PropertyNames.onSelect, event);
    }

    /**
     * Not filtered by a manual flag. The edited cell's item is found at the column's visible index
     * within the row. Only Element items fire onEdit, carrying the element's id and the new text.
     */
    public void onCellEdited(final TreeTable table, final Row row, final Column column, final String newValue) {
        final Object item = row.getItem(getTable().getVisibleIndex(column));
        if (item instanceof com.obnonor.xml.Element) {
            final com.obnonor.xml.Element childContainer = (com.obnonor.xml.Element) item;
            final String id = childContainer.getAttribute(PropertyNames.id);

            final ClientEvent event = new ClientEvent(getElement());
            event.setParameter(cellIdName, id);
            event.setParameter(PropertyNames.text2, newValue);
            fireEvent(PropertyNames.onEdit, event);
        }
    }

    public void onAfterSort(final TreeTable table) {
        // Fired with no event object.
        fireEvent("onAfterSort", null);
    }

    /**
     * Writes each column's new position back to its element: for columns [C, A, B] the visualIndex
     * attributes become "0", "1" and "2". Columns without a bridge are skipped but still use up
     * their position.
     */
    public void onColumnsReordered(final TreeTable table, final Vector columns) {
        for (int i = 0; i < columns.size(); i++) {
            final Column column = (Column) columns.elementAt(i);
            final AbstractTagImpl bridge = getUiContentHandler().getHandlerForPeer(column);

            if (bridge != null) {
                bridge.writeBackAttribute(visualIndexName, i + "");
            }
        }
    }

    public boolean onColumnSorted(final TreeTable table, final Column column) {
        final ClientEvent event = new ClientEvent(getElement());
        event.setParameter(columnIdName, getPeerId(column));

        final Object result = fireEvent("onSort", event);
        // Returns false only when the handler result is Boolean false; null or any other result
        // gives true.
        if (result instanceof Boolean && !((Boolean) result).booleanValue()) {
            return false;
        }

        return true;
    }

    /**
     * Every selected cell adds an entry even when getPeerId returns null; in that case
     * StringBuffer appends the text "null". The flag picks the binding's view peer instead of its
     * model peer.
     */
    private String getColumnIdentifiers(final TreeTable table, final boolean viewItem) {
        final StringBuffer colIds = new StringBuffer();
        final Vector selectedCells = table.getSelectedCells();

        for (int i = 0; i < selectedCells.size(); i++) {
            final ModelBinding modelBinding = (ModelBinding) selectedCells.elementAt(i);

            if (colIds.length() != 0) {
                colIds.append(',');
            }
            if (!viewItem) {
                colIds.append(getPeerId(modelBinding.model));
            }
            else {
                colIds.append(getPeerId(modelBinding.view));
            }
        }

        return colIds.toString();
    }

    /**
     * Static, so it needs only the table. Each selected cell's item is taken from its model at the
     * visible index of its view. Non-Element items add nothing, and Element items add the named
     * attribute.
     */
    protected static String getSelectedCellAttributes(final TreeTable table, final String attributeName) {
        final StringBuffer cellIds = new StringBuffer();
        final Vector selectedCells = table.getSelectedCells();

        for (int i = 0; i < selectedCells.size(); i++) {
            final ModelBinding modelBinding = (ModelBinding) selectedCells.elementAt(i);
            final Object item = modelBinding.model.getItem(table.getVisibleIndex(modelBinding.view));

            if (item instanceof com.obnonor.xml.Element) {
                if (cellIds.length() != 0) {
                    cellIds.append(',');
                }
                cellIds.append(((com.obnonor.xml.Element) item).getAttribute(attributeName));
            }
        }

        return cellIds.toString();
    }

    /**
     * Lazily filled caches of the Class objects used as renderer keys in setUiComponent.
     */
    static Class elementClass, componentClass, stringClass;

    /**
     * Loads a class by name and rethrows a ClassNotFoundException as a NoClassDefFoundError with
     * the same message, so callers need no checked exception handling.
     */
    static Class loadClass(String cn) {
        try {
            return Class.forName(cn);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }
}
