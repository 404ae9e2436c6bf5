/*
 * Maps key combinations to NButton instances and clicks the right button when a key is pressed.
 * Registration parses text such as "Ctrl+S, F2" into ShortcutInfo records and stores each one
 * twice: in an index keyed by "keyCode:modifiers" and in a per-button list used for removal. On
 * keyPressed, getBestMatch looks up that index, filters candidates by blocking and modal dialogs,
 * visibility, enabled state and window nesting, and compareCandidates picks the one nearest the
 * key source. Containment is judged through NPanel's logical parent chain, not the AWT hierarchy.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

public class ShortcutManager {
    /**
     * One parsed key binding; mustBeShowing limits firing to when the target button is showing on
     * screen.
     */
    private static class ShortcutInfo {
        private boolean _mustBeShowing;
        private NButton _target;
        private int _modifiers;
        private int _keyCode;

        ShortcutInfo(NButton target, boolean mustBeShowing, int modifiers, int keyCode) {
            _target = target;
            _mustBeShowing = mustBeShowing;
            _modifiers = modifiers;
            _keyCode = keyCode;
        }

        boolean mustBeShowing() {
            return _mustBeShowing;
        }

        NButton getTarget() {
            return _target;
        }

        int getModifiers() {
            return _modifiers;
        }

        int getKeyCode() {
            return _keyCode;
        }
    }

    /**
     * Maps "keyCode:modifiers" strings to Vectors of ShortcutInfo for ordinary shortcuts; several
     * buttons may share one combination.
     */
    private Hashtable _shortcutKeysToShortcuts = new Hashtable();
    /**
     * Same key format as the shortcut index, but for Alt access keys, which are consulted only
     * when no shortcut is registered for a combination.
     */
    private Hashtable _accessKeysToShortcuts = new Hashtable();
    /**
     * Maps each button to its own shortcut entries so removeShortcut knows which key vectors to
     * clean.
     */
    private Hashtable _componentToShortcutVector = new Hashtable();
    /**
     * Maps a button to the access-key Vector it was added to; that Vector is the same object
     * stored in the access-key index and is shared with other buttons using the same key.
     */
    private Hashtable _componentToAccessKeyVector = new Hashtable();
    private ApplicationContext _applicationContext;

    public ShortcutManager(ApplicationContext applicationContext) {
        _applicationContext = applicationContext;
    }

    public void addShortcut(String shortcut, NButton button, boolean mustBeShowing) {
        // Clearing first makes each call replace the button's previous shortcuts rather than add
        // to them.
        removeShortcut(button);
        StringTokenizer st = new StringTokenizer(shortcut, ",");

        while (st.hasMoreTokens()) {
            String shortcutText = st.nextToken().trim();
            ShortcutInfo info = createShortcutInfo(shortcutText, button, mustBeShowing);
            // For "Ctrl+S", VK_S is 83 and CTRL_MASK is 2, giving the key "83:2"; getBestMatch
            // must build the identical string.
            String hashKey = new StringBuffer().append(String.valueOf(info.getKeyCode())).append(":").append(
                info.getModifiers()).toString();
            Vector shortcuts = (Vector) _shortcutKeysToShortcuts.get(hashKey);

            if (shortcuts == null) {
                shortcuts = new Vector();
            }

            shortcuts.addElement(info);
            _shortcutKeysToShortcuts.put(hashKey, shortcuts);
            shortcuts = (Vector) _componentToShortcutVector.get(button);

            if (shortcuts == null) {
                shortcuts = new Vector();
            }

            shortcuts.addElement(info);
            _componentToShortcutVector.put(button, shortcuts);
        }
    }

    public void addAccessKey(char accessKey, NButton button, boolean mustBeShowing) {
        removeAccessKey(button);

        // Access key 'x' becomes "Alt+x", which parses to ALT_MASK 8 and VK_X 88, key "88:8".
        ShortcutInfo info = createShortcutInfo(new StringBuffer().append("Alt+").append(accessKey).toString(), button,
                                               mustBeShowing);
        String hashKey = new StringBuffer().append(String.valueOf(info.getKeyCode())).append(":").append(
            info.getModifiers()).toString();
        Vector shortcuts = (Vector) _accessKeysToShortcuts.get(hashKey);

        if (shortcuts == null) {
            shortcuts = new Vector();
        }

        shortcuts.addElement(info);
        _accessKeysToShortcuts.put(hashKey, shortcuts);
        // The button is mapped to the shared Vector, not a private copy, so removeAccessKey edits
        // the index in place.
        _componentToAccessKeyVector.put(button, shortcuts);
    }

    public void removeShortcut(NButton button) {
        Vector componentMapping = (Vector) _componentToShortcutVector.remove(button);

        if (componentMapping == null) {
            return;
        }

        String hashKey = null;
        Vector hashCodeMapping = null;
        ShortcutInfo shortCutInfo = null;
        ShortcutInfo shortCutInfo2 = null;

        // Walking backwards keeps indices of unvisited elements valid after removeElementAt.
        for (int i = componentMapping.size() - 1; i >= 0; i--) {
            shortCutInfo = (ShortcutInfo) componentMapping.elementAt(i);

            if ((shortCutInfo != null) && (shortCutInfo.getTarget() == button)) {
                hashKey = new StringBuffer().append(String.valueOf(shortCutInfo.getKeyCode())).append(":").append(
                    shortCutInfo.getModifiers()).toString();
                hashCodeMapping = (Vector) _shortcutKeysToShortcuts.get(hashKey);

                for (int j = hashCodeMapping.size() - 1; j >= 0; j--) {
                    shortCutInfo2 = (ShortcutInfo) hashCodeMapping.elementAt(j);

                    if ((shortCutInfo2 != null) && (shortCutInfo2.getTarget() == button)) {
                        hashCodeMapping.removeElementAt(j);
                    }
                }

                componentMapping.removeElementAt(i);
            }
        }
    }

    public void removeAccessKey(NButton button) {
        Vector accessKeyMapping = (Vector) _componentToAccessKeyVector.remove(button);

        if (accessKeyMapping == null) {
            return;
        }

        // Removes only the first entry targeting the button from the shared Vector, then stops.
        for (int i = 0; i < accessKeyMapping.size(); i++) {
            if (((ShortcutInfo) accessKeyMapping.elementAt(i)).getTarget() == button) {
                accessKeyMapping.removeElementAt(i);

                return;
            }
        }
    }

    public void keyPressed(KeyEvent e) {
        if (e.isConsumed()) {
            return;
        }

        // ignore Shift, Ctrl, Alt and Pause pressed on their own
        if ((e.getKeyCode() | 0x3) == KeyEvent.VK_PAUSE) {
            return;
        }

        Component source = (Component) e.getSource();
        NPanel keySource = null;

        if (source instanceof NPanel) {
            keySource = (NPanel) source;
        } else if (source instanceof ClientPanel) {
            keySource = ((ClientPanel) source).getRootPane();
        }

        // Escape cancels any drag in progress, yet the lookup below still runs, so a button bound
        // to Escape also fires.
        if ((keySource != null) && (e.getKeyCode() == KeyEvent.VK_ESCAPE)) {
            NDialogPane p = keySource.getDragPane();

            if (p != null) {
                NDragOutline dragOutline = p.getDragOutline();

                if (dragOutline != null) {
                    dragOutline.cancelDrag();
                }
            }
        }

        NButton bestMatch = getBestMatch(source, e);

        if (bestMatch != null) {
            // Consuming before the click keeps other listeners and a second pass from acting on
            // the same press.
            e.consume();
            bestMatch.emulateClick();
        }
    }

    /**
     * Finds the enabled button registered for the pressed key combination that lies closest to the component the
     * key press came from, ignoring buttons cut off by a blocking or modal dialog.
     */
    private NButton getBestMatch(Component component, KeyEvent e) {
        NButton bestMatch = null;
        NWindow keyPressWindow = getParentWindow(component);
        int modifiers = e.getModifiers();

        // Keeps only Shift (1), Ctrl (2) and Alt (8), so extra bits such as Meta or mouse buttons
        // do not prevent a match with registered keys.
        modifiers &= KeyEvent.SHIFT_MASK | KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK;

        String hashCode = new StringBuffer().append(e.getKeyCode()).append(":").append(modifiers).toString();
        Vector shortcuts = (Vector) _shortcutKeysToShortcuts.get(hashCode);

        if ((shortcuts == null) || shortcuts.isEmpty()) {
            shortcuts = (Vector) _accessKeysToShortcuts.get(hashCode);
        }

        if (shortcuts == null) {
            return null;
        }

        NBlockingDialog blockingDialog = _applicationContext.getBlockingDialog();

        // While a blocking dialog is open, key presses from outside it fire nothing.
        if ((blockingDialog != null) && !NPanel.isLogicalAncestorOf(blockingDialog, component)) {
            return null;
        }

        if (NPanel.isOutsideModalDialog(component)) {
            return null;
        }

        for (int i = 0; i < shortcuts.size(); i++) {
            ShortcutInfo info = (ShortcutInfo) shortcuts.elementAt(i);
            NButton matchCandidate = info.getTarget();

            // A candidate must lie inside any blocking dialog, not be cut off by a modal dialog,
            // be showing if required, and be enabled.
            if (((blockingDialog == null) || NPanel.isLogicalAncestorOf(blockingDialog, matchCandidate))
                    && !matchCandidate.isOutsideModalDialog()
                    && (!info.mustBeShowing() || matchCandidate.isShowing()) && matchCandidate.isEnabled()) {
                NWindow candidateParentWindow = getParentWindow(matchCandidate);

                // A button in no window can be reached from anywhere; a button inside a window is
                // reachable only when the key came from that window or a window it logically
                // contains.
                if ((candidateParentWindow == null) && (keyPressWindow != null)) {
                    bestMatch = compareCandidates(bestMatch, matchCandidate, component);
                } else if ((candidateParentWindow == null) && (keyPressWindow == null)) {
                    bestMatch = compareCandidates(bestMatch, matchCandidate, component);
                } else if ((candidateParentWindow != null) && (keyPressWindow == null)) {
                    // Key pressed outside any window while the candidate sits in a window: the
                    // candidate is skipped.
                    ;
                } else if ((candidateParentWindow != null) && (keyPressWindow != null)
                           && ((keyPressWindow == candidateParentWindow)
                               || candidateParentWindow.isLogicalAncestorOf(keyPressWindow))) {
                    bestMatch = compareCandidates(bestMatch, matchCandidate, component);
                }
            }
        }

        return bestMatch;
    }

    /**
     * Returns the preferred of two candidates, in this order: the more deeply nested of two nested
     * buttons, one inside the key source, one in the source's window, one in no window, one in the
     * descendant window; otherwise nextCandidate, so later registrations win ties. The cast below
     * requires the key source to be a Container.
     */
    private NButton compareCandidates(NButton currentCandidate, NButton nextCandidate, Component keyPressSource) {
        if (currentCandidate == null) {
            return nextCandidate;
        }

        if (NPanel.isLogicalAncestorOf(currentCandidate, nextCandidate)) {
            return nextCandidate;
        } else if (NPanel.isLogicalAncestorOf(nextCandidate, currentCandidate)) {
            return currentCandidate;
        }

        if (NPanel.isLogicalAncestorOf((Container) keyPressSource, nextCandidate)) {
            return nextCandidate;
        } else if (NPanel.isLogicalAncestorOf((Container) keyPressSource, currentCandidate)) {
            return currentCandidate;
        }

        NWindow nextWindow = getParentWindow(nextCandidate);
        NWindow sourceWindow = getParentWindow(keyPressSource);
        NWindow currentWindow = getParentWindow(currentCandidate);

        // With no source window, a windowless next candidate wins; otherwise current is kept.
        if (sourceWindow == null) {
            if (nextWindow == null) {
                return nextCandidate;
            }

            return currentCandidate;
        } else if (sourceWindow != null) {
            if (nextWindow == sourceWindow) {
                return nextCandidate;
            } else if (currentWindow == sourceWindow) {
                return currentCandidate;
            }

            if (currentWindow == null) {
                return nextCandidate;
            } else if (nextWindow == null) {
                return currentCandidate;
            }

            if (currentWindow.isLogicalAncestorOf(nextWindow)) {
                return nextCandidate;
            } else if (nextWindow.isLogicalAncestorOf(currentWindow)) {
                return currentCandidate;
            }

            return nextCandidate;
        }

        return nextCandidate;
    }

    /**
     * Climbs NPanel logical parents, returning the component itself if it is an NWindow and null
     * when the chain ends without one.
     */
    private NWindow getParentWindow(Component component) {
        if (component == null) {
            return null;
        }

        if (component instanceof NWindow) {
            return (NWindow) component;
        }

        return getParentWindow(NPanel.getLogicalParent(component));
    }

    private ShortcutInfo createShortcutInfo(String shortcut, NButton target, boolean mustBeShowing) {
        int mods = 0;

        // Modifiers are found by substring anywhere in the text, so "Ctrl+Shift+F5" yields 2 + 1 =
        // 3.
        if (shortcut.indexOf("Ctrl") != -1) {
            mods += KeyEvent.CTRL_MASK;
        }

        if (shortcut.indexOf("Shift") != -1) {
            mods += KeyEvent.SHIFT_MASK;
        }

        if (shortcut.indexOf("Alt") != -1) {
            mods += KeyEvent.ALT_MASK;
        }

        // The key name follows the last '+' or, failing that, the last '-'; with neither, -1
        // becomes 0 and the whole text is the key name.
        int charIndex = shortcut.lastIndexOf('+');

        if (charIndex < 0) {
            charIndex = shortcut.lastIndexOf('-');
        }

        charIndex++;

        // "Ctrl+Shift+F5" passes "F5", resolving to VK_F5; "Ctrl++" passes an empty name, giving
        // key code 0.
        int keyCode = descToKeyCode(shortcut.substring(charIndex));

        return new ShortcutInfo(target, mustBeShowing, mods, keyCode);
    }

    // Looks up the KeyEvent.VK_ constant by name, falling back to the first character.
    public static final int descToKeyCode(String desc) {
        int ikey = 0;
        // "a" becomes "VK_A", which reflection resolves to 65.
        String key = new StringBuffer().append("VK_").append(desc.toUpperCase()).toString();

        try {
            // The Class object is looked up once and cached in keyEventClass.
            Class keyEventType = (keyEventClass == null) ? (keyEventClass = classForName("java.awt.event.KeyEvent")) : keyEventClass;
            Field fld = keyEventType.getField(key);

            ikey = fld.getInt(null);
        } catch (Exception ex) {
            if (desc.length() > 0) {
                // A name with no VK_ constant, such as "#", falls back to its character code, 35.
                ikey = desc.charAt(0);
            }
        }

        return ikey;
    }

    static Class keyEventClass;

    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // Turns the checked exception into an Error so callers need no throws clause.
            throw new NoClassDefFoundError(e.getMessage());
        }
    }
}
