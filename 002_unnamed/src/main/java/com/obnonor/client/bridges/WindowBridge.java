/*
 * Drives an AbstractDialog window from a document element. When the dialog is first installed,
 * bridges are wired to its built-in minimize, maximize and close buttons and title bar. Children
 * from the document go into the dialog's content pane under the current layout bridge. Attributes
 * set the title, images, window state, modality and title-bar look. Window-state callbacks fire
 * the matching handlers, which can veto by returning false, and write the minimized and maximized
 * flags back to the element, as moves and resizes write back position and size.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.AbstractDialog;
import unnamed.PropertyNames;
import unnamed.WindowEventData;
import unnamed.WindowStateListener;
import unnamed.StyledContainer;

public class WindowBridge	extends PanelBridge implements WindowStateListener  {

    /**
     * Bridges over the widgets the dialog already owns, created once in setUiComponent.
     */
    private ButtonBridge minimizeButton;
    private ButtonBridge maximizeButton;
    private ButtonBridge closeButton;
    private PanelBridge titleBar;
    /**
     * Kept so unload can detach the same listener instance that createUiComponent registered.
     */
    private ComponentListener componentListener;

    /**
     * The listener writes the dialog's position and size back to the element whenever it moves or
     * resizes.
     */
    protected void createUiComponent() {
	AbstractDialog panel = new AbstractDialog(getApplicationContext());
	setUiComponent(panel);
        componentListener = new WindowComponentListener();
        panel.addComponentListener(componentListener);
    }

    public void setUiComponent(StyledContainer uiComponent) {
	// Only the first component is accepted. Later calls are ignored entirely and are not passed to
	// the superclass.
	if (getUiComponent() == null) {
            super.setUiComponent(uiComponent);
            
            AbstractDialog uiWindow = (AbstractDialog)uiComponent;
            // create tree structure for newly created window
            minimizeButton = new ButtonBridge();
            configureChildBridge(minimizeButton, uiWindow.getMinimizeButton(),
                                 PropertyNames.button, PropertyNames.minimizeButton);
            
	    maximizeButton = new ButtonBridge();
            configureChildBridge(maximizeButton, uiWindow.getMaximizeButton(),
                                 PropertyNames.button, PropertyNames.maximizeButton);

	    closeButton = new ButtonBridge();
            configureChildBridge(closeButton, uiWindow.getCloseButton(),
                                 PropertyNames.button, PropertyNames.closeButton);
	    
	    titleBar = new PanelBridge();
            configureChildBridge(titleBar, uiWindow.getTitleBar(),
                                 PropertyNames.panel, PropertyNames.titleBar);
            // This bridge listens both to window-state changes and to the content pane, and unload
            // removes both.
            uiWindow.addWindowStateListener(this);
            uiWindow.getContentPane().addListener(this);
        }
    }

    /**
     * Listeners are removed while the dialog is still reachable through getUiComponent, before the
     * parent class unloads.
     */
    public void unload () {
        AbstractDialog dialog = (AbstractDialog)getUiComponent();
        dialog.removeWindowStateListener(this);
        dialog.getContentPane().removeListener(this);
        dialog.removeComponentListener(componentListener);
        super.unload ();
    }
    

    public void componentBridgeAdded(StructureChangeEvent structureChangeEvent,
                                     AwtComponentBridge componentBridge) {
        AbstractDialog uiWindow = (AbstractDialog)getUiComponent();
        Container windowContainer = uiWindow.getContentPane();
        Component componentToAdd = componentBridge.getUiComponent();

        // Constraints stay null unless a layout bridge exists and the child is a ContainerBridge,
        // in which case the layout bridge supplies them. The document index is translated into a
        // position within the content pane, where children are added instead of to the dialog
        // itself.
        Object constraints = null;
        if (getLayoutBridge() != null && componentBridge instanceof ContainerBridge) {
            LayoutBridge bridge = getLayoutBridge();
            constraints = bridge.getConstraintForChild((ContainerBridge)componentBridge);
        }
        windowContainer.add(componentToAdd, constraints,
                            translateIndexToContainerIndex(structureChangeEvent.getIndex(), windowContainer));
    }

 
    public void layoutBridgeAdded(StructureChangeEvent structureChangeEvent,
                                  LayoutBridge layoutBridge) {
	AbstractDialog uiWindow = (AbstractDialog)getUiComponent();
        Container windowContainer = uiWindow.getContentPane();
        // The layout is bound to the content pane, the same container that children are added to.
        setLayoutBridge(layoutBridge, windowContainer);
    }
    
    
    public void attributeSet(AttributeChangeEvent attributeChangeEvent) throws AttributeConversionException {

        String attributeName = attributeChangeEvent.getName();
        String newValue = attributeChangeEvent.getNewValue();
 
        AbstractDialog uiWindow = (AbstractDialog)getUiComponent();
        // Attribute names are matched by reference against PropertyNames constants, and unmatched
        // ones go to PanelBridge.
        if (attributeName == PropertyNames.title) {
            uiWindow.setTitle(newValue);
        } else if (attributeName == PropertyNames.icon) {
	    // Image attributes are loaded through loadImage, and only the resulting image is handed to
	    // the dialog.
	    uiWindow.setIcon(loadImage(newValue).getImage());

            } else if (attributeName == PropertyNames.minimizeImage) {
                uiWindow.setMinimizeImage(loadImage(newValue).getImage());

            } else if (attributeName == PropertyNames.maximizeImage) {
	    uiWindow.setMaximizeImage(loadImage(newValue).getImage());

	    } else if (attributeName == PropertyNames.restoreImage) {
            uiWindow.setRestoreImage(loadImage(newValue).getImage());

            } else if (attributeName == PropertyNames.closeImage) {
	    uiWindow.setCloseImage(loadImage(newValue).getImage());

        } else if (attributeName == PropertyNames.resizable) {
            uiWindow.setResizable(AttributeConverter.toBoolean(newValue));

            } else if (attributeName == PropertyNames.maximizable) {
            // These three flags only show or hide the dialog's own buttons.
            uiWindow.getMaximizeButton().setVisible(AttributeConverter.toBoolean(newValue));
            
        } else if (attributeName == PropertyNames.closable) {
            uiWindow.getCloseButton().setVisible(AttributeConverter.toBoolean(newValue));
 
        } else if (attributeName == PropertyNames.minimizable) {
            uiWindow.getMinimizeButton().setVisible(AttributeConverter.toBoolean(newValue));

        } else if (attributeName == PropertyNames.minimized) {
            // A false minimized value restores only when getWindowState returns 1, and a false
            // maximized value only when it returns 2. Clearing minimized while the state is 2
            // therefore leaves the window as it is.
            if (AttributeConverter.toBoolean(newValue)) {
                uiWindow.minimize(false);
                }
            else if (uiWindow.getWindowState() == 1) {
                uiWindow.restore(false);
            }
        } else if (attributeName == PropertyNames.maximized ) {
            if (AttributeConverter.toBoolean(newValue)) {
                uiWindow.maximize(false);
            }
            else if (uiWindow.getWindowState() == 2) {
                uiWindow.restore(false);
            }
        } else if (attributeName == PropertyNames.modal) {
            uiWindow.setModal(AttributeConverter.toBoolean(newValue));
            
            } else if (attributeName == PropertyNames.titleBarBackground) {
                uiWindow.getTitleBar().setBackgroundValue(loadPattern(newValue));

            } else if (attributeName == PropertyNames.titleBarForeground) {
                uiWindow.getTitleBar().setForeground(AttributeConverter.toColor(newValue));

            } else if (attributeName == PropertyNames.margin) {
                // Margin expects four integers and applies them to the content pane's box model,
                // not to the dialog.
                uiWindow.getContentPane().getBoxModel().setMargins(AttributeConverter.toIntegers(newValue, 4));

            } else if (attributeName == PropertyNames.busy) {
                uiWindow.getContentPane().setBusy(AttributeConverter.toBoolean(newValue));

        } else if (attributeName == PropertyNames.titleBarVisible) {
	    uiWindow.getTitleBar().setVisible(AttributeConverter.toBoolean(newValue));

	} else
	    super.attributeSet(attributeChangeEvent);
    }
    

    public void onAttributeRemoved(AttributeChangeEvent attributeChangeEvent){

	String attributeName = attributeChangeEvent.getName();

	AbstractDialog uiWindow = (AbstractDialog)getUiComponent();
	// Only removing title is handled here, by clearing it. Removing any other attribute, such as
	// modal, is left to PanelBridge.
	if (attributeName == PropertyNames.title) {
	    uiWindow.setTitle(null);
	} else
	    super.onAttributeRemoved(attributeChangeEvent);


    }
                
    /**
     * Reverses componentBridgeAdded by taking the child's widget out of the content pane, without
     * calling the superclass.
     */
    public void componentBridgeRemoved(StructureChangeEvent structureChangeEvent, AwtComponentBridge componentBridge) {
        AbstractDialog uiWindow = (AbstractDialog) getUiComponent();
        Container windowContainer = uiWindow.getContentPane();
        Component componentToRemove = componentBridge.getUiComponent();
        windowContainer.remove(componentToRemove);
    }


    public void layoutBridgeRemoved(StructureChangeEvent structureChangeEvent,
                                    LayoutBridge layoutBridge) {
	AbstractDialog uiWindow = (AbstractDialog)getUiComponent();
        Container windowContainer = uiWindow.getContentPane();
        // Clearing the layout likewise targets the content pane.
        setLayoutBridge(null, windowContainer);
    }

    /**
     * The onClose handler runs before the element is detached. An element without a parent is left
     * in place.
     */
    public void windowClosed (WindowEventData windowEvent) {
	fireEvent(PropertyNames.onClose, null);
	// remove the closed window's element from its parent
        Element elem = getElement();
        if (elem.getParent() != null)
            elem.getParent().removeChild(elem);
    }

    public void windowClosing (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onClosing, null);
	// The dialog closes unless the handler returns Boolean false. A null result or any other type,
	// such as a String, counts as approval, and on a veto the event is consumed instead.
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
            ((AbstractDialog)getUiComponent()).close();
	else
	    windowEvent.consume();
	}

    public void windowMinimizing (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onMinimizing, null);
	// The empty branch lets the change proceed, and only a Boolean false result consumes the
	// event. The other callbacks below use the same test.
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
			;
	else
	    windowEvent.consume();
    }

    public void windowMinimized (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onMinimize, null);
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
	    ;
	else
	    windowEvent.consume();
	// The state attributes are written back even after a veto. The opposite flag is removed first,
	// so after both calls the element never carries both flags.
	writeBackRemoveAttribute(PropertyNames.maximized);
	writeBackAttribute (PropertyNames.minimized, PropertyNames.trueValue);
    }

    public void windowMaximizing (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onMaximizing, null);
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
	    ;
	else
	    windowEvent.consume();
    }

    public void windowMaximized (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onMaximize, null);
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
	    ;
	else
	    windowEvent.consume();
	writeBackRemoveAttribute (PropertyNames.minimized);
	writeBackAttribute(PropertyNames.maximized, PropertyNames.trueValue);
    }

    public void windowRestoring (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onRestoring, null);
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
	    ;
	else
	    windowEvent.consume();
    }

    public void windowRestored (WindowEventData windowEvent) {
	Object result = fireEvent(PropertyNames.onRestore, null);
	if (!(result instanceof Boolean) || ((Boolean)result).booleanValue())
	    ;
	else
	    windowEvent.consume();
	// A restored window carries neither flag, so both attributes are removed.
	writeBackRemoveAttribute (PropertyNames.minimized);
	writeBackRemoveAttribute (PropertyNames.maximized);
    }

    private class WindowComponentListener implements ComponentListener {
        public void componentHidden(ComponentEvent e) {
        }
        
        public void componentShown(ComponentEvent e) {
        }
        
        /**
         * Coordinates are written as decimal strings by appending an empty string. A move to
         * 120,40 writes 120 under xName and 40 under yName, and resizes do the same for width and
         * height.
         */
        public void componentMoved(ComponentEvent e) {
            AbstractDialog dialog = (AbstractDialog)e.getComponent();
            writeBackAttribute(PropertyNames.xName,
                               dialog.getLocation().x+"");
            writeBackAttribute(PropertyNames.yName,
                               dialog.getLocation().y+"");
        }
        
        public void componentResized(ComponentEvent e) {
            AbstractDialog dialog = (AbstractDialog)e.getComponent();
            writeBackAttribute(PropertyNames.widthName,
                               dialog.getSize().width+"");
            writeBackAttribute(PropertyNames.heightName,
                               dialog.getSize().height+"");
        }
    }
}
