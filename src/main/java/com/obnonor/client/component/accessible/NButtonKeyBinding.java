package com.obnonor.client.component.accessible;

import java.awt.event.InputEvent;

import javax.accessibility.AccessibleKeyBinding;
import javax.swing.KeyStroke;

/**
 * The access key of a button: Alt plus the character, as the ShortcutManager registers it.
 */
class NButtonKeyBinding implements AccessibleKeyBinding
{
    private char _key;

    NButtonKeyBinding(char key)
    {
        _key = key;
    }

    public int getAccessibleKeyBindingCount()
    {
        // Exactly one binding; getAccessibleKeyBinding ignores its index and always returns the
        // same Alt+key stroke.
        return 1;
    }

    public Object getAccessibleKeyBinding(int i)
    {
        return KeyStroke.getKeyStroke(Character.valueOf(_key), InputEvent.ALT_DOWN_MASK);
    }
}
