/*
 * A popup menu window whose items sit in an inner panel inside a borderless scroll pane. addImpl
 * sends every added component except the scroll pane into that panel and hooks its mouse and
 * action listeners; remove unhooks them. Keys move an armed selection with wraparound, open or
 * close submenus, step along a menu bar, or click an action item by Enter or mnemonic. Closing
 * always goes through onFocusChange, which cascades into showing submenus and then either
 * refocuses the parent menu or clears selection and disarms the owning item.
 */
package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.tags.AbstractTagImpl;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class MenuPanel extends PopupWindow implements ActionListener {
    /**
     * The armed item; changed only through setSelected, which disarms the old one first.
     */
    private ContainerPanel selected;
    /**
     * An action item preferred as the first selection when focusMenu is asked to select one.
     */
    private ContainerPanel highlighted;

    /**
     * All index-based methods (remove, scans, mnemonic lookup) address this panel, not the
     * window's own children.
     */
    private ContainerPanel itemPanel;

    private ScrollPane scrollPane;


    public MenuPanel(ClientContext context) {
        super(context);
        // focusMenu later asks the popup manager whether this menu is blocked, so registration
        // comes first.
        getPopupManager().register(this);

        setLayout(new BorderLayout(0, 0));

        itemPanel = new ContainerPanel(context);
        itemPanel.setLayout(new TabLayout(0, 4, 0));

        scrollPane = new ScrollPane(context, null, 20, 31);
        scrollPane.setBorderless(true);
        scrollPane.addToViewport(itemPanel);
        add(scrollPane, BorderLayout.CENTER);

        // The window itself takes keyboard focus; items are made non-focusable in addImpl so keys
        // reach keyPressed here.
        setFocusable(true);
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public void keyPressed(KeyEvent ke) {
        // An already consumed event is ignored completely, including the super call at the end.
        if (ke.isConsumed()) {
            return;
        }

        if (ke.getKeyCode() == KeyEvent.VK_UP) {
            moveSelection(true);
        } else if (ke.getKeyCode() == KeyEvent.VK_DOWN) {
            moveSelection(false);
        } else if (ke.getKeyCode() == KeyEvent.VK_RIGHT) {
            // Right opens the selected item's submenu if it has one, otherwise jumps to the next
            // top-level menu.
            if ((selected instanceof SubMenuItem) && 
                    ((SubMenuItem)selected).hasSubmenu()) {
                ((SubMenuItem)selected).showSubmenu(true);
            } else {
                // For submenu to the right, we need to get the root menu

                // and find the root item, and move selection to next item 
                // below it
                MenuBar mb = findParentMenu();
                if (mb != null) {
                    // Looks up the menu bar entry after the one owning the root of this menu
                    // chain.
                    SubMenuItem smi = mb.nextItem((SubMenuItem)getRootMenu().
                        getParentContainer());
                    // Nothing happens if there is no next entry or it is the same entry.
                    if (smi != null && smi != getParentContainer()) {
                        // The whole chain is closed and its owning entry disarmed before the next
                        // entry is armed and opened, so only one top-level menu shows.
                        getRootMenu().closeMenu();
                        ((SubMenuItem)getRootMenu().getParentContainer()).
                                setArmed(false);
                        smi.setArmed(true);
                        smi.showSubmenu(true);
                    }
                }
            }
        } else if (ke.getKeyCode() == KeyEvent.VK_LEFT) {
            // Left closes a submenu, returning focus to its parent menu; at top level it moves to
            // the previous menu bar entry.
            if (isSubmenu()) {
                closeMenu();                
            } else {
                if (!isSubmenu()) {
                    // Only a menu owned directly by an item inside a MenuBar can step sideways.
                    if (getParentContainer() != null && 
                            getParentContainer().getParent() instanceof MenuBar) {
                        SubMenuItem smi = 
                                ((MenuBar)getParentContainer().getParent()).previousItem(
                                (SubMenuItem)getParentContainer());
                        if (smi != null && smi != getParentContainer()) {
                            closeMenu();
                            smi.setArmed(true);
                            smi.showSubmenu(true);
                        }
                    } 
                }
            }
        } else if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
            // Escape and Enter are consumed so they do not reach other listeners.
            ke.consume();
            closeMenu();
        } else if (ke.getKeyCode() == KeyEvent.VK_ENTER) {
            ke.consume();
            // Enter only clicks action items; a selected submenu item is ignored.
            if (selected != null && 
                selected instanceof ActionMenuItem) {
                ((ActionMenuItem)selected).emulateClick();
            }
        } else {
            // Any other key tries the mnemonics; a match is clicked, otherwise the event is left
            // unconsumed.
            Component comp = findByMnemonic(ke.getKeyCode());
            if (comp instanceof ActionMenuItem) {
                ke.consume();
                ((ActionMenuItem)comp).emulateClick();
            }
        }

        super.keyPressed(ke);
    }

    public void keyTyped(KeyEvent ke) {
        super.keyTyped(ke);
    }

    public void keyReleased(KeyEvent e) {
        super.keyTyped(e);
    }

    public void focusMenu(boolean selectFirst) {

        // When blocked, or already closed below, the owning item is disarmed and the menu takes no
        // focus.
        if (getPopupManager().isBlocked(this,
                            null)) {
            if (getParentContainer() instanceof SubMenuItem) {
                ((SubMenuItem)getParentContainer()).setArmed(false);
            }
            return;
        }

        if (isClosed()) {
            if (getParentContainer() instanceof SubMenuItem) {
                ((SubMenuItem)getParentContainer()).setArmed(false);
            }
            return;
        }

        // In case this menu instance displayed before, and content may have
        // been scrolled.
        alignScrollArea();

        // Clearing first means a later select(highlighted) is never skipped by setSelected's
        // same-item check, so the item is armed afresh.
        select(null);

        refreshPosition();
        requestFocus();
        // Selection prefers the highlighted item, then the first selectable item nextEnabledAfter
        // finds.
        if (selectFirst) {
            if (highlighted != null) {
                select(highlighted);
            } else {
                Component nextEnabled = nextEnabledAfter(null);
                if (nextEnabled != null) {
                    select((ContainerPanel)nextEnabled);
                }
            }
        }
    }

    /**
     * Passing this menu as focus owner runs the full close path in onFocusChange.
     */
    private void closeMenu() {
        onFocusChange(this);
    }

    public void onFocusChange(Component focusOwner) {
        super.onFocusChange(focusOwner);

        // Nested menus that are showing are closed first, under the tree lock so the item list
        // cannot change during the loop.
        synchronized (getTreeLock()) {
            // Prevent property set on removed submenu, due to delay
            for (int i = 0; i < itemPanel.getComponentCount(); i++) {
                Component c = itemPanel.getComponent(i);
                if (c instanceof SubMenuItem && 
                        ((SubMenuItem)c).hasSubmenu()) {
                    MenuPanel mp = ((SubMenuItem)c).getSubmenu();
                    if (mp.isShowing()) {
                        mp.onFocusChange(focusOwner);
                    }
                }
            }
        }

        // A submenu's owning item sits in the parent MenuPanel, which is refocused.
        if (isSubmenu()) {
            // Request focus on parent;
            // Parent will realize focus gain
            ((MenuPanel)getParentContainer().getParent()).requestFocus();

        } else {
            // A top-level menu clears its selection and resets its owning item, passing menu state
            // 4.
            setSelected(null, focusOwner);
            if (getParentContainer() instanceof SubMenuItem) {
                ((SubMenuItem)getParentContainer()).setArmed(false);
                ((SubMenuItem)getParentContainer()).setMenuState(4);
            }
            return;
        }
    }


    /**
     * Compares by identity; returns -1 when nothing is selected or the selection is no longer in
     * the panel.
     */
    public int indexOfSelected() {
        for (int i = 0; i < itemPanel.getComponentCount(); i++)
            if (itemPanel.getComponent(i) == (Object)selected) {
                return i;
            }
        return -1;
    }

    /**
     * Example: items A, separator, B, disabled C with B selected; down skips C, wraps and selects
     * A. An empty panel leaves selection unchanged.
     */
    private void moveSelection(boolean up) {
        Component nextSelection = null;
        synchronized (getTreeLock()) {
            if (itemPanel.getComponentCount() == 0) {
                return;
            } else {
                if (up) {
                    nextSelection = previousEnabledBefore(selected);
                } else {
                    nextSelection = nextEnabledAfter(selected);
                }
            }
        }

        if (nextSelection != null) {
            select((ContainerPanel)nextSelection);
        }
    }

    /**
     * Only an action item that has a tag handler can be highlighted; anything else is ignored.
     */
    public void setHighlighted(boolean highlight, Object widget) {
        // Only ActionMenuItem can be moved to Highlighted
        if (!(widget instanceof ActionMenuItem)) {
            return;
        }

        // If widget is not actually in model; return
	AbstractTagImpl handler = getClientContext().getSession().getUiContentHandler().getHandlerForPeer(widget);
	if (handler == null) {
	    return;
        }

        if (highlight) {
            if (highlighted != null) {
		// The previous highlight's attribute is removed through its handler before the field is
		// replaced, so at most one item carries it.
		AbstractTagImpl handlerCurr = getClientContext().getSession().getUiContentHandler().getHandlerForPeer(highlighted);
                handlerCurr.writeBackRemoveAttribute(XalTokens.HIGHLIGHTED);
            }
            highlighted = (ContainerPanel)widget;
            // A hidden menu just records the highlight; focusMenu selects it on display.
            if (isShowing()) {
                select(highlighted);
            }
        } else {
            // Unhighlighting another item does nothing; unhighlighting the current one moves
            // selection to the first selectable item.
            if (widget == highlighted) {
                highlighted = null;
                select((ContainerPanel)nextEnabledAfter(null));
            }
        }

    }

    /**
     * Only the bottom edge is adjusted: with p.y 300, height 200 and quadHeight 400, 500 exceeds
     * 400 and the height is limited to 100.
     */
    protected void adjustPosition(Point p, Dimension w, int quadWidth, 
                                                        int quadHeight) {

        if (p.y + w.height > quadHeight) {
            limitHeight(quadHeight - p.y);
        }
    }

    /**
     * With the view scrolled to y 60, the rectangle passed to showRect starts at y -60, spans the
     * view width and the viewport height, and scrolling is re-enabled.
     */
    private void alignScrollArea() {
        if (scrollPane != null) {
            Component vc = scrollPane.getViewport().getView();
            if (vc != null) {
                int startY = 
                        0 - 
                        scrollPane.getViewport().getViewPosition().y;
                scrollPane.showRect(new Rectangle(0, startY,
                                                  vc.getSize().width,
                                                  scrollPane.getViewport().
                                                                getSize().height));

                scrollPane.setScrollEnabled(true);
            }
        }

    }

    /**
     * The item doubles as the focus owner passed when a nested submenu is closed.
     */
    private void select(ContainerPanel item) {
        setSelected(item, item);
    }

    protected void setSelected(ContainerPanel item, Component focusOwner) {

        // Separators cannot be selected; choosing one clears the selection instead.
        if (item instanceof MenuSeparator) {
            item = null;
        }

        // Same item means no change, so it is not disarmed and re-armed.
        if (item == selected) {
            return;
        }

        // The outgoing item's submenu is closed before disarming, so no nested menu outlives its
        // owner.
        if (this.selected != null) {
            if (this.selected instanceof SubMenuItem) {
                if (((SubMenuItem)this.selected).hasSubmenu()) {
                    // Ensure that all subsequent nested menus close
                    ((SubMenuItem)this.selected).getSubmenu().
                            onFocusChange(focusOwner);
                }
            }
            this.selected.setArmed(false);
        }
        this.selected = item;
        if (this.selected == null) {
            return;
        }

        this.selected.setArmed(true);
    }

    /**
     * Returns the first enabled action item whose mnemonic maps to the key code; a mnemonic of 0
     * means none and never matches.
     */
    private Component findByMnemonic(int keyCode) {
        synchronized (getTreeLock()) {
            Component c = null;
            int count = itemPanel.getComponentCount();
            for (int i = 0; i < count; i++) {
                c = getSelectableAt(i);
                if (c instanceof ActionMenuItem) {
                    char mn = ((ActionMenuItem)c).getMnemonic();
                    if (mn > 0 && 
                            KeyCodes.keyCodeOf(String.valueOf(mn)) == keyCode) {
                        return c;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Null for separators, missing indexes and disabled items, so scans skip them.
     */
    private final Component getSelectableAt(int index) {
        Component c = null;
        c = ContainerPanel.componentAt(itemPanel, index);
        if (!(c instanceof MenuSeparator) && c != null && 
                c.isEnabled()) {
            return c;
        }
        return null;
    }

    /**
     * Scans forward past item, then wraps from index 0 up to just before it; item itself is never
     * returned. With 4 items and item at 2 the order is 3, 0, 1.
     */
    private Component nextEnabledAfter(Component item) {

        synchronized (getTreeLock()) {
            Component c = null;
            int currentIndex = itemPanel.indexOf(item);
            for (int i = currentIndex + 1; 
                    i < itemPanel.getComponentCount(); i++) {
                if (null != (c = getSelectableAt(i))) {
                    return c;
                }
            }

            for (int i = 0; i < currentIndex; i++) {
                if (null != (c = getSelectableAt(i))) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Mirror of nextEnabledAfter: with 4 items and item at 2 the order is 1, 0, then 3.
     */
    private Component previousEnabledBefore(Component item) {
        synchronized (getTreeLock()) {
            Component c = null;
            int currentIndex = itemPanel.indexOf(item);
            for (int i = currentIndex - 1; i >= 0; i--) {
                if (null != (c = getSelectableAt(i))) {
                    return c;
                }
            }

            for (int i = itemPanel.getComponentCount() - 1; 
                    i > currentIndex; i--) {
                if (null != (c = getSelectableAt(i))) {
                    return c;
                }
            }
            return null;
        }
    }

    /**
     * Items go into itemPanel with this menu as mouse listener; only the scroll pane is added to
     * the window itself.
     */
    protected void addImpl(Component comp, Object constraints, int index) {
        if (comp != scrollPane) {
            itemPanel.addImpl(comp, constraints, index);
            comp.addMouseListener(this);
        } else {
            super.addImpl(comp, constraints, index);
        }

        // If container, make sure sub-container don't capture focus
        if (comp instanceof ContainerPanel) {
            ((ContainerPanel)comp).setFocusable(false);
        }
        // An item's submenu is given placement 5 when it is added here.
        if (comp instanceof SubMenuItem && 
                ((SubMenuItem)comp).hasSubmenu()) {
            ((SubMenuItem)comp).getSubmenu().setPlacement(5);
        }

        // Listening lets actionPerformed close the menu chain after an item is clicked.
        if (comp instanceof ActionMenuItem) {
            ((ActionMenuItem)comp).addActionListener(this);
        }
    }

    /**
     * The index refers to itemPanel; listeners added by addImpl are removed before the item is.
     */
    public void remove(int index) {
        synchronized (getTreeLock()) {
            Component c = itemPanel.getComponent(index);
            c.removeMouseListener(this);
            if (c instanceof ActionMenuItem) {
                ((ActionMenuItem)c).removeActionListener(this);
            }
            itemPanel.remove(index);
        }
    }

    /**
     * Clicking a submenu owner keeps the menus open; any other action closes the whole chain from
     * its root.
     */
    public void actionPerformed(ActionEvent ae) {
        Object source = ae.getSource();
        if ((source instanceof SubMenuItem && 
                ((SubMenuItem)source).hasSubmenu())) {
            // no op; menu item should remain highlighted
        } else {
            getRootMenu().closeMenu();
        }
    }

    /**
     * A trigger-button press on an item selects it; presses on the window itself just pass to
     * super.
     */
    public void mousePressed(MouseEvent me) {
        if (me.isConsumed()) {
            return;
        }

        if (me.getSource() != this && 
                ContainerPanel.isTriggerButton(me)) {
            if (me.getSource() instanceof ContainerPanel) {
                select((ContainerPanel)me.getSource());
            }
        }
        super.mousePressed(me);
    }

    /**
     * Hovering an enabled item selects it and opens its submenu with showSubmenu(false); a
     * disabled item leaves the selection unchanged.
     */
    public void mouseEntered(MouseEvent me) {
        super.mouseEntered(me);
        if (me.getSource() != this) {
            if (me.getSource() instanceof ContainerPanel) {
                ContainerPanel item = (ContainerPanel)me.getSource();
                if (item.isEnabled()) {
                    select(item);
                    if (me.getSource() instanceof SubMenuItem) {
                        ((SubMenuItem)me.getSource()).showSubmenu(false);
                    }
                } else {
                    return; // Don't leave current selection
                }
            }
        }
    }

    /**
     * Walks up the owner chain, jumping across popups via getParentContainer, until a MenuBar is
     * found or the chain ends.
     */
    private MenuBar findParentMenu() {

        // Similar to getRootMenu, but based on parent container
        Component c = getParentContainer();
        while (c != null) {
            if (c instanceof MenuBar) {
                return (MenuBar)c;
            }
            if (c instanceof PopupWindow)
                c = ((PopupWindow)c).getParentContainer();
            else
                c = c.getParent();
        }
        return null;
    }

    /**
     * Recurses through each owning item's parent menu until reaching a menu that is not a submenu.
     */
    public MenuPanel getRootMenu() {
        if (!isSubmenu()) {
            return this;
        }

        if (getParentContainer() instanceof SubMenuItem) {
            return ((MenuPanel)((SubMenuItem)getParentContainer()).getParent()).
                    getRootMenu();
        } else {
            return this;
        }
    }

    /**
     * True only when the owner is a SubMenuItem inside a MenuPanel; an owner in a MenuBar makes
     * this a top-level menu.
     */
    public boolean isSubmenu() {
        if (getParentContainer() == null) {
            return false;
        }
        if (getParentContainer() instanceof SubMenuItem && 
                (getParentContainer().getParent() instanceof MenuPanel)) {
            return true;
        } else {
            return false;
        }
    }
}
