package com.obnonor.client.displayservice.impl;

import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NBorderLayout;
import com.obnonor.client.component.NBoxLayout;
import com.obnonor.client.component.NCardLayout;
import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.component.NFreeLayout;
import com.obnonor.client.component.NGridLayout;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.displayservice.LayoutService;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.xml.ApplicationNamespaceHelper;
import com.obnonor.xml.Document;
import com.obnonor.xml.Element;

import java.awt.LayoutManager;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/**
 * Changes a pane's layout by building a new pane of the wanted type and putting it in the old
 * pane's place, keeping its attributes and children.
 */
public class LayoutServiceImpl implements LayoutService {
  private ClientSessionImpl _session;

  /**
   * Constructor
   */
  public LayoutServiceImpl(ClientSessionImpl session) {
    _session = session;
  }

  /** 
   * Retrieve the layout currently associated with an element as identified by the specified Id.
   */
  public int getLayoutType(String id) {  
    int layoutType = UNKNOWN_LAYOUT;

    Document uiDoc = _session.getDocumentRegistry().getUiDocument();
    if (uiDoc != null) {
      Element e = uiDoc.getElementById(id);
      if (e != null) {
        layoutType = getLayoutType(e);
      }
    }
    return layoutType;
  }

  /** 
   * Retrieve the layout currently associated with an element
   */
  public int getLayoutType(Element element) {
    int layoutType = UNKNOWN_LAYOUT;
    
    // Only a tag whose peer is an NPanel with a layout manager gives a known type; anything else
    // stays UNKNOWN_LAYOUT.
    Object tag = _session.getUiContentHandler().getHandlerForElement(element);
    if (tag != null && tag instanceof AbstractTagImpl) {
      Object peer = ((AbstractTagImpl)tag).getPeer();
      if (peer != null && peer instanceof NPanel) {
        LayoutManager mgr = ((NPanel)peer).getLayout();
        if (mgr != null) {
          layoutType = getLayoutManagerType(mgr);
        }
      }
    }

    return layoutType;
  }

   /**
   * Change the layout associated with the element by replacing its panel
   * @param type Indicates the new layout type 
   * @param id The id of the element to be modified
   * @return The new pane element
   */
  public Element changeLayout(int type, String id) {
    return changeLayout(type, id, (Hashtable)null);
  }

  /**
   * Change the layout associated with the element by replacing its panel.
   * All children and current associated attributes will be maintained.
   * @param type Indicates the new layout type 
   * @param e The element to be modified
   */
  public Element changeLayout(int type, Element e) {
    return changeLayout(type, e, (Hashtable)null);
  }

   /**
   * Change the layout associated with the element by replacing its panel
   * @param type Indicates the new layout type 
   * @param id The id of the element to be modified
   * @param attributes Contains attribute definitions (attributeName -> value) to attach to the new pane element
   * @return The new pane element
   */
  public Element changeLayout(int type, String id, Hashtable attributes) {
    Element e = null;
    Document uiDoc = _session.getDocumentRegistry().getUiDocument();
    
    if (uiDoc != null) {
      Element srcElement = uiDoc.getElementById(id);
      if (srcElement != null) {
        e = changeLayout(type, srcElement, attributes);
      }
    }
    return e;
  }

  /**
   * Change the layout associated with the element by replacing its panel.
   * All children and current associated attributes will be maintained.
   * @param type Indicates the new layout type 
   * @param element The element to be modified
   * @param attributes Contains attribute definitions (attributeName -> value) to attach to the new pane element
   * @return The new pane element
   */
  public Element changeLayout(int type, Element element, Hashtable attributes) {
    Element newPane = null;

    // The current layout is read but not used to choose the new pane.
    int layout = getLayoutType(element);
    // The element's namespace, not the application setting, picks the XAL or NXML form of the new
    // pane.
    boolean isXal = isXalOrNxml(element);

    newPane = createNewPanel(isXal, type, attributes);
    if (newPane != null) {
      // A type with no matching pane gives null, and the original element is then left untouched.
      replacePanel(isXal, element, newPane);
    }
    
    return newPane;
  }
  
  /**
   * Find the current layout type from the corresponding layout manager instance.
   * @param mgr The designated layout manager
   */
  protected int getLayoutManagerType(LayoutManager mgr) {
    int type = UNKNOWN_LAYOUT;
    
    if (mgr != null) {
      if (mgr instanceof NBorderLayout) {
        type = BORDER_LAYOUT;
      }
      else if (mgr instanceof NFreeLayout) {
        type = FREE_LAYOUT;
      }
      else if (mgr instanceof NGridLayout) {
        type = GRID_LAYOUT;
      }
      else if (mgr instanceof NFlowLayout) {
        // Orientation 2 counts as horizontal for flow layouts, while box layouts below test for 1;
        // keep each comparison paired with its own class.
        if (((NFlowLayout)mgr).getOrientation() == 2) {
          type = HORIZONTAL_FLOW_LAYOUT;
        }
        else {
          type = VERTICAL_FLOW_LAYOUT;
        }
      }
      else if (mgr instanceof NBoxLayout) {
        if (((NBoxLayout)mgr).getOrientation() == 1)       {
          type = HORIZONTAL_BOX_LAYOUT;
        }
        else {
          type = VERTICAL_BOX_LAYOUT;
        }
      }
      else if (mgr instanceof NCardLayout) {
        type = CARD_LAYOUT;
      }
    }

    return type;
  }

  /**
   * Determine whether the specified element belongs to XAL or NXML
   * @param e the designated element
   * @return true if the element is in a XAL namespace or false otherwise
   */
  protected boolean isXalOrNxml(Element e) {
    boolean isXalOrNxml = false;
    if (e != null) {
      String namespace = e.getNamespaceUri();
      if (namespace != null && 
          (namespace.equals("http://openxal.org/ui/java") ||
           namespace.equals("http://openxal.org/ui"))) {
        isXalOrNxml = true;
      }
    }
    return isXalOrNxml;
  }


  /**
   * Create a layout pane in the document according to the specified
   * attributes.  Note that the document may be the xal or the nxml.
   * It is up to the application to insert the panel into the document
   * and to add elements to the panel.
   * @param type Indicates the new layout type
   * @param attributes Contains attribute definitions (attributeName
   * -> value) to attach to the new pane element
   * @return The new pane element
   */
  public Element createLayoutPane(int type, Hashtable attributes) {
    Element panel = null;
    // The document type comes from the application setting, not from any existing element.
    boolean isXal = ApplicationNamespaceHelper.isXalApp();

    panel = createNewPanel(isXal, type, attributes);

    return panel;
  }

  /**
   * Create a layout pane in the document according to the specified
   * attributes.  The document is explicitly identified by semantics
   * of the flag.
   * @param isXal Indicates whether the new pane will be added to the
   * xal document, otherwise the nxml document will be modified
   * @param type Indicates the new layout type
   * @param attributes Contains attribute definitions (attributeName
   * -> value) to attach to the new pane element
   * @return The new pane element
   */
  public Element createLayoutPane(boolean isXal, int type, Hashtable attributes) {
    Element panel = null;

    panel = createNewPanel(isXal, type, attributes);

    return panel;
  }

  /**
   * Create a new transient panel from the spec of the specified type and related attributes
   * @param isXal Indicates whether the new panel should be a XAL or NXML element
   * @param type Indicates the new type of the panel
   * @param attributes Contains attribute definitions (attributeName -> value) to attach to the new pane element
   * @return The new panel element
   */
  protected Element createNewPanel(boolean isXal, int type, Hashtable attributes) {
    Element newPanel = null;

    if (isXal) {
      newPanel = createXalPanel(type);
      if (newPanel != null) {
        applyAttributes(newPanel, attributes);
      }
    }
    else {
      newPanel = createNxmlPanel(type);
      if (newPanel != null) {
        // NXML panels keep layout attributes on the layout element at child 0, so the given
        // attributes go there and not on the panel itself.
        Element panel = (Element)newPanel.getChildAt(0);
        if (panel != null) {
          applyAttributes(panel, attributes);
        }
      }
    }
    
    return newPanel;
  }

  /**
   * Create a new XAL panel from the specified template.
   * @param type The indicator of the desired panel type
   * @return The new layout element
   */
  protected Element createXalPanel(int type) {
    Element panel = null;
    Document uiDoc = _session.getDocumentRegistry().getUiDocument();
    
    String elementType = null;
    // XAL panes always take the java UI namespace, which isXalOrNxml also recognizes.
    String namespaceUri = "http://openxal.org/ui/java";
    
    switch (type) {
    case LayoutService.BORDER_LAYOUT: {
      elementType = XalTokens.BORDER_PANE;   
    }
      break;
      
    case LayoutService.HORIZONTAL_FLOW_LAYOUT: {
      elementType = XalTokens.HORIZONTAL_FLOW_PANE;
    }
      break;
      
    case LayoutService.VERTICAL_FLOW_LAYOUT: {
      elementType = XalTokens.VERTICAL_FLOW_PANE;
    }
      break;
      
    case LayoutService.HORIZONTAL_BOX_LAYOUT: {
      elementType = XalTokens.HORIZONTAL_BOX_PANE;
    }
      break;
      
    case LayoutService.VERTICAL_BOX_LAYOUT: {
      elementType = XalTokens.VERTICAL_BOX_PANE;
    }
      break;
      
    case LayoutService.CARD_LAYOUT: {
      elementType = XalTokens.CARD_PANE;
    }
      break;
      
    case LayoutService.GRID_LAYOUT: {
      elementType = XalTokens.GRID_PANE;
    }
      break;
      
    case LayoutService.FREE_LAYOUT: {
      elementType = XalTokens.FREE_PANE;
    }
      break;
    }
    
    // No UI document or an unrecognized type gives null rather than an exception.
    if (uiDoc != null) {
      if (elementType != null) {
        panel = uiDoc.createElement(elementType, namespaceUri);
      }
    }
    
    return panel;
  }
  
  /**
   * Create a new NXML panel from the specified template.
   * @param type The indicator of the desired panel type
   * @return The new layout element
   */
  protected Element createNxmlPanel(int type) {
    Element panel = null;
    Document uiDoc = _session.getDocumentRegistry().getUiDocument();
    if (uiDoc != null) {
      // An NXML pane is a panel wrapper whose first child is the layout element; a type with no
      // layout drops the panel and returns null.
      panel = uiDoc.createElement("panel");
      if (panel != null) {
        Element layout = null;
        switch (type) {
        case LayoutService.BORDER_LAYOUT: {
          layout = uiDoc.createElement("borderLayout");
        }
        break;
        
        case LayoutService.HORIZONTAL_FLOW_LAYOUT: {
          layout = uiDoc.createElement("flowLayout");
          layout.setAttribute("orientation", "horizontal");
        }
        break;
        
        case LayoutService.VERTICAL_FLOW_LAYOUT: {
          layout = uiDoc.createElement("flowLayout");
          layout.setAttribute("orientation", "vertical");
        }
        break;
        
        case LayoutService.HORIZONTAL_BOX_LAYOUT: {
          layout = uiDoc.createElement("boxLayout");
          layout.setAttribute("orientation", "horizontal");
        }
        break;
        
        case LayoutService.VERTICAL_BOX_LAYOUT: {
          layout = uiDoc.createElement("boxLayout");
          layout.setAttribute("orientation", "vertical");
        }
        break;
        
        case LayoutService.CARD_LAYOUT: {
          layout = uiDoc.createElement("cardPaneLayout");
        }
        break;
        
        case LayoutService.GRID_LAYOUT: {
          layout = uiDoc.createElement("gridLayout");
        }
        break;
        
        case LayoutService.FREE_LAYOUT: {
          layout = uiDoc.createElement("freeLayout");
        }
        break;
        }
        
        if (layout != null) {
          panel.appendChild(layout);
        }
        else {
          panel = null;
        }
      }
    }
    
    return panel;
  }
  
  /**
   * Apply the attributes of the table to the designated element
   * @param e The designated element
   * @param attributes The hashtable of attributeName -> value strings
   */
  protected void applyAttributes(Element e, Hashtable attributes) {
    // Null attributes are ignored, and so are entries with a null key or value; every value must
    // be a String or the cast fails.
    if (attributes != null) {
      Iterator it = attributes.keySet().iterator();
      if (it != null) {
        String key = null;
        String val = null;
        while (it.hasNext()) {
          key = (String)it.next();
          if (key != null) {
            val = (String)attributes.get(key);
            if (val != null) {
              e.setAttribute(key, val);
            }
          }
        }
      }
    }
  }

  /**
   * Replace an existing panel with a new corresponding panel
   * for the NXML and XAL documents
   * @param isXal Indicates whether the panel is a XAL or NXML
   * @param originalPanel The original panel
   * @param newPanel the new panel
   */
  protected void replacePanel(boolean isXal, Element originalPanel, Element newPanel) {
    // A pane with no parent is not replaced at all. The index is read before removal so the new
    // pane goes back in the same place among its siblings.
    Element parent = originalPanel.getParent();
    if (parent != null) {
      int index = parent.indexOfChild(originalPanel);
      parent.removeChild(originalPanel);
      // The old pane's attributes are copied after the given attributes were applied, so on a
      // shared name the old value wins.
      copyAttributes(originalPanel, newPanel);
      if (isXal) {
        copyChildren(originalPanel, newPanel);
      }
      else {
        copyNxmlPanelChildren(originalPanel,newPanel);
      }
      parent.insertChildAt(index,newPanel);
    }
  }

  /**
   * Move all child elements of the old panel to new panel
   * @param oldPanel The original panel
   * @param newPanel The replacement panel
   */
  protected void copyChildren(Element oldPanel, Element newPanel) {
    int childCount = oldPanel.getChildCount();
    Object child = null;
    // Each pass removes child 0, so the count is read once beforehand; text children are moved as
    // Strings.
    for (int i = 0; i < childCount; i++) {
      child = oldPanel.removeChildAt(0);
      if (child instanceof Element) {
        newPanel.appendChild((Element)child);
      }
      else {
        newPanel.appendChild((String)child);
      }        
    }
  }

  /**
   * Move all child elements of the old panel's layout element to new panel.
   * Note that each NXML panel is wrapped by a layout element and its role
   * is to maintain layout-specific attributes and to denote the relative 
   * content of the layout.
   * @param oldPanel The original panel
   * @param newPanel The replacement panel
   */
  protected void copyNxmlPanelChildren(Element oldPanel, Element newPanel) {
    int childCount = oldPanel.getChildCount();
    Object child = null;
    // Child 0 of an old NXML panel is its layout element, which stays behind; only the
    // childCount-1 children after it move, always taken from index 1.
    for (int i = 0; i < (childCount - 1); i++) {
      child = oldPanel.removeChildAt(1);
      if (child instanceof Element) {
        newPanel.appendChild((Element)child);
      }
      else {
        newPanel.appendChild((String)child);
      }        
    }
  }
  
  /**
   * Copy the child attributes of one panel onto another
   * @param oldPanel The original panel
   * @param newPanel The replacement panel
   */
  protected void copyAttributes(Element oldPanel, Element newPanel) {
    // Values are copied by name onto the new pane; null names and values are skipped.
    Enumeration e = oldPanel.getAttributeNames();
    if (e != null) {
      String name = null;
      String value = null;
      while (e.hasMoreElements()) {
        name = (String)e.nextElement();
        // skip null attribute names
        if (name != null) {
          value = oldPanel.getAttribute(name);
          if (value != null) {
            newPanel.setAttribute(name, value);
          }
        }
      }
    }
  }
}
