package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;

import java.awt.Component;

/**
 * A panel whose children are laid out in a single stretched row or column, plus keyboard-style
 * navigation that finds the next or previous visible, enabled NMenu child, wrapping around the
 * ends. Both searches hold the AWT tree lock so the child list cannot change during the index
 * scans. The orientation and menu-bar flags are stored values that the layout and callers read.
 */
public class NToolbar extends NPanel {

    public int _orientation = HORIZONTAL;
    public static int HORIZONTAL = 100;
    public static int VERTICAL = 200;

    public NToolbar(ApplicationContext context) {
        super(context);
        setLayout(new NBoxLayout(NBoxLayout.HORIZONTAL, NBoxLayout.STRETCH, NBoxLayout.START));
    }

    /**
     * Any value other than VERTICAL produces a horizontal layout; the chosen value is only
     * recorded in _orientation.
     */
    public void setOrientation(int orientation) {
        _orientation = orientation;
        if (orientation == VERTICAL)
            setLayout(new NBoxLayout(NBoxLayout.VERTICAL, NBoxLayout.STRETCH, NBoxLayout.START));
        else
            setLayout(new NBoxLayout(NBoxLayout.HORIZONTAL, NBoxLayout.STRETCH, NBoxLayout.START));
    }

    // searches forward from the current menu, wrapping around to the start
    protected NMenu getNextActiveMenu(NMenu current) {

        synchronized (getTreeLock()) {
            int componentIndex = getChildIndex(current);

            for (int i = componentIndex + 1; i < getComponentCount(); i++) {
                Component c = getComponent(i);
                if (c.isVisible() && c.isEnabled() && c instanceof NMenu) {
                    return (NMenu) c;
                }
            }
            for (int i = 0; i < componentIndex; i++) {
                Component c = getComponent(i);
                if (c.isVisible() && c.isEnabled() && c instanceof NMenu) {
                    return (NMenu) c;
                }
            }
        }
        return null;
    }

    // searches backward from the current menu, wrapping around to the end
    protected NMenu getPreviousActiveMenu(NMenu current) {

        synchronized (getTreeLock()) {
            int componentIndex = getChildIndex(current);

            for (int i = componentIndex - 1; i >= 0; i--) {
                Component c = getComponent(i);
                if (c.isVisible() && c.isEnabled() && c instanceof NMenu) {
                    return (NMenu) c;
                }
            }
            for (int i = getComponentCount() - 1; i > componentIndex; i--) {
                Component c = getComponent(i);
                if (c.isVisible() && c.isEnabled() && c instanceof NMenu) {
                    return (NMenu) c;
                }
            }
        }
        return null;
    }

    /**
     * Only stored and reported here; it does not change layout or navigation in this class.
     */
    private boolean _menuBar = false;

    public void setMenuBar(boolean menuBar) {
        _menuBar = menuBar;
    }

    public boolean isMenuBar() {
        return _menuBar;
    }
}
