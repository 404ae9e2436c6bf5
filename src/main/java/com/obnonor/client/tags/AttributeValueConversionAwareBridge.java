package com.obnonor.client.tags;

/**
 * An interface for bridges that want to provide detailed attribute value conversion by implementing the
 * getAttributeValueConverter function that returns a converter object to be used.
 */
public interface AttributeValueConversionAwareBridge {
    
    /**
     * Returns a converter that should be used in order to convert the contents of any attribute on a document to a default type.
     * 
     * @return the converter.
     */
    public AttributeValueConverter getAttributeValueConverter();
}
