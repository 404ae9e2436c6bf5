/*
 * Freezes the display service's UI updates in beforeUiUpdate and unfreezes them in afterUiUpdate,
 * so the changes made between the two calls are applied while updates are frozen.
 */
package com.obnonor.client.displayservice.impl;

import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.xml.xupdate.UiUpdateListener;

public class UiUpdateListenerImpl implements com.obnonor.xml.xupdate.UiUpdateListener
{
    DisplayService _displayService = null;
    public UiUpdateListenerImpl(DisplayService displayService)
    {
        _displayService = displayService;
    }

    public void beforeUiUpdate()
    {
        _displayService.freezeUiUpdates(true);
    }

    public void afterUiUpdate()
    {
        _displayService.freezeUiUpdates(false);
    }
}
