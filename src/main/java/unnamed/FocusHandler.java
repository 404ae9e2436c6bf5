/*
 * Turns key and mouse presses on registered components into focus changes for a ClientPanel. Tab
 * and Shift+Tab walk the tree in tab-index order to the next or previous acceptable component.
 * Ctrl+Tab jumps between dialog scopes, Enter clicks the default button, and a mouse press focuses
 * the nearest focusable ancestor of what was clicked. Every committed change goes through
 * changeFocus, which deactivates the old owner's TextEditor ancestors, records focusOwner and
 * activates the new chain. shouldYield runs the same walk without committing.
 */
package unnamed;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.applet.ClientPanel;
import com.obnonor.util.PlatformInfo;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 *	Focus policy for Java 1.1.
 */

public class FocusHandler extends MouseAdapter implements KeyListener {

	/**
	 * The committed focus owner, which only changeFocus with commit true changes.
	 */
	private Component focusOwner;
	/**
	 * The target of the changeFocus call in progress. A listener fired during that call may start
	 * another change and overwrite this field. The outer call sees that lastFocused no longer
	 * equals its own target and returns early.
	 */
	private Component lastFocused;
	private ClientPanel panel;
	private FocusInputListener keyMouseListener;

	public static FocusHandler create(ClientPanel panel) {
		// Java 1.2 or later gets a ComponentKeyListener; older runtimes get this class.
		return PlatformInfo.isJvm12Plus() ? new ComponentKeyListener(panel) : new FocusHandler(panel);
	}
	
	protected FocusHandler(ClientPanel panel) {
		// panel may stay null, and requestFocusAndNotify then records nothing.
		if (panel != null)
			this.panel = panel;
		keyMouseListener = new FocusInputListener(this);
	}

	/**
	 * Two listeners are added for each event type, and removeListeners undoes all four.
	 */
	public void addListeners(Component comp) {
		comp.addKeyListener(keyMouseListener);
		comp.addMouseListener(keyMouseListener);
		comp.addKeyListener(this);
		comp.addMouseListener(this);
	}

	public void removeListeners(Component comp) {
		comp.removeKeyListener(keyMouseListener);
		comp.removeMouseListener(keyMouseListener);
		comp.removeKeyListener(this);
		comp.removeMouseListener(this);
	}

	public Component getFocusOwner() {
		return focusOwner;
	}

	public void requestFocusAndNotify(Component comp, InputEvent e) {
		// A TextEditor is swapped for its focus target only when that target is itself a
		// TextEditor.
		if (comp != null && comp instanceof TextEditor) {
			Component tmp = ((TextEditor) comp).getFocusTarget();
			if (tmp instanceof TextEditor) {
				comp = (TextEditor) tmp;
			}
		}
		if (panel != null) {
			if (comp instanceof TextEditor) {
				panel.requestFocusOn((TextEditor) comp);
			}
			changeFocus(comp, true, e);
		}
	}

	public void refocus(TextEditor comp) {
		// Acts only when comp holds the committed focus. Focus then goes to the next focusable
		// component, and is left alone if there is none.
		if (getFocusOwner() == comp) {
			Component nextComp = findNextFocusable(comp);
			if (nextComp != null) {
				nextComp.requestFocus();
			}
		}
	}

	public void keyTyped(KeyEvent e) {
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyPressed(KeyEvent e) {
		// Check for focus traversal
		if (e.isConsumed()) {
			return;
		}
		int keyCode = e.getKeyCode();

		if (keyCode == KeyEvent.VK_TAB) {
			// Tab is consumed whether or not a target is found.
			e.consume();
			Component comp = getTraversalTarget(e);
			if (comp != null) {
				// A TextEditor makes its own request with the event. Other components get an AWT
				// focus request followed by this handler's bookkeeping.
				if (comp instanceof TextEditor) {
					((TextEditor) comp).requestFocusWithEvent(e);
				} else {
					comp.requestFocus();
					requestFocusAndNotify(comp, e);
				}
			}
		}
		
		// Default button handling
		if (keyCode == KeyEvent.VK_ENTER) {
			// Enter is checked separately from Tab, and only an enabled default button found from
			// the event source is clicked.
			PushButton comp = PushButton.findDefaultButton((Component) e.getSource());
			if (comp != null && comp.isEnabled()) {
				comp.performClick();
			}
		}
	}

	public void mousePressed(MouseEvent e) {
		if (e.isConsumed()) {
			return;
		}
		focusOnClick((Component) e.getSource(), e);
	}

	public Component findPreviousFocusable(Component comp) {
		// Any class matches and wrap-around is on. Because inner is false, dialogs and
		// MessageDialogs are barriers.
		return searchAncestorsBackward(comp, Component.class, true, false);
	}

	public Component findNextFocusable(Component comp) {
		// Searches inside comp first, then the later siblings on each enclosing level, then wraps
		// to the start of the outermost scope reached.
		return searchDown(comp, Component.class, true, false);
	}

	private Component getTraversalTarget(KeyEvent e) {
		Component comp;

		if (e.getKeyCode() != KeyEvent.VK_TAB) {
			return null;
		}
		Component root = (Component) e.getSource();
		if ((e.getModifiers() & InputEvent.CTRL_MASK) > 0) { // Ctrl+Tab: move between dialog scopes

			// Apply rules for scoping
			AbstractDialog dlg = AbstractDialog.findEnclosingDialog(root);

			// Returning null means no component is focused for this Ctrl+Tab.
			if (dlg != null && dlg.allowsMouseFocus()) {
				return null;
			}

			if (((ClientSessionImpl) panel.getClientSession()).getUiManager().getStyleEngine() != null) {
				return null;
			}

			if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
					// Reverse
				if (dlg == null) {
					comp = findEnclosingScopeUp(root, true);
				} else {
					comp = findEnclosingScopeUp(dlg, true);
					if (comp == null) {
						comp = findPreviousFocusable(dlg.getParent());
					}
				}
			} else { // Forward
				if (dlg == null) {
					comp = findEnclosingScope(root, true);
				} else {
					comp = findEnclosingScope(dlg, true);
					// When no dialog follows dlg, the search falls back to the next focusable
					// component searched from dlg's parent.
					if (comp == null) {
						comp = findNextFocusable(dlg.getParent());
					}
				}
			}
		} else { // Ordinary order
			if ((e.getModifiers() & InputEvent.SHIFT_MASK) > 0) {
				comp = findPreviousFocusable(root);
			} else {
				comp = findNextFocusable(root);
			}
		}
		return comp;
	}

	/**
	 * Used for mouse clicks, while isAcceptable decides keyboard traversal.
	 */
	private static boolean isFocusable(Component comp) {
		return comp.isFocusTraversable() && comp.isEnabled();
	}

	private boolean isAcceptable(Component comp) {
		if (comp instanceof TextEditor) {
			return ((TextEditor) comp).canTraverseFocus();
		} else {
			// Here isFocusCapable returns false, so only TextEditors that allow traversal are
			// accepted unless a subclass overrides it.
			if (isFocusCapable(comp)) {
				return comp.isFocusTraversable();
			} else {
				return false;
			}
		}
	}

	/**
	 * Walks the sorted children that come after focused, or all of them when focused is null. Each
	 * component is tried before its descendants, and focused's own subtree is not entered.
	 */
	private Component searchForward(Container parent,
									Component focused,
									Class cls,
									boolean ignoreStyle) { // Look inside the parent tree
		if (parent.getComponentCount() == 0) {
			return null;
		}
		boolean passed_focused = false;
		if (focused == null) {
			passed_focused = true;
		}
		Vector sortedChildren = sortedChildren(parent);

		for (int i = 0; i < sortedChildren.size(); i++) {
			Component comp = (Component) sortedChildren.elementAt(i);
			if (comp == focused) {
				passed_focused = true;
			} else {
				if (passed_focused) {
					// Dialogs and MessageDialogs are skipped along with their subtrees unless
					// ignoreStyle is true. Read-only ElementEditors are always skipped.
					if (!(((comp instanceof AbstractDialog || comp instanceof MessageDialog) && !ignoreStyle) || (comp instanceof ElementEditor && ((ElementEditor) comp).isReadOnly()))) {
						if (isAcceptable(comp)) {
							if (cls.isInstance(comp)) {
								return comp;
							}
						}
						if (comp instanceof Container) {
							Component cmp = searchForward((Container) comp, null, cls, ignoreStyle);
							if (cmp != null) {
								return cmp;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private Component searchBackward(Container parent,
							 Component focused,
							 Class cls,
							 boolean ignoreStyle) {
		// Look inside the parent tree
		if (parent.getComponentCount() == 0) {
			return null;
		}

		// foundDown is set only for containers, so only a Container can be returned at this level.
		Component foundDown = null;
		boolean passed_focused = false;
		if (focused == null) {
			passed_focused = true;
		}
		Vector sortedChildren = sortedChildren(parent);

		// The reverse walk searches each container's subtree before the container itself, the
		// mirror of searchForward's order.
		for (int i = sortedChildren.size() - 1; i >= 0; i--) {
			Component comp = (Component) sortedChildren.elementAt(i);
			if (comp == focused) {
				passed_focused = true;
			} else {
				if (passed_focused) {
					if (comp instanceof Container) {
						if (((comp instanceof AbstractDialog || comp instanceof MessageDialog) && !ignoreStyle) || (comp instanceof ElementEditor && ((ElementEditor) comp).isReadOnly())) {
							continue;
						}
						Component cmp = searchBackward((Container) comp, null, cls, ignoreStyle);
						if (cmp != null) {
							return cmp;
						}
						foundDown = comp;
					}
					if (foundDown != null) {
						if (isAcceptable(foundDown)) {
							if (cls.isInstance(foundDown)) {
								return foundDown;
							}
						}
					}
				}
			}
		}
		return null;
	}

	private AbstractDialog findEnclosingScope(Component comp, boolean ignoreStyle) {
		return (AbstractDialog) searchDown(comp, AbstractDialog.class, ignoreStyle, true);
	}

	/**
	 * inner is passed as searchForward's ignoreStyle, so findEnclosingScope, which passes true,
	 * enters nested dialogs and can match them.
	 */
	private Component searchDown(Component from, Class cls, boolean ignoreStyle, boolean inner) {
		// Starting at <from>, find the next component of class <cls>
		Component foundDown = null;
		// Step #1 : look for it inside <from>.
		if (from instanceof Container) {
			foundDown = searchForward((Container) from, null, cls, inner);
		}
		if (foundDown != null) {
			return foundDown;
		}

		return searchUpForward(from, cls, ignoreStyle, inner);
	}

	private Component searchUpForward(Component from, Class cls, boolean ignoreStyle, boolean inner) {
		// Step #2 : go up the tree, searching the siblings after <from>
		// on each level, until a scope barrier is reached.
		Component foundDown = null;
		Container cnt = TextEditor.getContainerOf(from);

		// The climb stops at a TextEditor that allows mouse focus, at a dialog or MessageDialog
		// unless inner is true, or at a read-only ElementEditor.
		while (cnt != null && !(from instanceof TextEditor && ((TextEditor) from).allowsMouseFocus()) && !((from instanceof AbstractDialog || from instanceof MessageDialog) && !inner) && !(from instanceof ElementEditor && ((ElementEditor) from).isReadOnly())) {
			foundDown = searchForward(cnt, from, cls, inner);
			if (foundDown != null) {
				return foundDown;
			}
			from = cnt;
			cnt = TextEditor.getContainerOf(cnt);
		}
		// Wrap-around. On Tab from the last field of a dialog, no later sibling exists and the
		// climb stops at the dialog, so this returns the dialog's first acceptable field. from
		// must be a Container here.
		if (ignoreStyle) {
			foundDown = searchForward((Container) from, null, cls, inner);
		}
		return foundDown;
	}

	private AbstractDialog findEnclosingScopeUp(Component comp, boolean ignoreStyle) {
		return (AbstractDialog) searchAncestorsBackward(comp, AbstractDialog.class, ignoreStyle, true);
	}

	private Component searchAncestorsBackward(Component from, Class cls, boolean ignoreStyle, boolean inner) {
		// Starting at <from>, find the previous component of class <cls>
		Component foundDown = null;
		// Go up the tree, searching the siblings before <from> and the
		// ancestors themselves, until a scope barrier is reached.
		Container cnt = TextEditor.getContainerOf(from);

		while (cnt != null) {
			if (!(from instanceof TextEditor && ((TextEditor) from).allowsMouseFocus()) && !((from instanceof AbstractDialog || from instanceof MessageDialog) && !inner) && !(from instanceof ElementEditor && ((ElementEditor) from).isReadOnly())) {
				foundDown = searchBackward(cnt, from, cls, inner);
				if (foundDown != null) {
					return foundDown;
				}
				from = cnt;
				cnt = TextEditor.getContainerOf(cnt);
				// Each ancestor passed on the way up is itself a candidate, so Shift+Tab can land
				// on an enclosing container. A barrier ancestor ends the climb without being
				// tried.
				if (((from instanceof AbstractDialog || from instanceof MessageDialog) && !inner) || (from instanceof ElementEditor && ((ElementEditor) from).isReadOnly())) {
					break;
				} else {
					if (isAcceptable(from)) {
						if (cls.isInstance(from)) {
							return from;
						}
					}
				}
			} else {
				break;
			}
		}
		// Wraps to the end of the outermost level reached, mirroring searchUpForward.
		if (ignoreStyle) {
			foundDown = searchBackward((Container) from, null, cls, inner);
		}
		return foundDown;
	}

	protected int getFocusIndex(Component comp) {
		if (comp instanceof TextEditor) {
			return ((TextEditor) comp).getTabIndex();
		}
		// Every non-TextEditor sorts as tab index -1.
		return -1;
	}

	protected boolean isFocusCapable(Component comp) {
		return false;
	}

	private Vector sortedChildren(Container parent) {
		Vector vec = new Vector();

		// An AbstractDialog in layout mode 1 yields no children, so traversal never enters it.
		if (parent instanceof AbstractDialog &&
				((AbstractDialog) parent).getLayoutMode() == 1)
			return vec;

		int count = parent.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component comp = parent.getComponent(i);
			// Only showing children are kept, and a focus index of -99 drops a child from
			// traversal.
			if (comp.isShowing()) {
				int newIndex = getFocusIndex(comp);
				if (newIndex != -99) {
					int k = 0;
					int vecSize = vec.size();
					// A stable insertion sort places each child before the first with a strictly
					// larger index. Indexes 2, -1, 2, 0 become -1, 0, 2, 2, with the two 2s in
					// container order.
					for (; k < vecSize; k++) {
						int orgIndex = getFocusIndex((Component) vec.elementAt(k));
						if (newIndex < orgIndex) {
							vec.insertElementAt(comp, k);
							break;
						}
					}
					if (k == vecSize) {
						vec.addElement(comp);
					}
				}
			}
		}
		return vec;
	}

	public boolean shouldYield(Component newFocusOwner, InputEvent e) {
		// Dry run that commits nothing. It returns true when a listener vetoes the old owner
		// losing focus.
		return !changeFocus(newFocusOwner, false, e);
	}

	boolean changeFocus(Component newFocusOwner, boolean commit, InputEvent e) {
		// save focus owner
		Component oldFocusOwner = focusOwner;
		// release a "mouseFocusLost" event
		lastFocused = newFocusOwner;
		// 1005 and 1004 are AWT's FocusEvent.FOCUS_LOST and FOCUS_GAINED ids.
		if (oldFocusOwner != null && oldFocusOwner != lastFocused && commit &&
				oldFocusOwner instanceof TextEditor) {
			((TextEditor) oldFocusOwner).fireActiveFocusChange(new ActiveFocusEvent(oldFocusOwner, 1005, lastFocused, e));
			// ignore focus shift
			if (lastFocused != newFocusOwner)
				return true;
		}
		// a listener may veto the focus loss
		boolean evtThrown;
		Container cmpFocusedTmp = (Container) oldFocusOwner;
		while (cmpFocusedTmp != null && (cmpFocusedTmp instanceof TextEditor)) {
			// Climbs from the old owner through TextEditor owner containers and stops at the first
			// one that contains the new owner. A null new owner, or a read-only ElementEditor as
			// new owner, counts as leaving every ancestor.
			if (lastFocused == null || (!((TextEditor) cmpFocusedTmp).isAncestorOf2(lastFocused)) || isBarrier(lastFocused)) {
				if (commit) {
					((TextEditor) cmpFocusedTmp).setActive(false, lastFocused, e);
					// ignore focus shift
					if (lastFocused != newFocusOwner)
						return true;
				} else {
					// Without commit, each ancestor being left may veto, and a false result ends
					// the dry run with false.
					evtThrown = ((TextEditor) cmpFocusedTmp).fireBeforeActiveFocusLost(new ActiveFocusEvent(cmpFocusedTmp, 1005, lastFocused, e));

					if (!evtThrown) {
						// When isJvm11MS holds, the old TextWidget also gets
						// activeFocusGained(null) before the veto is returned.
						if (PlatformInfo.isJvm11MS() && oldFocusOwner instanceof TextWidget) {
							((TextWidget) oldFocusOwner).activeFocusGained(null);
						}
						return false;
					}
				}
			} else {
				// common ancestor of old and new focus owner reached
				break;
			}
			cmpFocusedTmp = ((TextEditor) cmpFocusedTmp).getOwnerContainer();
		}
		// A dry run that passes every ancestor changes only lastFocused.
		if (!commit) {
			return true;
		}
		// set the new focus owner
		focusOwner = newFocusOwner;
		// notify the components receiving the focus
		if (lastFocused instanceof TextEditor) {
			((TextEditor) lastFocused).fireActiveFocusChange(new ActiveFocusEvent(lastFocused, 1004, oldFocusOwner, e));
		}
		// Activation climbs from the new owner and stops at the first owner container that is
		// already active, so a move inside an active subtree activates only the new branch.
		cmpFocusedTmp = (Container) lastFocused;
		while (cmpFocusedTmp != null &&
				cmpFocusedTmp instanceof TextEditor &&
				!((TextEditor) cmpFocusedTmp).isActive()) {
			// ignore focus shift
			if (lastFocused != newFocusOwner)
				return true;
			((TextEditor) cmpFocusedTmp).setActive(true, oldFocusOwner, e);

			cmpFocusedTmp = ((TextEditor) cmpFocusedTmp).getOwnerContainer();
		}
		return true;
	}

	boolean isBarrier(Component lastFocused) {
		// A read-only ElementEditor is a barrier. Focus moving onto one deactivates the old
		// owner's ancestors even when they contain it.
		if (lastFocused instanceof ElementEditor) {
			return ((ElementEditor) lastFocused).isReadOnly();
		} else {
			return false;
		}
	}

	/**
	 * The recursion checks each ancestor in turn, so reaching a MessageDialog at any level yields
	 * null.
	 */
	private Component findFocusableAncestor(Component startComponent) {
		// message dialogs don't take focus
		if (startComponent instanceof MessageDialog)
			return null;

		// test if component is focus traversable and enabled
		if (isFocusable(startComponent)) {
			return startComponent;
		}

		// search for focusable ancestor
		Container parent = startComponent.getParent();
		if (parent != null) {
			return findFocusableAncestor(parent);
		}
		return null;
	}

	private void focusOnClick(Component startComponent, InputEvent e) {
		// find focusable ancestor
		Component c = findFocusableAncestor(startComponent);
		// route, transfer, notify
		if (c != null) {
			if (c instanceof TextEditor) {
				((TextEditor) c).requestFocusWithEvent(e);
			} else {
				c.requestFocus();
				requestFocusAndNotify(c, e);
			}

			// A click that resolves to the panel itself clears the panel's requested editor and
			// commits focus to the panel.
			if (c == panel) {
				panel.requestFocusOn(null);
				changeFocus(panel, true, e);
			}
		}
	}

	// accessors used by FocusInputListener
	static Component traversalTargetOf(FocusHandler handler, KeyEvent e) {
		return handler.getTraversalTarget(e);
	}

	static Component focusableAncestorOf(FocusHandler handler, Component comp) {
		return handler.findFocusableAncestor(comp);
	}
}
