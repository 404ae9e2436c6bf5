package com.obnonor.xml;

import com.obnonor.xml.events.AttributeChangeListener;
import com.obnonor.xml.events.StructureChangeListener;

/**
 * Read and write access to an XML tree, with change listeners on attributes and structure.
 */
public interface Document {
	/**
	 * Create a new <code>Element</code> with the given local name.
	 * 
	 * @param	localName 			XML element name, e.g. <code>person</code>
	 * 
	 * @return	newly created element
	 */
	Element createElement (String localName) throws IllegalArgumentException;

	/**
	 * Create a new <code>Element</code> with the given name and namespace.
	 * 
	 * @param	localName 			XML element name, e.g. <code>person</code>
	 * @param	namespace			XML namespace
	 * 
	 * @return	newly created element
	 */
	Element createElement (String localName, String namespace) throws IllegalArgumentException;

	/**
	 * Create a new <code>Element</code> with the given name and namespace and
	 * namespace qualification prefix.
	 * 
	 * @param	localName 			XML element name, e.g. <code>person</code>
	 * @param	namespace			XML namespace
	 * @param	prefix				appropriate NS prefix
	 * 
	 * @return	newly created element
	 */
	Element createElement (String localName, String namespace, String prefix) throws IllegalArgumentException;

	/**
	 * Return the document's root element.
	 */
	Element getRootElement ();
	
	/**
	 * Return the character encoding of the document.
	 */
	String getEncoding();

	/**
	 * Registered listeners receive attribute change events for this document.
	 */
	void addAttributeChangeListener (AttributeChangeListener listener);
	
	boolean removeAttributeChangeListener (AttributeChangeListener listener);
	
	/**
	 * Registered listeners receive structure change events for this document.
	 */
	void addStructureChangeListener (StructureChangeListener listener);
	
	
	boolean removeStructureChangeListener (StructureChangeListener listener);
	
	/**
	 * Returns the <code>Element</code> with the given id value.
	 * @param id
	 */
	Element getElementById (String id);
	
	/**
	 * Sets the document root element.
	 */
	void setRootElement (Element rootElement);

	/**
	 * Dumps the entire XML document as a String.
	 * @param writeIndentedOutput
	 */
	String toXml (boolean writeIndentedOutput);
	
	/**
	 * Dumps the entire XML document, but with NO auto-assigned id attributes into
	 * an xml String.
	 * @param writeIndentedOutput
	 */
	String toXmlWithoutAutoAssignedIds (boolean writeIndentedOutput);
	
	/**
	 * Returns the object that callers synchronize on when accessing this document's tree from more
	 * than one thread.
	 */
	Object getDomSynchronizationObject ();
	
	
}
