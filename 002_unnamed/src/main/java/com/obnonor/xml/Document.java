/*
 * Declares the document contract of the XML layer: creating elements with or without a namespace
 * URI and prefix, reading and replacing the root element, looking up an element by id, and
 * serializing with or without auto-assigned ids. It also registers attribute-change and
 * structure-change listeners, whose remove methods return a boolean. NamespaceHandler relies on
 * setRootElement accepting null to detach a root again.
 */
package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeListener;

public interface Document
{
    Element createElement(String localName)  ;
    Element createElement(String nsUri,
                         String localName)  ;
    Element createElement(String nsUri,
                          String localName,
                          String prefix)  ;

    /** 
      *Returns the root element object of this xml document.
      */
    public Element getRootElement( );

    /**
     * Returns the encoding of this document.
     */ 
    public String getEncoding( );
    
    public void addAttributeChangeListener(AttributeChangeListener listener);
    public boolean removeAttributeChangeListener(AttributeChangeListener listener);

    public void addStructureChangeListener(StructureChangeListener listener);
    public boolean removeStructureChangeListener(StructureChangeListener listener);
    
    public Element getElementById(String id);

    public void setRootElement(Element root);
    public String toXml(boolean formatted) ;
    
    public String toXmlWithoutAutoAssignedIds(boolean bFormat) ;
    public Object getDomSynchronizationObject();
}
