package com.obnonor.client.displayservice;

import com.obnonor.xml.Element;

import java.util.Hashtable;

/**
 * The constants form a closed set; LayoutServiceImpl maps each one to a XAL element and an NXML
 * panel, so a new value needs a case in both switches and in getLayoutManagerType. Any other value
 * yields no pane.
 */
public interface LayoutService
{
  /**
   * Unknown layout (i.e. its has not been added to a panel)
   */
  public final static int UNKNOWN_LAYOUT = -1;
    
  /**
   * Use free positioning layout (necessary if parent is a free-positioning panel)
   */
  public final static int FREE_LAYOUT = 1;

  /**
   * Use a border layout
   */
  public final static int BORDER_LAYOUT = 2;

  /**
   * Use horizontal flow layout
   */
  public final static int HORIZONTAL_FLOW_LAYOUT = 3;

  /**
   * Use vertical flow layout
   */
  public final static int VERTICAL_FLOW_LAYOUT = 4;

  /**
   * Use horizontal box layout
   */
  public final static int HORIZONTAL_BOX_LAYOUT = 5;

  /**
   * Use vertical box layout
   */
  public final static int VERTICAL_BOX_LAYOUT = 6;

  /**
   * Use horizontal tabbed pane with stacked cards...
   */
  public final static int CARD_LAYOUT = 7;

  /**
   * Use grid layout
   */
  public final static int GRID_LAYOUT = 8;


  /** 
   * Retrieve the layout currently associated with the element
   * referenced by the id
   * @return Integer value indicating the layout type (UNKNOWN_LAYOUT
   * if none)
   */
  public int getLayoutType(String id);

  /** 
   * Retrieve the layout currently associated with the element
   * @return Integer value indicating the layout type (UNKNOWN_LAYOUT
   * if none)
   */
  public int getLayoutType(Element e);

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
    public Element createLayoutPane(int type, Hashtable attributes);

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
  public Element createLayoutPane(boolean isXal, int type, Hashtable attributes);

  /**
   * Change the layout associated with the element referenced by the
   * id.
   * @param type Indicates the new layout type
   */
  public Element changeLayout(int type, String id);

  /**
   * Change the layout associated with the element referenced by the
   * id according to the specified attributes.
   * @param type Indicates the new layout type
   * @param attributes Contains attribute definitions (attributeName
   * -> value) to attach to the new pane element
   */
  public Element changeLayout(int type, String id, Hashtable attributes);

  /**
   * Change the layout associated with the element by replacing its
   * panel.  All children and current associated attributes will be
   * maintained.
   * @param type Indicates the new layout type 
   * @param e The element to be modified
   */
  public Element changeLayout(int type, Element e);

  /**
   * Change the layout associated with the element by replacing its
   * panel and adding the specified attributes.  All children and
   * current associated attributes will be maintained.
   * @param type Indicates the new layout type 
   * @param e The element to be modified
   * @param attributes Contains attribute definitions (attributeName
   * -> value) to attach to the new pane element
   */
  public Element changeLayout(int type, Element e, Hashtable attributes);
}
