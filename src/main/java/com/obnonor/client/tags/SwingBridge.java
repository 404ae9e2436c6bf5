/*
 * Base for Swing-backed bridges. When a UI container is attached, it walks the component tree
 * recursively and registers each container and leaf with the session's key, global event, focus
 * and popup handling. Unload walks the same tree to undo each of those steps. Width, height and
 * tab order attributes are applied to the component directly, and all other attributes go to the
 * superclass. Key presses are forwarded to the shortcut manager with the bridge's component as
 * their source. ChangeEvents from components that accept change listeners repaint the affected
 * area in the nearest enclosing NPanel.
 */
package com.obnonor.client.tags;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.util.PlatformInfo;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * This class is intended as an abstract base class for Swing subclasses of
 * BaseBridge. This provides certain functionality common to all swing bridge
 * classes. A good example would be anything having to do with event listeners.
 */
public abstract class SwingBridge extends ContainerBridge implements ChangeListener
{
	/**
	 * Last width and height set through attributes, -1 until set; the preferred size is only
	 * updated once both are positive.
	 */
	private int _setHeight = -1;
	private int _setWidth = -1;

	public void setUiComponent(java.awt.Container c)
	{
		// The superclass stores the component first; the walks below cover the tree as it stands
		// at this call, so components added to it later are not reached by them.
		super.setUiComponent(c);

		// Register this container with the key listener, global event, focus and popup managers
			addKeyListener(c);
			registerGlobalEventListener(c);
			registerFocusManager(c);
			registerWithPopupManager(c);
	}

	public void unload()
	{
		// Skipped when no component was attached; deregistration runs before super.unload so it
		// walks the tree getUiComponent still returns.
		if (getUiComponent() != null)
		{
			// Deregister the container from all listeners and managers
			removeKeyListener(getUiComponent());
			unregisterGlobalEventListener(getUiComponent());
			unregisterFocusManager(getUiComponent());
			unregisterWithPopupManager(getUiComponent());
		}
		super.unload();
	}

	/**
	 * Handles the width, height and tab order attributes; all others are
	 * passed on to the superclass.
	 * 
	 * @exception AttributeConversionException
	 *                Thrown when a string cannot be parsed
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
	{
		String attributeName = e.getName();
		String attributeValue = e.getNewValue();
		JComponent component = (JComponent) getUiComponent();
		// Attribute names are matched against the token constants; anything not handled here falls
		// through to ContainerBridge.
		if (attributeName == XmlTokens.WIDTH)
		{
			// Setting width 200 while height is still -1 resizes to 200 by the current height and
			// leaves the preferred size untouched; a later height of 100 then sets the preferred
			// size to 200x100.
			_setWidth = AttributeConverter.toInteger(attributeValue);
			component.setSize(_setWidth, component.getBounds().height);
			if (_setHeight > 0 && _setWidth > 0) component.setPreferredSize(new Dimension(_setWidth, _setHeight));

		} else if (attributeName == XmlTokens.HEIGHT)
		{
			_setHeight = AttributeConverter.toInteger(attributeValue);
			component.setSize(component.getBounds().width, _setHeight);
			if (_setHeight > 0 && _setWidth > 0) component.setPreferredSize(new Dimension(_setWidth, _setHeight));
		} else if (attributeName == XmlTokens.TAB_ORDER)
		{
			if (XmlTokens.NONE.equals(attributeValue))
			{
				// NONE is stored as the client property -99 instead of being parsed; any other
				// value must parse, or AttributeConverter raises the conversion error.
				component.putClientProperty(XmlTokens.TAB_ORDER, new Integer(-99));
			} else
			{
				component.putClientProperty(XmlTokens.TAB_ORDER, new Integer(AttributeConverter.toInteger(attributeValue)));
			}
		} else
		{
			super.attributeSet(e);
		}
	}

	/**
	 * Method for adding a key listener to a container component if a container
	 * is passed a key listener will be added to that container and each of its
	 * children
	 */
	public void addKeyListener(java.awt.Container parent)
	{
		// The container gets the listener before its children, and nested containers recurse, so
		// every component in the tree is registered once.
		parent.addKeyListener(this);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					addKeyListener((java.awt.Container) c);
				else
					c.addKeyListener(this);
			}
		}
	}

	/**
	 * This method removes a key listener from a container or one of its
	 * children
	 */
	public void removeKeyListener(java.awt.Container parent)
	{
		// Mirrors addKeyListener over the current tree, so only components still present are
		// detached.
		parent.removeKeyListener(this);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					removeKeyListener((java.awt.Container) c);
				else
					c.removeKeyListener(this);
			}
		}
	}

	public void keyPressed(java.awt.event.KeyEvent event)
	{
		super.keyPressed(event);
		// The copy keeps id, time, modifiers, key code and char but uses the bridge's component as
		// source, so the shortcut manager sees one source whichever child had focus.
		java.awt.event.KeyEvent fakeEvent = new java.awt.event.KeyEvent(getUiComponent(), event.getID(), event.getWhen(), event.getModifiers(), event.getKeyCode(), event.getKeyChar());
		((ClientSessionImpl) getSession()).getApplicationContext().getShortcutManager().keyPressed(fakeEvent);
	}

	/**
	 * Same recursive walk as addKeyListener, registering the container and every descendant with
	 * the application's global event listener; unregisterGlobalEventListener undoes it the same
	 * way.
	 */
	public void registerGlobalEventListener(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getGlobalEventListener().register(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					registerGlobalEventListener((java.awt.Container) c);
				else
					((ClientSessionImpl) getSession()).getApplicationContext().getGlobalEventListener().register(c);
			}
		}
	}

	public void unregisterGlobalEventListener(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getGlobalEventListener().unregister(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					unregisterGlobalEventListener((java.awt.Container) c);
				else
					((ClientSessionImpl) getSession()).getApplicationContext().getGlobalEventListener().unregister(c);
			}
		}
	}

	/**
	 * Registers the whole tree with the focus manager using the same walk; unregisterFocusManager
	 * is its counterpart and walks the tree it is given at that time.
	 */
	public void registerFocusManager(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getFocusManager().register(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					registerFocusManager((java.awt.Container) c);
				else
					((ClientSessionImpl) getSession()).getApplicationContext().getFocusManager().register(c);
			}
		}
	}

	public void unregisterFocusManager(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getFocusManager().unregister(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					unregisterFocusManager((java.awt.Container) c);
				else
					((ClientSessionImpl) getSession()).getApplicationContext().getFocusManager().unregister(c);
			}
		}
	}

	/**
	 * Besides popup registration, each component in the tree is offered this bridge as a
	 * ChangeListener, which feeds stateChanged.
	 */
	protected void registerWithPopupManager(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getPopupManager().register(parent);
		addChangeListener(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					registerWithPopupManager((java.awt.Container) c);
				else
				{
					((ClientSessionImpl) getSession()).getApplicationContext().getPopupManager().register(c);
					addChangeListener(c);
				}
			}
		}
	}

	protected void unregisterWithPopupManager(java.awt.Container parent)
	{
		((ClientSessionImpl) getSession()).getApplicationContext().getPopupManager().unregister(parent);
		removeChangeListener(parent);
		java.awt.Component c = null;
		java.awt.Component[] children = parent.getComponents();
		if (children != null)
		{
			for (int i = 0; i < children.length; i++)
			{
				c = children[i];
				if (c instanceof java.awt.Container)
					unregisterWithPopupManager((java.awt.Container) c);
				else
				{
					((ClientSessionImpl) getSession()).getApplicationContext().getPopupManager().unregister(c);
					removeChangeListener(c);
				}
			}
		}
	}

	protected void addChangeListener(java.awt.Component c)
	{
		// Gated on PlatformInfo.isJvm12Plus(); when it returns false no change listener is
		// attached or removed.
		if (PlatformInfo.isJvm12Plus())
		{
			invokeChangeListenerMethod(c, "addChangeListener");
		}
	}

	protected void removeChangeListener(java.awt.Component c)
	{
		if (PlatformInfo.isJvm12Plus())
		{
			invokeChangeListenerMethod(c, "removeChangeListener");
		}
	}

	protected void invokeChangeListenerMethod(java.awt.Component c, String methodName)
	{
		try
		{
			// The ChangeListener class is looked up once and cached in the static field; getMethod
			// throws for components without the named method taking a ChangeListener, and the
			// empty catch ignores that, so such components are passed over.
			java.lang.reflect.Method m = c.getClass().getMethod(methodName, (changeListenerClass == null ? (changeListenerClass = classForName("javax.swing.event.ChangeListener")) : changeListenerClass));
			if (m != null)
			{
				m.invoke(c, this);
			}
		} catch (Exception ex)
		{
		}
	}

	// -------------------------------------------------------------------------
	// Mandatory ChangeListener method implementations
	// -------------------------------------------------------------------------

	public void stateChanged(ChangeEvent e)
	{
		// Only component sources are handled; the component's bounds are shifted into NPanel
		// coordinates before that rectangle is repainted.
		if ((e.getSource()) instanceof java.awt.Component)
		{
			java.awt.Component comp = (java.awt.Component) e.getSource();
			java.awt.Rectangle bounds = comp.getBounds();
			NPanel parent = getNPanelParent(comp, bounds);
			// Nothing is repainted when the component has no NPanel ancestor.
			if (parent != null) parent.getApplicationContext().getRepaintManager().repaint(parent, bounds.x, bounds.y, bounds.width, bounds.height);
		}
	}

	public NPanel getNPanelParent(java.awt.Component comp, java.awt.Rectangle bounds)
	{
		java.awt.Container compParent;
		NPanel parent = null;
		java.awt.Rectangle parentBounds = new java.awt.Rectangle();
		// Walks up the ancestors, adding each one's x and y to bounds, including the NPanel where
		// the walk stops; a component at (5,5) in a panel at (10,20) inside an NPanel at (100,0)
		// ends at (115,25). The caller's rectangle is changed in place.
		for (compParent = comp.getParent(); compParent != null; compParent = compParent.getParent())
		{
			// getBounds(Rectangle) fills the reused rectangle instead of allocating one per
			// ancestor.
			parentBounds = compParent.getBounds(parentBounds);
			bounds.x += parentBounds.x;
			bounds.y += parentBounds.y;
			if (compParent instanceof NPanel)
			{
				parent = (NPanel) compParent;
				break;
			}
		}
		return parent;
	}

	/**
	 * Filled lazily by invokeChangeListenerMethod and shared by all instances.
	 */
	static Class changeListenerClass;

	static Class classForName(String className)
	{
		try
		{
			return Class.forName(className);
		} catch (ClassNotFoundException e)
		{
			// Turns the checked ClassNotFoundException into an unchecked error so callers need no
			// try block.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
