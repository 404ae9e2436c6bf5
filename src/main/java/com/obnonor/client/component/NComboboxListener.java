package com.obnonor.client.component;

/**
 * Listeners registered with NCombobox.addComboboxListener; asked in turn when the popup button is
 * pressed.
 */
public interface NComboboxListener {

    /**
    This event is fired when a user clicks on the popup button. If you return false, all processing for the event will be stopped. No event processing will occur on the popup button. Otherwise, you return true, the popup list will be displayed.
     */
    public boolean popupButtonPressed();

}
