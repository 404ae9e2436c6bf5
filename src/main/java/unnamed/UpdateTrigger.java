/*
 * Syncs the owner's scroll bars directly when PlatformInfo reports a JVM of at least 1.2, or when
 * the caller is already on the UI update thread. Otherwise it queues itself with invokeLater so
 * that run does the sync on that queue.
 */
package unnamed;

import com.obnonor.util.PlatformInfo;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class UpdateTrigger implements ActionListener, Runnable
{

    private final ScrollSynchronizer owner;

    public UpdateTrigger(ScrollSynchronizer owner)
    {
        this.owner = owner;
    }

    public void actionPerformed(ActionEvent actionEvent)
    {
        if (PlatformInfo.isJvm12Plus() || owner.scrollPane.getApplicationContext().getUiUpdateQueue().isUiUpdateThread()) {
            owner.syncScrollBars();
        }
        else {
            owner.scrollPane.getApplicationContext().getUiUpdateQueue().invokeLater(this);
        }
    }

    public void run()
    {
        owner.syncScrollBars();
    }
}
