/*
 * Dialog shown without title or menu bar and closable with the escape key; when modal, showing and
 * hiding it registers and unregisters it with its ancestor window peer.
 */
package unnamed;

import com.obnonor.client.ClientContext;

public class PopupDialog extends AbstractDialog
{
    private boolean modal = true;

    public PopupDialog(ClientContext cc, boolean modal)
    {
        super(cc);

        getTitleBar().setVisible(false); // turn off title
        getMenuBar().setVisible(false); // and Menubar
        this.modal = modal;

        // Enable escape key
        getKeyHandler().setKeyEnabled("ESCAPE", true);


        // Disable visual focus on dialogs.
        getKeyHandler().setFocusIndicator("");
    }

    public boolean isModal()
    {
        return this.modal;
    }

    public boolean isDismissible()
    {
        return modal;
    }

    public void setVisible(boolean b)
    {
        // Repeated calls with the same state return early, so a modal dialog is never added to its
        // parent twice.
        if(b == isVisible())
            return;

        super.setVisible(b);

        if(!isModal())
            return;

        ChildPeer parent = getWindowAncestor();

        if(parent == null)
            return;

        if(b)
            parent.addModalChild(this);
        else if(b == false)
            parent.removeModalChild(this);
    }
}
