package com.obnonor.xml.sync;

import com.obnonor.protocol.util.DomChangeList;
import com.obnonor.xml.NamespaceConstants;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeEvent;
import com.obnonor.xml.events.StructureChangeListener;

import java.text.MessageFormat;

/**
 * Creates events that are used for synchronizing document contents
 * with a backend server or another document.
 *
 */
public abstract class SynchronizationListener
    implements AttributeChangeListener, StructureChangeListener, NamespaceConstants
{

    /**
     * The root modifications definition.
     */
    protected final MessageFormat MODIFICATIONS_DEF =
        new MessageFormat("<xu:modifications xmlns:xu=\"http://obnonor.com/xupdate\" document=\"{0}\">{1}</xu:modifications>");

    /**
     * The XML constant ID.
     */
    protected static final String ID = "id";

    /**
     * Flag for determining if synchronization is enabled.
     */
    private boolean _synchronizationEnabled = true;

    /**
     * Flag for determining how the listener will handle missing records.
     */
    private boolean _enforceMustExist = false;

    /**
     * The function on <code>SynchronizationListener</code> is to generate
     * the required 'at' portion of the XPath expression.
     *
     * @return MessageFormat for use in creating the 'at' syntax.
     */
    protected MessageFormat getStructureInsertAtFormat() {
        // The must-exist flag is read on every call, so changing it affects only expressions
        // formatted afterwards; the LAX variant is chosen when the flag is false, which is the
        // default.
        return ((getEnforceMustExist()) ? DomChangeList.STRUCTURE_INSERT_AT : DomChangeList.STRUCTURE_INSERT_AT_LAX);
    }

    /**
     * Retrieves an enforcable or non-enforcible structure delete expression.  If
     * enforcement is turned off, the expression will not fail if there is a missing
     * node reference.
     *
     * @return MessageFormat for removing a text element.
     */
    protected MessageFormat getStructureRemoveTextFormat() {
        // Same switch as the other format getters: enforcement picks the strict text-remove
        // pattern, otherwise the lax one is used.
        return ((getEnforceMustExist()) ? DomChangeList.STRUCTURE_TEXT_REMOVE : DomChangeList.STRUCTURE_TEXT_REMOVE_LAX);
    }


    /**
     * Retrieves an enforcable or non-enforcible structure delete expression.  If
     * enforcement is turned off, the expression will not fail if there is a missing
     * node reference.
     *
     * @return MessageFormat for removing an element.
     */
    protected MessageFormat getStructureRemoveElementFormat() {
        // Element removal follows the same rule; with enforcement off the lax pattern is returned.
        return ((getEnforceMustExist()) ? DomChangeList.STRUCTURE_ELEMENT_REMOVE : DomChangeList.STRUCTURE_ELEMENT_REMOVE_LAX);
    }

    /**
     * Retrieves an attribute set definition.
     *
     * @return MessageFormat for setting an attribute.
     */
    protected MessageFormat getAttributeSetFormat() {
        // Attribute set also has strict and lax forms, chosen by the current must-exist flag.
        return ((getEnforceMustExist()) ? DomChangeList.ATTRIBUTE_SET : DomChangeList.ATTRIBUTE_SET_LAX);
    }

    /**
     * Retrieves a definition for attribute removal.  If enforcement is turned
     * off, the expression will not fail if there is a missing node reference.
     *
     * @return MessageFormat for removing an attribute.
     */
    protected MessageFormat getAttributeRemoveFormat() {
        // Attribute removal picks the strict pattern only while enforcement is on.
        return ((getEnforceMustExist()) ? DomChangeList.ATTRIBUTE_REMOVE : DomChangeList.ATTRIBUTE_REMOVE_LAX);
    }

    /**
     * Retrieves an append mode root node definition.
     *
     * @return MessageFormat for setting the root node.
     */
    protected MessageFormat getSetRootNodeFormat() {
        // Root replacement uses the same flag, so all generated modifications for one listener
        // share one strictness setting at the time each is built.
        return ((getEnforceMustExist()) ? DomChangeList.REPLACE_ROOT_NODE : DomChangeList.REPLACE_ROOT_NODE_LAX);
    }

    /**
     * Determines if this listener will fire events.
     */
    public boolean isSynchronizationEnabled() {
        // Nothing in this class sets the flag to false; it starts true and subclasses decide
        // whether to check it before firing.
        return _synchronizationEnabled;
    }

    /**
     * Sets the strategy for handling missing data.
     *
     * @param flag The desired state of the flag.
     */
    public void setEnforceMustExist(boolean flag) {
        // Takes effect on the next call to any format getter; expressions already built keep the
        // pattern they were made with.
        _enforceMustExist = flag;
    }

    /**
     * Retrieves the strategy for handling missing data.
     *
     * @return The state of the flag.
     */
    public boolean getEnforceMustExist() {
        return _enforceMustExist;
    }

    /**
     * Indicates to this listener that a child is to be added.
     *
     * @param e The <code>StructureChangeEvent</code>.
     */
    public void beforeChildAdded(StructureChangeEvent e) {
    }

    /**
     * Indicates to this listener that a child is to be removed.
     *
     * @param e The <code>StructureChangeEvent</code>.
     */
    public void beforeChildRemoved(StructureChangeEvent e) {
    }

    /**
     * Indicates to this listener that an attribute is to be set.
     *
     * @param e The <code>AttributeChangeEvent</code>.
     */
    public void beforeAttributeSet(AttributeChangeEvent e) {
    }

    /**
     * Indicates to this listener that an attribute is to be removed.
     *
     * @param e The <code>AttributeChangeEvent</code>.
     */
    public void beforeAttributeRemoved(AttributeChangeEvent e) {
    }

    /**
     * Indicates to this listener that an attribute was removed.
     *
     * @param e The <code>AttributeChangeEvent</code>.
     */
    public abstract void onAttributeRemoved(AttributeChangeEvent e);

    /**
     * Indicates to this listener that an attribute was set.
     *
     * @param e The <code>AttributeChangeEvent</code>.
     */
    public abstract void onAttributeSet(AttributeChangeEvent e);

    /**
     *  Indicates to this listener that a child was removed.
     *
     * @param e The <code>StructureChangeEvent</code>.
     */
    public abstract void onChildRemoved(StructureChangeEvent e);

    /**
     * Indicates to this listener that a child was added.
     *
     * @param e The <code>StructureChangeEvent</code>.
     */
    public abstract void onChildAdded(StructureChangeEvent e);


}
