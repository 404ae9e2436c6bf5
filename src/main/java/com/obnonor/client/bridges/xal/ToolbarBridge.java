/*
 * Base class for toolbar bridges. It builds an NToolbar with an orientation supplied by the
 * subclass and marks the toolbar as a menu bar when the element's local name is the menubar token.
 * As each button child is added, the toolbar-button class name is put in front of the child's
 * class names, and it is removed again when the child leaves. Both hooks run after the PanelBridge
 * handling of the same structure change.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NToolbar;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.StructureChangeEvent;

public abstract class ToolbarBridge extends PanelBridge {
  
  protected void createUiComponent(int orientation) {
    NToolbar toolbar = new NToolbar(getApplicationContext());
    toolbar.setOrientation(orientation);
    if (getElement().getLocalName().equals(XalTokens.MENUBAR))
      toolbar.setMenuBar(true);
    setUiComponent(toolbar);
  }
  
  protected void handleComponentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge childBridge) {
    // Only children whose component is an NButton are tagged; any other child keeps its class
    // names untouched.
    if (childBridge.getUiComponent() instanceof NButton) {
      Element child = (Element)sce.getChange();
      child.setAttribute(XalTokens.CLASSNAME, PanelBridge.prependClassName(child.getAttribute(XalTokens.CLASSNAME),
    		  																															XalTokens.TOOLBAR_BUTTON));
    }
  }
  
  protected void handleComponentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge childBridge) {
	    if (childBridge.getUiComponent() instanceof NButton) {
	      Element child = (Element)sce.getChange();
	      String className = PanelBridge.removeClassName(child.getAttribute(XalTokens.CLASSNAME),
          	XalTokens.TOOLBAR_BUTTON);
	      // If nothing is left after removing the tag, the attribute is dropped rather than set to
	      // an empty value.
	      if (className != null && className.length() > 0) {
	        child.setAttribute(XalTokens.CLASSNAME, className);
	      }
	      else
	      	child.removeAttribute(XalTokens.CLASSNAME);
	    }
	  }
  
  public void componentBridgeAdded(StructureChangeEvent sce, AwtComponentBridge childBridge) {
    super.componentBridgeAdded(sce, childBridge);
    handleComponentBridgeAdded(sce, childBridge);
  }
  
  public void componentBridgeRemoved(StructureChangeEvent sce, AwtComponentBridge childBridge) {
    super.componentBridgeRemoved(sce, childBridge);
    handleComponentBridgeRemoved(sce, childBridge);
  }
}
