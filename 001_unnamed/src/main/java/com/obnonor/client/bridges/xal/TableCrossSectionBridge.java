/*
 * Ties an XML element to a ContainerBridge peer: init creates the peer, parses the element's
 * attributes and children, and registers this object as the content handler for that peer.
 * Afterwards attributeSet and onAttributeRemoved turn attribute changes into setter calls on the
 * peer. Colours, patterns, font settings, selection, tooltip and popup are handled here, and every
 * other attribute name falls through to the superclass. The peer is shared state read through
 * getPeer, so it must be set before the attribute handlers run. unload removes both the property
 * listener and the handler registration.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.xal.StylesheetAwareTagImpl;
import com.obnonor.client.tags.xal.XalAttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import unnamed.ContainerBridge;
import unnamed.xl;

public class TableCrossSectionBridge extends StylesheetAwareTagImpl implements XalTokens, PropertyChangeListener {


    //////////////////////////////////////////////////////////////////////////////////////////////
    // helpers
    //////////////////////////////////////////////////////////////////////////////////////////////

    protected ContainerBridge getTableCrossSection() {
        return (ContainerBridge) getPeer();
    }

    /**
     * Stores the peer and subscribes to its property changes. unload removes the same
     * subscription, so the peer passed here must be the one still held when unload runs.
     */
    protected void setTableCrossSection(ContainerBridge tableCrossSection) {
        setPeer(tableCrossSection);
        getTableCrossSection().addPropertyChangeListener(this);
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // skeleton
    //////////////////////////////////////////////////////////////////////////////////////////

    protected void createTableCrossSection() {
    }

    public void init() {
        // Empty in this class and called first, so an override that supplies the peer has it in
        // place before attributes are parsed and before the peer is registered with the content
        // handler.
        createTableCrossSection();
        parseInitialAttributes(getElement());
        parseInitialChildren(getElement());
        getUiContentHandler().setHandlerForPeer(getTableCrossSection(), this);
        super.init();
    }

    public void unload() {
        // The two removals below mirror the listener added in setTableCrossSection and the handler
        // registered in init.
        super.unload();
        getTableCrossSection().removePropertyChangeListener(this);
        getUiContentHandler().removeHandlerForPeer(getTableCrossSection());
    }

    //////////////////////////////////////////////////////////////////////////////////////////
    // PropertyListener
    //////////////////////////////////////////////////////////////////////////////////////////

    public void propertyChange(PropertyChangeEvent event) {
    }


    //////////////////////////////////////////////////////////////////////////////////////////
    // attributes
    //////////////////////////////////////////////////////////////////////////////////////////

    public void attributeSet(AttributeChangeEvent ae) {
        // Names are compared with ==, so the event must carry the same String instances as the
        // token constants, such as interned literals. An equal but distinct string reaches the
        // superclass instead.
        String name = ae.getName();
        String value = ae.getNewValue();
        ContainerBridge tcsBr = getTableCrossSection();
        if (name == FOREGROUND) {
            tcsBr.setForeground(XalAttributeConverter.toColor(value));
        } else if (name == BACKGROUND) {
            // Goes through the overridable loadPattern hook, unlike the highlight background
            // below, which is converted directly.
            tcsBr.setBackground(loadPattern(value));
        } else if (name == HIGHLIGHT_BACKGROUND) {
            tcsBr.setHighlightBackground(AttributeConverter.toPattern(value, getSession()));
        } else if (name == HIGHLIGHT_FOREGROUND) {
            tcsBr.setHighlightForeground(XalAttributeConverter.toColor(value));
        } else if (name == FONT_NAME) {
            tcsBr.setFontName(value);
        } else if (name == FONT_SIZE) {
            // relative sizes carry a unit code: 1 = em, 2 = ex, 3 = percent
            if (value.endsWith("em")) {
                // Strips the two-letter unit before parsing: "1.5em" becomes "1.5", which is
                // passed as 1.5 with unit code 1.
                tcsBr.setRelativeFontSize(AttributeConverter.toFloat(value.substring(0, value.length() - 2)), 1);
            } else if (value.endsWith("ex")) {
                tcsBr.setRelativeFontSize(AttributeConverter.toFloat(value.substring(0, value.length() - 2)), 2);
            } else if (value.endsWith("%")) {
                // The percent form hands the whole string, suffix included, to the percentage
                // converter.
                tcsBr.setRelativeFontSize(XalAttributeConverter.toPercentageMeasure(value), 3);
            } else {
                // A value without a recognised relative suffix is treated as an absolute font
                // measure.
                tcsBr.setFontSize(XalAttributeConverter.toFontMeasure(value));
            }
        } else if (name == FONT_WEIGHT) {
            // Name-to-int lookup uses the parallel name and value tables held on PanelBridge.
            tcsBr.setFontWeight(AttributeConverter.toIntFromEnum(value, PanelBridge.FONT_WEIGHT_NAMES, PanelBridge.FONT_WEIGHT_VALUES));
        } else if (name == FONT_STYLE) {
            tcsBr.setFontStyle(AttributeConverter.toIntFromEnum(value, PanelBridge.FONT_STYLE_NAMES, PanelBridge.FONT_STYLE_VALUES));
        } else if (name == TEXT_DECORATION) {
            tcsBr.setTextDecoration(AttributeConverter.toIntFromEnum(value, PanelBridge.TEXT_DECORATION_NAMES, PanelBridge.TEXT_DECORATION_VALUES));
        } else if (name == SELECTED) {
            tcsBr.setSelected(AttributeConverter.toBoolean(value), true);
        } else if (name == TOOLTIP) {
            // A value starting with '#' is resolved through the session to an xl component and
            // shown as a tooltip popup. Any other value is used as plain tooltip text.
            if (value.startsWith("#")) {
                // xlClass is filled with xl.class on first use and reused afterwards.
                tcsBr.setTooltipPopup((xl) AttributeConverter.toComponent(value,getSession(), xlClass==null?(xlClass=xl.class):xlClass,"popup"));
            } else {
                tcsBr.setTooltip(value);
            }
        } else if (name == POPUP) {
            tcsBr.setPopup((xl)AttributeConverter.toComponent(value,getSession(), xlClass==null?(xlClass=xl.class):xlClass,"popup"));
        } else {
            super.attributeSet(ae);
        }
    }

    /**
     * Default background conversion. The cast fails with ClassCastException if the session is not
     * a ClientSessionImpl.
     */
    protected Object loadPattern(String value) {
        return XalAttributeConverter.toBackgroundColor(value, (ClientSessionImpl)getSession());
    }

    /**
     * Resets each handled property to an unset marker: null for objects, -1 for numeric font
     * settings, and false for selection. The highlight colours have no case here and go to the
     * superclass.
     */
    public void onAttributeRemoved(AttributeChangeEvent ae) {
        String name = ae.getName();
        ContainerBridge tcsBr = getTableCrossSection();
        if (name == FOREGROUND) {
            tcsBr.setForeground(null);
        } else if (name == BACKGROUND) {
            tcsBr.setBackground(null);
        } else if (name == FONT_NAME) {
            tcsBr.setFontName(null);
        } else if (name == FONT_SIZE) {
            tcsBr.setFontSize(-1);
        } else if (name == FONT_WEIGHT) {
            tcsBr.setFontWeight(-1);
        } else if (name == FONT_STYLE) {
            tcsBr.setFontStyle(-1);
        } else if (name == TEXT_DECORATION) {
            tcsBr.setTextDecoration(-1);
        } else if (name == SELECTED) {
            tcsBr.setSelected(false, true);
        } else if (name == TOOLTIP) {
            // Both tooltip forms are cleared because attributeSet may have set either the text or
            // the popup.
            tcsBr.setTooltip(null);
            tcsBr.setTooltipPopup(null);
        } else if (name == POPUP) {
            tcsBr.setPopup(null);
        } else {
            super.onAttributeRemoved(ae);
        }
    }

    public String[] getUrlAttributeNames() {
        return XalTokens.IMG_TAG_NAMES;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    // load xl class
    ///////////////////////////////////////////////////////////////////////////////////////////

    static Class xlClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
