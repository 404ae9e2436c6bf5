/*
 * Moves keyboard focus among components in response to key and mouse events, which arrive only
 * after installListeners has been called on a component. findKeyTarget picks a target for Tab,
 * Shift+Tab, Ctrl+Tab between ab instances or a registered KeyBinding, and a mouse press climbs to
 * the nearest enabled traversable ancestor; the target is then activated and passed to
 * changeFocus. Traversal orders each container's showing children by tab order, descends into
 * containers and climbs ancestors, stopping at blocking boundaries and wrapping in the topmost
 * container reached. changeFocus updates the shared focusOwner and currentFocus and notifies the
 * containers left and entered, or in dry-run mode lets them veto.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.client.le;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Event;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

public class FocusManager extends MouseAdapter implements KeyListener {

    /**
     * Component committed by the last changeFocus call with doIt true; it is cleared while
     * containers are being released, and restoreFocus compares it with a removed panel.
     */
    private Component focusOwner;
    private ClientPanel panel;
    /**
     * Second listener that installListeners registers next to this one; onPress hands it each
     * press before this class handles it.
     */
    private FocusInputListener keyHandler;
    /**
     * Name-to-KeyBinding map used to find a binding again when it is removed or replaced.
     */
    private Hashtable bindings = new Hashtable();

    /**
     * Holds bindings added with backward true, and a match sends findKeyTarget to
     * findPrevFocusable; bindings in secondaryHandlers lead to findNextFocusable instead.
     */
    private Vector primaryHandlers = new Vector(2);
    private Vector secondaryHandlers = new Vector(2);

    le client = null;

    public void addKeyHandler(String handlerName, boolean backward) {
        // Removing first keeps one binding per name, so re-adding a name with the other direction
        // drops it from the old list.
        removeKeyHandler(handlerName);
        KeyBinding binding = new KeyBinding(handlerName);
        bindings.put(handlerName, binding);
        if (backward) {
            primaryHandlers.add(binding);
        } else {
            secondaryHandlers.add(binding);
        }
    }

    public void removeKeyHandler(String handlerName) {
        KeyBinding binding = (KeyBinding) bindings.remove(handlerName);
        if (binding != null) {
            primaryHandlers.removeElement(binding);
            secondaryHandlers.removeElement(binding);
        }
    }

    public static FocusManager create(le client, ClientPanel panel) {
        // InputRouter is returned through the FocusManager type, so it is a subclass; it is used
        // when PlatformInfo.isJvm12Plus() is true, and this base class otherwise.
        if (PlatformInfo.isJvm12Plus()) {
            return new InputRouter(client, panel);
        }else {
            return new FocusManager(client, panel);
        }
    }

    protected FocusManager(le client, ClientPanel panel) {
        this.client = client;
        // panel may stay null, in which case focusComponent does nothing.
        if (panel != null) {
            this.panel = panel;
        }
        keyHandler = new FocusInputListener(this, null);
    }

    /**
     * Both this object and keyHandler receive the component's key and mouse events;
     * uninstallListeners removes the same four registrations.
     */
    public void installListeners(Component component) {
        component.addKeyListener(keyHandler);
        component.addMouseListener(keyHandler);
        component.addKeyListener(this);
        component.addMouseListener(this);
    }

    public void uninstallListeners(Component component) {
        component.removeKeyListener(keyHandler);
        component.removeMouseListener(keyHandler);
        component.removeKeyListener(this);
        component.removeMouseListener(this);
    }
    
    public Component getFocusOwner() {
		return focusOwner;
	}

    /**
     * A ContainerPanel whose delegate is also a ContainerPanel is replaced by that delegate, one
     * level only. When a panel is set, ContainerPanels become the panel's focus request, and every
     * component is committed through changeFocus with doIt true.
     */
    public void focusComponent(Component component, InputEvent event) {
        if (component != null && component instanceof ContainerPanel) {
            // Prefer the panel's delegate when it is itself a panel
            Component delegate = ((ContainerPanel) component).getDelegate();
            if (delegate instanceof ContainerPanel) 
                component = (ContainerPanel)delegate;            
        }
        if (panel != null) {
            if (component instanceof ContainerPanel) {
                panel.requestFocusOn((ContainerPanel) component);
            }
            changeFocus(component, true, event);
        }
    }

    /**
     * Acts only when removed is the current focusOwner. If client.DX() is true, focus goes to
     * removed's focused child, or, when it has none, removed is released and focusOwner cleared;
     * otherwise focus moves to whatever findPrevFocusable finds from removed, if anything.
     */
    public void restoreFocus(ContainerPanel removed) {
        if (getFocusOwner() == removed) {
            if (client.DX()) {
                Component focusedChild = removed.getFocusedChild();
                if (focusedChild == null) {
                    removed.releaseFocus(false, null, null);
                    focusOwner = null;
                } else {
                    focusedChild.requestFocus();             
                }
            } else {
                Component fc = findPrevFocusable(removed);
                if (fc != null) fc.requestFocus();
            }
        }
    }

    public void keyTyped(KeyEvent e) {
    }


    public void keyReleased(KeyEvent e) {
    }

    public void activateComponent(Component component, InputEvent event) {
        if (component == null) return;
        if (component instanceof ContainerPanel) {
            ((ContainerPanel)component).handleActivation(event);
        } else {
            component.requestFocus();
            focusComponent(component, event);
        }
    }

    public void keyPressed(KeyEvent e) {
        // A traversal target from findKeyTarget consumes the event and is activated, which also
        // keeps an Enter key registered as a binding from reaching the Enter handling below.
        if (e.isConsumed()) return;
        int keyCode = e.getKeyCode();
        Component focus = findKeyTarget(e);
        if (focus != null) {
            e.consume();
            activateComponent(focus, e);
        }
        // Enter on an ActionMenuItem that accepts it is consumed and clicked; otherwise the
        // ActionMenuItem tied to the source, if enabled, is clicked and the event is left
        // unconsumed.
        if (keyCode == KeyEvent.VK_ENTER && !e.isConsumed()) {
            Component component = (Component) e.getSource();

            if (component instanceof ActionMenuItem &&
                ((ActionMenuItem) component).acceptsEnter()) {

                e.consume();
                ((ActionMenuItem) component).emulateClick();
            } else {
                ActionMenuItem button = ActionMenuItem.forComponent(component);
                if (button != null && button.isEnabled()) {
                    button.emulateClick();
                }
            }
        }
    }

    /**
     * Handles a press for both listeners in a fixed order: keyHandler first, then this object's
     * own click focusing.
     */
    public void onPress(MouseEvent e) {
        keyHandler.mousePressed(e);
        mousePressed(e);
    }



    public void mousePressed(MouseEvent e) {
        if (e.isConsumed()) return;
        Component component = (Component) e.getSource();
        handleClickFocus(component, e);
    }

    /**
     * Runs searchForward, which scans each container's sorted children from last to first. Any
     * Component passes the class filter; the Class object is looked up once and cached in
     * componentClass.
     */
    public Component findNextFocusable(Component component) {
        return searchForward(component, componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass, true, false);
    }

    /**
     * Runs searchBackward, which scans sorted children from first to last, so plain Tab, routed
     * here by findKeyTarget, reaches the component after the source in tab order.
     */
    public Component findPrevFocusable(Component ref) {
        return searchBackward(ref, componentClass == null ? (componentClass = classForName("java.awt.Component")) : componentClass, true, false);
    }

    private boolean matchesPrimary(KeyEvent ke) {
        for (int i = 0; i < primaryHandlers.size(); i++) {
            KeyBinding binding = (KeyBinding) primaryHandlers.elementAt(i);
            if (binding.matches(ke)) return true;
        }
        return false;
    }

    private boolean matchesSecondary(KeyEvent ke) {
        for (int i = 0; i < secondaryHandlers.size(); i++) {
            KeyBinding binding = (KeyBinding) secondaryHandlers.elementAt(i);
            if (binding.matches(ke)) return true;
        }
        return false;
    }
    
    /**
     * Returns null for keys that are not traversal keys, leaving keyPressed to its Enter handling.
     * FocusProxy sources are replaced by their next or previous focus target, and proxy results by
     * their actual focus, so the search runs on real components.
     */
    Component findKeyTarget(KeyEvent event) {
    	Component component = (Component) event.getSource(), result = null;

    	if (event.getKeyCode() == KeyEvent.VK_TAB) {
    		// Ctrl+Tab searches for ab instances and yields null inside an isolated ab or while
    		// the session's SU().KW() is non-null. With Shift it uses findNextSection, without it
    		// findPrevSection, starting from the enclosing ab when there is one and falling back
    		// to an ordinary focus search from that ab's parent when no ab is found.
    		if ((event.getModifiers() & Event.CTRL_MASK) > 0) {
                // section handling
    			ab section = ab.scopeOf(component);
    			if (section != null && section.isIsolated()) return null;
    			if (((ClientSessionImpl)panel.getClientSession()).SU().KW() != null) return null;
    			if ((event.getModifiers() & Event.SHIFT_MASK) > 0) {
    				if (section == null) {
    					result = findNextSection(component);
    				} else {
    					result = findNextSection(section);
    					if (result == null) 
    						result = findNextFocusable(section.getParent());
    				}
    			} else {
    				if (section == null) {
    					result = findPrevSection(component);
    				} else {
    					result = findPrevSection(section);
    					if (result == null)
    						result = findPrevFocusable(section.getParent());
    				}
    			} 
    		} else if ((event.getModifiers() & Event.SHIFT_MASK) > 0) {
    			// Shift+Tab searches with findNextFocusable, the opposite direction from plain Tab
    			// below.
    			if (component instanceof FocusProxy) {
    				component = ((FocusProxy) component).getNextFocusTarget();
    			}
    			result = findNextFocusable(component);
    			if (result instanceof FocusProxy) {
    				result = ((FocusProxy) result).getActualFocus();
    			}
    		} else {
    			if (component instanceof FocusProxy) {
    				component = ((FocusProxy) component).getPrevFocusTarget();
    			}
    			result = findPrevFocusable(component);
    			if (result instanceof FocusProxy) {
    				result = ((FocusProxy) result).getActualFocus();
    			}
    		}
    	} else if (matchesPrimary(event)) {
    		// A primary binding behaves like plain Tab and a secondary one like Shift+Tab,
    		// including the FocusProxy unwrapping.
    		if (component instanceof FocusProxy) {
    			component = ((FocusProxy) component).getPrevFocusTarget();
    		}
    		result = findPrevFocusable(component);
    		if (result instanceof FocusProxy) {
    			result = ((FocusProxy) result).getActualFocus();
    		}
    	} else if (matchesSecondary(event)) {
    		if (component instanceof FocusProxy) {
    			component = ((FocusProxy) component).getNextFocusTarget();
    		}
    		result = findNextFocusable(component);
    		if (result instanceof FocusProxy) {
    			result = ((FocusProxy) result).getActualFocus();
    		}
    	}
    	return result;
    }

    /**
     * Used only by findFocusable for clicks; keyboard traversal decides with isFocusStop instead.
     */
    private static boolean isTraversable(Component component) {
        if (component.isFocusTraversable() && component.isEnabled()) return true;
        return false;
    }

    /**
     * ContainerPanel and LayerManager decide for themselves; any other component counts only when
     * isCustomFocusable allows it, which it never does in this class.
     */
    private boolean isFocusStop(Component c) {
        if (c instanceof ContainerPanel) return ((ContainerPanel) c).isFocusAccepting();
        if (c instanceof LayerManager) return ((LayerManager) c).isFocusAccepting();
        if (isCustomFocusable(c)) {
            return c.isFocusTraversable();
        } else {
            return false;
        }
    }

    /**
     * Scans the sorted children in ascending order, starting after srcIn, or from the first child
     * when srcIn is null; if srcIn is not among them, nothing is found. ab and MessageDialog
     * children are skipped unless allowBlocking, detached popups always. Each candidate is tested
     * before its own children are searched, so a matching container wins over its descendants.
     */
    private Component findNextIn(Container container, Component srcIn, Class classIn, boolean allowBlocking) {
        if (container.getComponentCount() == 0) return null;
        boolean found = false;
        if (srcIn == null) found = true;
        Vector components = getSortedChildren(container);
        for (int i = 0; i < components.size(); i++) {
            Component c = (Component) components.elementAt(i);
            if (c == srcIn) {
                found = true;
            } else if (found && ((!(c instanceof ab) && !(c instanceof MessageDialog)) || allowBlocking)) {
                if (c instanceof PopupWindow && ((PopupWindow) c).isDetached()) continue;
                if (isFocusStop(c) && classIn.isInstance(c)) {
                    return c;
                }
                if (c instanceof Container) {
                    Component target = findNextIn((Container) c, null, classIn, allowBlocking);
                    if (target != null) return target;
                }
            }
        }
        return null;
    }

    /**
     * Mirror of findNextIn in descending order, except that a container's descendants are tried
     * before the container itself, and only Container children can be returned, since last is
     * assigned only from them.
     */
    private Component findPrevIn(Container container, Component srcIn, Class classIn, boolean allowBlocking) {
        if (container.getComponentCount() == 0) return null;
        boolean found = false;
        Component last = null;
        if (srcIn == null) found = true;
        Vector components = getSortedChildren(container);
        for (int i = components.size() - 1; i >= 0; i--) {
            Component c = (Component) components.elementAt(i);
            if (c == srcIn) {
                found = true;
            } else if (found) {
                if (c instanceof Container) {
                    if (((c instanceof ab || c instanceof MessageDialog) && !allowBlocking) ||
                        (c instanceof PopupWindow && ((PopupWindow) c).isDetached())) {
                        continue;
                    }
                    Component target = findPrevIn((Container) c, null, classIn, allowBlocking);
                    if (target != null) return target;
                    last = c;
                }
                if (last != null && isFocusStop(last) && classIn.isInstance(last)) {
                    return last;
                }
            }
        }
        return null;
    }

    public ab findPrevSection(Component focusScope) {
        return (ab) searchBackward(focusScope, abClass == null ? (abClass = ab.class) : abClass, true, true);
    }

    /**
     * Searches aComponentWithin's own subtree first, then whatever follows it in each ancestor.
     */
    private Component searchBackward(Component aComponentWithin, Class classIn, boolean searchChildren, boolean allowBlocking) {
        // Search the component's own children first
        Component target = null;
        if (aComponentWithin instanceof Container) {
            target = findNextIn((Container) aComponentWithin, null, classIn, allowBlocking);
        }
        if (target != null) return target;
        return searchAncestors(aComponentWithin, classIn, searchChildren, allowBlocking);
    }

    /**
     * Example: C is the second of three children of P inside root R. The search tries P's third
     * child, then R's children after P; if both fail and searchChildren is set, R is searched
     * again from its first child.
     */
    private Component searchAncestors(Component from, Class classIn, boolean searchChildren, boolean allowBlocking) {
        // Walk up the ancestors, searching each one after the component we came from
        Component target = null;
        Component start = from;
        Container container = ContainerPanel.containerOf(from);
        while (container != null) {
            // The climb stops without searching at a blocking ContainerPanel, at a detached popup,
            // at an ab or MessageDialog without allowBlocking, or at a Dialog of one class matched
            // by its name.
            if (start instanceof ContainerPanel && ((ContainerPanel) start).isBlocking()) {
                break;
            } else if ((start instanceof ab || start instanceof MessageDialog) && !allowBlocking) {
                break;
            } else if (start instanceof PopupWindow && ((PopupWindow) start).isDetached()) {
                break;
            } else if (start instanceof Dialog && start.getClass().getName().equals("com.obnonor.client.component.NResponseDialog")) {
                break;
            }
            target = findNextIn(container, start, classIn, allowBlocking);
            if (target != null) break;
            start = container;
            container = ContainerPanel.containerOf(container);
        }
        // With searchChildren, an empty result wraps around: the container where the climb ended
        // is searched from its first child, which can find a component before the start. The cast
        // requires start to be a Container at this point.
        if (searchChildren && target == null) {
            // Now search the children of where the walk stopped
            target = findNextIn((Container) start, null, classIn, allowBlocking);
        }
        return target;
    }

    public ab findNextSection(Component focusScope) {
        return (ab) searchForward(focusScope, abClass == null ? (abClass = ab.class) : abClass, true, true);
    }

    /**
     * Counterpart of searchAncestors in descending order: at each level the ancestor's children
     * before the one it came from are tried, and then the ancestor itself may be returned. Unlike
     * searchBackward, the start component's own children are not searched first.
     */
    private Component searchForward(Component aComponentWithin, Class classIn, boolean searchChildren, boolean allowBlocking) {
        // Walk up the ancestors, searching each one before the component we came from
        Component target = null;
        Component start = aComponentWithin;
        Container container = ContainerPanel.containerOf(aComponentWithin);
        while (container != null) {
            if (start instanceof ContainerPanel && ((ContainerPanel) start).isBlocking()) {
                break;
            } else if ((start instanceof ab || start instanceof MessageDialog) && !allowBlocking) {
                break;
            } else if (start instanceof PopupWindow && ((PopupWindow) start).isDetached()) {
                break;
            } else if (start instanceof Dialog && start.getClass().getName().equals("com.obnonor.client.component.NResponseDialog")) {
                break;
            }
            target = findPrevIn(container, start, classIn, allowBlocking);
            if (target != null) return target;
            start = container;
            container = ContainerPanel.containerOf(container);
            // Tests the ancestor just reached: an ab or MessageDialog (without allowBlocking) or a
            // detached popup ends the climb, and a matching focus stop may be returned as the
            // target.
            if ((start instanceof ab || start instanceof MessageDialog) && !allowBlocking) {
                break;
            } else if (start instanceof PopupWindow && ((PopupWindow) start).isDetached()) {
                break;
            } else if (isFocusStop(start) && classIn.isInstance(start)) {
                // Don't return the panel whose delegate we started from
                final boolean differentContainer = (start instanceof ContainerPanel && ((ContainerPanel)start).getDelegate() != aComponentWithin);
                if (differentContainer) 
                    return start;
            }
        }
        if (searchChildren && target == null) {
            // Now search the children of where the walk stopped
            target = findPrevIn((Container) start, null, classIn, allowBlocking);
        }
        return target;
    }

    /**
     * Sort key for getSortedChildren: a ContainerPanel's tab order, and -1 for every other
     * component.
     */
    protected int getTabIndex(Component component) {
        if (component instanceof ContainerPanel) {
            return ((ContainerPanel) component).getTabOrder();
        } else {
            return -1;
        }
    }

    /**
     * Hook for subclasses; returning false here leaves ContainerPanel and LayerManager as the only
     * focus stops.
     */
    protected boolean isCustomFocusable(Component c) {
        return false;
    }

    /**
     * Builds the traversal order of a container's children; an ab whose traversal mode is 1
     * contributes none, so its contents are never entered.
     */
    private Vector getSortedChildren(Container container) {
        Vector vector = new Vector();
        if (container instanceof ab && ((ab) container).getTraversalMode() == 1) {
            return vector;
        }
        int count = container.getComponentCount();
        for (int i = 0; i < count; i++) {
            Component component = container.getComponent(i);
            // Only showing children count, and only a zero-by-zero size excludes one: a child 0
            // wide but taller than 0 is kept.
            if (component.isShowing() && (component.getSize() == null || component.getSize().width != 0 || component.getSize().height != 0)) {
                int tabIndex = getTabIndex(component);
                // A tab order of -99 removes the child from traversal.
                if (tabIndex == -99) {
                    continue;
                }
                // Stable insertion: a child goes before the first entry with a greater tab index,
                // so equal indices keep container order. Example: indices 2, -1, 2, 0 yield -1, 0,
                // 2, 2 with the two 2s in their original order; non-panels at -1 come before
                // panels with a tab order of 0 or more.
                int size = vector.size();              
				int j = 0;
                for ( ; j < size; j++) {
                    if (tabIndex < getTabIndex((Component) vector.elementAt(j))) {
                        vector.insertElementAt(component, j);
                        break;
                    }
                }
                if (j == size) {
                    vector.addElement(component);
                }
            }
        }
        return vector;
    }

    /**
     * Target of the most recent changeFocus call, dry runs included; re-entrant calls overwrite
     * it, and changeFocus checks this to abandon superseded work.
     */
    private Component currentFocus;

    public Component getCurrentFocus() {
        return currentFocus;
    }

    /**
     * Dry run: true when some ContainerPanel being left refuses the change through
     * confirmFocusChange. It still overwrites currentFocus.
     */
    public boolean focusFailed(Component component, InputEvent event) {
        return !changeFocus(component, false, event);
    }

    /**
     * With doIt false, it only asks the containers being left whether they accept, and returns
     * false on a refusal. With doIt true, it sends FOCUS_LOST to the old owner, releases each
     * container being left, commits focusOwner, sends FOCUS_GAINED and notifies containers upward
     * from the new focus.
     */
    boolean changeFocus(Component newFocus, boolean doIt, InputEvent event) {
        Component oldFocus = focusOwner;
        currentFocus = newFocus;
        // Send a lost notification if necessary
        if (oldFocus != null && oldFocus != currentFocus && doIt && oldFocus instanceof ContainerPanel) {
            ((ContainerPanel)oldFocus).dispatchFocusEvent(new FocusChangeEvent(oldFocus, FocusEvent.FOCUS_LOST, currentFocus, event) );
        }

        // A FOCUS_LOST handler may start another changeFocus and replace currentFocus; this call
        // then stops and returns true, leaving the newer change in charge. The same check follows
        // the notifications below.
        if (currentFocus != newFocus) {
        	return true;
        }

        // Climbs from the old focus through getFocusParent until it reaches a container holding
        // the new focus; when the new focus is a detached popup, no common container stops the
        // climb.
        Container parent = oldFocus instanceof Container ? (Container) oldFocus : null;
        while (parent != null) {
            // Stop at the first container that also holds the new focus
            if (currentFocus != null && (FocusManager.this.containsComponent(parent, currentFocus) &&
                                        !isModalBlocked(currentFocus))) {
                break;
            }
            // focusOwner stays null while containers are released and is set only after the climb
            // completes.
            if (doIt) {
                focusOwner = null;
                FocusManager.this.notifyFocus(parent, false, currentFocus, event);
                if (currentFocus != newFocus) {
                	return true;
                }
            } else {
                if (parent instanceof ContainerPanel) {
                    if (!((ContainerPanel)parent).confirmFocusChange(new FocusChangeEvent(parent, FocusEvent.FOCUS_LOST, currentFocus, event))) {                                          
                        // When PlatformInfo.isJvm11MS() is true, a vetoed change sends
                        // activeFocusGained(null) to the old EditHost focus before returning.
                        if (PlatformInfo.isJvm11MS() && oldFocus instanceof EditHost) {
                            ((EditHost) oldFocus).activeFocusGained(null);
                        }
                        return false;
                    }
                }
            }
            parent = FocusManager.this.getFocusParent(parent);
        }

        if (doIt) {
            focusOwner = newFocus;
            // All lost notifications have been processed so now send a gained notification if necessary
            if (currentFocus instanceof ContainerPanel) {
                ((ContainerPanel)currentFocus).dispatchFocusEvent(new FocusChangeEvent(currentFocus, FocusEvent.FOCUS_GAINED, oldFocus, event));
            }
            // Calls releaseFocus(true, oldFocus) on the new focus and then its ancestors in turn;
            // isFocusRoot returns false in this class, so the climb runs until getFocusParent
            // gives null.
            Container parent1 = currentFocus instanceof Container ? (Container) currentFocus : null;
            while (parent1 != null) {
                if (FocusManager.this.isFocusRoot(parent1)) {
                	break;
                }
                if (currentFocus != newFocus) {
                	return true;
                }              
                FocusManager.this.notifyFocus(parent1, true, oldFocus, event);
                parent1 = FocusManager.this.getFocusParent(parent1);
            }
        }
        return true;
    }

    boolean containsComponent(Container c, Component component) {
        boolean contains = false;
        if (c instanceof ContainerPanel) {
            contains = ((ContainerPanel) c).containsChild(component);
        }
        return contains;
    }

    /**
     * Calls ensureFocusRoot on ContainerPanels for its effect, but returns false for every
     * container.
     */
    boolean isFocusRoot(Container component) {
        boolean isFocusRoot = false;
        if (component instanceof ContainerPanel) {
            ((ContainerPanel) component).ensureFocusRoot();
        }
        return isFocusRoot;
    }

    void notifyFocus(Container container, boolean doIt, Component newFocus, InputEvent event) {
        if (container instanceof ContainerPanel) {
            ((ContainerPanel) container).releaseFocus(doIt, newFocus, event);
        }
    }

    /**
     * Only ContainerPanels have a focus parent here, so the climbs in changeFocus stop at the
     * first other container.
     */
    Container getFocusParent(Container container) {
        Container parent = null;
        if (container instanceof ContainerPanel) {
            parent = ((ContainerPanel) container).getParentContainer();
        }
        return parent;
    }

    boolean isModalBlocked(Component newFocus) {
        if (newFocus instanceof PopupWindow) {
            return ((PopupWindow) newFocus).isDetached();
        }
        return false;
    }

    /**
     * Climbs AWT parents to the first focus-traversable, enabled component; reaching a
     * MessageDialog, or the top with none found, gives null.
     */
    Component findFocusable(Component component) {
        if (component instanceof MessageDialog) return null;
        if (isTraversable(component)) {
            return component;
        } else {
            Container parent = component.getParent();
            if (parent == null) {
                return null;
            } else {
                return findFocusable(parent);
            }
        }
    }

    /**
     * A focusable ContainerPanel handles its own activation; other components request AWT focus
     * and then go through focusComponent.
     */
    private void handleClickFocus(Component component, InputEvent event) {
        Component focusable = findFocusable(component);
        if (focusable != null) {
            if (focusable instanceof ContainerPanel) {
                ((ContainerPanel) focusable).handleActivation(event);
            } else {
                focusable.requestFocus();
                focusComponent(focusable, event);
            }
            // When the click resolves to the owning panel itself, its requested focus target is
            // cleared and the panel is committed as focus owner.
            if (focusable == panel) {
                panel.requestFocusOn(null);
                changeFocus(panel, true, event);
            }
        }
    }

    /**
     * Class objects cached on first use by the traversal methods.
     */
    static Class componentClass;
    static Class abClass;
    /**
     * Turns a missing class into NoClassDefFoundError so callers handle no checked exception.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        }
        catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
