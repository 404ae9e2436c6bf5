package com.obnonor.client.tags;

import com.obnonor.client.XmlTokens;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

/*
 * Container bridge whose UI is built from a separate definition element.
 * Most of the work is delegated to a CompositeComponentHelper.
 */
public abstract class CompositeComponentBridge
    extends ContainerBridge {

  private CompositeComponentHelper _compositeHelper = new CompositeComponentHelper(this);


  public CompositeComponentBridge() {
    super();

  }



  /**
   * initFinished runs in finally so the helper leaves its initialising state even when super.init
   * throws.
   */
  public void init() {
    _compositeHelper.initDelegate();
    try {
      super.init();
    }
    finally {
      _compositeHelper.initFinished();
    }
  }

  /**
   *Lets the helper clean up before the component is unloaded.
   */
  public void unload() {
    // The helper is unloaded before the superclass so it can still reach the live component while
    // cleaning up.
    _compositeHelper.unloadDelegate();
    super.unload();
  }

  protected void createUiComponent() {
      // The UI is the component built by parsing the definition element, not one created by this
      // bridge; that handler must be a ContainerBridge or the cast fails.
      AbstractTagImpl panelHandler =
          getSession().getUiContentHandler().parseChild(getDefinitionElement());
      setUiComponent(((ContainerBridge)panelHandler).getUiComponent());
  }

  public void refireEvent() {
    _compositeHelper.refireEventDelegate();
  }

  public Element getElementByName(String name) {
    return _compositeHelper.getElementByNameDelegate(name);
  }

  public Element getDefinitionElement() {
    return _compositeHelper.getDefinitionElementDelegate();
  }

  /**
   *Extension point: returns the name of the definition file.
   */
  protected String getDefinitionFileName() {
    return _compositeHelper.getDefinitionFileNameDelegate();
  }

  /**
   *Extension point: Used to handle an attribute change which modifies the
   *component. Changes to the id attribute are ignored.
   */
  public void attributeSet(AttributeChangeEvent e) {
      // Reference comparison relies on the attribute name being the same interned instance as
      // XmlTokens.ID; an equal but distinct string would not be skipped.
      if (e.getName() != XmlTokens.ID) {
          _compositeHelper.attributeSetDelegate(e);
      }
  }

  public void onAttributeRemoved(AttributeChangeEvent e) {
    _compositeHelper.onAttributeRemovedDelegate(e);
  }

  /**
   *Returns the raw definition of the composite component.
   */
  protected final String getRawDefinition() {
    return _compositeHelper.getRawDefinitionDelegate();
  }


   //allow events to pass through to the contained component
  public void onChildAdded(StructureChangeEvent e) {
    // Child structure changes are forwarded to the handler of the definition element, since that
    // handler owns the real UI container.
    AbstractTagImpl handler = getSession().getUiContentHandler().
              getHandlerForElement(getDefinitionElement());
    handler.onChildAdded(e);
  }



  public void onChildRemoved(StructureChangeEvent e) {
    AbstractTagImpl handler = getSession().getUiContentHandler().
                              getHandlerForElement(getDefinitionElement());
    handler.onChildRemoved(e);
  }

}
