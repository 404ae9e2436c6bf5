/*
 * Makes a toggle-button bridge usable as a cell renderer. It keeps the editable attribute for
 * itself, recording both its value and whether it was ever set, instead of passing it to the
 * button. refreshStyles fills in stylesheet attributes the element does not set, with
 * synchronization suspended, the thread's URL context removed and UI updates frozen, all restored
 * in a finally block. fireEvent finds a handler script on the element or, failing that, in the
 * stylesheet, and fires nothing when neither has one.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * A CellRendererBridge is a bridge that doubles as an element
 * of a ColumnType that can be used to draw cells.
 */
public class NxmlCellRendererBridge extends ToggleButtonBridge implements CellRendererBridge {
  /**
   * True only when the editable attribute's value is exactly "true".
   */
  private boolean _editable = false;
  /**
   * Lets callers tell an explicit "false" apart from an attribute that was never set.
   */
  private boolean _editableSet = false;
  public boolean isEditable() {
    return _editable;
  }
  public boolean isEditableSet() {
    return _editableSet;
  }
  /**
   * Both flags are cleared before super.init, so values from an earlier element don't carry over
   * when init runs again.
   */
  public void init() {
    _editable = false;
    _editableSet = false;
    super.init();
  }
  public void attributeSet(AttributeChangeEvent event) throws AttributeConversionException {
    // The editable attribute stops here and never reaches the toggle button's own handling.
    if (event.getName() == XmlTokens.EDITABLE) {
      _editable = "true".equals(event.getNewValue());
      _editableSet = true;
    } else {
      super.attributeSet(event);
    }
  }
  public void beforeAttributeSet(AttributeChangeEvent event){}

  protected void refreshStyles() {
    String oldContext = null;

    // Pushed before the try so the pop in finally always matches it.
    ThreadBasedSynchronizer.pushSynchronizationState(false);

    try {

      // Saved so it can be put back after the styles are applied; it is restored only if one
      // existed.
      oldContext = getUrlContext();
      ((ClientSessionImpl) getSession()).removeUrlContext(Thread.currentThread());

      // Stop UI updates during this time.
      getSession().getDisplayService().freezeUiUpdates(true);

      // apply stylesheet attributes the element does not set itself
      Element element = getElement();
      Hashtable     attributeTable   = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache().
              getCachedNormalStylesheetAttributeMap(element, element.getAttribute(XmlTokens.CLASSNAME));
      Enumeration   attributeNames   = attributeTable.keys();

      while (attributeNames.hasMoreElements()) {
        String attributeName  = (String) attributeNames.nextElement();
        String attributeValue = (String) attributeTable.get(attributeName);
        try {
          // Attributes the element sets itself take priority; only missing ones are filled from
          // the stylesheet, and a failure on one attribute doesn't stop the rest.
          if (element.getAttribute(attributeName) == null) {
            attributeSet(new AttributeChangeEvent(element, attributeName, attributeValue));
          }
        } catch (Exception e) {
        }
      }
    } finally {

      ThreadBasedSynchronizer.popSynchronizationState(false);

      // Start UI updates again.
      getSession().getDisplayService().freezeUiUpdates(false);

      if (oldContext != null) {
        ((ClientSessionImpl) getSession()).addUrlContext(Thread.currentThread(), oldContext);
      }
    }

  }

  public Object fireEvent(String eventName, ClientEvent event) {
    String script = null;
    Element element = getElement();

    // The element's own attribute wins over the stylesheet; with no script in either, null is
    // returned and no event fires.
    script = element.getAttribute(eventName);

    if (script == null) {
      // check the stylesheet...
      script = ((ClientSessionImpl) getSession()).getApplicationContext().getStyleCache().getNormalStyleSheetAttributeValueForElement(element, element.getAttribute(XmlTokens.CLASSNAME), eventName);
    }

    if (script != null) {
      return fireEvent(eventName, script, element, event);
    } else {
      return null;
    }
  }
}
