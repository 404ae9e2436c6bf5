/*
 * Builds a multi-line text editor as an EditHost wrapped in a ScrollPane, and gives the scroll
 * pane's two scrollbars their own child bridges.
 */
package com.obnonor.client.bridges.xal;

import unnamed.EditHost;
import unnamed.ContainerPanel;
import unnamed.ScrollPane;

public class TextAreaBridge extends TextFieldBridge {

    EditHost labelComponent;

    /**
     * Kept as a separate field because the UI component here is the ScrollPane, so the editor is
     * not obtained by casting getUiComponent as the parent class does.
     */
    public EditHost getLabelComponent() {
        return labelComponent;
    }

    public void setUiComponent( ContainerPanel cp ) {
        // Only the first call installs a component; later calls are ignored.
        if( getUiComponent()==null ) {
            super.setUiComponent( cp );
            ScrollPane scrollPane = (ScrollPane)cp;
            configureChildBridge( new VerticalScrollbarBridge(),   scrollPane.getVerticalScrollBar(),   XalTokens.VERTICAL_SCROLLBAR,   null );
            configureChildBridge( new HorizontalScrollbarBridge(), scrollPane.getHorizontalScrollBar(), XalTokens.HORIZONTAL_SCROLLBAR, null );
            scrollPane.setBusy( true );
        }
    }

    protected void createUiComponent() {
        labelComponent = new EditHost( getApplicationContext() );
        labelComponent.getBorder().setWidths( new int[]{0,0,0,1} );

        ScrollPane scrollPane = new ScrollPane( getApplicationContext(), labelComponent, 22, 31 );
        labelComponent.setScrollPane( scrollPane );
        labelComponent.addEventListener( this, 4 );
        setUiComponent( scrollPane );
    }

}
