/*
 * Freezes the display service's UI updates before an update and releases the freeze after;
 * XmlUpdate calls these around "nxml" updates once registered with setUiUpdateListener.
 */
package unnamed;

import com.obnonor.client.displayservice.DisplayService;
import com.obnonor.xml.xupdate.UiUpdateListener;

public class UiUpdateFreezer implements UiUpdateListener
{
    DisplayService displayService = null;

    public UiUpdateFreezer(DisplayService displayService)
    {
        this.displayService = displayService;
    }

    public void beforeUiUpdate()
    {
        displayService.freezeUiUpdates(true);
    }

    public void afterUiUpdate()
    {
        displayService.freezeUiUpdates(false);
    }
}
