/*
 * Binds an element to a StyledObject peer inside a table, turning attribute sets and removals into
 * calls on the peer's setters. init creates the peer through the createTableCrossSection hook,
 * parses the element's attributes and children, and then registers this bridge as the handler for
 * the peer. That registration lets lookups by peer find this bridge, such as the ones TableBridge
 * makes for ids. unload reverses the listener and handler registrations. Removing an attribute
 * returns the matching peer field to an empty value: null, false or -1.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.StylesheetAwareTagImpl;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.StyledObject;
import unnamed.PropertyNames;
import unnamed.rn;

/**
 * Implementing PropertyNames makes its constants, such as bgColorName and trueValue, usable here
 * unqualified.
 */
public class TableCrossSectionBridge extends StylesheetAwareTagImpl implements PropertyNames, PropertyChangeListener {
    protected StyledObject getTableCrossSection() {
        return (StyledObject) getPeer();
    }

    /**
     * Besides storing the peer, this registers the bridge as the peer's listener, which unload
     * removes again.
     */
    protected void setTableCrossSection(final StyledObject tableCrossSection) {
        setPeer(tableCrossSection);
        getTableCrossSection().addListener(this);
    }

    /**
     * Empty here. init calls it first, and the attribute handlers read getTableCrossSection(), so
     * a peer must be in place through setTableCrossSection before attributes are parsed.
     */
    protected void createTableCrossSection() {
    }

    public void init() {
        createTableCrossSection();

        parseInitialAttributes(getElement());
        parseInitialChildren(getElement());

        // Registered after the attributes and children are parsed and before the superclass init
        // runs.
        getUiContentHandler().setHandlerForPeer(getTableCrossSection(), this);

        super.init();
    }

    public void unload() {
        // The superclass unloads first; the listener and the peer-to-handler mapping are removed
        // afterwards, using the same peer.
        super.unload();

        getTableCrossSection().removeListener(this);
        getUiContentHandler().removeHandlerForPeer(getTableCrossSection());
    }

    public void propertyChange(final PropertyChangeEvent propertyChangeEvent) {
    }

    /**
     * Names are matched by reference identity to the inherited constants; unmatched names go to
     * the superclass.
     */
    public void attributeSet(AttributeChangeEvent action) throws AttributeConversionException {
        final String name = action.getName();
        final String value = action.getNewValue();
        final StyledObject peer = getTableCrossSection();

        if (name == fontColorDisabledName) {
            peer.setColor(AttributeConverter.toColor(value));
        }
        else if (name == bgColorName) {
            peer.setValue(AttributeConverter.toPattern(value, getSession()));
        }
        else if (name == fontName2) {
            peer.setName(value);
        }
        else if (name == fontSize2) {
            peer.setRowIndex(AttributeConverter.toInteger(value));
        }
        else if (name == fontBold2) {
            // Three-state flags: "true" gives 1 and "false" gives 0, any other value leaves the
            // peer unchanged, and removing the attribute sets -1.
            if (value.equals(trueValue)) {
                peer.setTopInset(1);
            }
            else if (value.equals(falseValue)) {
                peer.setTopInset(0);
            }
        }
        else if (name == fontItalic2) {
            if (value.equals(trueValue)) {
                peer.setLeftInset(1);
            }
            else if (value.equals(falseValue)) {
                peer.setLeftInset(0);
            }
        }
        else if (name == fontUnderline) {
            if (value.equals(trueValue)) {
                peer.setColIndex(1);
            }
            else if (value.equals(falseValue)) {
                peer.setColIndex(0);
            }
        }
        else if (name == selected) {
            peer.applySelection(AttributeConverter.toBoolean(value), true);
        }
        else if (name == tooltip) {
            // A value starting with "#" is resolved through AttributeConverter.toComponent as an
            // rn with the "popup" argument and set as the secondary listener; any other value is
            // plain tooltip text.
            if (value.startsWith("#")) {
                peer.setSecondaryListener((rn) AttributeConverter.toComponent(value, getSession(),
                                                                                         (rnClass == null ?
                                                                                          (rnClass =
                                                                                           rn.class) :
                                                                                          rnClass),
                                                                                         "popup"));
            }
            else {
                peer.setTooltip(value);
            }
        }
        else if (name == popup) {
            peer.setListener((rn) AttributeConverter.toComponent(value, getSession(),
                                                                            (rnClass ==
                                                                             null ? (rnClass = rn.class) :
                                                                              rnClass), "popup"));
        }
        else {
            super.attributeSet(action);
        }
    }

    public void onAttributeRemoved(final AttributeChangeEvent action) {
        final String name = action.getName();
        final StyledObject peer = getTableCrossSection();

        if (name == fontColorDisabledName) {
            peer.setColor(null);
        }
        else if (name == bgColorName) {
            peer.setValue(null);
        }
        else if (name == fontName2) {
            peer.setName(null);
        }
        else if (name == fontSize2) {
            peer.setRowIndex(-1);
        }
        else if (name == fontBold2) {
            peer.setTopInset(-1);
        }
        else if (name == fontItalic2) {
            peer.setLeftInset(-1);
        }
        else if (name == fontUnderline) {
            peer.setColIndex(-1);
        }
        else if (name == selected) {
            peer.setSelected(false);
        }
        else if (name == tooltip) {
            // Both tooltip forms are cleared, since the removed value could have set either one.
            peer.setTooltip(null);
            peer.setSecondaryListener(null);
        }
        else if (name == popup) {
            peer.setListener(null);
        }
        else {
            super.onAttributeRemoved(action);
        }
    }

    /**
     * Cache for rn.class, passed to AttributeConverter.toComponent.
     */
    static Class rnClass;

    /**
     * Turns a missing class into a NoClassDefFoundError that carries the original message.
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
