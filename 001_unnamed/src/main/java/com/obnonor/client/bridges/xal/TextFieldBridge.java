/*
 * Bridges a single-line edit field to its element. createUiComponent creates an EditField and
 * listens to it, parseInitialAttributes passes the tag name to it, and setComponentAttribute
 * applies the mask attributes. For form submission, prepareFormValues packs the element's id, its
 * name if present, and the current text into an array.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;

import unnamed.EditHost;
import unnamed.EditField;

public class TextFieldBridge extends LabelBridge implements FormComponent {

    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Statics
    //////////////////////////////////////////////////////////////////////////////////////////////////

    final static String [] maskNames = { "decimalMask",
                                         "stringMask",
                                         "dateMask",
                                         "timeMask",
                                         "datetimeMask",
                                         "numericStringMask" };

    /**
     * Index-aligned with maskNames: "dateMask" at index 2 maps to 3 through toIntFromEnum in
     * setComponentAttribute.
     */
    final static int [] maskValues = { 1,
                                       2,
                                       3,
                                       4,
                                       5,
                                       6 };


    //////////////////////////////////////////////////////////////////////////////////////////////////
    // Creation
    //////////////////////////////////////////////////////////////////////////////////////////////////

    protected void createUiComponent() {
        EditHost labelComponent = new EditField( getApplicationContext() );
        labelComponent.addEventListener( this, 4 );

        setUiComponent( labelComponent );
    }

    public EditHost getLabelComponent() {
        return (EditHost) getUiComponent();
    }

    public void unload() {
        // The listener added in createUiComponent is removed before the superclass unload runs.
        getLabelComponent().removeEventListener( this, 4 );
        super.unload();
    }

    protected void parseInitialAttributes( Element element ) {

        // The tag name is set on the component before the superclass parses the attributes.
        getLabelComponent().setTagName( element.getLocalName() );
        super.parseInitialAttributes( element );
     }


    //////////////////////////////////////////////////////////////////////////////////////////////
    // FormComponent implementation
    //////////////////////////////////////////////////////////////////////////////////////////////

    public static String[] prepareFormValues( Element element, String formValue ) {

        // Form value
        if( formValue == null ) formValue = "";

        // Check for a name.  If no name return just the id and value.
        String name = element.getAttribute( NAME );
        // With no name there are two slots, id and value; a name adds a name/value pair. For
        // example, id "f1", name "user" and text "bob" yield {"f1","bob","user","bob"}.
        int length = name == null ? 2 : 4;

        // Name and value
        String[] values = new String[length];
        // The id is null when the element has no ID attribute.
        values[0] = element.getAttribute( ID );
        values[1] = formValue;
        if( name != null ) {
            values[2] = name;
            values[3] = formValue;
        }

        return values;

    }

    public String[] getFormValues() {
        // Submits the component's current text, which prepareFormValues turns into "" when it is
        // null.
        return prepareFormValues( getElement(), getLabelComponent().getText() );
    }



    //////////////////////////////////////////////////////////////////////////////////////////////
    // Right hand side attribute treatment
    //////////////////////////////////////////////////////////////////////////////////////////////

    protected boolean setComponentAttribute( EditHost labelComponent, String local, String value ) {
        // Returns true when the attribute was applied here and false when the mask cannot be
        // propagated. Other names go to the superclass.
        if( local == MASK ) {
            if( _textIsNode ) return false;             // if _textIsNode, the mask attribute cannot be propagated to component
            labelComponent.setMask( value );
            return true;
        } else if( local == MASK_DATATYPE ) {
            if( _textIsNode ) return false;             // if _textIsNode, the mask attribute cannot be propagated to component
            labelComponent.setMaskDatatype( AttributeConverter.toIntFromEnum( value, maskNames, maskValues ) );
            return true;
        } else {
            return super.setComponentAttribute( labelComponent, local, value );
        }
    }
}
