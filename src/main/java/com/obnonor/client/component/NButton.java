/*
 * A clickable label that sends action events to an ordered listener list when it is activated.
 * Activation comes from a left press and release inside its bounds, the activation key,
 * emulateClick, or a shortcut held by the application's ShortcutManager. The armed flag follows a
 * held left press and pointer drags, and moves the content one pixel down and right through
 * insets. Shortcuts and access keys are dropped from the manager when the button leaves the
 * component tree and added again when it returns. Images fall back from pressed to rollover to
 * normal.
 */
package com.obnonor.client.component;

import com.obnonor.client.ApplicationContext;
import com.obnonor.client.stylesheet.Style;

import java.awt.Component;
import java.awt.Container;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.Vector;

/*
 * Implements an AWT Button.
 */

public class NButton extends NRichLabel {

  // An additional image state is defined for buttons
  // they actually support all 4 image states
  // NRichLabel only supports two of them

  public static int ICON_ROLLOVER = 2;
  /**
   * allocateImages gives four slots, so index 3 is valid for this button.
   */
  public static int ICON_PRESSED = 3;

  /**
   * True while a held left press is over the button, or during emulateClick; mouseReleased fires
   * only while this is true.
   */
  private boolean _isArmed = false;
  private boolean _changeMarginsOnArm = true;

  // The action listeners
  private Vector _actionListeners;
  /**
   * Marks the button that getDefaultButton returns.
   */
  private boolean _isDefault;

  /**
   * Set only by a left press whose source is this button; mouseDragged and mouseReleased act only
   * while it is set.
   */
  private boolean _isLeftMouseDown = false;

  // if set, the shortcut only fires while the button is showing
  private boolean _mustBeShowingForShortcut = true;

  public NButton(ApplicationContext c) {
    super(c);
    setFocusable(true);
    setAlignHorizontal(CENTER);
    setAlignVertical(CENTER);
  }

  /**
   * When true, emulateClick first goes through the focus manager and may return without firing.
   */
  private boolean _focusOnActivation = false;

  public void setFocusOnActivation(boolean b) {
    _focusOnActivation = b;
  }
  
  /**
   * Enter by default; a value of 0 turns off key activation in keyPressed.
   */
  private int _activationKey = KeyEvent.VK_ENTER;
  
  public void setActivationKey(int activationKey) {
    _activationKey = activationKey;
  }

  public void setIsDefault(boolean b) {
    _isDefault = b;
  }

  public boolean isDefault() {
    return _isDefault;
  }

  /**
   * Searches c's own subtree first, then climbs toward the root and searches each ancestor's
   * subtree, skipping the branch it came from. For example, with a text field T and a panel P
   * holding default button B under panel Q, a call with T finds nothing below T, moves to Q, skips
   * T and finds B in P.
   */
  public static NButton getDefaultButton(Component c) {
    return getDefaultButton(c, null);
  }
  
  private static NButton getDefaultButton(Component c, Component childToIgnore) {
    //
    // Check the descendents first, so we search from the bottom up
    //
    if (c instanceof Container) {
      NButton defaultButton =
          getDefaultButtonDescendent((Container) c, childToIgnore);
      if (defaultButton != null) {
        return defaultButton;
      }
    }
    //
    // On to the ancestors
    //

    Container parent = c.getParent();
    // For an NPanel the climb follows getLogicalParent instead of the AWT parent.
    if (c instanceof NPanel) {parent = ((NPanel)c).getLogicalParent();}
    // The climb stops at an NWindow, so the search never goes past the window it started in.
    if (parent != null && !(c instanceof NWindow)) {
      return getDefaultButton(parent, c);
    }
    return null;
  }

  private static NButton getDefaultButtonDescendent(Container c,
      Component childToIgnore) {
    // Depth-first in component order, and the first match wins. Nested NWindows are skipped, and a
    // default NButton is returned without searching inside it; childToIgnore applies only at the
    // top level, because recursive calls pass null.
    for (int i = 0; i < c.getComponentCount(); i++) {
      Component child = c.getComponent(i);
      if (child != childToIgnore) {
        if (!(child instanceof NWindow)) {
          if ((child instanceof NButton) && ((NButton) child).isDefault()) {
            return (NButton) child;
          } else if (child instanceof Container) {

            NButton defaultButton =
                getDefaultButtonDescendent((Container) child, null);
            if (defaultButton != null) {
              return defaultButton;
            }
          }

        }
      }
    }
    return null;
  }

  // Add a listener for action events
  public void prependActionListener(ActionListener l) {
    // Inserts the listener into the first position of the listener list.
    
    if (_actionListeners == null) {
      _actionListeners = new Vector();
    } else {
      if (_actionListeners.contains(l)) {
        return;
      }
    }
    // Position 0 makes this listener run before any listener already in the list; a listener that
    // is already present keeps its place.
    _actionListeners.insertElementAt(l, 0);
  }
  public void addActionListener(ActionListener l) {
    if (_actionListeners == null) {
      _actionListeners = new Vector();
    } else {
      if (_actionListeners.contains(l)) {
        return;
      }
    }
    _actionListeners.addElement(l);
  }

  // Remove a listener for action events
  public void removeActionListener(ActionListener l) {
    if (_actionListeners == null) {
      return;
    }
    // The listener is added at most once, so removing one occurrence clears it; this does nothing
    // if the listener is absent.
    _actionListeners.removeElement(l);
  }

  /**
   * Calls each listener in list order on the calling thread, and returns at once if no listener
   * was ever added.
   */
  public void processActionEvent(ActionEvent e) {
    if (_actionListeners == null) {
      return;
    }

    // Send event to all listeners
    for (int i = 0; i < _actionListeners.size(); i++) {
      ((ActionListener) _actionListeners.elementAt(i)).actionPerformed(e);
    }
  }

  public void keyPressed(KeyEvent e) {
    if (e.isConsumed()) {
      return;
    }
    // The event is consumed before dispatch, and super.keyPressed still runs below and sees it as
    // consumed.
    if (e.getKeyCode() == _activationKey && _activationKey != 0) {
      e.consume();
      processActionEvent(new ActionEvent(this, ActionEvent.ACTION_PERFORMED,
          null));
    }
    super.keyPressed(e);
  }
  
  public void mousePressed(MouseEvent e) {
    if (e.isConsumed()) {return;}
    // Consumed events and events on a disabled button are ignored entirely, so super.mousePressed
    // never sees them.
    if (!isEnabled()) {return;}
    super.mousePressed(e);
    if (e.getSource() == this) {
      if (NPanel.isLeftMouseButton(e)) {
        _isLeftMouseDown = true;
        setArmed(true);
      }
    }
  }

  /**
   * Fires only if the left press started on this button, the button is showing, the release point
   * is inside its bounds and the button is still armed. For example, with a size of 80x24, a
   * release at (85,10) lies outside, so nothing fires and the button is disarmed.
   */
  public void mouseReleased(MouseEvent e) {
    if (!isEnabled()) {
      return;
    }

    super.mouseReleased(e);
    if (e.getSource() == this) {
      if (_isLeftMouseDown) {
        if (isShowing()) {
          // The rectangle starts at the origin because event points are in this component's own
          // coordinates.
          Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
          if (bounds.contains(e.getPoint())) {
            if (_isArmed) {
              processActionEvent(new ActionEvent(this,
                  ActionEvent.ACTION_PERFORMED, null));
            }
          }
          // Disarms and clears the press flag whether or not an action fired.
          setArmed(false);
          _isLeftMouseDown = false;
        }
      }
    }
  }
  
  public void emulateClick() {
  
    if (_focusOnActivation) {
      // With focus on activation, setActive is called with false first and the click stops if that
      // returns false; then it is called with true.
      if (!getFocusManager().setActive(this, false, null)) {
        return;
      }
      getFocusManager().setActive(this, true, null);
    }
    
    // Arms, dispatches and disarms in one synchronous call.
    setArmed(true);
    processActionEvent(new ActionEvent(this,
        ActionEvent.ACTION_PERFORMED, null));
    setArmed(false);    
  }

  public void mouseDragged(MouseEvent e) {
    // super.mouseDragged runs even when the button is disabled; only the arming below is skipped.
    super.mouseDragged(e);
    if (!isEnabled()) {
      return;
    }
    // While the left button is held, the armed state follows whether the pointer is inside, so
    // dragging out and back in re-arms the button.
    if (_isLeftMouseDown) {
      Rectangle bounds = new Rectangle(0, 0, getWidth(), getHeight());
      if (bounds.contains(e.getPoint())) {
        setArmed(true);
      } else {
        setArmed(false);
      }
    }
  }

  public void setArmed(boolean b) {
    // Repaints only when the flag actually changes.
    if (_isArmed == b) {
      return;
    }
    _isArmed = b;
    repaint();
  }

  public Insets insets() {
    Insets i = super.insets();
    // Shifts the content one pixel right and down while the width stays the same. For example,
    // insets of 2,2,2,2 become top 3, left 3, bottom 1, right 1.
    if (_isArmed && _changeMarginsOnArm) {
      i.left++;
      i.top++;
      i.right--;
      i.bottom--;
    }
    return i;
  }
  
  //
  // By default, the margins will be changed while the button is armed.
  // Occasionally, this may not be desired; in this case, call
  // this method with "false"
  //
  
  public void setChangeMarginsOnArm(boolean b) {
    _changeMarginsOnArm = b;
  }
  
  public void setShortcut(String s, boolean targetMustBeShowing) {
    // The == compares references: the shortcut text follows the shortcut only if the two were the
    // same object before, including both null. Text set separately through setShortcutText is
    // kept.
    boolean waseq = _shortcut == _shortcutText;
    // An empty string counts as no shortcut and removes the registration; the showing rule stays
    // as it was.
    if ("".equals(s)) {
      s = null;
    }
    _shortcut = s;
    if (waseq) {
      setShortcutText(s);
    }
    if (s == null) {
      getApplicationContext().getShortcutManager().removeShortcut(this);
      return;
    }
    _mustBeShowingForShortcut = targetMustBeShowing;
    getApplicationContext().getShortcutManager().addShortcut(s, this, targetMustBeShowing);
  }
  
  public String getShortcut() {
    return _shortcut;
  }
  
  public void setShortcutText(String s) {
    if ("".equals(s)) {
      s = null;
    }
    _shortcutText = s;
    // Shortcut text switches the content to left alignment, and the content is laid out again.
    setAlignHorizontal(LEFT, false);
    onWrapOrRichOrEditableOrTextChange();
  }
  
  public String getShortcutText() {
    return _shortcutText;
  }
  
  public void setAccessKey(String s) {
    // Uses the first character in upper case; null or empty gives 0.
    char key = 0;
    if (s != null && s.length() > 0) {
      key = s.toUpperCase().charAt(0);
    }
    getApplicationContext().getShortcutManager().addAccessKey(key, this, true);
    _accessKey = key;
    repaint();
  }
  
  public char getAccessKey() {
    return _accessKey;
  }
  
  public void removeNotify() {
    super.removeNotify();
    // The manager may be null, so both registrations are skipped then.
    ShortcutManager m = getApplicationContext().getShortcutManager();
    if (m != null) {
      m.removeShortcut(this);
      m.removeAccessKey(this);
    }
  }
  
  public void addNotify() {
    super.addNotify();
    ShortcutManager m = getApplicationContext().getShortcutManager();
    if (m != null) {
      // Registers again from the stored fields, using the saved showing rule; an access key of 0
      // is not registered.
      if (_shortcut != null) {
        m.addShortcut(_shortcut, this, _mustBeShowingForShortcut);
      }
      if (_accessKey != 0) {
        m.addAccessKey(_accessKey, this, true);
      }
    }
  }

  // Pick the image matching the current state flags
  // (8 = disabled, 2 = pressed, 4 = rollover)
  protected void adjustImages(int newState) {
    // Priority is disabled, then pressed, then rollover; any other state goes to NRichLabel.
    if ((newState & Style.STYLE_DISABLED) > 0) {
      setCurrentImage(getImage(ICON_DISABLED));
    } else if ((newState & Style.STYLE_MOUSEDOWN) > 0) {
      setCurrentImage(getImage(ICON_PRESSED));
    } else if ((newState & Style.STYLE_MOUSEOVER) > 0) {
      setCurrentImage(getImage(ICON_ROLLOVER));
    } else {
      super.adjustImages(newState);
    }
  }

  /**
   * The lookup recurses down the chain. For example, with only a normal image set,
   * getImage(ICON_PRESSED) finds nothing, tries ICON_ROLLOVER, finds nothing again and returns
   * super's normal image.
   */
  public Image getImage(int imageNumber) {
    Image returnImage = null;
    if (imageNumber == ICON_PRESSED) {
      returnImage = lookupImage(imageNumber);
      if (returnImage == null) {
        return getImage(ICON_ROLLOVER);
      }
      return returnImage;
    }
    if (imageNumber == ICON_ROLLOVER) {
      returnImage = lookupImage(imageNumber);
      if (returnImage == null) {
        return getImage(ICON_NORMAL);
      }
      return returnImage;
    }
    return super.getImage(imageNumber);
  }

  Image[] allocateImages() {
    return new Image[4];
  }

  /** A string the owner keeps on the button, e.g. the date popup's cell index. */
  private String _value;

  public String getValue() {
    return _value;
  }

  public void setValue(String value) {
    _value = value;
  }
  

  // Set through the xal bridges.

  private int _buttonType = 0;

  /** The kind of button the markup asked for (for example 2 link, 4 radio, 5 check box, 6 menu). */
  public void setButtonType(int type) {
    _buttonType = type;
    repaint();
  }

  public int getButtonType() {
    return _buttonType;
  }

  public void setShortcut(String s) {
    // Keeps the current showing rule.
    setShortcut(s, _mustBeShowingForShortcut);
  }

  /** Registers the current shortcut again under the new rule. */
  public void setShortcutWhenShowingOnly(boolean showingOnly) {
    // The rule is stored even when there is no shortcut, so a later setShortcut(s) uses it.
    _mustBeShowingForShortcut = showingOnly;
    if (_shortcut != null)
      setShortcut(_shortcut, showingOnly);
  }

	/** A highlighted item is the active descendant of its popup menu. */
	public boolean isActiveDescendant() {
		// True when the style state has the highlighted bit set.
		return (getStyleState() & Style.STYLE_HIGHLIGHTED) != 0;
	}

	public boolean isArmed() {
		return _isArmed;
	}

	public boolean isLink() {
		return _buttonType == 2;
	}
}
