package unnamed;

import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * Determines the tab order of components.
 * A TextEditor provides its own tab index; other JComponents may
 * carry an Integer client property under the "tabOrder" key.
 * Returns -1 when no tab order is known.
 */
public class ComponentKeyListener extends FocusHandler
implements KeyListener {
  protected ComponentKeyListener(ClientPanel clientPanel) {
    super(clientPanel);
  }

  /**
   * TextEditor is checked first, so its own tab index wins even if a tabOrder client property is
   * also set on it.
   */
  protected int getFocusIndex(Component target) {
    if (target instanceof TextEditor) {
      return ((TextEditor)target).getTabIndex();
    }

    if (isFocusCapable(target)) {
      // The cast expects an Integer. Any other type stored under "tabOrder" throws
      // ClassCastException. The JComponent cast is only valid because isFocusCapable accepts
      // nothing else.
      Integer value = (Integer)
        ((JComponent)target).getClientProperty(EditorLabels.tabOrder);
      if (value != null) return value.intValue();
    }

    // -1 means no tab order is known. This covers non-JComponents and JComponents without the
    // property.
    return -1;
  }

  /**
   * Subclasses may narrow this check. Widening it past JComponent would break the cast in
   * getFocusIndex.
   */
  protected boolean isFocusCapable(Component comp) {
    return comp instanceof JComponent;
  }
}
