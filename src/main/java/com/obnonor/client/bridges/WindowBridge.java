/*
 * Binds a window element to an NWindow and mirrors state in both directions. createUiComponent
 * builds the window plus a listener that writes x, y, width and height back to the element when
 * the window moves or resizes. setUiComponent wraps the close, minimize and maximize icons and the
 * title bar in child bridges and registers for window and drag-drop events. Children and layouts
 * go into the window's content pane rather than the window itself. Window events fire script
 * handlers, where a Boolean false result consumes the event, and write the minimized and maximized
 * attributes back; closing detaches the element from its parent.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NWindow;
import com.obnonor.client.component.NWindowEvent;
import com.obnonor.client.component.NWindowListener;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

/**
 * WindowBridge is a PanelBridge that binds to a Nexa 'window' tag
 * @see com.obnonor.client.component.NWindow
 */
public class WindowBridge extends PanelBridge implements NWindowListener {
	/**
	 * These child bridges sit over the window's built-in parts, and each is configured with its
	 * own class token so those parts can be styled separately.
	 */
	private ButtonBridge _closeButtonBridge;
	private ButtonBridge _minButtonBridge;
	private ButtonBridge _maxButtonBridge;
	private PanelBridge _titleBarBridge;
	/**
	 * Kept so unload can remove the exact listener instance added in createUiComponent.
	 */
	private ComponentListener _windowListener;
	/**
	 * @see com.obnonor.client.bridges.PanelBridge#createUiComponent
	 */
	protected void createUiComponent() {
		NWindow window = new NWindow(getApplicationContext());
		setUiComponent(window);
		
		// Listen for who moves or resize this window
		_windowListener = new WindowComponentListener();
		window.addComponentListener(_windowListener);
	}
	
	
	/**
	 * Sets the window component once and creates bridges for its close, minimize,
	 * maximize buttons and its title bar.
	 */
	public void setUiComponent(NPanel component) {
		// Only the first component is accepted and later calls are ignored, so the child bridges
		// and listeners are created just once.
		if ( getUiComponent()==null ) {
			super.setUiComponent(component);
			NWindow win = (NWindow) component;
			
			_closeButtonBridge = new ButtonBridge();
			configureChildBridge(_closeButtonBridge, win.getCloseIcon(), XmlTokens.BUTTON, XmlTokens.CLASS_CLOSE_BUTTON);
	
			_minButtonBridge = new ButtonBridge();
			configureChildBridge(_minButtonBridge, win.getMinIcon(), XmlTokens.BUTTON, XmlTokens.CLASS_MIN_BUTTON);
	
			_maxButtonBridge = new ButtonBridge();
			configureChildBridge(_maxButtonBridge, win.getMaxIcon(), XmlTokens.BUTTON, XmlTokens.CLASS_MAX_BUTTON);
	
			_titleBarBridge = new PanelBridge();
			configureChildBridge(_titleBarBridge, win.getTitleBar(), XmlTokens.PANEL, XmlTokens.CLASS_TITLE_BAR);
	
			win.addWindowListener(this);
			// Drag-drop registers on the content pane, which is where children are placed.
			win.getContentPane().addDragDropListener(this);
		}
	}
	
	public void unload() {
		// Listener removal mirrors the registrations made in createUiComponent and setUiComponent,
		// and it is done before the superclass unload.
		NWindow win = (NWindow) getUiComponent();
		win.removeWindowListener(this);
		win.getContentPane().removeDragDropListener(this);
		win.removeComponentListener(_windowListener);
		
		super.unload();
	}
	
	/**
	 * @see com.obnonor.client.bridges.PanelBridge#componentBridgeAdded(StructureChangeEvent,AwtComponentBridge)
	 */
	public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge componentBridge) {
		NWindow window = (NWindow) getUiComponent();
		NPanel pane = window.getContentPane();
		Component comp = componentBridge.getUiComponent();
		Object layoutConstraint = null;

		// A constraint is requested only when a layout bridge exists and the child is a container
		// bridge; otherwise null is passed to add.
		if ( null != getLayoutBridge() && componentBridge instanceof ContainerBridge) {
			layoutConstraint = getLayoutBridge().getConstraintForChild((ContainerBridge) componentBridge);
		}
		
		int index = e.getIndex();
		// The element's child index is translated into the matching position within the content
		// pane before inserting.
		index = translateIndexToContainerIndex(index, pane);
		pane.add(comp, layoutConstraint, index);
	}
	
	/**
	 * @see com.obnonor.client.tags.ContainerBridge#layoutBridgeAdded(StructureChangeEvent,LayoutBridge)
	 */
	public void layoutBridgeAdded(StructureChangeEvent e, LayoutBridge layoutBridge) {
		NWindow window = (NWindow) getUiComponent();
		NPanel pane = window.getContentPane();
		// Layouts apply to the content pane, where children are added, not to the outer window.
		setLayoutBridge(layoutBridge, pane);
	}
		
	
	/**
	 * @see com.obnonor.xml.XmlListener#attributeSet(com.obnonor.xml.events.AttributeChangeEvent)
	 * @exception AttributeConversionException
	 */
	public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {

		String attributeName = e.getName();
		String attributeValue = e.getNewValue();		
		NWindow window = (NWindow)getUiComponent();

		if (attributeName == XmlTokens.TITLE) {
			window.setTitle(attributeValue);
		} else if (attributeName == XmlTokens.IMAGE_MIN) {
			// Image attribute values pass through backingImage before reaching the window setters.
			window.setMinImage(backingImage(attributeValue));
		} else if (attributeName == XmlTokens.IMAGE_MAX) {
			window.setMaxImage(backingImage(attributeValue));
		} else if (attributeName == XmlTokens.IMAGE_CLOSE) {
			window.setCloseImage(backingImage(attributeValue));
		} else if (attributeName == XmlTokens.IMAGE_RESTORE) {
			window.setRestoreImage(backingImage(attributeValue));
		} else if (attributeName == XmlTokens.IMAGE_ICON) {
			window.setIconImage(backingImage(attributeValue));
		} else if (attributeName == XmlTokens.RESIZABLE) {
			window.setResizable(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.MINIMIZABLE) {
			// The minimizable, maximizable and closable flags only set the visibility of the
			// matching title-bar icon.
			window.getMinIcon().setVisible(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.MAXIMIZABLE) {
			window.getMaxIcon().setVisible(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.CLOSABLE) {
			window.getCloseIcon().setVisible(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.MINIMIZED) {
			// Only want to minimized/restore if minimized == true --  
			// else leave alone. If they want to restore the window, 
			// they should do it by hand on the title bar
			if (AttributeConverter.toBoolean(attributeValue)) { 
				// Example: minimized="false" on a maximized window changes nothing; only a window
				// that is currently minimized is restored.
				window.minimize(false);
			} else if (window.getSizeState() == NWindow.MINIMIZED) {
				window.restore(false);
			}
		} else if (attributeName == XmlTokens.MAXIMIZED) {
			// Only want to maximized/restore if max == true --  
			// else leave alone. If they want to restore the window, 
			// they should do it by hand on the title bar
			if (AttributeConverter.toBoolean(attributeValue)) {
				window.maximize(false);
			} else if (window.getSizeState() == NWindow.MAXIMIZED) {
				window.restore(false);
			}
		} else if (attributeName == XmlTokens.CENTERED) {
			window.setCentered(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.TITLE_BACKGROUND) {
			window.getTitleBar().setBackgroundPattern(loadPattern(attributeValue));
		} else if (attributeName == XmlTokens.TITLE_FOREGROUND) {
			window.getTitleBar().setForeground(AttributeConverter.toColor(attributeValue));
		} else if (attributeName == XmlTokens.MARGIN) {
			// Margin expects four integers parsed from the value by toIntegers.
			window.getContentPane().getBorder().setMargins(AttributeConverter.toIntegers(attributeValue, 4));
		} else if (attributeName == XmlTokens.DROPPABLE) {
			window.getContentPane().setDroppable(AttributeConverter.toBoolean(attributeValue));
		} else if (attributeName == XmlTokens.SHOW_TITLE_BAR) {
			window.getTitleBar().setVisible(AttributeConverter.toBoolean(attributeValue));
		} else {
			super.attributeSet(e);
		}
	}
	
	/**
	 * Clears the window title when the title attribute is removed.
	 */
	public void onAttributeRemoved(AttributeChangeEvent e) {
		String attributeName = e.getName();
		NWindow window = (NWindow)getUiComponent();
		
		if (attributeName == XmlTokens.TITLE) {
			// Title is the only attribute with a removal rule here; every other removed attribute
			// is handled by the superclass.
			window.setTitle(null);
		} else {
			super.onAttributeRemoved(e);
		}
	}
	
	/**
	 * @see com.obnonor.client.bridges.PanelBridge#componentBridgeRemoved(StructureChangeEvent, AwtComponentBridge)
	 */
	public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge componentBridge) {
		((NWindow)getUiComponent()).getContentPane().remove(componentBridge.getUiComponent());
	}
		
	/**
	 * @see com.obnonor.client.tags.ContainerBridge#layoutBridgeRemoved(StructureChangeEvent,LayoutBridge)
	 */
	public void layoutBridgeRemoved(StructureChangeEvent e, LayoutBridge layoutBridge) {
		// Passing null detaches the current layout from the content pane.
		setLayoutBridge(null, ((NWindow)getUiComponent()).getContentPane());
	}
	
	// --- NWindowListener Implementation -----------------------------------------------------------------------------
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowClosed(NWindowEvent)
	 */
	public void windowClosed(NWindowEvent e) {
		// onWindowClose fires before the element is removed, so the handler still sees the element
		// attached to its parent.
		fireEvent(XmlTokens.ON_WINDOW_CLOSE, null);
		// Detach this window's element from its parent
		Element windowElement = getElement();
		// A window element with no parent is left as it is.
		if (windowElement.getParent() != null) {
			windowElement.getParent().removeChild(windowElement);
		}
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowClosing(NWindowEvent)
	 */
	public void windowClosing(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_CLOSING, null);
		// Only an explicit Boolean false vetoes the close: the event is consumed and the window
		// stays open. Any other result, including null, closes it.
		if (result instanceof Boolean && !(Boolean)result) {
			e.consume();
		} else {
			((NWindow) getUiComponent()).close();
		}
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowMinimizing(NWindowEvent)
	 */
	public void windowMinimizing(NWindowEvent e) {
		// A Boolean false from the handler consumes the event; any other result leaves it
		// untouched.
		Object result = fireEvent(XmlTokens.ON_WINDOW_MINIMIZING, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowMinimized(NWindowEvent)
	 */
	public void windowMinimized(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_MINIMZE, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
		// The write-back runs whatever the handler returned, and it keeps minimized and maximized
		// mutually exclusive on the element.
		writeBackRemoveAttribute(XmlTokens.MAXIMIZED);
		writeBackAttribute(XmlTokens.MINIMIZED, XmlTokens.TRUE);
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowMaximizing(NWindowEvent)
	 */
	public void windowMaximizing(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_MAXIMIZING, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowMaximized(NWindowEvent)
	 */
	public void windowMaximized(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_MAXIMIZE, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
		// Same pattern as minimizing: the minimized flag is cleared before maximized is set.
		writeBackRemoveAttribute(XmlTokens.MINIMIZED);
		writeBackAttribute(XmlTokens.MAXIMIZED, XmlTokens.TRUE);
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowRestoring(NWindowEvent)
	 */
	public void windowRestoring(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_RESTORING, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
	}
	
	/**
	 * @see com.obnonor.client.component.NWindowListener#windowRestored(NWindowEvent)
	 */
	public void windowRestored(NWindowEvent e) {
		Object result = fireEvent(XmlTokens.ON_WINDOW_RESTORE, null);
		if (result instanceof Boolean && !(Boolean)result) 
			e.consume();
		// Restore clears both flags, leaving neither on the element.
		writeBackRemoveAttribute(XmlTokens.MINIMIZED);
		writeBackRemoveAttribute(XmlTokens.MAXIMIZED);
			
		
	}
	
	/**
	 * An inner class, so its write-backs go to this bridge's element; only moves and resizes are
	 * handled, and hidden and shown are ignored.
	 */
	private class WindowComponentListener implements ComponentListener {
		
		public void componentHidden(ComponentEvent e) {
		}
		
		public void componentShown(ComponentEvent e) {
		}
		
		public void componentMoved(ComponentEvent e) {
			NWindow window = (NWindow)e.getComponent();
			// Coordinates are written as decimal strings; for example, location (120, 40) gives
			// x="120" and y="40".
			writeBackAttribute(XmlTokens.X, window.getLocation().x + "");
			writeBackAttribute(XmlTokens.Y, window.getLocation().y + "");
		}
		
		public void componentResized(ComponentEvent e) {
			NWindow window = (NWindow)e.getComponent();
			// The size is written the same way; for example, 640 by 480 gives width="640" and
			// height="480".
			writeBackAttribute(XmlTokens.WIDTH, window.getSize().width + "");
			writeBackAttribute(XmlTokens.HEIGHT, window.getSize().height + "");
		}
	}
}
