/*
 * Binds a button or menu item element to an NButton. The bridge listens for the button's actions
 * and fires onCommand. It maps image, default, shortcut, activation-key and highlight attributes
 * onto the widget, and removing an attribute undoes its effect. Being default adds or removes the
 * ".defaultButton" class on the element, written under the DOM lock with synchronization
 * suspended. Highlighting is passed to the parent popup menu when there is one. Unloading detaches
 * the action listener and any access key or shortcut before the superclass unloads.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NPopupMenu;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.ShortcutManager;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonBridge extends LabelBridge implements
	ActionListener, XalTokens {

    /**
     * Interned so the reference comparisons in attributeSet can match it.
     */
    private static final String 
    	FOCUS_ON_ACTIVATION
    	= "focusOnActivation".intern();
    
    ///////////////////////////////////////////////////////////////////////////

    /// NAssembly Methods

    ///////////////////////////////////////////////////////////////////////////
    
    ///////////////////////////////////////
    // createUiComponent
    ///////////////////////////////////////

    protected void createUiComponent() {

	// The widget is created once; its look then depends on the element name: menu items and
	// headers are left-aligned, menu items also keep their margins when armed, and "link" elements
	// get button type 2.
	if (getUiComponent() == null) {
	    
	    // Create NButton widget
	    NButton uiComponent = new NButton(getApplicationContext());
	    setUiComponent(uiComponent);
	    uiComponent.addActionListener(this);
            
                    if(getElement().getLocalName().equals(MENUITEM)){
                      uiComponent.setChangeMarginsOnArm(false);
                      uiComponent.setAlignHorizontal(NRichLabel.LEFT);
                    }else if(getElement().getLocalName().equals(HEADER)){
                      uiComponent.setAlignHorizontal(NRichLabel.LEFT);
                    } else if
		    (getElement().getLocalName().equals("link")) {// hack to add "link" button support
			uiComponent.setButtonType(2);
		    }
	}            
    }

    ///////////////////////////////////////
    // unload
    ///////////////////////////////////////

    public void unload() {

	NButton uiComponent = (NButton)getUiComponent();
	uiComponent.removeActionListener(this);
	// The shortcut manager may be absent; when present, the widget's access key and shortcut are
	// both removed.
	ShortcutManager shortcutManager =
	    getApplicationContext().getShortcutManager();
	if(shortcutManager != null)
	{
	  shortcutManager.removeAccessKey(uiComponent);
	  shortcutManager.removeShortcut(uiComponent);
	}
	super.unload();
    }       
    
    /////////////////////////////
    // getParentPopupMenu
    /////////////////////////////
    
    public NPopupMenu getParentPopupMenu()
    {
	// Returns null when the element has no parent or the parent's peer is not a popup menu.
	Element parentElement = getElement().getParent();
	if (parentElement == null)
	    return null;  // we've been cut loose from the tree
	
	Object parent = getPeer(parentElement);
	
	if (parent instanceof NPopupMenu)
	    return (NPopupMenu) parent;
	else
	    return null;
    }

    ///////////////////////////////////////////////////////////////////////////

    /// ActionListener Methods

    ///////////////////////////////////////////////////////////////////////////

    public void actionPerformed (ActionEvent actionEvent) {

	// Every button action fires onCommand with no event object.
	fireEvent(XalTokens.ON_COMMAND, null);
    }

    private void setAsDefault(boolean isDefault) {

	// Does nothing if the state already matches, so the class name is not rewritten for no change.
	if (((NButton)getUiComponent()).isDefault() != isDefault) {

	    ((NButton)getUiComponent()).setIsDefault(isDefault);

	    String currentClassName = getElement().getAttribute(XalTokens.CLASSNAME);
	    String newClassName = null;
	    if (isDefault) {
		newClassName = PanelBridge.prependClassName (currentClassName, ".defaultButton");
	    } else {
		newClassName = PanelBridge.removeClassName (currentClassName, ".defaultButton");
	    }
	    
	    // An element outside any document keeps its class name unchanged, although the widget's
	    // default flag has still been set.
	    if (getElement().getOwnerDocument() != null)
	    {
		synchronized (getElement().getOwnerDocument().getDomSynchronizationObject ()) {
		    try{
			// Synchronization state false is pushed around the write and popped in finally, even
			// if setAttribute throws.
			ThreadBasedSynchronizer.pushSynchronizationState(false);
			getElement().setAttribute(XalTokens.CLASSNAME, newClassName);
		    }
		    finally{
			ThreadBasedSynchronizer.popSynchronizationState(false);
		    }
		}
	    }
	}
    }

    ///////////////////////////////////////////////////////////////////////////

    /// AttributeChangeListener Methods

    ///////////////////////////////////////////////////////////////////////////

    /////////////////////////////
    // attributeSet
    /////////////////////////////

    public void attributeSet (AttributeChangeEvent event) throws AttributeConversionException {

	String name = event.getName();
	String value = event.getNewValue();
       
	// The rollover image goes into slot 2 and the pressed image into slot 3; removal and
	// resetImages use the same slots.
	if (name == IMAGE_ROLLOVER) {

	    setImage(value, 2);
	}

	else if (name == IMAGE_PRESSED) {

	    setImage(value, 3);
	}

	else if (name == DEFAULT) {

	    setAsDefault(AttributeConverter.toBoolean(value));
	}
	
	else if (name == SHORTCUT) {
	    
	    ((NButton)getUiComponent()).setShortcut(value);
	}
	else if (name == SHORTCUT_WHEN_SHOWING_ONLY) 
	{
	    // Only the exact value "true" enables it; null or anything else disables it.
	    boolean showOnly = false;
	    if(value != null && value.equals("true"))
	    {
	      showOnly = true;
	    }
	    ((NButton)getUiComponent()).setShortcutWhenShowingOnly(showOnly);
	}
	else if(name == SHORTCUT_TEXT)
	{
	  ((NButton)getUiComponent()).setShortcutText(value);
	}
	else if (name == FOCUS_ON_ACTIVATION)
	{
	    ((NButton)getUiComponent()).setFocusOnActivation(AttributeConverter.toBoolean(value));
	}
	else if(name == ACTIVATION_KEY)
	{
	  // A description that gives key code 0 is ignored, so the previous activation key stays.
	  int accel = ShortcutManager.descToKeyCode(value);
	  
	  if(accel != 0)
	  {
	    ((NButton)getUiComponent()).setActivationKey(accel);
	  }
	}

	else if (event.getName() == HIGHLIGHTED)
	{
	    // Only "true" and "false" change the menu highlight; other values leave it unchanged, and
	    // nothing happens outside a popup menu.
	    NPopupMenu parent = getParentPopupMenu();
	    if (parent != null)  
	    {
		  Object myComponent   = getPeer(getElement());
		  if (myComponent != null)
		  {
		      if (event.getNewValue().equals(TRUE))
			  parent.setHighlightedMenuItem(true, myComponent);
		      else if (event.getNewValue().equals(FALSE))
			  parent.setHighlightedMenuItem(false, myComponent);
		  }
	      }
	}
	else {	    
	    super.attributeSet (event);
	}
    }

    /////////////////////////////
    // onAttributeRemoved
    /////////////////////////////
   
    public void onAttributeRemoved (AttributeChangeEvent event) {

	String name = event.getName();
	
	// Tested in its own if, so after the default status is cleared the event also reaches the
	// superclass through the final else.
	if (name == DEFAULT) {

	    setAsDefault(false);
	}

	if (name == IMAGE_ROLLOVER) {

	    setImage(null, 2);
	}

	else if (name == IMAGE_PRESSED) {

	    setImage(null, 3);
	}
	else if (name == SHORTCUT) {
	    
	    ((NButton)getUiComponent()).setShortcut(null,false);
	}
	else if (name == SHORTCUT_WHEN_SHOWING_ONLY) {
	  ((NButton)getUiComponent()).setShortcutWhenShowingOnly(false);
	}
	else if (event.getName() == HIGHLIGHTED)
	{
	    // Removing the highlight attribute always un-highlights the item in its popup menu.
	    NPopupMenu parent = getParentPopupMenu();
	    if (parent != null)  
	    {
		  Object myComponent   = getPeer(getElement());
		  if (myComponent != null) 
		      parent.setHighlightedMenuItem(false, myComponent);
	      }
	}
	else {	
	    super.onAttributeRemoved (event);
	}
    }

    /////////////////////////////
    // resetImages
    /////////////////////////////

    protected void resetImages()
    {
	// Rollover and pressed images are reapplied only when their attributes are set, before the
	// superclass resets the rest.
	Element elementIWrap = getElement();

	String imageSrc;
	imageSrc = elementIWrap.getAttribute(IMAGE_ROLLOVER);
	if (imageSrc != null)
	{
	    setImage(imageSrc, 2);
	}
   
	imageSrc = elementIWrap.getAttribute(IMAGE_PRESSED);
	if (imageSrc != null)
	{
	    setImage(imageSrc, 3);
	}
     
     super.resetImages();

    }

 
}
