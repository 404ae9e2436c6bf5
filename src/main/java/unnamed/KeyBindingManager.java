package unnamed;

import com.obnonor.client.ClientContext;
import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This Manager class is responsible for managing key bindings: one key plus
 * zero to n of Alt, Shift and Ctrl, bound to a button.
 *
 * <p>For a key event it picks the binding that fits the context of the
 * event's source: bindings outside an open modal dialog are ignored, and
 * bindings in the dialog panel of the source, or in a panel that is an
 * ancestor of it, are preferred.
 *
 * @see ComponentInfo
 */
public class KeyBindingManager {

   private Hashtable bindingsByKey = new Hashtable();
   private Hashtable altBindingsByKey = new Hashtable();
   private Hashtable bindingsByOwner = new Hashtable();
   private Hashtable altBindingsByOwner = new Hashtable();
   private ClientContext host;

   public KeyBindingManager(ClientContext context) {
      host = context;
   }

   /**
    * Bind a specific key or key plus modifiers to a specific component
    *
    * @param specs Comma separated key specifications such as "Ctrl+S"
    * @param button The component on which this command should fire
    * @param needsVisible if true, the binding only fires while the button is showing
    */
   public void bindKeys(String specs, PushButton button, boolean needsVisible) {
      // Rebinding replaces every earlier normal binding of this button.
      unbindKeys(button);
      StringTokenizer tokens = new StringTokenizer(specs, ",");
      while (tokens.hasMoreTokens()) {
         ComponentInfo info = createBinding(tokens.nextToken().trim(),
                                            button, needsVisible);
         // Keys have the form "modifiers:keyCode", which findBinding builds the same way from the
         // event.
         String key = "" + info.getSecondValue() + ":" +
                      info.getFirstValue();
         Vector bindings = (Vector) bindingsByKey.get(key);
         if (bindings == null) {
            bindings = new Vector();
         }
         bindings.addElement(info);
         bindingsByKey.put(key, bindings);
         bindings = (Vector) bindingsByOwner.get(button);
         if (bindings == null) {
            bindings = new Vector();
         }
         bindings.addElement(info);
         bindingsByOwner.put(button, bindings);
      }
   }

   /**
    * Bind Alt plus a key to a specific component
    *
    * @param c The key to use together with Alt
    * @param button The component on which this command should fire
    * @param needsVisible if true, the binding only fires while the button is showing
    */
   public void bindAltKey(char c, PushButton button, boolean needsVisible) {
      unbindAltKey(button);
      String specs = "Alt+" + c;
      ComponentInfo info = createBinding(specs, button, needsVisible);
      String key = "" + info.getSecondValue() + ":" +
                   info.getFirstValue();
      Vector bindings = (Vector) altBindingsByKey.get(key);
      if (bindings == null) {
         bindings = new Vector();
      }
      bindings.addElement(info);
      altBindingsByKey.put(key, bindings);
      // The owner table holds the shared per-key vector, so unbindAltKey removes from the same
      // vector other buttons with that key use.
      altBindingsByOwner.put(button, bindings);
   }

   /**
    * Unbind associated key event(s) from this component.
    *
    * @param button The component for which the key bindings should be removed
    */
   public void unbindKeys(PushButton button) {
      Vector bindings = (Vector) bindingsByOwner.remove(button);
      if (bindings == null) {
         return;
      }
      ComponentInfo info = null;
      Vector keyings = null;
      String key = null;
      ComponentInfo inf2 = null;

      // May as well pull in reverse order
      for (int ptr = bindings.size() - 1; ptr >= 0; ptr--) {
         info = (ComponentInfo) bindings.elementAt(ptr);
         // Entries of this button are removed both from its own list and from every per-key list.
         if (info != null && info.getComponent() == button) {
            key = "" + info.getSecondValue() + ":" + info.getFirstValue();
            keyings = (Vector) bindingsByKey.get(key);
            for (int ctr = keyings.size() - 1; ctr >= 0; ctr--) {
               inf2 = (ComponentInfo) keyings.elementAt(ctr);
               if (inf2 != null && inf2.getComponent() == button) {
                  keyings.removeElementAt(ctr);
               }
            }
            bindings.removeElementAt(ptr);
         }
      }
   }

   /**
    * This is a simplistic implementation, just removing the first one.
    */
   public void unbindAltKey(PushButton button) {
      Vector bindings = (Vector) altBindingsByOwner.remove(button);

      if (bindings == null) {
         return;
      }
      ComponentInfo info = null;

      for (int ptr = 0; ptr < bindings.size(); ptr++) {
         info = (ComponentInfo) bindings.elementAt(ptr);
         // Only the first entry for the button is removed, and the loop stops there.
         if (info.getComponent() == button) {
            bindings.removeElementAt(ptr);

            return;
         }

      }
   }

   /**
    * Handle some key event received by the client container
    *
    * @param event the key event being processed
    */
   public void handleKeyEvent(KeyEvent event) {
      if (event.isConsumed()) {
         return;
      }

      // Ignore Shift, Ctrl, Alt and Pause key events
      if ((event.getKeyCode() | 3) == 19) {
         return;
      }
      Component base = (Component) (event.getSource());
      StyledContainer rootPane = null;

      if (base instanceof StyledContainer) {
         rootPane = (StyledContainer) base;
      } else if (base instanceof ClientPanel) {
         rootPane = ( (ClientPanel) base).getRootPane();
      }
      if (rootPane != null) {

         if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
            LayeredPanel scroll = rootPane.findScrollAncestor();
            if (scroll != null) {
               DragOutline indicator = scroll.getFirstChild();
               if (indicator != null) {
                  indicator.cancelDrag();
               }
            }
         }
      }
      PushButton button = findBinding(base, event);

      if (button != null) {
         // The event is consumed before the click, so later handlers skip it.
         event.consume();
         button.performClick();
      }
   }

   /**
    * Find the best match for a key binding given the current context
    *
    * @param source The source container for the key event
    * @param event The key event to perform the test with
    *
    * @return The button that matched this key combination, or null if none found.
    */
   private PushButton findBinding(Component source, KeyEvent event) {

      PushButton best = null;

      // Find the panel (if any) for this root component
      AbstractDialog startPanel = findPanel(source);
      // Only Shift, Ctrl and Alt count; other modifier bits are masked off.
      int modifiers = event.getModifiers() & (KeyEvent.SHIFT_MASK |
            KeyEvent.CTRL_MASK | KeyEvent.ALT_MASK);
      String key = "" + event.getKeyCode() + ":" + modifiers;
      Vector bindings = (Vector) bindingsByKey.get(key);
      // If there isn't an explicit handler, maybe there's same for an alt-key
      if (bindings == null) {
         // Alt bindings are consulted only when no normal binding exists for the key.
         bindings = (Vector) altBindingsByKey.get(key);
      }
      if (bindings == null) {
         return null;
      }

      // See if there is a modal dialog, in which case we can't pick anything outside it
      MessageDialog modal = host.getStyleEngine();
      if (modal != null) {
         // With a modal present, an event from outside it matches nothing.
         if (!StyledContainer.isAncestor(modal, source)) {
            return null;
         }
      }

      if (StyledContainer.isBlockedByModal(source)) {
         return null;
      }

      // Find the best button to match
      ComponentInfo info = null;

      for (int i = 0; i < bindings.size(); i++) {
         info = (ComponentInfo) bindings.elementAt(i);
         PushButton okay = info.getComponent();
         if (modal != null && !StyledContainer.isAncestor(modal, okay)) {
            continue;
         }
         if (okay.isBlocked()) {
            continue;
         }

         // If it must be visible and isn't
         if (info.isFlag() && !okay.isShowing()) {
            continue;
         }

         // If button is not enabled, skip it
         if (!okay.isEnabled()) {
            continue;
         }

         // Figure out if this is a default binding or not
         StyledContainer panel = findPanel(okay);
         // Buttons outside any panel are always candidates; buttons in a panel only when the event
         // comes from that panel or one nested in it.
         if (panel == null && startPanel != null) {
            best = pickBetter(best, okay, source);
         } else if (panel == null && startPanel == null) {
            best = pickBetter(best, okay, source);
         } else if (panel != null && startPanel != null) {
            if (startPanel == panel || panel.isAncestorOf2(startPanel)) {
               best = pickBetter(best, okay, source);
            }
         }
      }

      return best;
   }

   /**
    * Choose between the current best button and a candidate, based on
    * their nesting and on the panels around them and the event source.
    */
   private PushButton pickBetter(PushButton curBest, PushButton candidate,
                                 Component comp) {
      if (curBest == null) {
         return candidate;
      }
      // A nested button beats the one containing it.
      if (StyledContainer.isAncestor(curBest, candidate)) {
         return candidate;
      }
      if (StyledContainer.isAncestor(candidate, curBest)) {
         return curBest;
      }
      // A button inside the event source wins next.
      if (StyledContainer.isAncestor((Container) comp, candidate)) {
         return candidate;
      }
      if (StyledContainer.isAncestor((Container) comp, curBest)) {
         return curBest;
      }
      StyledContainer best = findPanel(candidate);
      // Find the panel (if any) for this root component
      AbstractDialog startPanel = findPanel(comp);
      StyledContainer currentPanel = findPanel(curBest);
      // Without a source panel, a button outside any panel is preferred.
      if (startPanel == null) {
         if (best == null) {
            return candidate;
         }
         return curBest;
      }

      if (startPanel != null) {
         // With a source panel, a button in it wins, then the one in the inner of two nested
         // panels; otherwise the later candidate wins.
         if (best == startPanel) {
            return candidate;
         }
         if (currentPanel == startPanel) {
            return curBest;
         }
         if (currentPanel == null) {
            return candidate;
         }
         if (best == null) {
            return curBest;
         }
         if (currentPanel.isAncestorOf2(best)) {
            return candidate;
         }
         if (best.isAncestorOf2(currentPanel)) {
            return curBest;
         }
      }

      return candidate;
   }

   /**
    * Find the nearest enclosing panel for this component's ancestor
    *
    * @param comp The component whose ancestors to search
    * @return null If none, or the surrounding dialog panel
    */
   private AbstractDialog findPanel(Component comp) {
      if (comp == null) {
         return null;
      }
      if (comp instanceof AbstractDialog) {
         return (AbstractDialog) comp;
      }
      // Walks up the containers until a dialog or the top is reached.
      return findPanel(StyledContainer.getContainerOf(comp));
   }

   /**
    * Create a single key binding basically between a button and a
    * key combination
    *
    * @param specs the key plus zero to n modifier keys
    * @param button The button to fire when the key combination
    * @param needsPresence if true, this button only binds when its in the current view
    *
    * @return The ComponentInfo created
    */
   private ComponentInfo createBinding(String specs, PushButton button,
                                       boolean needsPresence) {
      int modifiers = 0;
      // Substring tests, so "Ctrl" anywhere in the spec counts, and repeating a modifier does not
      // add it twice.
      if ( -1 != specs.indexOf("Ctrl")) {
         modifiers += KeyEvent.CTRL_MASK;
      }
      if ( -1 != specs.indexOf("Shift")) {
         // Adding one assumes SHIFT_MASK is 1.
         modifiers++;
      }
      if ( -1 != specs.indexOf("Alt")) {
         modifiers += KeyEvent.ALT_MASK;
      }
      int pos = specs.lastIndexOf('+');
      if (pos < 0) {
         pos = specs.lastIndexOf('-');
      }
      // Text after the last '+' (or '-') is the key name, so "Ctrl+S" gives "S"; without either
      // the whole spec is used.
      specs = specs.substring(pos + 1);
      int keyCode = keyCodeFor(specs);

      return new ComponentInfo(button, needsPresence, modifiers, keyCode);
   }

   /**
    * Return the value of a keyCode given a String key name.
    *
    * @param keySpec the key name, e.g., "F2", "A", "B"
    *
    * @return The value of the matching KeyEvent VK_ constant, else the first
    *         character of the name, or 0 for an empty name.
    */
   private static final int keyCodeFor(String keySpec) {
      int keyCode = 0;
      String fieldName = "VK_" + keySpec.toUpperCase();

      try {
         keyCode = KeyEvent.class.getField(fieldName).getInt(null);
      } catch (Exception ex) {
         if (keySpec.length() > 0) {
            // An unknown name falls back to its first character, so "a" gives 97, not VK_A.
            keyCode = (int) keySpec.charAt(0);
         }
      }

      return keyCode;
   }
}
