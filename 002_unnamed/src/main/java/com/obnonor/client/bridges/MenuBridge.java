/*
 * Connects a menu element to a PopupMenuItem. On first install the item gets left-aligned text,
 * this bridge as its action listener, and a new PanelBridge bound to its popup. An action whose
 * command is "popup" fires onCommand. The text and img attributes are set on the item; other keys
 * pass to ButtonBridge. Added child components are inserted into the popup at a container index
 * derived from the element index, and nested menu items also get menuParent prepended to their
 * class name.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;
import java.awt.event.ActionEvent;

import unnamed.ImageHolder;
import unnamed.PopupMenuItem;
import unnamed.PropertyNames;
import unnamed.StyledContainer;
import unnamed.TextWidget;

public class MenuBridge extends ButtonBridge
{
    private PanelBridge popupPanel;

    //-----------------------------------------------------------
    /* virtual override */
    protected void createUiComponent()
    {
        setUiComponent( new PopupMenuItem( getApplicationContext() ) );
    }

    //-----------------------------------------------------------
    /* virtual override */
    public void setUiComponent( StyledContainer uiWidget )
    {
        // Only the first call configures the item, so each item gets exactly one popup panel and
        // one listener registration.
        if ( getUiComponent() == null )
        {
            super.setUiComponent( uiWidget );

            ( (PopupMenuItem) uiWidget ).setTextAlignX( 0 );

            ( (PopupMenuItem) uiWidget ).addActionListener( this );

            popupPanel = new PanelBridge();

            // The item's popup container is bound to the new PanelBridge under the popupMenu2
            // name.
            configureChildBridge( popupPanel, ( (PopupMenuItem) uiWidget ).getPopup(), PropertyNames.popupMenu2, null );
        }
    }

    //-----------------------------------------------------------
    /* implements java.awt.event.ActionListener
    */
    public void actionPerformed( ActionEvent actionEvent )
    {
        String command = actionEvent.getActionCommand();

        // Every other action command is ignored.
        if ( !"popup".equals( command ) )
        {
            return;
        }

        fireEvent( PropertyNames.onCommand, null );
    }

    //-----------------------------------------------------------
    /* implements com.obnonor.client.tags.AttributeHandler interface
    */
    public void attributeSet( AttributeChangeEvent AttributeChangeEvent ) throws AttributeConversionException
    {
        String name = AttributeChangeEvent.getName();
        String newValueString = AttributeChangeEvent.getNewValue();

        TextWidget uiComponent = (PopupMenuItem) getUiComponent();

        if ( name == PropertyNames.text2 )
        {
            uiComponent.setText( newValueString );
        } else if ( name == PropertyNames.img )
        {
            // A source that cannot be loaded gives a null holder, which leaves the menu without an image.
            ImageHolder holder = loadImage( newValueString );
            uiComponent.setScaledImage(
                    holder != null ? holder.getImage() : null,
                    TextWidget.STATE_NORMAL );
        } else
        {
            super.attributeSet( AttributeChangeEvent );
        }

    }

    /* implements com.obnonor.client.tags.AwtEventListener
    */
    public void componentBridgeAdded( StructureChangeEvent structureChangeEvent, AwtComponentBridge uiBridge )
    {
        Element element = (Element) structureChangeEvent.getChange();
        Container componentImpl = uiBridge.getUiComponent();
        String value;

        //
        // Add menu/submenu class name
        //
        if ( componentImpl instanceof PopupMenuItem )
        {
            // Only children that are themselves PopupMenuItems are renamed. The attribute is
            // written under the document's DOM lock.
            value = PanelBridge.prependClassName( element.getAttribute( PropertyNames.className ), PropertyNames.menuParent );

            synchronized ( getUiDocument().getDomSynchronizationObject() )
            {
                element.setAttribute( PropertyNames.className, value );
            }
        }

        int index = structureChangeEvent.getIndex();

        PopupMenuItem popupMenuItem = (PopupMenuItem) getUiComponent();
        // The element index is translated against the popup's existing children before the
        // component is inserted there.
        int java_index = translateIndexToContainerIndex( index, popupMenuItem.getPopup() );

        popupMenuItem.getPopup().add( componentImpl, java_index );
    }

}
