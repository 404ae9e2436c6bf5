package com.obnonor.xml.xupdate;

import com.obnonor.util.XmlUtils;
import com.obnonor.xml.Element;

/**
 
 <p>The update directive is class for <b>xun:attribute</b>.  </p>
 
 
 @see         UpdateDirective 
 */
public class AttributeDirective extends UpdateDirective
{
    //---------------------------------------------------------
    // Private Members
    //---------------------------------------------------------
    private String  _attributeName = null;
    private String  _attributeValue = null;




    /**
    
    <p>Creates an <b>xun:attribute</b> update directive from an 
    existing XML Element.</p>
    
    @param         directive the XML tag representing the Attribute directive. 
    @exception     UpdateException thrown if the directive cannot 
                            be parsed. 
    */
    public AttributeDirective(Element directive) throws UpdateException
    {
        // The name attribute is read but never checked, so a directive without one yields a null
        // name that set-attribute passes straight to setAttribute.
        super(directive);

        // Look for name attribute
        _attributeName = directive.getAttribute("name");

        // look for value attribute
        _attributeValue = directive.getAttribute("value");
        // An explicit value attribute wins over nested content, even when it is the empty string.
        if ( _attributeValue != null )
            return;

        // look for value from the nested content
        String nested = directive.toXmlWithoutAutoAssignedIds(false);
        if ( nested == null )
            return;

        // Nested content is cut from the serialized tag: everything after the first '>' and before
        // the last '<'. A self-closing tag has no text between them and leaves the value null.
        int begNested = nested.indexOf('>'); // find end of the opening tag
        int endNested = nested.lastIndexOf('<'); // find start of the closing tag
        if ( 0 > begNested )
            return; // invalid
        begNested++;
        if ( begNested >= endNested )
            return; // invalid

        // extract nested text and decode
        nested = XmlUtils.decode(nested.substring(begNested, endNested));
        _attributeValue = nested;
    }
    //---------------------------------------------------------

    

    /**
    
    <p>Retrieve the assigned attribute name. </p>
    
    @return        atributre name.
    */
    public String getAttributeName()
    {
        return _attributeName;
    }
    //---------------------------------------------------------



    /**
    
    <p>Retrieve the assigned attribute value. </p>
    
    @return        atributre value.
    */
    public String getAttributeValue()
    {
        return _attributeValue;
    }
    //---------------------------------------------------------

}
	
//---------------------------------------------------------------------------------------
