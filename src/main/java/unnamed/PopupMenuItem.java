/*
 * A push button that owns a PopupContainer and acts as a menu entry whose child components live in
 * that popup. Adds and removes made through it are redirected to the popup under the AWT tree
 * lock. Clicking a root item, or hovering over it while a sibling's popup is open, selects it and
 * calls setContextMenuVisible(false). That call fires a 'popup' action when the popup was not
 * showing. getRootMenu climbs through popup invokers to the top item.
 */
package unnamed;

import com.obnonor.client.ClientContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;

public class PopupMenuItem extends PushButton
{

    private PopupContainer popup = null;

    public PopupMenuItem(ClientContext context)
    {
        this(context, "", null);
    }

    public PopupMenuItem(ClientContext context, String text, Image image)
    {
        super(context);

        setFocusable(false);

        setText(text);
        setScaledImage(image, TextWidget.STATE_NORMAL);

        // Detaches this button from the event manager's listeners right after construction.
        getEventManager().removeListeners(this);

        popup = new PopupContainer(context);
        // The popup records this item as its invoker, which getRootMenu and mouseEntered read
        // back.
        popup.setInvoker(this);
    }

    public PopupContainer getPopup()
    {
        return popup;
    }

    public boolean hasPopup()
    {
        return popup != null;
    }

    protected void addImpl(Component comp, Object cons, int index)
    {
        synchronized (getTreeLock()) {
            // Children go into the popup, not into the button, so adding entries to an item fills
            // its submenu.
            popup.addImpl(comp, cons, index);
        }
    }

    public void remove(int id)
    {
        synchronized (getTreeLock()) {
            popup.remove(id);
        }
    }

    public void remove(Component component)
    {
        synchronized (getTreeLock()) {
            popup.remove(component);
        }
    }

    public PopupMenuItem getRootMenu()
    {
        synchronized (getTreeLock()) {
            // An item that is not inside a popup is its own root.
            if (!isInPopup()) {
                return this;
            }
            Container t = getParent();
            // A nested item recurses through its popup's invoker until it reaches an item that is
            // not in a popup. An item in the submenu of a bar item therefore returns the bar item.
            if (t instanceof PopupContainer && ((PopupContainer) t).getInvoker() instanceof PopupMenuItem) {
                return ((PopupMenuItem) ((PopupContainer) getParent()).getInvoker()).getRootMenu();
            }
            else {
                return this;
            }
        }
    }

    public boolean isInPopup()
    {
        if (getParent() == null) {
            return false;
        }
        if (getParent() instanceof PopupContainer) {
            return true;
        }
        else {
            return false;
        }
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed()) {
            return;
        }
        if (!isEnabled()) {
            return;
        }
        if (StyledContainer.isActivationClick(e) && !e.isConsumed() && e.getSource() == this) {

            // Only a root item handles the click here; items inside popups rely on the base
            // handling.
            if (getRootMenu() == this) {
                performClick();
            }
        }
        super.mousePressed(e);
    }

    public void performClick()
    {
        if (popup.isVisible()) {

        }
        else {
            // With the popup hidden, the item is marked selected, made the active item of an
            // enclosing popup, and given a setContextMenuVisible(false) call.
            setSelectedState(true);
            if (getParent() instanceof PopupContainer) {
                ((PopupContainer) getParent()).setActiveItem(this);
            }
            setContextMenuVisible(false);
        }
    }

    public void mouseEntered(MouseEvent mouseEvent)
    {
        if (!isEnabled()) {
            return;
        }
        super.mouseEntered(mouseEvent);

        if (mouseEvent.getSource() == this) {
            // Hover switching applies only to root items placed directly in a ComponentPanel.
            if (getRootMenu() == this && getParent() instanceof ComponentPanel) {
                getPopup().setInvoker(this);
                ElementEditor elementEditor = getMainService().getOpenPopup();
                if (elementEditor == null) {
                    return;
                }
                Component component = elementEditor.getInvoker();
                // When another item in the same panel has its popup showing, selection moves to
                // this item, so sliding along the bar switches menus.
                if (component instanceof PopupMenuItem && elementEditor.isShowing() && component != this) {
                    if (component.getParent() == getParent()) {
                        ((PopupMenuItem) component).setSelectedState(false);
                        setSelectedState(true);
                        setContextMenuVisible(false);
                    }
                }
            }
        }
    }

    public void setContextMenuVisible(boolean flag)
    {
        boolean showing = getPopup().isShowing();
        getPopup().showPopup(flag);
        // showing is read before showPopup, so the 'popup' action fires only when the popup was
        // not showing beforehand.
        if (!showing) {
            fireAction(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "popup"));
        }
    }

}
