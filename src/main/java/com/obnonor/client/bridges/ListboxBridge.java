/*
 * Bridges a list-box element to a one-column NTreeTable with no header. Creating the component
 * installs a cell renderer for Element values and registers this bridge as the table's listener.
 * Attribute changes are mapped onto table settings, and non-text child elements whose peers are
 * rows are added or removed as rows. Row selections or activations made by the user fire client
 * events that carry the comma-joined id and value attributes of the selected rows. unload must run
 * after setUiComponent, because it releases the renderer and the listener that setUiComponent
 * installed.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.client.component.treetable.NXmlCellRenderer;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.util.Vector;

public class ListboxBridge extends ScrollPaneBridge implements NTreeTableListener {
    /**
     * Interned because attributeSet compares this name by identity (==), as it does with most
     * XmlTokens names.
     */
    private static final String SELECTION_POLICY = "selectionPolicy".intern();
    /**
     * Created once in setUiComponent and destroyed in unload against the same session container.
     */
    private NXmlCellRenderer _cellRenderer;

    protected void createUiComponent() {
        NTreeTable table = new NTreeTable(getApplicationContext());
        // Default delay; a keyMatchReset attribute handled in attributeSet replaces it.
        table.setKeyMatchResetDelay(600);
        // single row selection
        table.setSelectionMode(NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_ROW);
        NColumn column = new NColumn(getApplicationContext());
        table.addColumn(column);
        // The list shows its single column without a header.
        table.setColumnHeader(null);
        setUiComponent(table);
    }

    public void setUiComponent(NPanel c) {
        // Only the first component is accepted, so the renderer and the selection listener are
        // registered once; later calls do nothing.
        if (getUiComponent() == null) {
            super.setUiComponent(c);
            ClientSession session = getSession();
            _cellRenderer = new NXmlCellRenderer(getApplicationContext(), session.getMcoContainer());
            ((NTreeTable) c).setCellRenderer(Element.class, _cellRenderer);
            ((NTreeTable) c).addSelectionListener(this);
        }
    }

    public void unload() {
        // Needs setUiComponent to have run first; otherwise _cellRenderer is still null.
        _cellRenderer.destroy(getSession().getMcoContainer());
        ((NTreeTable) getUiComponent()).removeSelectionListener(this);
        super.unload();
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        String attributeName = e.getName();
        String attributeValue = e.getNewValue();
        NTreeTable table = (NTreeTable) getUiComponent();

        // Names are matched by reference, except horizontal alignment, which uses equals.
        if (attributeName == XmlTokens.HIGHLIGHT_FOREGROUND)
            table.setHighlightForeground(AttributeConverter.toColor(attributeValue));
        else if (attributeName == XmlTokens.HIGHLIGHT_BACKGROUND)
            table.setHighlightBackgroundPattern(loadPattern(attributeValue));
        else if (attributeName.equals(XmlTokens.ALIGN_HORIZONTAL)) {
            // Alignment applies only to the first column; if the table has no column, the value is
            // ignored.
            NColumn column = table.getColumn(0);
            if (column != null)
                column.setAlignHorizontal(AttributeConverter.toIntFromEnum(attributeValue, LabelBridge.HORIZONTAL_NAMES, LabelBridge.BEG_MID_END_VALUES));
        } else if (attributeName == XmlTokens.SELECTION_MODE) {
            // Values other than single-row, multi-row and none are ignored silently, whereas
            // selectionPolicy throws on unknown values.
            if (attributeValue.equals(XmlTokens.SINGLE_ROW))
                table.setSelectionMode(NTreeTable.SELECTION_SINGLE | NTreeTable.SELECTION_ROW);
            else if (attributeValue.equals(XmlTokens.MULTI_ROW))
                table.setSelectionMode(NTreeTable.SELECTION_MULTI | NTreeTable.SELECTION_ROW);
            else if (attributeValue.equals(XmlTokens.NONE))
                table.setSelectionMode(0);
        } else if (attributeName == SELECTION_POLICY) {
            // singleClick turns active tracking on, and doubleClick turns it off.
            if (attributeValue.equals("singleClick"))
                table.setActiveTracking(true);
            else if (attributeValue.equals("doubleClick"))
                table.setActiveTracking(false);
            else
                throw new AttributeConversionException(attributeValue, "enumeration of{ singleClick doubleClick }", null);
        } else if (attributeName == XmlTokens.KEY_MATCH_RESET)
            table.setKeyMatchResetDelay(AttributeConverter.toInteger(attributeValue));
        else
            super.attributeSet(e);
    }

    public void onChildAdded(StructureChangeEvent e) {
        // Text nodes have no row peer, so they are skipped.
        if (e.getType() == StructureChangeEvent.TEXT_NODE)
            return;

        Element childAdded = (Element) e.getChange();
        Object peer = getPeer(childAdded);

        // Only children backed by an NRow become rows; TableBridge.addChildRow places the row
        // using the event.
        if (peer instanceof NRow)
            TableBridge.addChildRow(this, e, (NRow) peer);
    }

    public void onChildRemoved(StructureChangeEvent e) {
        if (e.getType() == StructureChangeEvent.TEXT_NODE) {
            return;
        }
        Element child = (Element) e.getChange();
        Object peerObject = getPeer(child);
        // The row is detached from its parent row, then afterChildRemoved runs for every non-text
        // child, whatever its peer type.
        if (peerObject instanceof NRow) {
            ((NRow) peerObject).getParent().removeChild((NRow) peerObject);
        }
        afterChildRemoved(e);
    }

    public void onCellActivated(NTreeTable source, NRow row, int columnIndex, boolean userInitiated) {
    }

    public void onColumnSelectionChanged(NTreeTable source, boolean userInitiated) {
    }

    public void onCellSelectionChanged(NTreeTable source, boolean userInitiated) {
    }

    public void onColumnsReordered(NTreeTable source, Vector columnsInScreenOrder) {
    }

    public boolean onColumnSorted(NTreeTable source, NColumn column) {
        return true;
    }

    public void onRowSelectionChanged(NTreeTable source, boolean userInitiated) {
        // Selection changes made by code fire no event.
        if (!userInitiated)
            return;
        ClientEvent e = new ClientEvent(getElement());
        // For two selected rows with ids a and b, cellId is "a,b".
        e.setParameter("cellId", getSelectedListItemAttributes(source, "id"));
        e.setParameter("value", getSelectedListItemAttributes(source, "value"));
        fireEvent(XmlTokens.ON_STATE_CHANGE, e);
    }

    public void onRowActivated(NTreeTable source, NRow row, boolean userInitiated) {
        // Activation fires ON_SELECT, while a selection change fires ON_STATE_CHANGE with the same
        // parameters.
        if (!userInitiated)
            return;
        ClientEvent e = new ClientEvent(getElement());
        e.setParameter("cellId", getSelectedListItemAttributes(source, "id"));
        e.setParameter("value", getSelectedListItemAttributes(source, "value"));
        fireEvent(XmlTokens.ON_SELECT, e);
    }

    public void onAfterSort(NTreeTable source) {
    }

    public void onExpand(NTreeTable source, NRow data, boolean userInitiated) {
    }

    public void onCollapse(NTreeTable source, NRow data, boolean userInitiated) {
    }

    public void onFirstExpand(NTreeTable source, NRow data, boolean userInitiated) {
    }

    public void onCellEdited(NTreeTable source, NRow row, NColumn column, String newText) {
    }

    /**
     * Joins one attribute over all selected rows, reading each row's first-column value; rows
     * whose value is not an Element are skipped. An empty selection yields "".
     */
    protected static String getSelectedListItemAttributes(NTreeTable t, String attName) {
        StringBuffer s = new StringBuffer();
        Vector v = t.getSelectedRows();
        for (int i = 0; i < v.size(); i++) {
            Object o = ((NRow) v.elementAt(i)).getValue(0);
            if (o instanceof Element) {
                // A comma goes in only before the second and later entries, so there is no leading
                // or trailing separator.
                if (s.length() != 0)
                    s.append(',');
                s.append(((Element) o).getAttribute(attName));
            }
        }
        return s.toString();
    }

}
