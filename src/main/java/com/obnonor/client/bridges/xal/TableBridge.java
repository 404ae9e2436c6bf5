package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSession;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NComponentRenderer;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTableCrossSection;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.component.treetable.NTreeTableExpansionListener;
import com.obnonor.client.component.treetable.NTreeTableListener;
import com.obnonor.client.component.treetable.NXmlCellRenderer;
import com.obnonor.client.component.treetable.StringRenderer;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Bridge between an NTreeTable and the XAL table, treeTable or tree element that describes it.
 * @see NTreeTable
 */
public class TableBridge extends ScrollPaneBridge implements NTreeTableExpansionListener, NTreeTableListener
{

/**
 * Constant used as the attribute name for the visualIndex attribute.
 */
    private static final String VISUAL_INDEX = "visualIndex".intern();    // for write-back

/**
 * Event parameter name for the column index.
 */
    private static final String COL_INDEX = "columnIndex";

/**
 * Event parameter name for the column id.
 */
    private static final String COL_ID = "columnId";

/**
 * Event info name for the row.
 */
    private static final String ROW = "row";

/**
 * Event info name for the column.
 */
    private static final String COLUMN = "column";

/**
 * Event parameter name for the row id.
 */
    private static final String ROW_ID = "rowId";

/**
 * Event parameter name for the cell id.
 */
    private static final String CELL_ID = "cellId";

/**
 * Constant used as the attribute name for the editorId attribute.
 */
    private static final String EDITOR_ID = "editorId";

/**
 * Constant used as the attribute name for the columnId attribute.
 */
    private static final String COLUMN_ID = "columnId";

/**
 * Constant used as the attribute name for the rowIndex attribute.
 */
    private static final String ROW_INDEX = "rowIndex";

/**
 * Renderer for cells whose values are XAL elements.
 */
    private NXmlCellRenderer _cellRenderer;

/**
 * Specifies the selection mode.
 */
    private static final String[] SELECTION_NAMES =
        { XalTokens.SINGLE_ROW,
          XalTokens.SINGLE_CELL,
          XalTokens.SINGLE_COLUMN,
          XalTokens.MULTI_ROW,
          XalTokens.MULTI_CELL,
          XalTokens.MULTI_COLUMN,
          XalTokens.NONE
        };

/**
 * Specifies the selection values.
 */
    private static final int[] SELECTION_VALUES = { 17, 5, 9, 18, 6, 10, 0 };

/**
 * Specifies the navigation policies for editable tables.  Navigation can be done using the tab/shift-tab 
 * or the cursor keys.
 */
    private static final String[] QUICK_EDIT_NAV_POLICY_NAMES =
        { "arrows",
          "tabs",
          "all"
        };
    /**
     * Each value is matched to the name at the same position, so both arrays must stay the same
     * length and in the same order.
     */
    private static final int[] QUICK_EDIT_NAV_POLICY_VALUES = { 1, 2, 3 };   

/**
 * Specifies the values that control under what conditions to wrap navigation.
 */
    private static final String[] NAV_WRAP_POLICY_NAMES =
        { "always",
          "vertically",
          "horizontally",
          "never"
        };

    /**
     * Matched by position to NAV_WRAP_POLICY_NAMES. "always" maps to 3, the value also used when
     * the attribute is empty.
     */
    private static final int[] NAV_WRAP_POLICY_VALUES = { 3, 2, 1, 0 };   

/**
 * Specifies the row image alignment provided the image doesn't automatically fill the row
 */
    private static final int ROW_IMAGE_ALIGN_TOP = 1;
    private static final int ROW_IMAGE_ALIGN_CENTER = 2;
    /**
     * This array and ROW_IMAGE_ALIGNMENT_VALUES are matched by position, so top maps to
     * ROW_IMAGE_ALIGN_TOP.
     */
    private static final String [] ROW_IMAGE_ALIGNMENT_NAMES = { XalTokens.TOP, XalTokens.CENTER };
    private static final int [] ROW_IMAGE_ALIGNMENT_VALUES = { ROW_IMAGE_ALIGN_TOP, ROW_IMAGE_ALIGN_CENTER };

/**
 * Specifies the sort modes that can be applied.
 */
    private static final String [] SORT_NAMES = { XalTokens.SORT_STABLE, XalTokens.SORT_UNSTABLE };
    /**
     * Matched by position to SORT_NAMES: stable maps to 2 and unstable to 1.
     */
    private static final int [] SORT_VALUES = { NTreeTable.INSERTION_SORT, NTreeTable.QUICK_SORT }; 

/**
 * Cached class object for com.obnonor.xml.Element
 */
    static Class elementClass;

/**
 * Cached class object for java.awt.Component
 */
    static Class componentClass;

/**
 * Cached class object for java.lang.String
 */
    static Class stringClass;

/**
 * Creates the NTreeTable peer.
 */
    protected void createUiComponent() {
        setUiComponent(new NTreeTable(getApplicationContext()));
    }

    /**
     * The peer is configured only once; a later call with a peer already present is ignored
     * entirely. Renderers are registered by value class: Element cells use the XML renderer,
     * Component cells the component renderer, and String cells the string renderer.
     */
    public void setUiComponent(NPanel comp) {
        if (getUiComponent() == null) {
            super.setUiComponent(comp);
            ClientSession session = getSession();
            setType((NTreeTable) comp);
            _cellRenderer = new NXmlCellRenderer(getApplicationContext(), session.getMcoContainer(), new XalCellRendererBridge());
            ((NTreeTable) comp).setCellRenderer(elementClass == null ? (elementClass = classForName("com.obnonor.xml.Element")) : elementClass, _cellRenderer);
            ((NTreeTable) comp).setCellRenderer(componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass, new NComponentRenderer(session));
            ((NTreeTable) comp).addExpansionListener(this);
            ((NTreeTable) comp).addSelectionListener(this);
            ((NTreeTable) comp).setCellRenderer(stringClass == null ? (stringClass = classForName("java.lang.String")) : stringClass, new StringRenderer(getApplicationContext()));
        }
    }

    /**
     * Releases the renderer's container resources and detaches both listeners before the
     * superclass unload, while the peer and session are still available.
     */
    public void unload() {
        _cellRenderer.destroy(getSession().getMcoContainer());
        NTreeTable treeTable = getTreeTable();
        treeTable.removeExpansionListener(this);
        treeTable.removeSelectionListener(this);
        super.unload();
    }

    private void setType(NTreeTable comp) {
        String type = getElement().getLocalName();

        // A local name other than table, treeTable or tree leaves the peer's type unchanged.
        if (getElement().getLocalName().equals("table")) {
            comp.setType(2);
        } else if (type.equals("treeTable")) {
            comp.setType(1);
        } else if (type.equals("tree")) {
            comp.setType(3);
        }
    }

    private NTreeTable getTreeTable() {
        return (NTreeTable) getUiComponent();
    }

/**
 * Applies a table attribute to the NTreeTable or, if not a table attribute, passes it up to super.  <p>
 */
    public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException {
        String attr = evt.getName();
        String value = evt.getNewValue();
        NTreeTable treeTable = getTreeTable();
        // Attribute names are compared with == rather than equals, so a branch matches only when
        // the event carries the same String instance as the XalTokens constant, as with an
        // interned name. A name that is equal but not interned falls through to
        // super.attributeSet.
        if (attr == XalTokens.TABLE_LEAF_IMAGE) {
            treeTable.setLeafImage(backingImage(value));                                          
        } else if (attr == XalTokens.TABLE_OPEN_IMAGE) {
            treeTable.setExpandedImage(backingImage(value));                                          
        } else if (attr == XalTokens.TABLE_CLOSED_IMAGE) {
            treeTable.setCollapsedImage(backingImage(value));                                          
        } else if (attr == XalTokens.TREE_LINE_COLOR) {
            treeTable.setTreeLineColor(XalAttributeConverter.toColor(value));                                          
        } else if (attr == XalTokens.HIGHLIGHT_FOREGROUND) {
            treeTable.setHighlightForeground(XalAttributeConverter.toColor(value));                                          
        } else if (attr == XalTokens.HIGHLIGHT_BACKGROUND) {
            treeTable.setHighlightBackgroundPattern(XalAttributeConverter.toBackgroundColor(value, getSession()));                                          
        } else if (attr == XalTokens.SELECTION_MODE) {
            treeTable.setSelectionMode(AttributeConverter.toIntFromEnum(value, SELECTION_NAMES, SELECTION_VALUES));                                          
        } else if (attr == XalTokens.ROW_IMAGE_VERTICAL_ALIGNMENT) {
            int align = AttributeConverter.toIntFromEnum(value, ROW_IMAGE_ALIGNMENT_NAMES, ROW_IMAGE_ALIGNMENT_VALUES);
            // Only the "top" mapping turns top alignment on. "center" and any other result turn it
            // off.
            if (align == ROW_IMAGE_ALIGN_TOP) {
                treeTable.setAlignRowImagesToTop(true);
            } else {
                treeTable.setAlignRowImagesToTop(false);
            }
        } else if (attr == XalTokens.ALT_FOREGROUND) {
            treeTable.setAlternateRowForeground(XalAttributeConverter.toColor(value));                                          
        } else if (attr == XalTokens.ALT_BACKGROUND) {
            treeTable.setAlternateRowBackgroundPattern(XalAttributeConverter.toBackgroundColor(value, getSession()));                                          
        } else if (attr == XalTokens.SORT_TYPE) {
            treeTable.setSortMode(AttributeConverter.toIntFromEnum(value, SORT_NAMES, SORT_VALUES));
        } else if (attr == XalTokens.RESIZE_COLUMNS) {
            treeTable.setColumnsResizable(AttributeConverter.toBoolean(value));
        } else if (attr == XalTokens.KEY_MATCH_RESET) {
            treeTable.setKeyMatchResetDelay(AttributeConverter.toInteger(value));
        } else if (attr == XalTokens.HORIZONTAL_LINES) {
            treeTable.setHorizontalLineColor(XalAttributeConverter.toColor(value));
        } else if (attr == XalTokens.VERTICAL_LINES) {
            treeTable.setVerticalLineColor(XalAttributeConverter.toColor(value));
        } else if (attr == XalTokens.EXTEND_VERTICAL_LINES) {
            treeTable.setExtendVerticalLines(AttributeConverter.toBoolean(value));
        } else if (attr == XalTokens.ROW_HEIGHT) {
            // A value ending in "em" has its last two characters cut before parsing and is passed
            // with mode 1. For example, "1.5em" becomes 1.5f. A "%" value goes through the
            // percentage converter with mode 3. Anything else is taken as an absolute measure.
            if (value.endsWith("em")) {
                treeTable.setRelativeRowHeight(AttributeConverter.toFloat(value.substring(0,value.length() - 2)), 1);
            } else if (value.endsWith("%")) {
                treeTable.setRelativeRowHeight(XalAttributeConverter.toPercentageMeasure(value), 3);
            } else {
                treeTable.setRowHeight(XalAttributeConverter.toMeasure(value));
            }
        } else if (attr == XalTokens.SWAP_COLUMNS) {
            treeTable.setCanSwapColumns(AttributeConverter.toBoolean(value));
        } else if (attr == XalTokens.QUICK_EDIT) {
            treeTable.setQuickEdit(AttributeConverter.toBoolean(value));
        } else if (attr == XalTokens.QUICK_EDIT_HORIZONTAL_NAV_POLICY) {
            treeTable.setQuickEditNavPolicy(AttributeConverter.toIntFromEnum(value, QUICK_EDIT_NAV_POLICY_NAMES, QUICK_EDIT_NAV_POLICY_VALUES));
        } else if (attr == "navigationWrapPolicy") {
            // A null or empty value gives policy 3, the same value the NAV_WRAP_POLICY arrays map
            // to "always". An empty string therefore never reaches the enum conversion.
            if (value != null && value.length() > 0) {
                treeTable.setNavigationWrapPolicy(AttributeConverter.toIntFromEnum(value, NAV_WRAP_POLICY_NAMES, NAV_WRAP_POLICY_VALUES));
            } else {
                treeTable.setNavigationWrapPolicy(3);
            }
        } else if (attr == XalTokens.DRAG_SELECTION_ENABLED) {
            treeTable.setDragSelectionEnabled(XalAttributeConverter.toTriState(value, XalTokens.TRUE, XalTokens.FALSE));
        } else if (attr == XalTokens.ALLOW_SCROLL_TO_SELECTED) {
            treeTable.setAllowScrollToSelected(XalAttributeConverter.toTriState(value, XalTokens.TRUE, XalTokens.FALSE));
        } else if (attr.equals(XalTokens.ALLOW_SAME_KEY_MATCH)) {
            treeTable.setAllowSameKeyMatch(Boolean.valueOf(value).booleanValue());
        } else {
            super.attributeSet(evt);
        }
    }

/**
 * @see ContainerBridge#onAttributeRemoved(AttributeChangeEvent)
 */
    public void onAttributeRemoved(AttributeChangeEvent evt) {
        String attr = evt.getName();
        NTreeTable treeTable = getTreeTable();
        if (attr == XalTokens.DRAG_SELECTION_ENABLED) {
            // When the attribute is removed, -1 is passed to the same tri-state setter that
            // attributeSet feeds from toTriState. The table itself then decides the behaviour.
            treeTable.setDragSelectionEnabled(-1);
        } else if (attr == XalTokens.ALLOW_SCROLL_TO_SELECTED) {
            treeTable.setAllowScrollToSelected(-1);
        } else {
            super.onAttributeRemoved(evt);
        }
    }

/**
 * Adds the row to the table component, placing it before the next sibling row if one is found.
 */
    static void addChildRow(ContainerBridge bridge, StructureChangeEvent evt, NRow childRow) {
        NTreeTable comp = (NTreeTable) bridge.getUiComponent();

        // A footer row is never inserted among the body rows; it replaces the table's footer.
        if (childRow.isFooter()) {
            comp.setFooterRow(childRow);
            // otherwise locate the first row that follows the new one.
        } else {
            NRow nextRow = null;
            int index = evt.getIndex();
            if (index != -1) {
                Element ref = null;
                AbstractTagImpl handler;
                Object o;
                Element parent = bridge.getElement();
                // Searches the children after the new one for the first Element whose handler peer
                // is an NRow. Non-element nodes and elements without a row peer are skipped. If
                // nothing matches, or the event index is -1, nextRow stays null.
                for (int k = index + 1; k < parent.getChildCount(); k++) {
                    o = parent.getChildAt(k);
                    if (o instanceof Element) {
                        ref = (Element) o;
                        handler = bridge.getUiContentHandler().getHandlerForElement(ref);
                        if (handler != null && handler.getPeer() instanceof NRow) {
                            nextRow = (NRow) handler.getPeer();
                            break;
                        }
                    } // else, not element (comment node or white space)
                }
            }
            comp.addRow(childRow, nextRow);
        }

    }

/**
 * Adjust column index of a column Element.  Account for preceding children that are not columns.
 * @return adjusted column index
 */
    public int fixupColumnIndex(int index, Element parent) {
        // Turns a child index into a column position by counting down once for every preceding
        // child that is not a column peer. Text, comment and whitespace nodes count too. For
        // example, children [whitespace, row, column] with index 2 gives 0. Nothing changes when
        // parent is null, index is 0 or less, or index is larger than the child count.
        if (parent != null && index > 0) {
            Vector v = parent.getChildren();
            if (v.size() >= index) {
                for (int j = index - 1; j >= 0; j--) {
                    Object o = v.elementAt(j);
                    if (o instanceof Element) {
                        if (!(getPeer((Element) o) instanceof NColumn)) {
                            index--;
                        }
                    } else {
                        index--;
                    }
                }
            }
        }
        return index;
    }

/**
 * Overridden to add the row/column to the table component, and let the
 * superclass handler do the work.  <p>
 */
    public void onChildAdded(StructureChangeEvent evt) {
        // Events of type 1 are ignored here and in onChildRemoved, so no row or column is added or
        // removed for them.
        if (evt.getType() == StructureChangeEvent.TEXT_NODE) {            
            return;
        }
        Element child = (Element) evt.getChange();
        Object o = getPeer(child);
        if (o instanceof NRow) {
            addChildRow(this, evt, (NRow) o);
        } else if (o instanceof NColumn) {
            // The raw child index counts every kind of child node, so it is converted to a column
            // position before insertion.
            getTreeTable().addColumn(fixupColumnIndex(evt.getIndex(), evt.getSourceElement()), (NColumn) o);
        }
    }

/**
 * Overridden to remove a row/column from the table component, and let the
 * superclass handler do the work.  <p>
 */
    public void onChildRemoved(StructureChangeEvent evt) {
        if (evt.getType() == StructureChangeEvent.TEXT_NODE) {
            return;
        }
        Element child = (Element) evt.getChange();
        Object o = getPeer(child);
        if (o instanceof NRow) {
            // A removed footer clears the footer slot instead of going through removeRow.
            if (((NRow) o).isFooter()) {
                getTreeTable().setFooterRow((NRow) null);
            } else {
                getTreeTable().removeRow((NRow) o);
            }
        } else if(o instanceof NColumn) {
            getTreeTable().removeColumn((NColumn) o);
        }
        // The popup reference is cleared for every removed child, not only for rows and columns.
        _cellRenderer.clearPopupReference(o);
        afterChildRemoved(evt);
    }

/**
 * @see NTreeTableExpansionListener#onFirstExpand(NTreeTable, NRow)
 */
    public void onFirstExpand(NTreeTable comp, NRow row) {
        AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(row);
        if (handler != null) {
            // Records the expansion in the document so that the row's expanded attribute matches
            // the peer. onCollapse removes the attribute instead of setting it to false.
            handler.writeBackAttribute(XalTokens.EXPANDED, XalTokens.TRUE);
        }
        ClientEvent evt = new ClientEvent(getElement());

        evt.setParameter(ROW_ID, getId(row));
        // The row index is sent as its decimal string, next to the id, which may be null when the
        // row has no handler.
        evt.setParameter(ROW_INDEX, String.valueOf(row.getIndex()));
        fireEvent(XalTokens.ON_FIRST_EXPAND, evt);
    }

/**
 * @see NTreeTableExpansionListener#onExpand(NTreeTable, NRow)
 */
    public void onExpand(NTreeTable comp, NRow row) {
        AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(row);
        if (handler != null) {
            handler.writeBackAttribute(XalTokens.EXPANDED, XalTokens.TRUE);
        }
        ClientEvent evt = new ClientEvent(getElement());
        evt.setParameter(ROW_ID, getId(row));
        evt.setParameter(ROW_INDEX, String.valueOf(row.getIndex()));
        fireEvent(XalTokens.ON_EXPAND, evt);
    }

/**
 * @see NTreeTableExpansionListener#onCollapse(NTreeTable, NRow)
 */
    public void onCollapse(NTreeTable comp, NRow row) {
        AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(row);
        if (handler != null) {
            handler.writeBackRemoveAttribute(XalTokens.EXPANDED);
        }        
        ClientEvent evt = new ClientEvent(getElement());
        evt.setParameter(ROW_ID, getId(row));
        evt.setParameter(ROW_INDEX, String.valueOf(row.getIndex()));
        fireEvent(XalTokens.ON_COLLAPSE, evt);
    }

/**
 * Support method for returning the XAL element id attribute of the NTableCrossSection object
 * @param cs The NTableCrossSection object
 * @return The xal id on an Element object.
 */
    private String getId(NTableCrossSection cs) {
        // Returns null when the peer has no handler or the element has no id attribute.
        AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(cs);
        String id= null;
        if (handler != null) {
            id = handler.getElement().getAttribute(XalTokens.ID);
        }
        return id;
    }

/**
 * Return the comma-separated list of selected row ids, or row indices if indexFlag is set.
 * @return comma-separated row ids or row indices
 */
    private String getSelectedRowAttributes(NTreeTable comp, boolean indexFlag) {
        StringBuffer ids = new StringBuffer();
        Vector v = comp.getSelectedRows();
        for(int i = 0; i < v.size(); i++) {
            NRow row = (NRow) v.elementAt(i);
            AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(row);
            if (handler != null) {
                // Commas go only between entries. A selected row without a handler adds neither a
                // value nor a separator.
                if (ids.length() != 0) {
                    ids.append(',');
                }
                if (!indexFlag) {
                    // A row whose element lacks an id adds the text "null", since
                    // StringBuffer.append writes null that way.
                    ids.append(handler.getElement().getAttribute(XalTokens.ID));
                } else {
                    ids.append(row.getIndex());
                }
            }
        }
        return ids.toString();
    }

/**
 * Fires onClick for single clicks that are not popup triggers.
 */
    public void mouseClicked(java.awt.event.MouseEvent evt) {
        // Only single clicks that are not popup triggers fire onClick. The superclass still gets
        // every click.
        if (evt.getClickCount() == 1 && !evt.isPopupTrigger()) {
            fireEvent("onClick", createClientEventFromMouseEvent(evt));
        }
        super.mouseClicked(evt);
    }

/**
 * Handle a mouse down event from the table.
 * If the user returns true or nothing from the event listener,
 * continue processing it.
 */
    public void onCellMouseDown(java.awt.event.MouseEvent evt, NTreeTable comp, NRow row, NColumn column, Object value) {
        ClientEvent event = createClientEventFromMouseEvent(evt);
        event.setParameter(ROW_ID, getId(row));
        event.setParameter(COLUMN_ID, getId(column));
        if (value instanceof Element) {
            event.setParameter(CELL_ID, ((Element) value).getAttribute(XalTokens.ID));
            event.setParameter(XalTokens.TEXT, ((Element) value).getAttribute(XalTokens.TEXT));
        } else if (value != null) {
            event.setParameter(XalTokens.TEXT, String.valueOf(value));
        }
        Object ret = fireEvent("onMouseDown", event);
        // Only an explicit Boolean false from the listener consumes the AWT event. Null or any
        // other result lets processing continue.
        if (ret instanceof Boolean && ((Boolean) ret).booleanValue() == false) {
            evt.consume();
        }
    }

/**
 * Handle a mouse up event from the table.
 * If the user returns true or nothing from the event listener,
 * continue processing it.
 */
    public void onCellMouseUp(java.awt.event.MouseEvent evt, NTreeTable comp, NRow row, NColumn column, Object value) {
        ClientEvent event = createClientEventFromMouseEvent(evt);
        event.setParameter(ROW_ID, getId(row));
        event.setParameter(COLUMN_ID, getId(column));
        if (value instanceof Element) {
            event.setParameter(CELL_ID, ((Element) value).getAttribute(XalTokens.ID));
            event.setParameter(XalTokens.TEXT, ((Element) value).getAttribute(XalTokens.TEXT));
        } else if (value != null) {
            event.setParameter(XalTokens.TEXT, String.valueOf(value));
        }
        Object ret = fireEvent("onMouseUp", event);
        if (ret instanceof Boolean && ((Boolean) ret).booleanValue() == false) {
            evt.consume();
        }
    }

/**
 * Handle a mouse click event on the table.
 */
    public void onCellClicked(java.awt.event.MouseEvent evt, NTreeTable comp, NRow row, NColumn column, Object value) {
        ClientEvent event = createClientEventFromMouseEvent(evt);
        event.setParameter(ROW_ID, getId(row));
        event.setParameter(COLUMN_ID, getId(column));
        if (value instanceof Element) {
            event.setParameter(CELL_ID, ((Element) value).getAttribute(XalTokens.ID));
            event.setParameter(XalTokens.TEXT, ((Element) value).getAttribute(XalTokens.TEXT));
        } else if (value != null) {
            event.setParameter(XalTokens.TEXT, String.valueOf(value));
        }
        // A click count of exactly 2 fires the double-click event. Counts of 1, or 3 and above,
        // fire onClick.
        if (evt.getClickCount() == 2) {
            fireEvent(XalTokens.ON_MOUSE_DB_CLICK, event);
        } else {
            fireEvent("onClick", event);
        }
    }

/**
 * Handle a row activation by firing onSelect with the selected row ids and indices.
 */
    public void onRowActivated(NTreeTable comp, NRow row, boolean majorChange) { 
        // Minor selection changes are ignored, and only major ones fire events. The same rule
        // applies to the row, cell and activation handlers below.
        if (!majorChange) {
            return;
        }
        ClientEvent event = new ClientEvent(getElement());
        // The ids and indices come from the same selection walk, so entry n in each list refers to
        // the same row.
        event.setParameter(ROW_ID, getSelectedRowAttributes(comp, false));
        event.setParameter(ROW_INDEX, getSelectedRowAttributes(comp, true));
        fireEvent(XalTokens.ON_SELECT, event);
    }

/**
 * Column selection changes fire no event.
 */
    public void onColumnSelectionChanged(NTreeTable comp, boolean majorChange) { 
    }

/**
 * Handle a multi-row selection.  This could
 * be due to one more selection actions  from the mouse.
 */
    public void onRowSelectionChanged(NTreeTable comp, boolean majorChange) { 
        if (!majorChange) {
            return;
        }
        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(ROW_ID, getSelectedRowAttributes(comp, false));
        event.setParameter(ROW_INDEX, getSelectedRowAttributes(comp, true));
        fireEvent(XalTokens.ON_STATE_CHANGE, event);
    }


/**
 * Handle a multi-cell selection.  This could
 * be due to one more selection actions  from the mouse.
 */
    public void onCellSelectionChanged(NTreeTable comp, boolean majorChange) { 
        if (!majorChange) {
            return;
        }
        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(CELL_ID, getSelectedCellAttributes(comp, "id"));
        event.setParameter(ROW_ID, getIdsForCellSelection(comp, false));
        event.setParameter(COLUMN_ID, getIdsForCellSelection(comp, true));
        fireEvent(XalTokens.ON_STATE_CHANGE, event);
    }

/**
 * Handle a cell activation by firing onSelect for the activated cell.
 */
    public void onCellActivated(NTreeTable comp, NRow row, int columnIndex, boolean majorChange) { 
        if (!majorChange) {
            return;
        }
        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(CELL_ID, getSelectedCellAttributes(comp, "id"));
        event.setParameter(ROW_ID, getId(row));
        event.setParameter(COLUMN_ID, getId(comp.getColumn(columnIndex)));
        fireEvent(XalTokens.ON_SELECT, event);
    }

/**
 * Handle a cell edit event.
 */
    public void onCellEdited(NTreeTable comp, NRow row, NColumn column,String value) {
        // An edit fires onEdit only when the cell value is an Element, because the cell id is read
        // from that element. The edit start and edit end handlers follow the same rule.
        Object obj = getTreeTable().getValue(row, column);
        if (obj instanceof Element) {
            String attr = ((Element) obj).getAttribute(XalTokens.ID);
            ClientEvent event = new ClientEvent(getElement());
            event.setParameter(CELL_ID, attr);
            event.setParameter(XalTokens.TEXT, value);
            fireEvent(XalTokens.ON_EDIT, event);
        }
    }

/**
 * Handle table sort complete event.
 */
    public void onAfterSort(NTreeTable comp) {
        fireEvent("onAfterSort", null);
    }

/**
 * Handle a column swap event.
 */
    public void onColumnsReordered(NTreeTable comp, Vector order) {
        NColumn col;
        for (int i = 0; i < order.size(); i++) {
            col = (NColumn) order.elementAt(i);
            AbstractTagImpl handler = getUiContentHandler().getHandlerForPeer(col);
            if (handler != null) {
                // Each column's visualIndex is written back as its position in the new order,
                // starting at 0. Columns without a handler are skipped, but they still take up a
                // position.
                handler.writeBackAttribute(VISUAL_INDEX, i + "");
            }
        }
    }

/**
 * Handle a column sort event at the ui thread.
 * Returning false from the onSort listener cancels the sort.
 */
    public boolean onColumnSorted(NTreeTable comp, NColumn column) {
        ClientEvent event = new ClientEvent(getElement());
        event.setParameter(COLUMN_ID, getId(column));
        Object ret = fireEvent("onSort", event);
        // Only an explicit Boolean false cancels the sort. Any other listener result lets it go
        // ahead.
        if (ret instanceof Boolean && ((Boolean) ret).booleanValue() == false) {
            return false;
        } else {
            return true;
        }
    }

/**
 * Handle a cell edit start event.
 */
    public void onCellEditStart(NTreeTable comp, NRow row, NColumn column,String value, String editorId) {
        Object obj = getTreeTable().getValue(row, column);
        if (obj instanceof Element) {
            String attr = ((Element) obj).getAttribute(XalTokens.ID);
            ClientEvent event = new ClientEvent(getElement());
            event.setParameter(CELL_ID, attr);
            event.setParameter(XalTokens.TEXT, value);
            event.setParameter(EDITOR_ID, editorId);
            fireEvent(XalTokens.ON_EDIT_START, event);
        }
    }

/**
 * Handle a cell edit complete event.
 */
    public void onCellEditComplete(NTreeTable comp, NRow row, NColumn column, String value, String editorId, boolean cancelled) {
        Object obj = getTreeTable().getValue(row, column);
        if (obj instanceof Element) {
            String attr = ((Element) obj).getAttribute(XalTokens.ID);
            ClientEvent event = new ClientEvent(getElement());
            event.setParameter(CELL_ID, attr);
            event.setParameter(XalTokens.TEXT, value);
            event.setParameter(EDITOR_ID, editorId);
            event.setParameter("wasCancelled", String.valueOf(cancelled));
            fireEvent(XalTokens.ON_EDIT_END, event);
        }
    }

/**
 * Support method for getting Id's for a cell selection.
 * @param comp The NTreeTable object.
 * @param isColumn True for column ids, false for row ids.
 * @return A string of id's
 */
    private String getIdsForCellSelection(NTreeTable comp, boolean isColumn) {
        StringBuffer ids = new StringBuffer();
        Vector v = comp.getSelectedValueObjects();
        NTreeTable.CellLocation cl;
        for(int i = 0; i < v.size(); i++) {
            cl = (NTreeTable.CellLocation) v.elementAt(i);
            // Unlike the row-selection builder, every selected cell adds an entry. A missing id
            // therefore shows up as "null" while positions stay aligned with the other lists.
            if (ids.length() != 0) {
                ids.append(',');
            }
            if (!isColumn) {
                ids.append(getId(cl._row));
            } else {
                ids.append(getId(cl._column));
            }
        }
        return ids.toString();
    }

/**
 * Support method for finding the appropriate XAL element attribute for a cell selection.
 * @param comp The NTreeTable object.
 * @param attrName The attribute to return value from
 * @return A string of one or more attribute values for the table cells selected.
 */
    protected static String getSelectedCellAttributes(NTreeTable comp, String attrName) {
        StringBuffer ids = new StringBuffer();
        Vector v = comp.getSelectedValueObjects();
        NTreeTable.CellLocation cl;
        for(int i = 0; i < v.size(); i++) {
            cl = (NTreeTable.CellLocation) v.elementAt(i);
            Object value = comp.getValue(cl._row, cl._column);
            // Only cells whose value is an Element add an entry, so this list can be shorter than
            // the row and column id lists built for the same selection.
            if (value instanceof Element) {
                if (ids.length() != 0) {
                    ids.append(',');
                }
                ids.append(((Element) value).getAttribute(attrName));
            }
        }
        return ids.toString();
    }

/**
 * Handles a context menu event.  Fires onContextMenu for the source's element, or the table's
 * element, if that element has an on-context-menu attribute, adding column, row and popup details.
 */
    public void onContextMenu(Object source, NPopup popup, Object[] eventInfo) {
        // Picks the element for the event: the table's own element when the source is null or the
        // table itself, the element itself when the source is an Element, and otherwise the
        // element of the source's handler. If that handler is missing, the table's element is
        // kept.
        Element el = getElement();
        if (source == null || source == getUiComponent()) {
            el = getElement();
        } else if (source instanceof Element) {
            el = (Element) source;
        } else {
            AbstractTagImpl cellHandler = getUiContentHandler().getHandlerForPeer(source);
            if (cellHandler != null) {
                el = cellHandler.getElement();
            }
        }
        String listener = el.getAttribute(XalTokens.ON_CONTEXT_MENU);
        // No event is built unless the chosen element declares a context-menu listener.
        if (listener == null) {
            return;
        }
        ClientEvent evt = new ClientEvent(el);
        // eventInfo holds the cell, the column, the row and the table, in that order. The first
        // entry is read but not used.
        if (eventInfo != null) {
            Object cell = eventInfo[0];
            NColumn column = (NColumn) eventInfo[1];
            addEventInfo(evt, column, COLUMN, COL_ID);
            addEventInfo(evt, (NRow) eventInfo[2], ROW, ROW_ID);
            NTreeTable comp = (NTreeTable) eventInfo[3];
            // The column index is stored both as an Integer attribute and as a string parameter.
            Integer colIndex = new Integer(comp.getColumnIndex(column));
            evt.setAttribute(COL_INDEX, colIndex);
            evt.setParameter(COL_INDEX, colIndex.toString());
        }
        if (popup != null) {
            // When a popup is given, its handler's element id is sent as popupId.
            evt.setParameter("popupId", getUiContentHandler().getHandlerForPeer(popup).getElement().getAttribute("id"));
        }
        fireEvent(XalTokens.ON_CONTEXT_MENU, el.getAttribute(XalTokens.ON_CONTEXT_MENU), el, evt);
    }

    /**
     * Loads a class by name, rethrowing a missing class as NoClassDefFoundError.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            // A missing class is turned into NoClassDefFoundError, so callers need no
            // checked-exception handling. The names loaded here are platform and library classes.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
