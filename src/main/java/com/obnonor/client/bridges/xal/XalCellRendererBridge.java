package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellRendererBridge;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.component.treetable.NColumn;
import com.obnonor.client.component.treetable.NRow;
import com.obnonor.client.component.treetable.NTreeTable;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Cell renderer bridge that tracks the editable attribute, applies stylesheet attributes and
 * fires context menu events for table cells.
 */
class XalCellRendererBridge extends ToggleButtonBridge implements CellRendererBridge {
    /**
     * Records whether an editable attribute was ever given, so callers can tell an explicit false
     * from the default.
     */
    private boolean _editable = false;
    private boolean _editableSet = false;


    /** @see com.obnonor.client.bridges.CellRendererBridge#isEditable() */
    public boolean isEditable() {
        return _editable;
    }


    /** @see com.obnonor.client.bridges.CellRendererBridge#isEditableSet() */
    public boolean isEditableSet() {
        return _editableSet;
    }


    /** @see com.obnonor.xml.ElementHandler#init() */
    public void init() {
        // Both flags are cleared before the superclass init, so editable state from an earlier
        // init does not carry over.
        _editable = false;
        _editableSet = false;
        super.init();
    }


    /**
     * The editable attribute stops here. Only the exact value "true" makes the cell editable; any
     * other value, including null, gives false but still counts as set.
     */
    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
        if (e.getName() == XalTokens.EDITABLE) {
            _editable = "true".equals(e.getNewValue());
            _editableSet = true;
        } else {
            super.attributeSet(e);
        }
    }


    /**
     * Left empty on purpose. Event handlers are looked up when fired instead, through fireEvent
     * and onContextMenu.
     */
    public void beforeAttributeSet(AttributeChangeEvent e) {
        // disable auto-handling of on* events
    }


    /**
     * Applies the stylesheet attributes for the element's className, but only those the element
     * does not set itself, so explicit attributes always win.
     */
    protected void refreshStyles() {
        Element elem = null;
        String currContext = null;

        // Must stay paired with the pop in the finally block, or synchronization stays disabled
        // for this thread.
        ThreadBasedSynchronizer.pushSynchronizationState(false);	// disable synchronization while the styles are applied
        try {
            // Detach the current url context and freeze UI updates while the styles are applied
            currContext = getUrlContext();
            ((ClientSessionImpl) getSession()).removeUrlContext(Thread.currentThread());
            getSession().getDisplayService().freezeUiUpdates(true);

            elem = getElement();
            Hashtable normalStylesheetAttributes = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache().getCachedNormalStylesheetAttributeMap(elem, elem.getAttribute(XalTokens.CLASSNAME));
            for (Enumeration en = normalStylesheetAttributes.keys(); en.hasMoreElements();) {
                String aKey = (String) en.nextElement();
                String aValue = (String) normalStylesheetAttributes.get(aKey);
                try {
                    // Skips keys the element already defines. A failing attribute is swallowed so
                    // the remaining ones still apply.
                    if (elem.getAttribute(aKey) == null) {
                        attributeSet(new AttributeChangeEvent(elem, aKey, aValue));
                    }
                } catch (Exception exc) {
                    // attributes that fail to apply are skipped
                }
            }
        } finally {
            // Restores state even when applying fails. The url context is re-added only if one was
            // detached.
            ThreadBasedSynchronizer.popSynchronizationState(false);

            getSession().getDisplayService().freezeUiUpdates(false);
            if (currContext != null) {
                ((ClientSessionImpl) getSession()).addUrlContext(Thread.currentThread(), currContext);
            }
        }
    }


    /**
     * Looks for the handler on the element first and falls back to the stylesheet for its
     * className. Returns null when neither defines it.
     */
    public Object fireEvent(String attrName, ClientEvent evt) {
        Element elem = this.getElement();
        String value = elem.getAttribute(attrName);
        if (value == null) {
            value = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache().getNormalStyleSheetAttributeValueForElement(elem, elem.getAttribute(XalTokens.CLASSNAME), attrName);
        }
        if (value != null) {
            return fireEvent(attrName, value, elem, evt);
        }
        return null;
    }


    public void onContextMenu(Object source, NPopup sourcePopup, Object[] params) {
        // The source may be an element or a peer component whose handler supplies the element.
        // The popup id is sent along, in case the contextMenu wishes to toggle its child menus.
        Element reqElem = this.getElement();
        // A source that is this bridge's own component, or null, keeps this bridge's element as
        // the target.
        if (source != null && source != this.getUiComponent()) {
            if (source instanceof Element) {
                reqElem = (Element) source;
            } else {//Component (for a Table)
                AbstractTagImpl uiContent = getUiContentHandler().getHandlerForPeer(source);
                if (uiContent != null) {
                    reqElem = uiContent.getElement();
                }
            }
        }
        // Nothing to fire when the element has no onContextMenu attribute.
        if (reqElem.getAttribute(XalTokens.ON_CONTEXT_MENU) == null) {
            return;
        }
        ClientEvent eventObj = new ClientEvent(reqElem);
        // Expects at least four entries: index 1 the column, 2 the row, 3 the tree table. Index 0
        // is not used here.
        if (params != null) {
            Object cmpt = params[0];
            NColumn col = (NColumn) params[1];
            addEventInfo(eventObj, col, "column", "columnId");
            addEventInfo(eventObj, (NRow) params[2], "row", "rowId");
            NTreeTable tb = (NTreeTable) params[3];
            // The column index is looked up from the column itself.
            Integer colIndex = new Integer(tb.getColumnIndex(col));
            eventObj.setAttribute("columnIndex", colIndex);
            eventObj.setParameter("columnIndex", colIndex.toString());
        }
        if (sourcePopup != null) {
            eventObj.setParameter("popupId", getUiContentHandler().getHandlerForPeer(sourcePopup).getElement().getAttribute("id"));
        }
        // Unlike fireEvent(String, ClientEvent), the handler comes only from the element, never
        // from the stylesheet.
        fireEvent(XalTokens.ON_CONTEXT_MENU, reqElem.getAttribute(XalTokens.ON_CONTEXT_MENU), reqElem, eventObj);
    }


    private static final String COL_INDEX = "columnIndex";

    private static final String COL_ID = "columnId";

    private static final String ROW_ID = "rowId";

    private static final String ROW = "row";

    private static final String COLUMN = "column";
}
