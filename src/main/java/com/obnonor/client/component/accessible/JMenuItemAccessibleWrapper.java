/*
 * Presents an NButton as a Swing JMenuItem. The accessible context is delegated to the button, and
 * the button's shortcut text is parsed into a KeyStroke set as the accelerator. Modifier words may
 * appear anywhere in the text, and the key name after the last '+' or '-' is looked up as a
 * KeyEvent VK_ constant by reflection.
 */
package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NButton;

import java.awt.event.InputEvent;

import javax.accessibility.Accessible;
import javax.accessibility.AccessibleContext;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

/**
 * Wrapper class for a JMenuItem to wrap an NButton in the AccessibleContext 
 */
public class JMenuItemAccessibleWrapper extends JMenuItem implements Accessible {
    private NButton _nxMenuItem;

    public JMenuItemAccessibleWrapper(NButton nxMenuItem) {
        _nxMenuItem = nxMenuItem;
        // This runs after the field is assigned, because getShortcutKeyStroke reads it; a button
        // without a shortcut gives a null accelerator.
        setAccelerator(getShortcutKeyStroke());
    }

    public AccessibleContext getAccessibleContext() {
        return _nxMenuItem.getAccessibleContext();
    }

    /**
     * receive the Shortcut from the MenuItem and return a KeyStroke
     * @return KeyStroke 
     */
    public KeyStroke getShortcutKeyStroke() {
        KeyStroke ks = null;
        if (_nxMenuItem != null) {
            String desc = _nxMenuItem.getShortcut();
            if (desc != null) {
                int mods = getModsFromDescription(desc);
                // For example, "Ctrl+Shift+S" gives CTRL_MASK plus SHIFT_MASK and KeyEvent.VK_S.
                ks = KeyStroke.getKeyStroke(getKeyCodeFromDescription(desc), mods);
            }
        }
        return ks;
    }

    protected int getModsFromDescription(String desc) {
        int mods = 0;
        // These are case-sensitive substring tests, so each modifier counts once however often it
        // appears.
        if (desc.indexOf("Ctrl") != -1) {
            mods += InputEvent.CTRL_MASK;
        }
        if (desc.indexOf("Shift") != -1) {
            mods += InputEvent.SHIFT_MASK;
        }
        if (desc.indexOf("Alt") != -1) {
            mods += InputEvent.ALT_MASK;
        }
        return mods;
    }

    protected int getKeyCodeFromDescription(String desc) {
        // With no separator, i becomes -1 and then 0 after the increment, so "F5" as a whole maps
        // to VK_F5.
        int i = desc.lastIndexOf('+');
        if (i < 0) {
            i = desc.lastIndexOf('-');
        }
        i += 1;
        return descToKeyCode(desc.substring(i));
    }

    protected int descToKeyCode(String desc) {
        // A text ending in a separator leaves an empty name; "VK_" matches no field and the result
        // stays 0.
        int value = 0;
        String accName = "VK_" + desc.toUpperCase();
        try {
            // The class is resolved once and cached in a static field shared by all instances.
            if (keyEventClass == null)
                keyEventClass = classForName("java.awt.event.KeyEvent");
            value = keyEventClass.getField(accName).getInt(null);
        } catch (Exception e) {
            // no VK_ constant for this name; fall back to the first character
            if (desc.length() > 0) {
                value = desc.charAt(0);
            }
        }
        return value;
    }

    private static Class keyEventClass;

    private static Class classForName(String name) {
        Class cl = null;
        try {
            cl = Class.forName(name);
        } catch (java.lang.ClassNotFoundException e) {
            // Rethrown as an Error, which the Exception catch in descToKeyCode does not intercept.
            throw new NoClassDefFoundError(e.getMessage());
        }
        return cl;
    }

}
