package com.obnonor.client.component.accessible;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Hashtable;
import java.util.ResourceBundle;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleComponent;
import javax.accessibility.AccessibleContext;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleSelection;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;

import com.obnonor.client.component.ActiveListener;
import com.obnonor.client.component.FocusManager;
import com.obnonor.client.component.NBorder;
import com.obnonor.client.component.NFocusEvent;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.stylesheet.Style;

/**
 * Context that is also its own AccessibleComponent, and that turns container, component and
 * active-focus events of the panel into accessibility property changes.
 */
public class AccessibleNPanel extends AccessibleContext implements
		javax.accessibility.AccessibleComponent, ActiveListener,
		ComponentListener, FocusListener,
		ContainerListener {
	private static ResourceBundle resourceBundle;
	private NPanel panel;
	private Hashtable properties;
	public static synchronized ResourceBundle getResourceBundle() {
		// Loaded once and shared by every instance; the method is synchronized so concurrent first
		// calls load a single bundle. If the bundle is missing, getBundle throws
		// MissingResourceException and the next call tries again.
		if (resourceBundle == null) {
			resourceBundle = ResourceBundle.getBundle("com.obnonor.client.component.accessible.AccessibleResources"); //$NON-NLS-1$
		}
		return resourceBundle;
	}
	public AccessibleNPanel(NPanel p) {
		// The panel must be non-null, since the listener calls below dereference it. The
		// FocusListener side is not registered here, so focusGained and focusLost fire only if
		// another caller adds this object.
		panel = p;
		panel.addContainerListener(this);
		panel.addComponentListener(this); 
		panel.addActiveListener(this);
	}
	/**
	 * Get the accessible name of this object.
	 *
	 * @return A localized String containing the name of the object.  This is
	 *  not intended to be a unique name for the elements that the object
	 *  contains, rather its role on the screen.
	 * @see javax.accessibility.AccessibleContext#getAccessibleName
	 */
	public String getAccessibleName() {
		// A name set through setAccessibleName wins over the border caption; with neither, the
		// name is null.
		if (accessibleName != null) {
			return accessibleName;
		}
		return getTitledBorderText();
	}
	/**
	 * Returns the accessibale role for this component.
	 *
	 * @return the accessiblie role for this component.
	 * @see javax.accessibility.AccessibleRole
	 */
	public javax.accessibility.AccessibleRole getAccessibleRole() {
		return AccessibleRole.PANEL;
	}
	/**
	 * Returns the AccessibleComponent associated with this object iff that
	 *  object has a valid AccessibleComponent.  If this object not have a 
	 * valid
	 * AccessibleComponent, then this method returns null.
	 *
	 * @return the AccessibleComponent, or null
	 * @see javax.accessibility.AccessibleComponent
	 */
	public javax.accessibility.AccessibleComponent getAccessibleComponent() {
		return this;
	}
	/**
	 * Returns the state for this component.
	 *
	 * @return an <code>AccessibleStateSet</code> that contains a description 
	 * of
	 * 	the state of this component.
	 * @see javax.accessibility.AccessibleStateSet
	 */
	public AccessibleStateSet getAccessibleStateSet() {
		// Held for the whole assembly so the parent and sibling list do not change while the index
		// and selection are read.
		synchronized (panel.getTreeLock()) {
			AccessibleStateSet states = new AccessibleStateSet();
			if (this.isEnabled()) {
				states.add(AccessibleState.ENABLED);
			}
			if (this.isFocusTraversable()) {
				states.add(AccessibleState.FOCUSABLE);
			}
			if (this.isVisible()) {
				states.add(AccessibleState.VISIBLE);
			}
			if (this.isShowing()) {
				states.add(AccessibleState.SHOWING);
			}
			if (this.isFocusOwner()) {
				states.add(AccessibleState.FOCUSED);
			}
			// Selection is read through the panel's own getAccessibleContext, which may be a
			// different object from this one.
			AccessibleContext ac = panel.getAccessibleContext();
			if (ac != null) {
				Accessible ap = ac.getAccessibleParent();
				if (ap != null) {
					AccessibleContext pac = ap.getAccessibleContext();
					if (pac != null) {
						AccessibleSelection as = pac.getAccessibleSelection();
						if (as != null) {
							states.add(AccessibleState.SELECTABLE);
							int i = ac.getAccessibleIndexInParent();
							// An index of -1 leaves SELECTABLE set but skips the SELECTED check.
							if (i >= 0) {
								if (as.isAccessibleChildSelected(i)) {
									states.add(AccessibleState.SELECTED);
								}
							}
						}
					}
				}
			}
			Object paint = panel.getBackgroundPattern();
			// Compared by identity, so only the Style.TRANSPARENT_COLOR instance itself counts as
			// transparent; any other non-null pattern is opaque.
			if (paint != null && paint != Style.TRANSPARENT_COLOR) {
				states.add(AccessibleState.OPAQUE);
			}
			return states;
		}
	}
	/**
	 * If this panel is the focus owner, then return true
	 */
	protected boolean isFocusOwner() {
		FocusManager owner = panel.getFocusManager();
		// A missing focus manager or a null focused component gives false.
		if (owner != null && panel.equals(owner.getFocusedComponent())) {
			return true;
		}
		return false;
	}
	/**
	 * Gets the Accessible Parent of this object.
	 *
	 * @return Accessible, if supported, of this object; else, null.
	 */
	public Accessible getAccessibleParent() {
		// An explicit parent from setAccessibleParent wins over the AWT parent.
		if (accessibleParent != null) {
			return accessibleParent;
		} else {
			Container parent = panel.getParent();
			if (parent instanceof Accessible) {
				return (Accessible) parent;
			}
		}
		return null;
	}
	/**
	 * Get the index of this object in its accessible parent.
	 *
	 * @return -1 if this object does not have an accessible parent; else, the
	 * index of this object in the accessible parent.
	 * @see #getAccessibleParent
	 * @see #getAccessibleChildrenCount
	 * @see #getAccessibleChild
	 */
	public int getAccessibleIndexInParent() {
		synchronized (panel.getTreeLock()) {
			int index = -1;
			// The index always comes from the AWT parent, even when an explicit accessible parent
			// was set, so the two can disagree. Only Accessible siblings are counted: with
			// siblings [Accessible A, plain component B, this panel] the result is 1.
			Container p = panel.getParent();
			if (p != null && p instanceof Accessible) {
				Component[] ca = p.getComponents();
				int n = ca.length;
				for (int i = 0; i < n; i++) {
					if (ca[i] instanceof Accessible) {
						index++;
					}
					if (panel.equals(ca[i])) {
						return index;
					}
				}
				// The parent is Accessible but does not list the panel.
				return -1;
			}
			return -1;
		}
	}
	/**
	 * Returns the number of accessible children in the object.
	 *
	 * @return the number of accessible children in the object.
	 */
	public int getAccessibleChildrenCount() {
		synchronized (panel.getTreeLock()) {
			int cnt = 0;
			// Must count with the same instanceof filter as getAccessibleChild so that indexes
			// line up.
			Component[] ca = panel.getComponents();
			for (int t = 0; t < ca.length; t++) {
				if (ca[t] instanceof Accessible) {
					cnt++;
				}
			}
			return cnt;
		}
	}
	/**
	 * Return the nth Accessible child of the object.
	 *
	 * @param i zero-based index of child
	 * @return the nth Accessible child of the object
	 */
	public Accessible getAccessibleChild(int i) {
		synchronized (panel.getTreeLock()) {
			Component[] ca = panel.getComponents();
			int cnt = 0, n = ca.length;
			for (int t = 0; t < n; t++) {
				if (ca[t] instanceof Accessible) {
					// i counts Accessible children only, so a negative or too large index falls
					// through to null.
					if (cnt == i) {
						return (Accessible) ca[t];
					}
					cnt++;
				}
			}
		}
		return null;
	}
	/**
	 * Gets the locale of the component. If the component does not have a 
	 * locale,
	 * then the locale of its parent is returned.
	 *
	 * @return This component's locale. If this component does not have a 
	 * locale,
	 * the locale of its parent is returned.
	 * @exception IllegalComponentStateException
	 * If the Component does not have its own locale and has not yet been added
	 * to a containment hierarchy such that the locale can be determined from 
	 * the
	 * containing parent.
	 */
	public java.util.Locale getLocale() {
		return panel.getLocale();
	}
	/**
	 * Gets the background color of this object.
	 *
	 * @return the background color, if supported, of the object; otherwise, 
	 * null.
	 */
	public java.awt.Color getBackground() {
		return panel.getBackground();
	}
	/**
	 * Sets the background color of this object.
	 * (For transparency, see isOpaque.)
	 *
	 * @param c - the new Color for the background
	 */
	public void setBackground(java.awt.Color c) {
		panel.setBackground(c);
	}
	/**
	 * Gets the foreground color of this object.
	 *
	 * @return the foreground color, if supported, of the object; otherwise, 
	 * null.
	 */
	public java.awt.Color getForeground() {
		return panel.getForeground();
	}
	/**
	 * Sets the foreground color of this object.
	 *
	 * @param c - the new Color for the foreground
	 */
	public void setForeground(java.awt.Color c) {
		panel.setForeground(c);
	}
	/**
	 * Gets the Cursor of this object.
	 *
	 * @return the Cursor, if supported, of the object; otherwise, null.
	 */
	public java.awt.Cursor getCursor() {
		return panel.getCursor();
	}
	/**
	 * Sets the Cursor of this object.
	 *
	 * @param cursor - the new Cursor for the object
	 */
	public void setCursor(java.awt.Cursor cursor) {
		panel.setCursor(cursor);
	}
	/**
	 * Gets the Font of this object.
	 *
	 * @return the Font,if supported, for the object; otherwise, null
	 */
	public java.awt.Font getFont() {
		return panel.getFont();
	}
	/**
	 * Sets the Font of this object.
	 *
	 * @param f - the new Font for the object
	 */
	public void setFont(java.awt.Font f) {
		panel.setFont(f);
	}
	/**
	 * Gets the FontMetrics of this object.
	 *
	 * @param f - the Font 
	 * @return the FontMetrics, if supported, the object; otherwise, null
	 * @see #getFont
	 */
	public java.awt.FontMetrics getFontMetrics(Font f) {
		if (f == null) {
			return null;
		}
		return panel.getFontMetrics(f);
	}
	/**
	 * Determines if the object is enabled
	 *
	 * @return true if object is enabled; otherwise, false
	 */
	public boolean isEnabled() {
		return panel.isEnabled();
	}
	/**
	 * Sets the enabled state of the object.
	 *
	 * @param b - if true, enables this object; otherwise, disables it
	 */
	public void setEnabled(boolean b) {
		boolean old = panel.isEnabled();
		panel.setEnabled(b);
		// An event fires only when the state actually changed, compared with the value read before
		// the call.
		if (b != old) {
			if (b) {
				firePropertyChange(
					"AccessibleState",
					null,
					AccessibleState.ENABLED); //$NON-NLS-1$
			} else {
				firePropertyChange(
					"AccessibleState",
					AccessibleState.ENABLED,
					null); //$NON-NLS-1$
			}
		}
	}
	/**
	 * Determines if the object is visible.  Note: this means that the object
	 * intends to be visible; however, it may not in fact be showing on the 
	 * screen
	 * because one of the objects ancestors is not visible.  To determine if 
	 * an
	 * object is showing on the screen, use isShowing.
	 *
	 * @return true if object is visible; otherwise, false
	 */
	public boolean isVisible() {
		return panel.isVisible();
	}
	/**
	 * Sets the visible state of the object.
	 *
	 * @param b - if true, shows this object; otherwise, hides it
	 */
	public void setVisible(boolean b) {
		boolean old = panel.isVisible();
		panel.setVisible(b);
		if (b != old) {
			if (b) {
				firePropertyChange(
					"AccessibleState",
					null,
					AccessibleState.VISIBLE);
			} else {
				firePropertyChange(
					"AccessibleState",
					AccessibleState.VISIBLE,
					null);
			}
		}
	}
	/**
	 * Determines if the object is showing.
	 *
	 * @return true if object is showing; otherwise, false
	 */
	public boolean isShowing() {
		return panel.isShowing();
	}
	/**
	 * Checks whether the specified point is within this object's bounds, where 
	 * the
	 * point's x and y coordinates are relative to the coordinate system of 
	 * the object.
	 *
	 * @param p - the Point relative to the coordinate system of the
	 * object
	 * @return true if object contains Point; otherwise false
	 */
	public boolean contains(Point p) {
		return panel.contains(p);
	}
	/**
	 * Returns the location of the object on the screen.
	 *
	 * @return location of object on screen -- can be null if this object is not 
	 * on
	 * the screen
	 */
	public Point getLocationOnScreen() {
		synchronized (panel.getTreeLock()) {
			if (panel.isShowing()) {
				// Checked first because AWT getLocationOnScreen throws
				// IllegalComponentStateException for a component that is not showing; the tree
				// lock is held across both calls.
				return panel.getLocationOnScreen();
			} else {
				return null;
			}
		}
	}
	/**
	 * Gets the location of the object relative to the parent in the form
	 * of a point specifying the object's top-left corner in the screen's
	 * coordinate space.
	 *
	 * @return An instance of Point representing the top-left corner of the 
	 * object's
	 * bounds in the coordinate space of the screen; null if this object or 
	 * its
	 * parent are not on the screen.
	 */
	public Point getLocation() {
		return panel.getLocation();
	}
	/**
	 * Sets the location of the object relative to the parent.
	 *
	 * @param p - the Point defining the x position of the top-left corner of 
	 * the object
	 * in the coordinate space of the screen.
	 */
	public void setLocation(Point p) {
		panel.setLocation(p);
	}
	/**
	 * Gets the object size
	 *
	 * @return Rectangle, if supported, the object; otherwise, null
	 * @see #setBounds
	 */
	public java.awt.Rectangle getBounds() {
		return panel.getBounds();
	}
	/**
	 * Sets the object size
	 *
	 * @param r - The bounds of the object
	 */
	public void setBounds(Rectangle r) {
		panel.setBounds(r);
	}
	/**
	 * Returns the size of the object on the screen.
	 *
	 * @return dimensions of this object's bounds -- can be null if this 
	 * object is not on
	 * the screen
	 */
	public java.awt.Dimension getSize() {
		return panel.getSize();
	}
	/**
	 * Sets the size of the object on the screen.
	 *
	 * @param d - new size of the object
	 */
	public void setSize(Dimension d) {
		panel.setSize(d);
	}
	/**
	 * Returns the Accessible child, if one exists, contained at the local
	 *  coordinate Point.  If there is no child at the specified point, it 
	 *  returns this object.
	 *
	 * @param p - Point relative to the coordinate system of this object
	 * @return the Accessible, if it exists, at the specified location; 
	 *  otherwise this object
	 */
	public Accessible getAccessibleAt(Point p) {
		synchronized (panel.getTreeLock()) {
			// Children are read through the panel's context, so child-list overrides in that
			// context apply to this search.
			AccessibleContext ac = ((Accessible) panel).getAccessibleContext();
			if (ac != null) {
				int nchildren = ac.getAccessibleChildrenCount();
				for (int i = 0; i < nchildren; i++) {
					Accessible a = ac.getAccessibleChild(i);
					if (a != null) {
						AccessibleContext childContext = a.getAccessibleContext();
						if (childContext != null) {
							AccessibleComponent acmp =
								childContext.getAccessibleComponent();
							if (acmp != null) {
								// Hidden children are skipped, and the first child in index order
								// that contains the point wins.
								if (acmp.isShowing()) {
									java.awt.Point loc = acmp.getLocation();
									// Translates into the child's coordinates: p (50, 30) with the
									// child at (40, 10) tests (10, 20).
									Point np =
										new Point(p.x - loc.x, p.y - loc.y);
									if (acmp.contains(np)) {
										return a;
									}
								}
							}
						}
					}
				}
			}
			// When no child is hit, including for a point outside the panel, the panel itself is
			// returned, never null.
			return panel;
		}
	}
	/**
	 * Returns whether this object can accept focus or not.  Objects that can 
	 * be focused
	 *  will return true, objects that cannot be focused will return false.
	 *
	 * @return true if object can be focused; otherwise, false
	 */
	public boolean isFocusTraversable() {
		return panel.isFocusTraversable();
	}
	/**
	 * Requests focus for this object.  If this object cannot accept focus, 
	 * nothing
	 *  will happen.  Otherwise, the object will attempt to take focus. 
	 */
	public void requestFocus() {
		panel.requestFocus();
	}
	/**
	 * Does nothing; focus listeners are not supported by this object.
	 *
	 * @param l the focus listener.
	 */
	public void addFocusListener(FocusListener l) {}
	/**
	 * Does nothing; focus listeners are not supported by this object.
	 *
	 * @param l the focus listener.
	 */
	public void removeFocusListener(FocusListener l) {}
	/**
	 * Invoked when the active focus has been lost by the component
	 * in an activegroup.
	 * @param e  an event object
	 */
	public void activeLost(NFocusEvent e) {}
	/**
	 * Invoked when the active focus has been gained by the component
	 * in an activegroup.
	 * @param e  event object
	 */
	public void activeGained(NFocusEvent e) {}
	/**
	 * Notification that the component that has active focus is losing focus
	 * in an activegroup.
	 * @param e  the event object
	 */
	public void activeFocusLost(NFocusEvent e) {
		firePropertyChange(
			"AccessibleState",
			AccessibleState.FOCUSED,
			null); //$NON-NLS-1$
	}
	/**
	 * Notification that the component that has active focus has gained focus
	 * in an activegroup.
	 * @param e  the event object
	 */
	public void activeFocusGained(NFocusEvent e) {
		firePropertyChange(
			"AccessibleState",
			null,
			AccessibleState.FOCUSED); //$NON-NLS-1$
	}
	/**
	 * Called before the component that currently has active focus gives
	 * up active focus.  This object always allows it.
	 * @param e  the event object
	 * @return true if focus loss should be allowed.
	 */
	public boolean beforeActiveFocusLost(NFocusEvent e) {
		return true;
	}
	/** Invoked when this component has been resized. */
	public void componentResized(ComponentEvent e) {}
	/** Invoked when this component has been moved. */
	public void componentMoved(ComponentEvent e) {}
	/**
	 * Invoked when this component has been made visible.
	 */
	public void componentShown(ComponentEvent e) {
		firePropertyChange("AccessibleState", null, AccessibleState.VISIBLE);
	}
	/**
	 * Invoked when this component has been made invisible.
	 */
	public void componentHidden(ComponentEvent e) {
		firePropertyChange("AccessibleState", AccessibleState.VISIBLE, null);
	}
	/** Invoked when a component gains the keyboard focus. */
	public void focusGained(FocusEvent e) {
		firePropertyChange("AccessibleState", null, AccessibleState.FOCUSED);
	}
	/**  Invoked when a component loses the keyboard focus. */
	public void focusLost(FocusEvent e) {
		firePropertyChange("AccessibleState", AccessibleState.FOCUSED, null);
	}
	/**
	 * Returns the text portion of the titled border for this panel, or null
	 * if there is none
	 * @return String
	 */
	public String getTitledBorderText() {
		NBorder tb = panel.getBorder();
		if (tb != null) {
			// With no border the caption is null, which also makes the accessible name null unless
			// one was set.
			return tb.getCaption();
		}
		return null;
	}
	/**
	 * Gets the tooltip text of this component.
	 * @return String the tooltip text of this component, or null if no
	 * tooltip text has been defined
	 */
	public String getToolTipText() {
		return panel.getTooltipText();
	}
	/**
	 * Called to fire property change to attached listeners
	 * @param oldData old property data, or null if the property is a lit
	 * such that nothing old is being removed
	 * @param newData new property data or null if the property is being
	 * removed, completing the cycle of a notification.
	 */
	public void fireVisibleDataChange(Object oldData, Object newData) {
		firePropertyChange("AccessibleVisibleData", oldData, newData); //$NON-NLS-1$
	}
	/**
	 * Place a property on this object and fire a visible data notification
	 * @param key - the property name
	 * @param property - the property data
	 */
	public void putProperty(String key, Object property) {
		if (properties == null) {
			properties = new Hashtable();
		}
		// The old value is read before the put, so a first put reports null as old data.
		// PropertyChangeSupport drops the event when old and new are equal and non-null, so
		// re-putting an equal value is silent. A null key throws from get before any event; a null
		// property fires the event and then throws from the Hashtable put.
		firePropertyChange("AccessibleVisibleData", properties.get(key), property); //$NON-NLS-1$
		properties.put(key, property);
	}
	/**
	 * Remove a property on this object without any notification
	 */
	public Object removeProperty(String key) {
		if (properties == null) {
			return null;
		} else {
			return properties.remove(key);
		}
	}
	// Accessible state stuff
	/**
	 * Fire a state change notification.
	 * @param oldState An object representing the old state of this event.  If 
	 * null,
	 * then no change to the previous old state.
	 * @param newState An object representing the new state of this event.  If 
	 * null,
	 * then the new state of this event is removed.
	 */
	public void fireStateChange(Object oldState, Object newState) {
		firePropertyChange(
			"AccessibleState", //$NON-NLS-1$
			oldState,
			newState);
	}
	/**
	 * Convenience method to change the focus bit instead of firing a state 
	 * change directly
	 */
	public void fireFocusChange(boolean focused) {
		if (focused) {
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				null,
				AccessibleState.FOCUSED);
		} else {
			firePropertyChange(
				"AccessibleState", //$NON-NLS-1$
				AccessibleState.FOCUSED,
				null);
		}
	}
	/**
	 * Convenience method to change the value of the ui element
	 */
	public void fireValueChange(Object oldData, Object newData) {
		firePropertyChange("AccessibleValue", oldData, newData); //$NON-NLS-1$
	}
	/**
	 * Convenience method to change the busy bit instead of firing a state 
	 * change directly
	 */
	public void fireBusyChange(boolean busy) {
		firePropertyChange(
			"AccessibleState", //$NON-NLS-1$
			busy ? null : AccessibleState.BUSY,
			busy ? AccessibleState.BUSY : null);
	}
	/**
	 * Convenience method to change the visible bit instead of firing a state 
	 * change directly
	 */
	public void fireVisibleChange(boolean visible) {
		if (visible) {
			fireStateChange(null, AccessibleState.VISIBLE);
		} else {
			fireStateChange(AccessibleState.VISIBLE, null);
		}
	}
	/**
	 * Does nothing for this object.
	 */
	public void refresh() {}
	/**
	 * Indicates that a container has had a child added to it.
	 */
	public void componentAdded(ContainerEvent e) {
		Component added = e.getChild();
		if (added != null) {
			// Uses the same Accessible filter as the child count, so adding a non-Accessible child
			// changes nothing that is reported.
			if (added instanceof Accessible) {
				firePropertyChange(
					"AccessibleChild", //$NON-NLS-1$
					null,
					((Accessible) added).getAccessibleContext());
			}
		}
	}
	/**
	 * Indicates that a component has been removed from a container.
	 */
	public void componentRemoved(ContainerEvent e) {
		Component removed = e.getChild();
		if (removed != null) {
			if (removed instanceof Accessible) {
				firePropertyChange(
					"AccessibleChild", //$NON-NLS-1$
					((Accessible) removed).getAccessibleContext(),
					null);
			}
		}
	}
}
