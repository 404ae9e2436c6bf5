/*
 * Renders table cells through a toggle-button bridge and handles cell-specific attributes and
 * events. It records an editable flag apart from its superclass and applies style-sheet attributes
 * that the element lacks. Event handlers are looked up on the element first and then in its style.
 * It fires a context-menu event that carries the clicked cell's row, column and column index.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.bridges.CellRendererBridge;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

import unnamed.CellPeer;
import unnamed.ColumnPeer;
import unnamed.PopupWindow;
import unnamed.TablePeer;

class XalCellRendererBridge extends ToggleButtonBridge implements CellRendererBridge
{
  /**
   * editableSet tells an explicit editable value, even false, apart from an attribute that was
   * never set.
   */
  private boolean editable = false;
  private boolean editableSet = false;

  private static final String columnIndexKey = "columnIndex";
  private static final String columnIdKey = "columnId";
  private static final String rowIdKey = "rowId";
  private static final String rowKey = "row";
  private static final String columnKey = "column";

  public boolean isEditable()
  {
    return editable;
  }

  public boolean isEditableSet()
  {
    return editableSet;
  }

  /**
   * Both flags are reset before the superclass init, so values from an earlier init do not carry
   * over.
   */
  public void init()
  {
    editable = false;
    editableSet = false;
    super.init();
  }

  public void attributeSet(AttributeChangeEvent event)
  {
    if (event.getName()==XalTokens.EDITABLE)
    {
      // Only the exact string "true" gives true; "TRUE" or null gives false, yet editableSet still
      // becomes true.
      editable = "true".equals(event.getNewValue());
      editableSet = true;
    }
    else super.attributeSet(event);
  }

  /**
   * This empty override stops the superclass from acting before an attribute is set.
   */
  public void beforeAttributeSet(AttributeChangeEvent event){}

/**
 * Parse the style definition of this tag and create attributes from it.
 */
protected void refreshStyles()
{
  String lastUrl = null;
  // Synchronization is switched off, the thread's URL context is removed and UI updates are
  // frozen. The finally block undoes all three even if an exception is thrown.
  ThreadBasedSynchronizer.pushSynchronizationState(false);
  try
  {
    lastUrl = getUrlContext();
    ((ClientSessionImpl) getSession()).removeUrlContext(Thread.currentThread());
    getSession().getDisplayService().freezeUiUpdates(true);

    Element element = getElement();

    Hashtable hashtable = ((ClientSessionImpl) getSession()).getStyleManager().getStyleSheet().getStyleAttributes(element,
        element.getAttribute(XalTokens.CLASSNAME));

    for (Enumeration enumeration = hashtable.keys(); enumeration.hasMoreElements();)
    {
      String attName = (String) enumeration.nextElement();
      String attValue = (String) hashtable.get(attName);
      try
      {
        // Only attributes missing from the element are taken from the style, so an explicit
        // attribute always wins. Each one is passed straight to attributeSet rather than set on
        // the element, and a failure on one is swallowed so the rest still apply.
        if (element.getAttribute(attName) == null)
        {
          attributeSet(new AttributeChangeEvent(element, attName, attValue));
        }
      }
      catch (Exception e) { }
    }
  }
  finally
  {
    ThreadBasedSynchronizer.popSynchronizationState(false);
    getSession().getDisplayService().freezeUiUpdates(false);
    // The URL context is put back only if one existed before.
    if (lastUrl != null)
    {
      ((ClientSessionImpl) getSession()).setUrlContext(Thread.currentThread(), lastUrl);
    }
  }
}

  public Object fireEvent(String eventName, ClientEvent clientEvent)
  {
    Object ret = null;
    Element element = getElement();

    // An event attribute on the element takes precedence over the same name in the element's
    // style.
    String eventSpec = element.getAttribute(eventName);
    if(eventSpec == null)
      eventSpec = ((ClientSessionImpl) getSession()).getStyleManager().getStyleSheet().getStyleAttribute(
          element, element.getAttribute(XalTokens.CLASSNAME), eventName);

    if (eventSpec != null)
      ret = fireEvent(eventName, eventSpec, element, clientEvent);
    return ret;
  }

public void onContextMenu(Object source, PopupWindow defaultPopupWindow, Object[] param)
{
  Element element = getElement();
  // The target element is chosen as follows. A null source or this bridge's own component keeps
  // this element. An Element source is used as is. Any other object is resolved through its
  // handler, and when no handler is found this element is kept.
  if (source != null)
  {
    if (source != getUiComponent())
    {
      if(source instanceof Element)
        element = (Element) source;
      else
      {
        AbstractTagImpl tag = getUiContentHandler().getHandlerForPeer(source);
        if (tag != null)
          element = tag.getElement();
      }
    }
  }
  // Without an onContextMenu attribute on the chosen element, no event is built or fired.
  if (element.getAttribute(XalTokens.ON_CONTEXT_MENU) == null)
    return;

  ClientEvent clientEvent = new ClientEvent(element);
  if (param != null)
  {
    // param carries a CellPeer at index 1, a TablePeer at index 2 and a ColumnPeer at index 3.
    // Index 3 supplies the column index of that cell.
    Object cellValue = param[0];
    CellPeer cellPeer = (CellPeer) param[1];

    addEventInfo(clientEvent, cellPeer, columnKey, columnIdKey);
    addEventInfo(clientEvent, (TablePeer) param[2], rowKey, rowIdKey);
    ColumnPeer columnPeer = (ColumnPeer) param[3];

    Integer columnIndex = new Integer(columnPeer.getColumnIndex (cellPeer));

    //USe both so getAttribute and getParameter will work for this
    clientEvent.setAttribute (columnIndexKey,columnIndex);
    clientEvent.setParameter (columnIndexKey,columnIndex.toString());
  }

  if (defaultPopupWindow != null)
  {
    AbstractTagImpl tag = getUiContentHandler().getHandlerForPeer(defaultPopupWindow);
    // The popup's id attribute is passed as the popupId parameter.
    clientEvent.setParameter("popupId",tag.getElement().getAttribute("id"));
  }

  // Unlike fireEvent(String, ClientEvent), this takes the handler only from the element attribute,
  // never from the style.
  fireEvent (XalTokens.ON_CONTEXT_MENU, element.getAttribute(XalTokens.ON_CONTEXT_MENU), element, clientEvent);
}
}
