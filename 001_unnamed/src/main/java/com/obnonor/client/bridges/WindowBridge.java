/*
 * Bridges a window element to a BasePanel, whose content pane, not the panel itself, receives
 * child components and the layout. Element attributes drive the title, images, flags, insets and
 * the minimized or maximized state. Panel window events go back out as script events and write the
 * minimized, maximized, size and position attributes back to the element. Minimize and maximize
 * requests made during initial attribute parsing are recorded in windowState and applied once
 * parsing ends, and the built-in buttons and title panel get their own child bridges when the
 * panel is first set.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.client.tags.ContainerBridge;
import com.obnonor.client.tags.LayoutBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;

import unnamed.BasePanel;
import unnamed.ContainerPanel;
import unnamed.EditorStrings;
import unnamed.WindowEvent;
import unnamed.WindowEventHandler;

/**
 * Bridges the window component.
 */
public class WindowBridge extends PanelBridge implements WindowEventHandler {
    /**
     * True only while parseInitialAttributes runs the inherited parsing; during that time
     * minimize, maximize and restore record the state instead of acting on the panel.
     */
    private boolean parsingInitialAttributes = false;

    private ButtonBridge minimizeButton;
    private ButtonBridge maximizeButton;
    private ButtonBridge restoreButton;
    private PanelBridge titlePanel;
    private ComponentListener cl;
    // 1 = minimized, 2 = maximized, 3 = normal
    private int windowState = 3;
    private static String titleRichTextAttribute = "titleRichText".intern();

    protected void createUiComponent() {
        BasePanel panel = new BasePanel(getApplicationContext());
        setUiComponent(panel);
        // The listener is kept in a field so that unload can remove the same instance.
        cl = new WindowComponentListener();

        panel.addComponentListener(cl);
    }

    protected void parseInitialAttributes(Element e) {
        parsingInitialAttributes = true;
        super.parseInitialAttributes(e);
        parsingInitialAttributes = false;

        // Whichever request came in last during parsing decides. For example, maximized true
        // followed by minimized true leaves windowState at 1, so only minimize runs here, and
        // because the flag is now false it acts on the panel.
        if (windowState != 3) {
            BasePanel panel = (BasePanel)getUiComponent();
            if (windowState == 2) {
                maximize(panel);
            } else {
                minimize(panel);
            }
        }
    }

    public void setUiComponent(ContainerPanel panel) {
        // Runs only for the first panel; later calls are ignored, so the child bridges and handler
        // registrations are made once.
        if (getUiComponent() == null) {
            super.setUiComponent(panel);

            BasePanel basePanel = (BasePanel)panel;

            minimizeButton = new ButtonBridge();
            configureChildBridge(minimizeButton, basePanel.getMinimizeButton(), EditorStrings.BUTTON_TAG, EditorStrings.MINIMIZE_BUTTON);
            maximizeButton = new ButtonBridge();
            configureChildBridge(maximizeButton, basePanel.getMaximizeButton(), EditorStrings.BUTTON_TAG, EditorStrings.MAXIMIZE_BUTTON);
            restoreButton  = new ButtonBridge();
            configureChildBridge(restoreButton, basePanel.getRestoreButton(), EditorStrings.BUTTON_TAG, EditorStrings.RESTORE_BUTTON);
            titlePanel = new PanelBridge();
            configureChildBridge(titlePanel, basePanel.getTitlePanel(), EditorStrings.PANEL_TAG, EditorStrings.TITLE_PANEL);

            // Registers this bridge as a window event handler and with the content pane; unload
            // undoes both and also removes the component listener.
            basePanel.addWindowEventHandler(this);
            basePanel.getContentPane().registerBridge(this);
        }
    }

    public void unload() {
        BasePanel basePanel = (BasePanel)getUiComponent();
        basePanel.removeWindowEventHandler(this);
        basePanel.getContentPane().unregisterBridge(this);
        basePanel.removeComponentListener(cl);
        super.unload();
    }

    public void componentBridgeAdded(StructureChangeEvent event, AwtComponentBridge child) {
        BasePanel basePanel = (BasePanel)getUiComponent();
        Container container = basePanel.getContentPane();
        Component component = (Component)child.getUiComponent();

        // A constraint comes only from a layout bridge and only for ContainerBridge children;
        // otherwise null is passed to Container.add.
        Object contraint = null;

        if (getLayoutBridge() != null && child instanceof ContainerBridge) {
            contraint = getLayoutBridge().getConstraintForChild((ContainerBridge)child);
        }

        // The element index is translated into a position within the content pane before
        // insertion.
        container.add(component, contraint, translateIndexToContainerIndex(event.getIndex(), container));
    }


    public void layoutBridgeAdded(StructureChangeEvent event, LayoutBridge child) {
        BasePanel panel = (BasePanel)getUiComponent();
        Container container = panel.getContentPane();
        setLayoutBridge(child, container);
    }

    private void minimize(BasePanel uiComponent) {
        // During initial parsing only the target state is recorded; parseInitialAttributes applies
        // it afterwards.
        if (parsingInitialAttributes) {
            windowState = 1;
        } else {
            uiComponent.minimize(false);
        }
    }

    private void maximize(BasePanel uiComponent) {
        if (parsingInitialAttributes) {
            windowState = 2;
        } else {
            uiComponent.maximize(false);
        }
    }

    /**
     * During parsing, restore sets windowState back to 3, which cancels an earlier recorded
     * minimize or maximize.
     */
    private void restore(BasePanel uiComponent) {
        if (parsingInitialAttributes) {
            windowState = 3;
        } else {
            uiComponent.restore(false);
        }
    }

    public void attributeSet(AttributeChangeEvent event) {
        String an = event.getName();
        String av = event.getNewValue();

        BasePanel uiComponent = (BasePanel)getUiComponent();

        // Names are compared by reference, so each branch matches only the identical String
        // instance; titleRichTextAttribute is interned so that it is the canonical instance of its
        // text.
        if (an == EditorStrings.TITLE) {
            uiComponent.setTitle(av);
        } else if (an == titleRichTextAttribute) {
            uiComponent.setTitleRichText(AttributeConverter.toTriState(av));        
        } else if (an == EditorStrings.ICON_IMAGE) {
            uiComponent.setIconImage(loadImage(av));
        } else if (an == EditorStrings.CLOSE_IMAGE) {
            uiComponent.setCloseImage(loadImage(av));
        } else if (an == EditorStrings.MINIMIZE_IMAGE) {
            uiComponent.setMinimizeImage(loadImage(av));
        } else if (an == EditorStrings.MAXIMIZE_IMAGE) {
            uiComponent.setMaximizeImage(loadImage(av));
        } else if (an == EditorStrings.RESTORE_IMAGE) {
            uiComponent.setRestoreImage(loadImage(av));
        } else if (an == EditorStrings.RESIZABLE) {
            uiComponent.setResizable(AttributeConverter.toBoolean(av));
        } else if (an == EditorStrings.CLOSABLE) {
            uiComponent.setClosable(AttributeConverter.toBoolean(av));
        } else if (an == EditorStrings.MINIMIZABLE) {
            uiComponent.setMinimizable(AttributeConverter.toBoolean(av));
        } else if (an == EditorStrings.MAXIMIZABLE) {
            uiComponent.setMaximizable(AttributeConverter.toBoolean(av));
        } else if (an == EditorStrings.MINIMIZED) {
            // A false value restores only when the panel is in the matching state (1 for
            // minimized, 2 for maximized), so clearing minimized leaves a maximized window alone.
            if (AttributeConverter.toBoolean(av)) {
                minimize(uiComponent);
            } else if (uiComponent.getWindowState() == 1) {
                restore(uiComponent);
            }
        } else if (an == EditorStrings.MAXIMIZED) {
            if (AttributeConverter.toBoolean(av)) {
                maximize(uiComponent);
            } else if (uiComponent.getWindowState() == 2) {
                restore(uiComponent);
            }
        } else if (an == EditorStrings.MODAL) {
            uiComponent.setModal( AttributeConverter.toBoolean(av) );
        } else if (an == EditorStrings.TITLE_BACKGROUND) {
            uiComponent.getTitlePanel().setBackgroundPattern(loadPattern(av));
        } else if (an == EditorStrings.TITLE_COLOR) {
            Color color = AttributeConverter.toColor(av);
            uiComponent.getTitlePanel().setForeground(color);
        } else if (an == EditorStrings.INSETS) {
            // The value is parsed into four integers for the content pane's insets model.
            int[] AABB = AttributeConverter.toIntegers(av, 4);
            uiComponent.getContentPane().getInsetsModel().setInsets(AABB);
        } else if (an == EditorStrings.SCROLLABLE) {
            uiComponent.getContentPane().setScrollable(AttributeConverter.toBoolean(av));
        } else if (an == EditorStrings.TITLE_VISIBLE) {
            uiComponent.getTitlePanel().setVisible(AttributeConverter.toBoolean(av));
        } else {
            super.attributeSet(event);
        }
    }

    public void onAttributeRemoved(AttributeChangeEvent event) {
        String an = event.getName();

        BasePanel uiComponent = (BasePanel)getUiComponent();

        if (an == EditorStrings.TITLE) {
            uiComponent.setTitle(null);
        } else if (an == titleRichTextAttribute) {
            // Removal passes -1 to setTitleRichText rather than a tri-state parsed from text.
            uiComponent.setTitleRichText(-1);       
        } else {
            super.onAttributeRemoved(event);
        }
    }

    public void componentBridgeRemoved(StructureChangeEvent event, AwtComponentBridge child) {
        BasePanel win = (BasePanel) getUiComponent();
        Container container = win.getContentPane();
        Component c = (Component) child.getUiComponent();
        // Children are removed from the content pane, matching where componentBridgeAdded put
        // them.
        container.remove(c);
    }

    public void layoutBridgeRemoved(StructureChangeEvent event, LayoutBridge child) {
        BasePanel win = (BasePanel) getUiComponent();
        Container container = (Container) win.getContentPane();
        setLayoutBridge(null, container);
    }

    /**
     * The onClose event fires first, then the element detaches itself from its parent; an element
     * without a parent stays in place.
     */
    public void windowClosed(WindowEvent event) {
        fireEvent(EditorStrings.ON_CLOSE, null);
        Element e = getElement();
        if (e.getParent() != null) {
            e.getParent().removeChild(e);
        }
    }

    public void windowClosing(WindowEvent event) {
        Object ret = fireEvent(EditorStrings.ON_CLOSING, null);
        // Only a script result of Boolean false vetoes closing by consuming the event; any other
        // result, including null, closes the panel.
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        } else {
            ((BasePanel)getUiComponent()).close();
        }
    }

    public void windowMinimizing(WindowEvent event) {
        // A Boolean false from onMinimizing consumes the event; how a consumed event is treated is
        // left to BasePanel.
        Object ret = fireEvent(EditorStrings.ON_MINIMIZING, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
    }

    public void windowMinimized(WindowEvent event) {
        // The write-back runs even when the event is consumed. It drops maximized, so after a
        // minimize the two state attributes are not both TRUE.
        Object ret = fireEvent(EditorStrings.ON_MINIMIZED, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
        writeBackRemoveAttribute(EditorStrings.MAXIMIZED);
        writeBackAttribute(EditorStrings.MINIMIZED, EditorStrings.TRUE);
    }

    public void windowMaximizing(WindowEvent event) {
        Object ret = fireEvent(EditorStrings.ON_MAXIMIZING, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
    }

    public void windowMaximized(WindowEvent event) {
        Object ret = fireEvent(EditorStrings.ON_MAXIMIZED, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
        // Mirrors windowMinimized: minimized is removed and maximized is set, regardless of the
        // script result.
        writeBackRemoveAttribute(EditorStrings.MINIMIZED);
        writeBackAttribute(EditorStrings.MAXIMIZED, EditorStrings.TRUE);
    }

    public void windowRestoring(WindowEvent event) {
        Object ret = fireEvent(EditorStrings.ON_RESTORING, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
    }

    public void windowRestored(WindowEvent event) {
        Object ret = fireEvent(EditorStrings.ON_RESTORED, null);
        if (ret instanceof Boolean && ((Boolean)ret).booleanValue() == false) {
            event.consume();
        }
        // Restoring clears both state attributes, leaving the element in the normal state.
        writeBackRemoveAttribute(EditorStrings.MINIMIZED);
        writeBackRemoveAttribute(EditorStrings.MAXIMIZED);
    }

    private class WindowComponentListener implements ComponentListener {
        /**
         * Mirrors size and position into width, height, left and top as decimal strings, so a
         * width of 640 becomes "640". Showing and hiding are not tracked.
         */
        public void componentResized(ComponentEvent e) {
            BasePanel win = (BasePanel) e.getComponent();
            writeBackAttribute(EditorStrings.WIDTH, win.getSize().width+"");
            writeBackAttribute(EditorStrings.HEIGHT, win.getSize().height+"");
        }

        public void componentMoved(ComponentEvent e) {
            BasePanel win = (BasePanel) e.getComponent();
            writeBackAttribute(EditorStrings.LEFT, win.getLocation().x+"");
            writeBackAttribute(EditorStrings.TOP, win.getLocation().y+"");
        }

        public void componentShown(ComponentEvent e) {}
        public void componentHidden(ComponentEvent e) {}
    }

}
