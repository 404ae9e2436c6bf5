/*
 * Shows a text area as a TextWidget inside a ScrollPane: createUiComponent builds and links both,
 * and the scroll pane becomes the UI component. On the first setUiComponent call, the vertical
 * scroll bar gets a ScrollbarBridge with vertical orientation, and the pane is suspended.
 */
package com.obnonor.client.bridges;

import unnamed.ScrollPane;
import unnamed.TextWidget;
import unnamed.PropertyNames;
import unnamed.StyledContainer;

public class TextAreaBridge extends TextFieldBridge {
    // The text component shown inside the scroll pane.
    TextWidget labelComponent;

    /**
     * Returns the stored widget, because the UI component here is the scroll pane rather than the
     * text widget.
     */
    public TextWidget getLabelComponent() {
        return labelComponent;
    }

    public void setUiComponent(final StyledContainer uiContainer) {
        if (getUiComponent() == null) {
            super.setUiComponent(uiContainer);

            final ScrollPane scrollPane = ((ScrollPane) uiContainer);
            final ScrollbarBridge vertical = new ScrollbarBridge();

            configureChildBridge(vertical, scrollPane.getVerticalScrollBar(), PropertyNames.scrollBar, null);
            vertical.getElement().setAttribute(PropertyNames.orientation, PropertyNames.vertical);

            scrollPane.setSuspended(true);
        }
    }

    // Create the text component and it's immediate parent, which is the scroll pane.
    protected void createUiComponent() {
        labelComponent = new TextWidget(getApplicationContext());
        labelComponent.getPadding().setValues(new int[] { 0, 0, 0, 1 });
        final ScrollPane scrollPane = new ScrollPane(getApplicationContext(), labelComponent, 22, 31);
        labelComponent.setScroller(scrollPane);
        labelComponent.addListener(this, 4);
        setUiComponent(scrollPane);
    }
}
