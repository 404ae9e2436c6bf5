/*
 * Vertical popup menu that keeps one highlighted child and moves that highlight from the keyboard
 * and the mouse. Up and Down move the highlight through visible, enabled, non-separator children
 * and wrap around at the ends. Right opens a highlighted submenu entry or moves to the next menu
 * of the owning toolbar; Left closes a submenu or moves to the previous toolbar menu; Enter clicks
 * a highlighted button. Every added child reports mouse events here, and a button action closes
 * the whole chain from the root popup. A popup is a submenu when its invoker is an NMenu inside
 * another NPopupMenu; getRootPopupMenu climbs that chain, and hidePopup closes open child popups
 * and hands focus back to the parent menu.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;

public class NPopupMenu extends NPopup implements ActionListener
{
    /**
     * The highlighted child, or null when none is highlighted. Only setHighlightedChild assigns
     * it, and that method un-highlights the previous item and hides its submenu first.
     */
    private NPanel _highlightedChild;
    
    public NPopupMenu(ApplicationContext c)
    {
        super(c);
        // The popup is unregistered from the focus manager but stays focusable; showPopup and a
        // closing submenu request focus for it explicitly so that it receives the arrow keys.
        getFocusManager().unregister(this);
        setLayout(new NBoxLayout(NBoxLayout.VERTICAL, NBoxLayout.STRETCH, NBoxLayout.START));
        setFocusable(true);
    }
    
    public void keyPressed(KeyEvent e)
    {
        // An already consumed event skips everything here, including the super.keyPressed call at
        // the end.
        if (e.isConsumed())
            return;
      
        if (e.getKeyCode() == KeyEvent.VK_UP)        
            moveHighlight(true);
        else if (e.getKeyCode() == KeyEvent.VK_DOWN)
            moveHighlight(false);
        else if (e.getKeyCode() == KeyEvent.VK_RIGHT)
        {
            // On a highlighted submenu entry, Right opens that submenu with its first item
            // selected. Otherwise Right steps to the next menu of the toolbar above this chain.
            if (_highlightedChild instanceof NMenu)
            {
                NMenu menu = (NMenu) _highlightedChild;
                menu.showPopup(true);
            }
            else
            {
                // Get the toolbar, then get the next menu in the toolbar.
                NToolbar toolbar = getParentToolbar();
                if (toolbar != null)
                {
                    // The search starts from the root popup's invoker, so Right inside a nested
                    // submenu still steps from the top-level menu in the toolbar.
                    NMenu nextMenu = toolbar.getNextActiveMenu((NMenu) getRootPopupMenu().getInvoker());                    
                    // A result equal to this popup's own invoker is ignored, so the same menu is
                    // not closed and reopened.
                    if (nextMenu != null && nextMenu != getInvoker())
                    {
                        // The whole chain is closed from the root before the neighbour opens, so
                        // no submenu of the old menu stays visible.
                        getRootPopupMenu().hidePopup();
                        ((NMenu) getRootPopupMenu().getInvoker()).setHighlightedState(false);
                        nextMenu.showPopup(true);
                        nextMenu.setHighlightedState(true);
                    }
                }
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_LEFT)
        {
            // In a submenu, Left closes only that level, and its hidePopup returns focus to the
            // parent menu. In a top-level menu whose invoker sits in a toolbar, Left moves to the
            // previous menu.
            if (isSubMenu())
                hidePopup();                        
            else if (!isSubMenu() && getInvoker().getParent() instanceof NToolbar)
            {
                // Get the next menu being used upwards in the toolbar.
                NToolbar toolbar = (NToolbar) getInvoker().getParent();
                NMenu nextMenu = toolbar.getPreviousActiveMenu((NMenu) getInvoker());
                if (nextMenu != null && nextMenu != getInvoker())
                {
                    hidePopup();
                    nextMenu.showPopup(true);
                    nextMenu.setHighlightedState(true);
                }                
            }
        }
        else if (e.getKeyCode() == KeyEvent.VK_ESCAPE)
            hidePopup();
        else if (e.getKeyCode() == KeyEvent.VK_ENTER)
        {
            // Enter is marked consumed here, before super.keyPressed runs below.
            e.consume();
            if (_highlightedChild != null && _highlightedChild instanceof NButton)
                ((NButton) _highlightedChild).emulateClick();            
        }
        
        // Every key that was not already consumed on entry reaches the superclass, including the
        // arrow keys handled above.
        super.keyPressed(e);
    }
    
    public void keyTyped(KeyEvent e)
    {
        super.keyTyped(e);
    }
    
    public void keyReleased(KeyEvent e)
    {
        super.keyTyped(e);
    }
  
    /**
     * When selectTopItem is true the first selectable item is highlighted after the popup shows,
     * as the keyboard paths do. Hover opens submenus with false.
     */
    public void showPopup(boolean selectTopItem) 
    {        
        // When focus is vetoed, or when a modal dialog or glass pane blocks the menu, the popup is
        // not shown and the invoking menu loses its highlight so it does not look open.
        if (getFocusManager().wasFocusVetoed(this, null))
        {
            if (getInvoker() instanceof NMenu)
                ((NMenu) getInvoker()).setHighlightedState(false);  // Menu
            return;
        }
        
        if (isOutsideModalDialog() || isUnderGlassPane())
        {
            if (getInvoker() instanceof NMenu)
                ((NMenu) getInvoker()).setHighlightedState(false);  // Menu
            return;            
        }
        
        // Clears any highlight left from an earlier showing, which also hides a submenu that was
        // open under it.
        setHighlightedChild(null);
        showPopup();               
        requestFocus();
        if (selectTopItem)
        {
            // With no current item the scan starts at index 0, given that getChildIndex reports -1
            // when nothing is highlighted, as getHighlightedIndex documents.
            Component topItem = getNextMenuItem(null);
            if (topItem != null)
                setHighlightedChild((NPanel) topItem);
        }
    }
  
    public void hidePopup() 
    {
        super.hidePopup();
        // Open child submenus are hidden under the tree lock. Each child's own hidePopup repeats
        // this for its own children, so a nested chain closes all at once.
        synchronized (getTreeLock())
        {
            for (int i = 0; i < getComponentCount(); i++)
            {
                Component c = getComponent(i);
                if (c instanceof NMenu && ((NMenu) c).hasPopupMenu())
                {
                    NPopupMenu popup = ((NMenu) c).getPopupMenu();
                    if (popup.isShowing())
                      popup.hidePopup();
                }
            }
        }
      
        // A submenu gives focus back to the menu that holds its invoker, so the arrow keys keep
        // working there. A top-level menu instead clears its invoker's highlight.
        if (isSubMenu())
        {
            NPopupMenu popup = (NPopupMenu) getInvoker().getParent();
            popup.requestFocus();
        }
        else if (getInvoker() instanceof NMenu)
        {
            ((NMenu) getInvoker()).setHighlightedState(false);  // Menu
        }
    }
  
    private void moveHighlight(boolean moveUp) 
    {
        Component newHighlightedComponent = null;
        synchronized (getTreeLock()) 
        {
            // An empty menu leaves the highlight unchanged.
            int componentCount = getComponentCount();
            if (componentCount == 0)
                return;
          
            newHighlightedComponent = null;
            if (moveUp)
                newHighlightedComponent = getPreviousMenuItem(_highlightedChild);            
            else
                newHighlightedComponent = getNextMenuItem(_highlightedChild);
        }
        // Null means no other selectable item was found, so the current highlight is kept.
        if (newHighlightedComponent != null)
            setHighlightedChild((NPanel) newHighlightedComponent);
    }

    /**
     * Passing a separator clears the highlight, because separators are never highlighted. Leaving
     * a submenu entry hides its popup before the new item lights up.
     */
    protected void setHighlightedChild(NPanel c) 
    {
        if (c instanceof NSeparator)
            c = null;
            
        if (c == _highlightedChild)
            return;
        
        if (_highlightedChild != null) 
        {            
            if (_highlightedChild instanceof NMenu)            
                ((NMenu) _highlightedChild).getPopupMenu().hidePopup();            
            
            _highlightedChild.setHighlightedState(false);
        }
        
        _highlightedChild = c;
        if (c == null)
            return;
        
        _highlightedChild.setHighlightedState(true);
    }
      
    /**
     * Gives null for separators and disabled items, so the scans below skip them.
     */
    private final Component getMenuItem(int ind)
    {
        Component ret = NPanel.getVisibleComponent(this, ind);
        if (ret instanceof NSeparator || !ret.isEnabled())
            return null;
        return ret;
    }
    
    /**
     * Scans from the item after current to the end, then wraps from index 0 up to current. For
     * example, with five items and current at 3 it checks 4, 0, 1, 2. Current itself is never
     * returned, so when it is the only selectable item the result is null.
     */
    private Component getNextMenuItem(Component current) 
    {
        synchronized (getTreeLock())
        {
            int componentIndex = getChildIndex(current);
            Component c;
            for (int i = componentIndex + 1; i < getComponentCount(); i++) 
            {
                if (null != (c = getMenuItem(i)))
                    return c;
            }
            for (int i = 0; i < componentIndex; i++) 
            {
                if (null != (c = getMenuItem(i)))
                    return c;
            }
            return null;
        }
    }

    /**
     * Mirrors getNextMenuItem: checks current-1 down to 0, then wraps from the last index down to
     * current+1; with five items and current at 1 it checks 0, 4, 3, 2. With no current item
     * (index -1) only the second loop runs, so Up first picks the last selectable item.
     */
    private Component getPreviousMenuItem(Component current) 
    {
        synchronized (getTreeLock())
        {
            int componentIndex = getChildIndex(current);
            Component c;
            for (int i = componentIndex - 1; i >= 0; i--) 
            {
                if (null != (c = getMenuItem(i)))
                    return c;
            }
            for (int i = getComponentCount() - 1; i > componentIndex; i--) 
            {
                if (null != (c = getMenuItem(i)))
                    return c;
            }
            return null;
        }
    }
    
    /**
     * Each added child sends mouse events here for hover and click highlighting. Panels are made
     * unfocusable so that key events stay with this popup.
     */
    protected void addImpl(Component c, Object constraints, int index)
    {
        super.addImpl(c, constraints, index);
        c.addMouseListener(this);
        if (c instanceof NPanel)
            ((NPanel) c).setFocusable(false);
        // A submenu entry's popup is given the END_BEFORE display policy. A button is registered
        // through prependActionListener, so activating it reaches actionPerformed and closes the
        // chain.
        if (c instanceof NMenu) 
        {
            NPopupMenu popup = ((NMenu) c).getPopupMenu();
            popup.setDisplayPolicy(NPopup.END_BEFORE);
        }
        else if (c instanceof NButton)
            ((NButton) c).prependActionListener(this);
    }
    
    /**
     * Removes the listeners that addImpl attached before the child itself is removed.
     */
    public void remove(int i)
    {
        synchronized (getTreeLock())
        {
            Component c = getComponent(i);
            c.removeMouseListener(this);
            if (c instanceof NButton)
                ((NButton) c).removeActionListener(this);
            super.remove(i);
        }
    }
    
    public void actionPerformed(ActionEvent e)
    {                
        // Any item action closes the whole chain from the root popup, not only this level.
        getRootPopupMenu().hidePopup();        
    }
    
    public void mousePressed(MouseEvent e)
    {
        if (e.isConsumed())
            return;
        
        // Only left presses on child items move the highlight. Presses on the popup itself fall
        // through to super.
        if (e.getSource() != this && NPanel.isLeftMouseButton(e))
        {
            if (e.getSource() instanceof NPanel)
                setHighlightedChild((NPanel) e.getSource());
        }
    
        super.mousePressed(e);
    }
    
    public void mouseEntered(MouseEvent e) 
    {
        super.mouseEntered(e);
        
        // Hovering an enabled child highlights it and opens its submenu without selecting the
        // first item. Disabled children leave the current highlight as it is.
        if (e.getSource() != this && e.getSource() instanceof NPanel)
        {
            NPanel c = (NPanel) e.getSource();
            if (!c.isEnabled())
                return;
            
            setHighlightedChild(c);
            if (e.getSource() instanceof NMenu)
                ((NMenu) e.getSource()).showPopup(false);
        }        
    }
    
    /**
     * Follows popups through their invokers and other containers through their parents, so a
     * nested submenu still finds the toolbar above its top-level menu. Returns null when no
     * toolbar is found.
     */
    private NToolbar getParentToolbar()    
    {
        // Walk up until we get to a toolbar        
        Container c = getInvoker();
        while (c != null)
        {
            if (c instanceof NToolbar)
                return (NToolbar) c;            
            else if (c instanceof NPopup)
                c = ((NPopup) c).getInvoker();
            else
                c = c.getParent();
        }
        
        return null;
    }                     
    
    /**
     * A recursive climb: each submenu asks the popup that contains its invoker, and the climb ends
     * at the first popup that is not a submenu.
     */
    public NPopupMenu getRootPopupMenu()
    {        
        if (!isSubMenu())
            return this;
        
        // If we're a submenu, navigate back up to our root menu and
        // ask it instead.    
        if (getInvoker() instanceof NMenu)
            return ((NPopupMenu) ( (NMenu) getInvoker()).getParent()).getRootPopupMenu();
        else
            return this;
    }
    
    /**
     * A popup opened from an NMenu that sits directly in a toolbar is top-level, not a submenu.
     */
    public boolean isSubMenu()
    {
        if (getInvoker() == null)
            return false;
        
        if (getInvoker() instanceof NMenu 
            && getInvoker().getParent() instanceof NPopupMenu)
            return true;
        else
            return false;
    }

    /** Highlights the given item, or takes the highlight off it. */
    public void setHighlightedMenuItem(boolean highlighted, Object item)
    {
        // Clearing takes effect only when item is the current highlight, so an un-highlight
        // request for any other item is ignored.
        if (highlighted)
            setHighlightedChild((NPanel) item);
        else if (item == _highlightedChild)
            setHighlightedChild(null);
    }

    /** Index of the highlighted item, or -1 when none is highlighted. */
    public int getHighlightedIndex()
    {
        return getChildIndex(_highlightedChild);
    }
}
