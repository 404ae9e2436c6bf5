package com.obnonor.client.bridges;

import com.obnonor.client.ClientSession;
import com.obnonor.client.component.NPanel;
import com.obnonor.xml.Element;

/**
 * A CellRendererBridge is a bridge that doubles as an element
 * of a ColumnType that can be used to draw cells.
 */
public interface CellRendererBridge {
  /**
   * Bridges of this kind are reused per row, so the element is set before init and may change
   * between calls.
   */
  public void setElement(Element rowElement);
  public void init();
  public ClientSession getSession();
  public void setUiComponent(NPanel cellRenderer);
  public Element getElement();
  /**
   * isEditableSet tells whether the editable value came from an attribute, so a caller can fall
   * back to its own default when it is false.
   */
  public boolean isEditable();
  public boolean isEditableSet();
}
