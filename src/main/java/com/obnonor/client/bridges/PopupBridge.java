/*
 * Adapts the panel bridge to NPopup components: it creates a start-aligned flow-layout popup that
 * acts as a context popup by default, and handles contextPopup itself while passing every other
 * attribute to PanelBridge.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.component.NFlowLayout;
import com.obnonor.client.component.NPopup;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.events.AttributeChangeEvent;

public class PopupBridge extends PanelBridge {
  public static final String CONTEXT_POPUP = "contextPopup".intern();

  protected void createUiComponent() {
    // An already set component is kept rather than replaced.
    if(getUiComponent() == null) {
      NPopup popup = new NPopup(getApplicationContext());
      popup.setLayout(new NFlowLayout(NFlowLayout.START));
      popup.setAsContextPopup(true);
      setUiComponent(popup);
    }
  } //createUiComponent()

  public void attributeSet(AttributeChangeEvent e)
      throws AttributeConversionException {
    String attributeName = e.getName();
    String attributeValue = e.getNewValue();
    NPopup popup = (NPopup) getUiComponent();
    
    // Compared by reference, which is why CONTEXT_POPUP is interned.
    if(attributeName == CONTEXT_POPUP)
      popup.setAsContextPopup(AttributeConverter.toBoolean(attributeValue));
    else
      super.attributeSet(e);
  } //attributeSet()
} //class
