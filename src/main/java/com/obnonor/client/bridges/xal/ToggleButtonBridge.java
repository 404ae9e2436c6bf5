/*
 * Connects an element to an NToggleButton and reports the button's selection state back to the
 * element. createUiComponent builds the button once, registers this bridge for action and item
 * events, and chooses a button type from the element's local name. attributeSet and
 * onAttributeRemoved apply or clear group membership, selection and the four selected-state
 * images, and pass every other attribute to ButtonBridge. itemStateChanged writes the selection
 * back and fires script events, getFormValues reports it for forms, and unload detaches the
 * listener and the button from its shared group before the superclass unload runs.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.FormComponent;
import com.obnonor.client.component.NButtonGroup;
import com.obnonor.client.component.NToggleButton;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class ToggleButtonBridge extends ButtonBridge implements ItemListener, FormComponent {

  private static final String RADIOBUTTON = "radioButton".intern();
  private static final String CHECKBOX = "checkBox".intern();
  private static final String CHECKBOX_MENUITEM = "checkBoxMenuItem".intern();

  public void unload() {
    ((NToggleButton)getUiComponent()).removeItemListener(this);

    // The group id is read from the element, so a button that never had a group attribute skips
    // the group cleanup.
    Element e = getElement();
    if (e != null) {
      String groupId = e.getAttribute(XalTokens.GROUP);
      if (groupId != null) {
        
        // Remove from button group
        NButtonGroup group = ((ClientSessionImpl)this.getSession()).getApplicationContext().getButtonGroup(groupId);
        group.removeMember((NToggleButton)getUiComponent());
        // Once its last member leaves, the group is removed from the application context.
        if (group.isEmpty())
        	((ClientSessionImpl)this.getSession()).getApplicationContext().removeButtonGroup(groupId);
        }
      }

    super.unload();
  }

  protected void createUiComponent() {
    // This guard makes creation idempotent: a second call keeps the existing button and does not
    // register the listeners twice.
    if (getUiComponent() == null) {

      //Instantiate bridge's component
      NToggleButton tb = new NToggleButton(getApplicationContext());
      setUiComponent(tb);
  		tb.addActionListener(this);
      
      tb.addItemListener(this);
      setType(tb);
    }
  }

	protected void setType(NToggleButton btn) {
    // A local name that matches none of the three constants leaves the button type unchanged.
    String type = getElement().getLocalName();

    if (type.equals(CHECKBOX))
      btn.setButtonType(5);
    else if (type.equals(RADIOBUTTON)) 
      btn.setButtonType(4);
    else if (type.equals(CHECKBOX_MENUITEM)) 
      btn.setButtonType(7);
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String name = e.getName();
    String value = e.getNewValue();

    //Common case
    NToggleButton tb = (NToggleButton) getUiComponent();
    // Attribute names are compared by reference, so this relies on the event name and the token
    // being the same String instance.
    if (name == XalTokens.GROUP) ((ClientSessionImpl)this.getSession()).getApplicationContext().getButtonGroup(value).addMember(tb);
    else if (name == XalTokens.SELECTED) {
      // The comparison is case-sensitive, so any value other than the exact TRUE token deselects
      // the button.
      if (value.equals(XalTokens.TRUE)) tb.setSelected(true,false);
      else tb.setSelected(false,false);
    }

    //-------------- Image presets
    else if (name == XalTokens.IMAGE_SELECTED) this.setImage(value,4);
    else if (name == XalTokens.IMAGE_ROLLOVER_SELECTED) this.setImage(value,5);
    else if (name == XalTokens.IMAGE_PRESSED_SELECTED) this.setImage(value,6);
    else if (name == XalTokens.IMAGE_DISABLED_SELECTED) this.setImage(value,7);

    //Pass unknown attributes to the superclass.
    else super.attributeSet(e);
  }

  public void onAttributeRemoved(AttributeChangeEvent e) {
    String name = e.getName();

    //Common case
    if (name == XalTokens.SELECTED) ((NToggleButton)getUiComponent()).setSelected(false, false);
    //-------------- Image presets
    else if (name == XalTokens.IMAGE_SELECTED) {
      this.setImage(null, 4);
	  this.refreshStyles();
     }
     else if (name == XalTokens.IMAGE_ROLLOVER_SELECTED)this.setImage(null,5);
    else if (name == XalTokens.IMAGE_PRESSED_SELECTED) this.setImage(null,6);
    else if (name == XalTokens.IMAGE_DISABLED_SELECTED) this.setImage(null,7);
    else super.onAttributeRemoved(e);

  }

  //---------------------- Interface ItemListener Implementation ---------------------------
  public void itemStateChanged(ItemEvent e)
  {
    ClientEvent evt = new ClientEvent(getElement());
	boolean isInternal = false;
	
	// An item equal to the string "internal_event" marks the change as internal: the selection is
	// still written back, but no script events are fired.
	if (e.getItem() != null)
	if ((e.getItem() instanceof String) && ("internal_event".equals(e.getItem()))) isInternal = true;
    //Write back the selection state
    if (e.getStateChange()==ItemEvent.DESELECTED) {
      evt.setParameter(XalTokens.SELECTED,XalTokens.FALSE);
      writeBackRemoveAttribute(XalTokens.SELECTED);
    }
    else {
      evt.setParameter(XalTokens.SELECTED,XalTokens.TRUE);
      writeBackAttribute(XalTokens.SELECTED,XalTokens.TRUE);
	  // onSelect fires only when the button becomes selected, and it fires before onStateChange.
	  if (!isInternal) fireEvent(XalTokens.ON_SELECT, evt);
    }
	if (!isInternal)
	fireEvent(XalTokens.ON_STATE_CHANGE,evt);
  }

  protected void resetImages() {
    Element elem = getElement();

    // Selected-state images are reapplied from the element's current attributes before the
    // superclass resets the rest.
    String pathSel = elem.getAttribute(XalTokens.IMAGE_SELECTED);
    if (pathSel != null) this.setImage(pathSel,4);
    String pathRollSel = elem.getAttribute(XalTokens.IMAGE_ROLLOVER_SELECTED);
    if (pathRollSel != null) this.setImage(pathRollSel,5);
    String pathPressSel = elem.getAttribute(XalTokens.IMAGE_PRESSED_SELECTED);
    if (pathPressSel != null) this.setImage(pathPressSel,6);
    String pathDisSel = elem.getAttribute(XalTokens.IMAGE_DISABLED_SELECTED);
    if (pathDisSel != null) this.setImage(pathDisSel,7);

    super.resetImages();
  }

  public String[] getFormValues() {
    NToggleButton rb = (NToggleButton)getUiComponent();
    String fieldName = getElement().getAttribute(XalTokens.NAME);
    
    String[] values;
    // The result is [id, selected] or, when a name attribute exists, [id, selected, name,
    // selected]. For example, id "a", name "opt" and a selected button give {"a", TRUE, "opt",
    // TRUE}.
    if (fieldName == null)
      values = new String[2];
    else
      values = new String[4];  
    
    values[0] = getElement().getAttribute(XalTokens.ID);
    values[1] = rb.isSelected() ? XalTokens.TRUE : XalTokens.FALSE;
    
    if (fieldName != null) {
      values[2] = fieldName;
      values[3] = rb.isSelected() ? XalTokens.TRUE : XalTokens.FALSE;
    }
    
    return values;
  }
}
