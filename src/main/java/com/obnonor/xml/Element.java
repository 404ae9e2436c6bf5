package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.ChangeRejectedException;
import com.obnonor.xml.events.DocumentOwnershipListener;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Represents an element in an XML document.
 *
 * Note: all positional indices in this interface start at 0.
 */
public interface Element
{
    /**
     * @return A reference to the document that this element resides in, or null if this element is not
     * a part of a document.
     */
    public Document getOwnerDocument( );

    /**
     * @param qname The fully qualified name of the attribute whose value you want.
     * @return The value of the specified attribute.
     */
    public String getAttribute( String qname );

    /**
     * @return The number of attributes associated with this element.
     */
    public int getAttributeCount( );

    /**
     * @param attrIndex The positional index of the attribute whose name you want.
     * @return The QName of the attribute at <code>attrIndex</code>.
     */
    public String getAttributeNameAt( int attrIndex );

    /**
     * @param attrIndex The positional index of the attribute whose value you want.
     * @return The value of the attribute at <code>attrIndex</code>.
     */
    public String getAttributeValueAt( int attrIndex );

    /**
     * @return An enumeration of the attribute values of this element.
     */
    public Enumeration getAttributeValues( );

    /**
     * @return An enumeration containing Strings that represent all of the attribute names for this
     * element.
     */
    public Enumeration getAttributeNames( );

    /**
     * @param qname The fully qualified name of the attribute to set.
     * @param attrValue The new value for the named attribute.
     * @return The old value of the attribute you set.
     * @throws ChangeRejectedException If the change is rejected.
     */
    public String setAttribute( String qname, String attrValue ) throws ChangeRejectedException;

    /**
     * Removes the attribute at the given positional index.
     * @return The value of the removed attribute.
     */
    public String removeAttributeAt( int positionalIndex ) throws ChangeRejectedException;

    /**
     * Removes the named attribute.
     * @return true if the attribute was removed.
     */
    public boolean removeAttribute( String qname ) throws ChangeRejectedException;

    /**
     * @return The number of children associated with this element.  Children are other Elements or
     * text nodes that occur between the starting tag and ending tag of this Element.
     */
    public int getChildCount( );

    /**
     * @return A Vector of <code>java.lang.String</code> and <code>Element</code> objects that are
     * the children of this element.
     */
    public Vector getChildren( );

    /**
     * @param childPosition The positional index of the child you want.
     * @return The child found at <code>childPosition</code>, whether it is an Element
     * or a String.
     */
    public Object getChildAt( int childPosition );

    /**
     * @param anElement The element whose position you want.
     * @return The position of <code>anElement</code> among the children of this Element.
     */
    public int indexOfChild( Element anElement );

    /**
     * @param anElement The text of a text node whose position you want.
     * @return The position of the text child among the children of this Element.
     */
    public int indexOfChild( String anElement );

    /**
     * @param anElement The Element to be appended as a child.
     * @return The appended child.
     */
    public Object appendChild( Element anElement ) throws ChangeRejectedException;

    /**
     * @param anElement The text to be appended as a child.
     * @return The appended child.
     */
    public Object appendChild( String anElement ) throws ChangeRejectedException;

    /**
     * @param anElement XML text to be parsed and appended.
     * @return The appended content.
     */
    public Object appendXml( String anElement ) throws ChangeRejectedException, ParserException;

    /**
     * @param bStart The index to insert the child at.
     * @param anElement The Element to be inserted as a child at <code>bStart</code>.
     * @return The inserted child.
     */
    public Object insertChildAt( int bStart, Element anElement ) throws ChangeRejectedException;

    /**
     * @param bStart The index to insert the text at.
     * @param anElement The text to be inserted at <code>bStart</code>.
     * @return The inserted child.
     */
    public Object insertChildAt( int bStart, String anElement ) throws ChangeRejectedException;

    /**
     * @param anElement The Element to be removed.
     * @return The removed child.
     */
    public Object removeChild( Element anElement ) throws ChangeRejectedException;

    /**
     * @param anElement The text child to be removed.
     * @return The removed child.
     */
    public Object removeChild( String anElement ) throws ChangeRejectedException;

    /**
     * @param childIndex The position of the child to remove
     * @return The removed child.
     */
    public Object removeChildAt( int childIndex ) throws ChangeRejectedException;

    /**
     * @param bStart The index of the child to replace.
     * @param replaceValue The text that will be placed at <code>bStart</code>.
     * @return The result of the replacement.
     */
    public Object replaceChildAt( int bStart, String replaceValue ) throws ChangeRejectedException;

    /**
     * @param bStart The index of the child to replace.
     * @param replaceValue The Element that will be placed at <code>bStart</code>.
     * @return The result of the replacement.
     */
    public Object replaceChildAt( int bStart, Element replaceValue ) throws ChangeRejectedException;

    /**
     * @return The parent of this element.
     */
    public Element getParent( );

    /**
     * @return The namespace prefix of this element.
     */
    public String getPrefix( );

    /**
     * @return The URI of the namespace associated with this element
     */
    public String getNamespaceUri( );

    /**
     * @return The name portion of the QName associated with this element.
     */
    public String getLocalName( );

    /**
     * @return The fully qualified name of this element.
     */
    public String getQName( );

    /**
     * @param encode Whether special characters are encoded as XML entities.
     * @return A String representation of this Element
     */
    public String toXml( boolean encode );

    /**
     * Same as <code>toXml( boolean encode )</code>, except that automatically assigned ids
     * are left out.
     * @param encode Whether special characters are encoded as XML entities.
     * @return A String representation of this Element
     */
    public String toXmlWithoutAutoAssignedIds( boolean encode );

    /**
     * Same as <code>toXml( boolean encode )</code>, but with simple attribute encoding.
     * @param encode Whether special characters are encoded as XML entities.
     * @return A String representation of this Element
     */
    public String toXmlWithSimpleAttributeEncoding( boolean encode );

    /**
     * Same as <code>toXmlWithSimpleAttributeEncoding( boolean encode )</code>, except that
     * automatically assigned ids are left out.
     * @param encode Whether special characters are encoded as XML entities.
     * @return A String representation of this Element
     */
    public String toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds( boolean encode );

    /**
     * Adds a listener that is notified of attribute changes on this Element.
     * @param attrListener The listener to add
     */
    public void addAttributeChangeListener( AttributeChangeListener attrListener );

    /**
     * Removes the attribute change listener from this Element.
     * @param attrListener The listener to remove
     * @return true if the removal succeeded
     */
    public boolean removeAttributeChangeListener( AttributeChangeListener attrListener );

    /**
     * Adds a listener for structure changes on this Element. It pairs with
     * removeStructureChangeListener in the same way addAttributeChangeListener pairs with
     * removeAttributeChangeListener. The child methods above (appendChild, insertChildAt,
     * removeChild, removeChildAt, replaceChildAt) are the ones that can reject a change with
     * ChangeRejectedException.
     */
    public void addStructureChangeListener( StructureChangeListener structListener );

    /**
     * Removes a listener added with addStructureChangeListener. It returns true if the removal
     * succeeded, with the same contract as removeAttributeChangeListener and
     * removeDocumentOwnershipListener.
     */
    public boolean removeStructureChangeListener( StructureChangeListener structListener );

    /**
     * Adds a listener that is notified when the document ownership of this Element changes.
     */
    public void addDocumentOwnershipListener( DocumentOwnershipListener ownerListener );

    /**
     * Removes the ownership change listener from this Element.
     * @return true if the removal succeeded
     */
    public boolean removeDocumentOwnershipListener( DocumentOwnershipListener ownerListener );

    /** Convenience method for getting the text of the first
     * text child of this element.
     */
    public String getFirstTextChild();

    /**
     * Convenience method for setting the text of the first
     * text child of this element.
     */
    public String setFirstTextChild( String value ) throws ChangeRejectedException;

    /**
     * Normalizes the text children of this element.
     */
    public void normalize();

    /** Gets a copy of this element.
     * @param includeCloneOf indicates if the new node should have a "cloneOf" guid attribute
     *     with the value of this node attribute "guid" if it exists.
     */
    public Element clone( boolean includeCloneOf );

    /** Gets a full copy of this element.
     * @param includeCloneOf indicates if the new node should have a "cloneOf" guid attribute
     *     with the value of this node attribute "guid" if it exists.
     */
    public Element deepClone( boolean includeCloneOf );

    /** Determines if this element is equal to another.
     * @param includeGuid If true then the values of the "guid" attribute for both nodes must also be the same
     *    in order for the nodes to be considered equal.
     */
    public boolean equals( Element other, boolean includeGuid );
}
