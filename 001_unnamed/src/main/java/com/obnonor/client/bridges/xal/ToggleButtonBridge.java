/*
 * Bridges checkbox, radio button and checkbox menu item elements to a BooleanCell. The tag name
 * picks the button style, and attributes set the selection, the selection group and the
 * selected-state images. Item events from the button are written back into the element and fired
 * as client events. A button with a GROUP attribute joins a session-wide selection group when that
 * attribute is set; on unload it leaves the group, and the group is dropped once empty.
 * getFormValues reports the selection as true/false strings.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.SelectionModel;
import unnamed.BooleanCell;

public class ToggleButtonBridge
        extends ButtonBridge
        implements ItemListener, FormComponent {

    /*
     * Constants
     */

    private static final String radioButtonName = "radioButton".intern();
    private static final String checkBoxName = "checkBox".intern();
    private static final String checkBoxMenuItemName = "checkBoxMenuItem".intern();

    /*
     * Creating and unloading
     */

    public void unload() {
        ((BooleanCell) getUiComponent()).removeItemListener( this );
        // Group cleanup runs only when the element is still available and names a group. The group
        // is taken out of the session once its last button leaves.
        Element el = getElement();
        if( el != null ) {
            String gn = el.getAttribute( XalTokens.GROUP );
            if( gn != null ) {
                SelectionModel selgr = ((ClientSessionImpl) getSession()).getSelectionGroups().getGroup( gn );
                selgr.removeButton( (BooleanCell) getUiComponent() );
                if( selgr.isEmpty() )
                    ((ClientSessionImpl) getSession()).getSelectionGroups().removeGroup( gn );
            }
        }
        super.unload();
    }

    protected void createUiComponent() {
        // Guarded so a repeated call leaves the existing button and its single listener
        // registration untouched.
        if( getUiComponent() == null ) {
            BooleanCell button = new BooleanCell( getApplicationContext() );
            setUiComponent( button );
            button.setOwner( this );
            button.addItemListener( this );
            setType( button );
        }
    }

    protected void setType( BooleanCell button ) {
        String currentTagName = getElement().getLocalName();
        // Tag names other than the three constants leave the button's default style unchanged.
        if( currentTagName.equals( checkBoxName ) )
            button.setStyle( 5 );
        else if( currentTagName.equals( radioButtonName ) )
            button.setStyle( 4 );
        else if( currentTagName.equals( checkBoxMenuItemName ) )
            button.setStyle( 7 );
    }

    /*
     * Attribute-related methods
     */

    public void attributeSet( AttributeChangeEvent ae ) {

        String name = ae.getName();
        String value = ae.getNewValue();

        BooleanCell button = (BooleanCell) getUiComponent();
        // The button joins the group named by the value. Removing GROUP has no case in
        // onAttributeRemoved and goes to the superclass.
        if( name == GROUP ) {
            ((ClientSessionImpl) getSession()).getSelectionGroups().getGroup( value ).addButton( button );
        } else if( name == SELECTED ) {
            // Only a value equal to XalTokens.TRUE selects; any other value deselects.
            if( value.equals( XalTokens.TRUE ) )
                button.setSelected( true, false );
            else
                button.setSelected( false, false );
        } else if( name == IMAGE_SELECTED )
            setImage( value, 4 );
        else if( name == IMAGE_ROLLOVER_SELECTED )
            setImage( value, 5 );
        else if( name == IMAGE_PRESSED_SELECTED )
            setImage( value, 6 );
        else if( name == IMAGE_DISABLED_SELECTED )
            setImage( value, 7 );
        else
            super.attributeSet( ae );
    }


    public void onAttributeRemoved( AttributeChangeEvent ae ) {

        String name = ae.getName();
        if( name == SELECTED ) {
            ((BooleanCell) getUiComponent()).setSelected( false, false );
        } else if( name == IMAGE_SELECTED ) {
            setImage( null, 4 );
            refreshStyles();
        } else if( name == IMAGE_ROLLOVER_SELECTED )
            setImage( null, 5 );
        else if( name == IMAGE_PRESSED_SELECTED )
            setImage( null, 6 );
        else if( name == IMAGE_DISABLED_SELECTED )
            setImage( null, 7 );
        else
            super.onAttributeRemoved( ae );
    }

    public void itemStateChanged( ItemEvent event ) {

        ClientEvent clientEvent = new ClientEvent( getElement() );
        boolean ue = false;
        // An item equal to the string "internal_event" marks the change as internal. The element
        // attribute is still written back, but neither ON_SELECT nor ON_STATE_CHANGE is fired.
        if( event.getItem() != null && event.getItem() instanceof String && "internal_event".equals( event.getItem() ) )
            ue = true;
        // Deselecting removes SELECTED from the element and fires only ON_STATE_CHANGE. Selecting
        // writes SELECTED=true and fires ON_SELECT before ON_STATE_CHANGE.
        if( event.getStateChange() == ItemEvent.DESELECTED ) {
            clientEvent.setParameter( XalTokens.SELECTED, XalTokens.FALSE );
            writeBackRemoveAttribute( XalTokens.SELECTED );
        } else {
            clientEvent.setParameter( XalTokens.SELECTED, XalTokens.TRUE );
            writeBackAttribute( XalTokens.SELECTED, XalTokens.TRUE );
            if( !ue )
                fireEvent( XalTokens.ON_SELECT, clientEvent );
        }
        if( !ue )
            fireEvent( XalTokens.ON_STATE_CHANGE, clientEvent );
    }


    protected void resetImages() {

        Element el = getElement();
        // Reapplies each selected-state image the element still declares, using the same state
        // codes 4 to 7 as attributeSet, then lets the superclass restore the others.
        String imgLoc = el.getAttribute( IMAGE_SELECTED );
        if( imgLoc != null )
            setImage( imgLoc, 4 );
        imgLoc = el.getAttribute( IMAGE_ROLLOVER_SELECTED );
        if( imgLoc != null )
            setImage( imgLoc, 5 );
        imgLoc = el.getAttribute( IMAGE_PRESSED_SELECTED );
        if( imgLoc != null )
            setImage( imgLoc, 6 );
        imgLoc = el.getAttribute( IMAGE_DISABLED_SELECTED );
        if( imgLoc != null )
            setImage( imgLoc, 7 );
        super.resetImages();
    }



    ////////////////////////////////////////////////////////////////////////////////////////////////
    // FormComponent implementation
    ////////////////////////////////////////////////////////////////////////////////////////////////

    public String [] getFormValues() {

        BooleanCell button = ((BooleanCell)getUiComponent());
        String name = getElement().getAttribute( XalTokens.NAME );
        String [] sa;
        // Same layout as TextFieldBridge.prepareFormValues: id and state, plus name and state when
        // NAME is set.
        if( name != null )
            sa = new String [4];
        else
            sa = new String [2];
        sa[0] = getElement().getAttribute( XalTokens.ID );
        sa[1] = button.isSelected() ? XalTokens.TRUE : XalTokens.FALSE;
        if( name != null ) {
            sa[2] = name;
            sa[3] = button.isSelected() ? XalTokens.TRUE : XalTokens.FALSE;
        }

        return sa;
    }
}
