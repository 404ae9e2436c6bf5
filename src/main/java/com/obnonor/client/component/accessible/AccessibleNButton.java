package com.obnonor.client.component.accessible;

import com.obnonor.client.component.NButton;

import javax.accessibility.AccessibleAction;
import javax.accessibility.AccessibleExtendedComponent;
import javax.accessibility.AccessibleHyperlink;
import javax.accessibility.AccessibleHypertext;
import javax.accessibility.AccessibleKeyBinding;
import javax.accessibility.AccessibleRole;
import javax.accessibility.AccessibleState;
import javax.accessibility.AccessibleStateSet;
import javax.accessibility.AccessibleText;

/**
 * Accessible context for NButton with a single click action. It reports one hyperlink when the
 * button is a link.
 */
public class AccessibleNButton extends AccessibleNRichLabel implements AccessibleAction, AccessibleHypertext, AccessibleExtendedComponent {

  NButton nbutton;
  
  public AccessibleNButton(NButton btn) {
    super(btn);
    nbutton = btn;

  }
  public String getAccessibleName() {
    // Name lookup order: explicit accessible name, then the button's plain text, then the
    // superclass.
    if (accessibleName != null)
      return accessibleName;
    
    // No accessible name

    String text = nbutton.getPlainText();
    if (text != null)
      return text;
    
    return super.getAccessibleName();
  }
  
  public AccessibleStateSet getAccessibleStateSet() {
    AccessibleStateSet states = super.getAccessibleStateSet();
    if (nbutton.isArmed()) {
      states.add(AccessibleState.ARMED);
    }
    
    return states;
    
  }
  
  public AccessibleRole getAccessibleRole() {
    // button type 6 is a menu item
    if (nbutton.getButtonType() == 6)
      return AccessibleRole.MENU_ITEM;
    return AccessibleRole.PUSH_BUTTON;
  }
  /**
   * Gets the <code>AccessibleAction</code> associated with this object.  Since
   * the <code>NButton</code> supports only one accessibleAction ("click"),
   * this object returns itself through this method.
   *
   * @return this object
   *
   * @see javax.accessibility.AccessibleAction
   * @see javax.accessibility.AccessibleContext#getAccessibleAction
   */
  public AccessibleAction getAccessibleAction() {
    return this;
  }

  /* Begin section: implementation of AccessibleAction interface. */
  private static final int CLICK = 0;

  /**
   * Returns the number of Actions available in this object. 
   *
   * @return number of Actions available
   */
  public int getAccessibleActionCount() {
    return (1);                      // press and release
  }


  /**
   * Returns a String description of the specified action of the object.
   * 
   * @param i zero-based index of the Action
   * @return String description of the action
   */
  public String getAccessibleActionDescription(int i) {
    String actionName = null;
    switch (i) {
      case CLICK:
        // Only index 0 has a description. Any other index returns null.
        actionName = AccessibleNPanel.getResourceBundle().getString("Click");
        break;
    }

    return actionName;
  }


  /**
   * Causes the specified Action to be performed on the object
   * 
   * @param i zero-based index of the Action
   * @return false if the action could not be performed,
   *    otherwise true.
   */
  public boolean doAccessibleAction(int i) {
    switch (i) {
      case CLICK:
        // Index 0 emulates a click. Any other index does nothing and returns false.
        nbutton.emulateClick(); // does the click
        break;
      default:
        return false;
    }

    return true;
  }
  public String getToolTipText() {
    return null;
  }
  public String getTitledBorderText() {
    return null;
  }
  public AccessibleKeyBinding getAccessibleKeyBinding() {
    char key = nbutton.getAccessKey();
    // A '\0' access key means there is no key binding.
    return key == '\0' ? null: AccessibleNFactory.createAccessibleNButtonKeyBinding(key);
  }
  public AccessibleText getAccessibleText() {
    return null;
  }

  public int getLinkCount() {
    return nbutton.isLink() ? 1 : 0;
  }

  public AccessibleHyperlink getLink(int iLink) {
    if (iLink == 0) {
      // Returned for index 0 whether or not the button is a link. It delegates actions to this
      // context, anchors on the plain text, and spans indices 0 to 1.
      return new AccessibleHyperlink() {
        public int getAccessibleActionCount() {
          return AccessibleNButton.this.getAccessibleActionCount();
        }

        public boolean doAccessibleAction(int i) {
          return AccessibleNButton.this.doAccessibleAction(i);
        }

        public String getAccessibleActionDescription(int i) {
          return AccessibleNButton.this.getAccessibleActionDescription(i);
        }

        public Object getAccessibleActionObject(int i) {
          return nbutton;
        }

        public Object getAccessibleActionAnchor(int i) {
          return nbutton.getPlainText();
        }

        public int getEndIndex() {
          return 1;
        }

        public int getStartIndex() {
          return 0;
        }

        public boolean isValid() {
          return true;
        }

      };
    } else {
      return null;
    }
  }

  public int getLinkIndex(int i) {
    // The argument is ignored: link buttons report 0 and all others report -1.
    return nbutton.isLink() ? 0 : -1;
  }

}
