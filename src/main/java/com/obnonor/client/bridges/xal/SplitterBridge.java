package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NSplitter;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Component;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Base bridge for the xal split panes: an NSplitter whose first component child fills the left
 * (top) side and the next one the right (bottom) side. Subclasses give the orientation and bridge
 * the drag bar and lock buttons.
 */
public abstract class SplitterBridge extends PanelBridge implements PropertyChangeListener {

  protected ButtonBridge _splitBarBridge, _lockLeftBridge, _lockRightBridge;

  /** Orientation 1 is vertical, 2 horizontal (NSplitter.VERTICAL, NSplitter.HORIZONTAL). */
  protected void createUiComponent(int orientation) {
    NSplitter splitter = new NSplitter(getApplicationContext());
    splitter.setOrientation(orientation);
    setUiComponent(splitter);
    // Writes the split position back when the user drags the bar; removed in unload.
    splitter.add11PropertyChangeListener(this);
  }

  public void unload() {
    ((NSplitter) getUiComponent()).remove11PropertyChangeListener(this);
    super.unload();
  }

  public void componentBridgeAdded(StructureChangeEvent e, AwtComponentBridge bridge) {
    NSplitter splitter = (NSplitter) getUiComponent();
    if (splitter.getLeftComponent() == null)
      splitter.setLeftComponent(bridge.getUiComponent());
    else
      splitter.setRightComponent(bridge.getUiComponent());
  }

  public void componentBridgeRemoved(StructureChangeEvent e, AwtComponentBridge bridge) {
    NSplitter splitter = (NSplitter) getUiComponent();
    Component c = bridge.getUiComponent();
    if (splitter.getLeftComponent() == c)
      splitter.setLeftComponent(null);
    else if (splitter.getRightComponent() == c)
      splitter.setRightComponent(null);
  }

  public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException {
    if (e.getName() == XalTokens.SPLIT_POSITION)
      ((NSplitter) getUiComponent()).setSplitPercentage(AttributeConverter.toPercentage(e.getNewValue()));
    else
      super.attributeSet(e);
  }

  /** The component reports a fraction; the attribute holds a percentage, so 0.5 is "50.0%". */
  public void propertyChange(PropertyChangeEvent e) {
    if (e.getPropertyName().equals(NSplitter.PROPERTY_SPLIT_PERCENTAGE))
      writeBackAttribute(XalTokens.SPLIT_POSITION, ((Float) e.getNewValue()).floatValue() * 100 + "%");
  }
}
