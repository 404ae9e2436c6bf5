/*
 * Declares the element contract of the XML layer. Attributes are read by name or by index, and
 * children are read and changed either through an Element or through an element id string. The
 * contract also covers namespace and name accessors, parent and owner-document access, listeners
 * for attribute, structure and ownership changes, first-text-child access, cloning, and four
 * serialization variants. Most child mutators return Object, so callers must cast the result.
 */
package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.DocumentOwnershipListener;
import com.obnonor.xml.events.StructureChangeListener;

import java.util.Enumeration;
import java.util.Vector;

public interface Element
{
    Document getOwnerDocument( );
    
    public String getAttribute(String name);
    public int getAttributeCount( );
    public String getAttributeNameAt( int index );
    public String getAttributeValueAt( int index );
    public Enumeration getAttributeNames();
    public Enumeration getAttributeValues();
    public String setAttribute(String name, String value);
    public String removeAttributeAt(int position);
    public boolean removeAttribute(String name);

    /**
     * Used to iterate over the child element objects of this xml element.
     */
    public int getChildCount();
    
    public Vector getChildren( );

    public Object getChildAt(int index);
    
    /**
     * The two overloads take either an Element or an element id string; the same pairing recurs
     * for append, insert, remove and replace.
     */
    public int indexOfChild( Element child );

    public int indexOfChild( String elementId );
   
    public Object appendChild(Element childElement);
    /**
     * parseContent in NamespaceHandler passes text content to this String overload, the same
     * overload declared for element ids.
     */
    public Object appendChild( String elementId );
    /**
     * appendXml is the only child mutator here that declares ParserException, so only it forces
     * callers to handle parse failures.
     */
    public Object appendXml(String xml) throws ParserException;

    public Object insertChildAt(int index, Element element);   
    public Object insertChildAt(int index, String elementId);

    public Object removeChild( Element element );
    public Object removeChild( String elementId );
    public Object removeChildAt(int index);

    public Object replaceChildAt(int index, String elementId);
    public Object replaceChildAt(int index, Element element);
    
    public Element getParent( );
    
    public String getPrefix();
    public String getNamespaceUri();
    public String getLocalName( );
    public String getQName( );
    
    public void addAttributeChangeListener( AttributeChangeListener listener );
    public boolean removeAttributeChangeListener( AttributeChangeListener listener );

    public void addStructureChangeListener( StructureChangeListener listener );
    public boolean removeStructureChangeListener( StructureChangeListener listener );
    
    public void addDocumentOwnershipListener( DocumentOwnershipListener listener );
    public boolean removeDocumentOwnershipListener( DocumentOwnershipListener listener );

    public String getFirstTextChild( );
    public String setFirstTextChild( String text );
    public void normalize( );
    public Element clone( boolean attachFirstTextChild );
    public Element deepClone( boolean attachFirstTextChild );
    /**
     * This overload takes an Element, not an Object, so it does not override Object.equals and is
     * chosen only when the argument's static type is Element.
     */
    public boolean equals( Element element, boolean testChildContents );
    public String toXml( boolean format );
    public String toXmlWithoutAutoAssignedIds( boolean format );
    public String toXmlWithSimpleAttributeEncoding( boolean format );
    public String toXmlWithSimpleAttributeEncodingWithoutAutoAssignedIds( boolean format );
}
