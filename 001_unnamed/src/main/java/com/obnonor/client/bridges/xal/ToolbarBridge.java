/*
 * Provides a MenuBar-based container whose subclasses choose the orientation; the menu bar style
 * is turned on when the element's tag is MENUBAR. When an ActionMenuItem child is added, its
 * element gets the toolbar button class name prepended to CLASSNAME. When the child is removed,
 * that class name is taken back out.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

import unnamed.ActionMenuItem;
import unnamed.MenuBar;

public abstract class ToolbarBridge extends PanelBridge  {

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // Initialization
    ////////////////////////////////////////////////////////////////////////////////////////////////

    protected void createUiComponent( int orientation ) {
        MenuBar menuBar = new MenuBar( getApplicationContext() );
        menuBar.setOrientation( orientation );

        if( getElement().getLocalName().equals( MENUBAR ) )
            menuBar.setMenuBarStyle( true );
        setUiComponent( menuBar );
    }

    protected void handleComponentBridgeAdded( StructureChangeEvent event, AwtComponentBridge childBridge ) {
        // Only ActionMenuItem children are restyled, and the event's change object is cast to the
        // child Element.
        if( childBridge.getUiComponent() instanceof ActionMenuItem ) {
            Element child = (Element)event.getChange();
            String current = child.getAttribute( CLASSNAME );
            String replacement = PanelBridge.prependClassName( current, TOOLBAR_BUTTON );
            child.setAttribute( CLASSNAME, replacement );
        }
    }

    protected void handleComponentBridgeRemoved( StructureChangeEvent event, AwtComponentBridge childBridge ) {
        if( childBridge.getUiComponent() instanceof ActionMenuItem ) {
            Element child = (Element)event.getChange();
            String current = child.getAttribute( CLASSNAME );
            String replacement = PanelBridge.removeClassName( current, TOOLBAR_BUTTON );
            // An empty or null result deletes CLASSNAME rather than leaving an empty value.
            if( replacement != null && replacement.length() > 0 )
                child.setAttribute( CLASSNAME, replacement );
            else
                child.removeAttribute( CLASSNAME );
        }
    }

    public void componentBridgeAdded( StructureChangeEvent event, AwtComponentBridge childBridge ) {
        // Superclass handling runs first, then the child's class name is adjusted.
        super.componentBridgeAdded( event, childBridge );
        handleComponentBridgeAdded( event, childBridge );
    }

    public void componentBridgeRemoved( StructureChangeEvent event, AwtComponentBridge childBridge ) {
        super.componentBridgeRemoved( event, childBridge );
        handleComponentBridgeRemoved( event, childBridge );
    }

}
