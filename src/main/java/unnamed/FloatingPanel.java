/*
 * A panel that hides its inherited mask and back panes. While its autoRemove flag is set, it
 * registers itself with the PopupManager when shown and unregisters itself when hidden.
 */
package unnamed;

import com.obnonor.client.le;

public class FloatingPanel extends BasePanel {
    private boolean autoRemove = true;

    public FloatingPanel(le bp, boolean f) {
        super(bp);
        // hide the inherited mask and back panes
        getMaskPane().setVisible(false);
        getBackPane().setVisible(false);
        autoRemove = f;
        if( bp.xX() ) {
            getKeyHandler().bindKey( "ESCAPE", true );
            getKeyHandler().setCommand( "" );
        }
    }

    public void setAutoRemove (boolean f) {
        autoRemove = f;
    }

    public boolean isAutoRemove() {
        return autoRemove;
    }

    /**
     * Reports the same flag as isAutoRemove.
     */
    public boolean isAutoClose() {
        return autoRemove;
    }

    public void setVisible(boolean v) {
        // Calls that repeat the current visibility return early, so the panel is not added to or
        // removed from the manager twice in a row.
        if (v==isVisible()) return;
        super.setVisible(v);
        if (!isAutoRemove())
            return;
        PopupManager pm = getPopupManager();
        if (pm==null)
            return;
        if (v) {
            pm.addPopup(this);
        }
        else {
            pm.removePopup(this);
        }
    }
}
