/*
 * Button that can own an nv, held in popup, and redirects child add and remove calls to it.
 * Constructors set text and image, register with jt(), and by default create the nv and link it
 * back with vC. Mouse presses act only on the outermost button of a nested chain. Hovering over a
 * button in an mv parent can take over from a sibling whose nv is showing.
 */
package unnamed;

import com.obnonor.client.ne;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class PopupButton extends bv {
    private static final long serialVersionUID = -3004356100949146802L;
    private nv popup = null;
    
    /**
     * Defaults to empty text, a null image and a pull-down.
     */
    public PopupButton(ne context) {
        this(context, "", null);
    }
    
    public PopupButton(ne context, String text, nc img) {
        this(context, text, img, true);
    }
    
    /**
     * With isPullDown false, no nv is created, so hasPopup() is false and clicks go to bv until
     * setPopup is called.
     */
    public PopupButton(ne context, String text, nc img, boolean isPullDown){
    	super(context);
    	setFocusable(false);
        Sa(text);
        PA(img, 0);
        jt().iP(this);
        if (isPullDown) {
            popup = new nv(context);
            popup.vC(this);
        }
    }
    
    public nv getPopup() {
        return popup;
    }
    
    /**
     * The argument must be non-null, because vC is called on it unconditionally.
     */
    public void setPopup(nv popup) {
        this.popup = popup;
        this.popup.vC(this);
    }
    
    public boolean hasPopup() {
        return popup != null;
    }
    
    /**
     * Children go into the popup under the tree lock, not into the button; without a popup they
     * are silently dropped.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (!hasPopup())
            return;
        synchronized (getTreeLock()) {
            popup.addImpl(comp, constraints, index);
        }
    }
    
    public void remove(int index) {
        if (!hasPopup())
            return;
        synchronized (getTreeLock()) {
            popup.remove(index);	
        }
    }
    
    public void remove(Component component) {
        if (!hasPopup())
            return;
        synchronized (getTreeLock()) {
            popup.remove(component);
        }
    }
    
    /**
     * Recurses through each nv parent whose iC() is a PopupButton, so a button nested several
     * levels deep returns the top one. The first parent that breaks the chain stops the climb.
     */
    public PopupButton getOutermostButton() {
        synchronized (getTreeLock()) {
            if (!isNestedInPopup())
                return this;
            if ((getParent() instanceof nv) && (((nv) getParent()).iC() instanceof PopupButton))
                return ((PopupButton) ((nv) getParent()).iC()).getOutermostButton();
            else
                return this;
        }
    }
    
    public boolean isNestedInPopup() {
        if (getParent() == null)
            return false;
        if (getParent() instanceof nv)
            return true;
        return false;
    }

    /**
     * Consumed events and disabled buttons are ignored. Only the outermost button reacts, when
     * gv.hx(e) holds and it is the event source: it emulates a click and consumes the event before
     * passing it to bv.
     */
    public void mousePressed(MouseEvent e) {
    	if(e.isConsumed()) return;
    	if(!isEnabled()) return;
        if (gv.hx(e))
            if (!e.isConsumed())
                if (e.getSource() == this)
                    if (getOutermostButton() == this) {
                        emulateClick();
                        e.consume();
                    }
        super.mousePressed(e);
    }
    
    /**
     * Without a popup this is bv's click. With one, nothing happens while it is visible; otherwise
     * Vu(true) is set, an nv parent is told through Xr, and setPopupVisible(false) follows.
     */
    public void emulateClick() {
        if (!hasPopup())
            super.emulateClick();
        else if (!popup.isVisible()) {
            Vu(true);
            if (getParent() instanceof nv)
                ((nv) getParent()).Xr(this, this);
            setPopupVisible(false);
        }
    }
    
    /**
     * Acts only for the outermost button with a popup inside an mv parent. If ht().Fy() shows a
     * different PopupButton's tl with the same parent, that button gets Vu(false) and this one
     * takes over.
     */
    public void mouseEntered(MouseEvent e) {
        if (!isEnabled())
            return;
        super.mouseEntered(e);
        if (!hasPopup())
            return;
        if (e.getSource() == this) {
            if (getOutermostButton() != this)
                return;
            if (getParent() instanceof mv) { 
                getPopup().vC((bv)this);
                // if displayed PopupMenu is sibling then hide sibling and show this
                tl displayedPopupMenu = ht().Fy();
                if (displayedPopupMenu == null)
                    return;
                Component comp = displayedPopupMenu.iC();
                if (!(comp instanceof PopupButton))
                    return;
                if (!displayedPopupMenu.isShowing())
                    return;
                if (comp == this)
                    return;
                if (comp.getParent() != getParent())
                    return;
                ((PopupButton) comp).Vu(false);
                Vu(true);
                setPopupVisible(false);
                return;
            }
        }
    }
    
    /**
     * true forwards to setPopupVisible(true); false calls db(null) only when the popup is showing.
     */
    public void setActive(boolean status) {
        if (status)
            setPopupVisible(true);
        else if (hasPopup())
            if (getPopup().isShowing()) 
                getPopup().db(null);
    }
    
    /**
     * Fires a "popup" ActionEvent only when the popup was not showing before Qr was called.
     */
    public void setPopupVisible (boolean status) {
        if (!hasPopup())
            return;
        boolean visible = getPopup().isShowing();
        getPopup().Qr(status);
        if (!visible)
            Rs(new ActionEvent(this, ActionEvent.ACTION_FIRST, "popup"));
    }
}
