/*
 * Connects a message dialog element to a MessageDialog. createUiComponent reads the modal and type
 * attributes, builds the dialog, and attaches a LabelBridge to the content pane with a class name
 * chosen from the message type. Added child components go into the dialog, and push buttons also
 * get messageDialogButton prepended to their class name. Attribute changes set the message text
 * and the text widget's wrap and rich-text settings. The type attribute is only checked.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

import unnamed.MessageDialog;
import unnamed.PropertyNames;
import unnamed.PushButton;
import unnamed.TextWidget;

public class MessageDialogBridge extends DialogBridge
{
    /**
     * Paired with typeValues by position, so "info" gives 8 and "plain" gives 16.
     */
    private static final String typeNames[] =
    {
        "warning",
        "error",
        "info",
        "question",
        "plain"
    };

    private static final int typeValues[] =
    {
        2, // warning
        1, // error
        8, // information
        4, // question
        16 // plain
    };

    //-----------------------------------------------------------
    public static String getClassForImage( int messageType )
    {
        // Values outside 1, 2, 4 and 8 fall back to the plain image class, the same as 16.
        switch ( messageType )
        {
            case 1: // error
                return PropertyNames.errorImg;
            case 2: // warning
                return PropertyNames.warningImg;
            case 4: // question
                return PropertyNames.questionImg;
            case 8: // information
                return PropertyNames.informationImg;

            case 16: // plain
            default:
                return PropertyNames.plainImg;

        }
    }

    private LabelBridge messageLabel;

    //-----------------------------------------------------------
    /* virtual override */
    public void unload()
    {
        // The dialog's button bridge, when there is one, is unloaded before the dialog's own
        // unload.
        ButtonBridge bb = ( (MessageDialog) getUiComponent() ).getButtonBridge();

        if ( bb != null )
        {
            bb.unload();
        }

        super.unload();
    }

    //-----------------------------------------------------------
    /* virtual override */
    protected void createUiComponent()
    {
        Element element = getElement();
        String temp;

        // The dialog is modal unless the modal attribute equals falseValue; an absent attribute or
        // any other value keeps it modal.
        boolean modal = true;
        temp = element.getAttribute( PropertyNames.modal );

        if ( temp != null && temp.equals( PropertyNames.falseValue ) )
        {
            modal = false;
        }

        MessageDialog messageDialog = new MessageDialog( getApplicationContext(), modal );

        setUiComponent( messageDialog );

        messageDialog.setSession( getSession() );

        temp = element.getAttribute( PropertyNames.type );

        // The type defaults to plain (16). An unknown name is reported through
        // reportInvalidXmlException and the default is kept, because the assignment never happens.
        int messageType = 16;

        if ( temp != null )
        {
            try
            {
                messageType = AttributeConverter.toIntFromEnum( temp, typeNames, typeValues );
            } catch ( AttributeConversionException attributeConversionException )
            {
                reportInvalidXmlException( PropertyNames.type, temp, getElement(), attributeConversionException  );
            }
        }

        // The type picks the label's class name; for example, "error" gives 1, which gives
        // errorImg.
        temp = getClassForImage( messageType );

        // the message label is attached directly to the content pane
        messageLabel = new LabelBridge();

        configureChildBridge( messageLabel, messageDialog.getContentPane(), PropertyNames.label2, temp );
    }

    //-----------------------------------------------------------
    /* implements com.obnonor.client.tags.AwtEventListener
    */
    public void componentBridgeAdded( StructureChangeEvent structureChangeEvent, AwtComponentBridge uiBridge )
    {
        MessageDialog messageDialog = (MessageDialog) getUiComponent();
        Container componentImpl = uiBridge.getUiComponent();

        // Every child component is added whatever its type; only push buttons are also renamed.
        messageDialog.addComponent( componentImpl );

        if ( componentImpl instanceof PushButton )
        {
            // The button's class name is rewritten on its element under the document's DOM lock.
            String value = PanelBridge.prependClassName( ( (AbstractTagImpl) uiBridge ).getElement().getAttribute( PropertyNames.className ), "messageDialogButton" );

            synchronized ( getUiDocument().getDomSynchronizationObject() )
            {
                ( (PanelBridge) uiBridge ).getElement().setAttribute( PropertyNames.className, value );
            }
        }
    }

    //-----------------------------------------------------------
    /* implements com.obnonor.client.tags.AttributeHandler
    */
    public void attributeSet( AttributeChangeEvent AttributeChangeEvent ) throws AttributeConversionException
    {
        String name = AttributeChangeEvent.getName();
        String newValueString = AttributeChangeEvent.getNewValue();

        MessageDialog uiComponent = (MessageDialog) getUiComponent();
        TextWidget txt = uiComponent.getMessageText();

        // For type, an unknown name throws an AttributeConversionException, while a valid one
        // changes nothing.
        if ( name == PropertyNames.message )
        {
            uiComponent.setMessage( newValueString );
        } else if ( name == PropertyNames.type )
        {
            // only validated; the type is applied when the dialog is created
            AttributeConverter.toIntFromEnum( newValueString, typeNames, typeValues );
        } else if ( name == PropertyNames.autoWrap )
        {
            txt.setSelectionLength( AttributeConverter.toTriState( newValueString ) );
        } else if ( name == PropertyNames.richText )
        {
            txt.setCaretPosition( AttributeConverter.toTriState( newValueString ) );
        } else
        {
            super.attributeSet( AttributeChangeEvent );
        }
    }

}
