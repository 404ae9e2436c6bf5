/*
 * Connects an NScrollbar to an XML element in both directions. A subclass builds the widget with
 * createUiComponent, and installing it registers this bridge as adjustment listener before
 * configureChildBridges runs. User moves write the position back and fire events, while element
 * attribute changes reset the scrollbar's range, value and steps.
 */
package com.obnonor.client.bridges.xal;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.component.NAdjustmentEvent;
import com.obnonor.client.component.NAdjustmentListener;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NScrollbar;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

abstract public class ScrollbarBridge extends PanelBridge implements NAdjustmentListener {
  //In case of vertical scrollbars : the top and bottom button, in case of
  //horizontal scrollbars : the left and right button
  protected ButtonBridge _topButtonBridge;
  protected ButtonBridge _bottomButtonBridge;
  protected ButtonBridge _thumbButtonBridge;

  public void setUiComponent(NPanel newUiComponent) {
    // Only the first component is taken and later calls are ignored, so the listener is added once
    // and child bridges are set up once.
    if (getUiComponent() == null) {
      super.setUiComponent(newUiComponent);
      NScrollbar scrollbar = (NScrollbar)newUiComponent;
      scrollbar.addAdjustmentListener(this);
      configureChildBridges();
    }
  }

  public void unload() {
    // Detaching first stops adjustment callbacks reaching the bridge while the parent unloads.
    NScrollbar scrollbar = (NScrollbar)getUiComponent();
    scrollbar.removeAdjustmentListener(this);
    super.unload();
  }

  //Define in subclass
  abstract protected void configureChildBridges();

  protected void createUiComponent(int orientation) {
    NScrollbar component = new NScrollbar(getApplicationContext());
    component.setOrientation(orientation);
    setUiComponent(component);
  }

  public void adjustmentValueChanged(NAdjustmentEvent e) {
    Element element = getElement();
    ClientEvent attrEvent = new ClientEvent(element);
    // The (int) cast drops any fraction, so 42.7 is reported and written back as 42.
    attrEvent.setParameter(XalTokens.SLIDER_POS, String.valueOf((int)e.getValue()));

    //Write back the new position
    writeBackAttribute(XalTokens.SLIDER_POS, String.valueOf((int)e.getValue()));

    // Drag steps fire position-change and a finished move fires select, each only if the element
    // defines it; with neither, the position is still written back.
    if(e.isAdjusting() && element.getAttribute(XalTokens.ON_POSITION_CHANGE) != null){
       fireEvent(XalTokens.ON_POSITION_CHANGE, attrEvent);
    }
    else if (!e.isAdjusting() && element.getAttribute(XalTokens.ON_SELECT) != null){
       fireEvent(XalTokens.ON_SELECT, attrEvent);
    }
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    String name = e.getName();
    String value = e.getNewValue();
    NScrollbar slider = (NScrollbar)getUiComponent();

    if (name == XalTokens.SLIDER_MIN) {
      slider.setMinimum(AttributeConverter.toInteger(value));
    } else if (name == XalTokens.SLIDER_MAX) {
      slider.setMaximum(AttributeConverter.toInteger(value));
    } else if (name == XalTokens.SLIDER_POS) {
      slider.setValue(AttributeConverter.toInteger(value));
    } else if (name == XalTokens.SLIDER_INCREMENT) {
      slider.setUnitIncrement(AttributeConverter.toInteger(value));
    } else if (name == XalTokens.SLIDER_PAGE_INCREMENT) {
      slider.setBlockIncrement(AttributeConverter.toInteger(value));
    } else if (name == XalTokens.SLIDER_VISIBLE_AMOUNT) {
      slider.setVisibleAmount(AttributeConverter.toInteger(value));
    } else {
      super.attributeSet(e);
    }
  }

}
