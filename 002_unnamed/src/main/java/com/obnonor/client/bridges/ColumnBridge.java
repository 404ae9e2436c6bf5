/*
 * Maps a column element onto a Column. Attribute sets and removals configure width, flags, sort
 * state, data type, alignment and editor. Property changes from the Column are written back as
 * attributes, so the XML follows changes made on the table. A PushButton child becomes the
 * column's header editor and is watched by a HeaderListener, which writes resized widths back.
 * Sort changes also rewrite the header button's class attribute with an ascending or descending
 * suffix. Value classes for data types are loaded once and cached in static fields shared by all
 * instances.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.AreaHost;
import unnamed.Column;
import unnamed.EditorLabels;
import unnamed.PushButton;
import unnamed.zn;

public class ColumnBridge extends TableCrossSectionBridge
implements AttributeChangeListener, StructureChangeListener, EditorLabels, PropertyChangeListener {

    /**
     * Bridge for the text field that edits cell values; it is created with the column and unloaded
     * with it.
     */
    private TextFieldBridge editorBridge;
    /**
     * One listener per bridge, created before the Column so that onChildAdded and unload can use
     * it.
     */
    private ComponentListener headerListener;

    protected void createTableCrossSection() {
        headerListener = new HeaderListener(this);
        // The local name lockedColumn selects the Column constructor taking true; every other name
        // uses the plain constructor.
        if (getElement().getLocalName().equals("lockedColumn")) {
            this.setTableCrossSection(
            new Column(true, ((ClientSessionImpl) getSession()).getUiManager()));
        } else {
            this.setTableCrossSection(new Column(((ClientSessionImpl) getSession()).getUiManager()));
        }
        // The text field is hosted in an AreaHost, which becomes the column's selection source
        // until an editor2 attribute replaces it.
        editorBridge = new TextFieldBridge();

        AreaHost host = new AreaHost(((ClientSessionImpl) getSession()).getUiManager());
        editorBridge.configureWithExistingComponent(this.getSession(), host, "textField", "tableEditor");
        ((Column) this.getTableCrossSection()).setSelectionSource(host);

        // A placeholder header button serves as editor until a PushButton child arrives in
        // onChildAdded.
        PushButton defaultButton = new PushButton(((ClientSessionImpl) getSession()).getUiManager());
        ((Column) this.getTableCrossSection()).setEditor(defaultButton);

    }

    /**
     * The editor bridge is unloaded first, then the header listener is detached from the current
     * editor button, and finally the superclass unloads.
     */
    public void unload() {
        editorBridge.unload();
        if (this.getColumn().getEditor() != null) {
            this.getColumn().getEditor().removeComponentListener(headerListener);
        }

        super.unload();
    }

    public Column getColumn() {
        return (Column) this.getTableCrossSection();
    }

    public void propertyChange(PropertyChangeEvent pev) {
        String property = pev.getPropertyName();

        // State 2 writes the ascending value and state 3 the descending value, each with its class
        // suffix. Any other state removes the sort attribute and both suffixes. This mirrors
        // attributeSet, which sets level 2 or 3 for those two values.
        if (property.equals(EditorLabels.sort)) {
            int state = ((Integer) pev.getNewValue()).intValue();
            if (state == 2) {
                this.writeBackAttribute(EditorLabels.sort, EditorLabels.ascending);
                this.updateSortClass(EditorLabels.sortAscendingSuffix);
            } else if (state == 3) {
                this.writeBackAttribute(EditorLabels.sort, EditorLabels.descending);
                this.updateSortClass(EditorLabels.sortDescendingSuffix);
            } else {
                this.writeBackRemoveAttribute(EditorLabels.sort);
                this.updateSortClass(null);
            }
        } else if (property.equals(EditorLabels.widthName)) {
            // For example, a width of 150 is written back as the string "150".
            int width = ((Integer) pev.getNewValue()).intValue();
            this.writeBackAttribute(property, String.valueOf(width));
        } else if (property.equals(EditorLabels.selected)) {
            boolean selected = ((Boolean) pev.getNewValue()).booleanValue();
            // Selection is stored as the true value, while deselection removes the attribute
            // instead of writing false.
            if (selected) {
                this.writeBackAttribute(EditorLabels.selected, EditorLabels.trueValue);
            } else {
                this.writeBackRemoveAttribute(EditorLabels.selected);
            }
        }
    }

    /**
     * Finds the bridge of the header button, and leaves everything unchanged when there is none.
     * Both suffixes are stripped first, so at most one remains. A non-null argument other than the
     * ascending suffix adds the descending one.
     */
    private void updateSortClass(String uri) {
        PushButton button = ((Column) this.getTableCrossSection()).getEditor();
        PanelBridge bridge = (PanelBridge) this.getUiContentHandler().getHandlerForPeer(button);

        if (bridge != null) {
            String ev = PanelBridge.removeClassName(bridge.getElement().getAttribute(EditorLabels.cssClass), EditorLabels.sortAscendingSuffix);
            ev = PanelBridge.removeClassName(ev, EditorLabels.sortDescendingSuffix);
            if (uri != null) {
                if (uri.equals(EditorLabels.sortAscendingSuffix)) {
                    ev = PanelBridge.prependClassName(ev, EditorLabels.sortAscendingSuffix);
                } else {
                    ev = PanelBridge.prependClassName(ev, EditorLabels.sortDescendingSuffix);
                }

            }

            // The class write holds the UI document's DOM lock.
            synchronized (this.getUiDocument().getDomSynchronizationObject()) {
                bridge.getElement().setAttribute(EditorLabels.cssClass, ev);
            }

        }
    }

    public void attributeSet(AttributeChangeEvent aev) throws AttributeConversionException {
        String name = aev.getName();
        String value = aev.getNewValue();

        Column col = this.getColumn();

        // Names are compared by reference, and unhandled names go to the superclass.
        if (name == widthName) {
            col.setWidth(AttributeConverter.toInteger(value));
        } else if (name == editable) {
            col.setOpaque(AttributeConverter.toBoolean(value));
        } else if (name == sortable) {
            col.setActive(AttributeConverter.toBoolean(value));
        } else if (name == visibleName) {
            col.setPainted(AttributeConverter.toBoolean(value));
        } else if (name == sort) {
            // Sort values other than ascending and descending leave the level unchanged.
            if (value.equals(EditorLabels.ascending)) {
                col.setLevel(2);
            } else if (value.equals(EditorLabels.descending)) {
                col.setLevel(3);
            }
        } else if (name == sortPriority) {
            col.setTabIndex(AttributeConverter.toInteger(value));
        } else if (name == sortDepth) {
            col.setState(AttributeConverter.toInteger(value));
        } else if (name == dataType) {
            if (value.equals(EditorLabels.string)) {
                // Each type name resolves to a cached class. string maps to String; number, double
                // and float to Double; integer and long to Long; bigDecimal and bigInteger to
                // their java.math classes. Unknown names change nothing.
                col.setValueClass(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
            } else if (value.equals(EditorLabels.number)) {
                col.setValueClass(doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")));
            } else if (value.equals("bigDecimal")) {
                col.setValueClass(bigDecimalClass != null ? bigDecimalClass : (bigDecimalClass = loadClass("java.math.BigDecimal")));
            } else if (value.equals("bigInteger")) {
                col.setValueClass(bigIntegerClass != null ? bigIntegerClass : (bigIntegerClass = loadClass("java.math.BigInteger")));
            } else if (value.equals("long")) {
                col.setValueClass(longClass != null ? longClass : (longClass = loadClass("java.lang.Long")));
            } else if (value.equals("double")) {
                col.setValueClass(doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")));
            } else if (value.equals("float")) {
                col.setValueClass(doubleClass != null ? doubleClass : (doubleClass = loadClass("java.lang.Double")));
            } else if (value.equals("integer")) {
                col.setValueClass(longClass != null ? longClass : (longClass = loadClass("java.lang.Long")));
            }
        } else if (name == alignHorizontal) {
            col.setOriginX(AttributeConverter.toIntFromEnum(value, LabelBridge.positionNames, LabelBridge.horizontalValues));
        } else if (name == alignVertical) {
            col.setOriginY(AttributeConverter.toIntFromEnum(value, LabelBridge.verticalNames, LabelBridge.horizontalValues));
        } else if (name == editor2) {
            // The value is parsed as XML into the document registered as nxml and converted to a
            // peer. A null peer leaves the current selection source in place.
            Document doc = getSession().getDocumentRegistry().findDocument("nxml");
            Element subTree = AttributeConverter.toElement(value, doc);

            zn comp =
            (zn) getUiContentHandler()
            .convertElementToPeer(subTree, xmlPeerClass != null ? xmlPeerClass : (xmlPeerClass = zn.class));
            if (comp != null) {
                col.setSelectionSource(comp);
            }
        } else {
            super.attributeSet(aev);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent aev) {
        String name = aev.getName();

        Column col = this.getColumn();

        // Removal restores defaults: width -1, opaque false, active true, painted true, level 1,
        // tab index -1, state 0, String values, origin X -1 and no selection source. Other names,
        // alignVertical among them, go to the superclass.
        if (name == widthName) {
            col.setWidth(-1);
        } else if (name == editable) {
            col.setOpaque(false);
        } else if (name == sortable) {
            col.setActive(true);
        } else if (name == visibleName) {
            col.setPainted(true);
        } else if (name == sort) {
            col.setLevel(1);
        } else if (name == sortPriority) {
            col.setTabIndex(-1);
        } else if (name == sortDepth) {
            col.setState(0);
        } else if (name == dataType) {
            col.setValueClass(stringClass != null ? stringClass : (stringClass = loadClass("java.lang.String")));
        } else if (name == alignHorizontal) {
            col.setOriginX(-1);
        } else if (name == editor2) {
            col.setSelectionSource(null);
        } else {
            super.onAttributeRemoved(aev);
        }
    }

    public void onChildAdded(StructureChangeEvent sev) {
        // Events of type 1 are skipped. Only a PushButton child becomes the header editor; other
        // children are ignored.
        if (sev.getType() == 1) {
            return;
        }

        Element el = (Element) sev.getChange();
        Object target = this.getPeer(el);
        if (target instanceof PushButton) {
            // The listener lets header resizes flow back through HeaderListener into the width
            // attribute.
            getColumn().setEditor((PushButton) target);

            ((PushButton) target).addComponentListener(headerListener);
        }
    }

    /**
     * Lazily filled caches shared across all instances; doubleClass serves number, double and
     * float alike.
     */
    static Class stringClass;
    static Class doubleClass;
    static Class bigDecimalClass;
    static Class bigIntegerClass;
    static Class longClass;
    static Class xmlPeerClass;

    /**
     * A missing class is rethrown as NoClassDefFoundError, an Error, so callers of attributeSet
     * see no checked exception from it.
     */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
