/*
 * Adapts an NDateField to an XML element, keeping the element's text attribute in step with the
 * field and mapping element attributes onto it. When the widget is first set, child bridges are
 * attached to the popup button, the popup and each of the popup's navigation, day-of-month and
 * day-of-week buttons, each under its own style class. Text edits go into the element first; then
 * onEdit fires with the text and onValidate fires with "true" or "false" from isValidDate. Changes
 * pushed from outside through onPropertyChanges update the element while the bridge is detached as
 * its attribute listener. Every event except onCreate refreshes the inner text field's text first.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.XmlTokens;
import com.obnonor.client.bridges.xal.XalTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NPanel;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.component.NTextListener;
import com.obnonor.client.component.calendar.NDateField;
import com.obnonor.client.component.calendar.NDatePopup;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Image;
import java.beans.PropertyChangeEvent;
import java.util.Locale;

/**
 * Bridge for NDateField
 */
public class DateFieldBridge extends PanelBridge implements FormComponent, NTextListener {
  /**
   * needed for FormComponent interface
   */
  public String[] getFormValues() {
    // Form submission reports one value: the field's current text, which may be null.
    NDateField uiComponent = (NDateField) getUiComponent();
    return new String[] {uiComponent.getText()};
  }

  public Image fetchImage(String url) {
    return null;
  }

  public void onCommand(String url){}


  /**
   * Applies name/value pairs to the element without notifying this bridge.
   */
  public void onPropertyChanges(String[] propertyChanges) {
    // Takes the DOM lock so the batch of writes is not interleaved with other document changes.
    synchronized (getUiDocument().getDomSynchronizationObject()) {
      // Detaching this bridge stops the writes from coming back through onAttributeSet and being
      // pushed into the widget it came from.
      getElement().removeAttributeChangeListener(this);
      // The array alternates name and value, so it is read two entries per step and must have an
      // even length; {"text","a","editable","true"} sets two attributes.
      for (int i = 0; i < propertyChanges.length; ) {
        String name = propertyChanges[i++];
        String value = propertyChanges[i++];
        getElement().setAttribute(name, value);
      }
      // Re-attached inside the same lock, so no change made after the batch is missed.
      getElement().addAttributeChangeListener(this);
    }
  }

  /////////////////////////////////////////////
  // NTextListener interface
  /////////////////////////////////////////////

  public void onTextEvent(NRichLabel source, int eventCode)
  {
    // A null text removes the attribute rather than storing an empty value.
    String text = ((NDateField)getUiComponent()).getText();
    if(text == null)
    {
      writeBackRemoveAttribute(XmlTokens.TEXT);
    }
    else
    {
      writeBackAttribute(XmlTokens.TEXT, text);
    }

    // The element is updated before either event fires; onEdit gets the text, even when it is
    // null.
    ClientEvent evt = new ClientEvent(getElement());
    evt.setParameter(XmlTokens.TEXT, text);
    fireEvent(XmlTokens.ON_EDIT, evt);

    // A new event object is used for the validation result, so onValidate never sees the TEXT
    // parameter.
    evt = new ClientEvent(getElement());
    evt.setParameter(XmlTokens.VALUE, ((NDateField)getUiComponent()).isValidDate() ? "true" : "false");
    fireEvent(XalTokens.ON_VALIDATE, evt);
  }

  ////////////////////////////////////////////
  // PropertyChangeListener interface
  ////////////////////////////////////////////

  public void propertyChange(PropertyChangeEvent pce)
  {
    // Only the temporary text property is handled; a null new value removes the text attribute in
    // the same way as onTextEvent.
    if(pce.getPropertyName().equals("TEMP_TEXT_PROPERTY"))
    {
      if(pce.getNewValue() != null)
      {
        writeBackAttribute(XmlTokens.TEXT, (String)pce.getNewValue());
      }
      else
      {
        writeBackRemoveAttribute(XmlTokens.TEXT);
      }      
    }   
  }


  ////////////////////////////////
  // createUiComponent
  ////////////////////////////////

  protected void createUiComponent()
  {
    // Creates the widget only once; setUiComponent attaches the child bridges before this bridge
    // registers as text listener.
    if(getUiComponent() == null)
    {
      NDateField uiComponent = new NDateField(getApplicationContext());
      setUiComponent(uiComponent);
      uiComponent.addTextListener(this);
    }
  }

  ////////////////////////////////
  // setUiComponent
  ////////////////////////////////

  public void setUiComponent (NPanel uiComponent)
  {
    // Only the first component is accepted; later calls do nothing, so child bridges are never
    // attached twice.
    if (getUiComponent() == null)
    {
      NDateField dateField = (NDateField)uiComponent;
      super.setUiComponent (uiComponent);

      // configure the button
      configureChildBridge(new ButtonBridge(), dateField.getPopupButton(), "button", ".dateFieldButton");

      // configure the popup
      NDatePopup popupWidget = (NDatePopup)dateField.getPopup();
      // Each navigation group is expected to hold at least one button, and only its first button
      // gets a bridge.
      configureChildBridge(new PopupBridge(), popupWidget, "popup", ".dateFieldPopup");
      NButton[] buttons = (NButton[])popupWidget.getWidgetGroup(".popupPreviousYear");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupPreviousYear");
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupPreviousMonth");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupPreviousMonth");
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupCurrentMonth");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupCurrentMonth");
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupNextMonth");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupNextMonth");
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupNextYear");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupNextYear");
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupTodaysDate");
      configureChildBridge(new ButtonBridge(), buttons[0], "button", ".popupTodaysDate");
      // Every day-of-month and day-of-week button gets its own bridge, all sharing one style class
      // per group.
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupDaysOfMonth");
      for (int i=0; i < buttons.length; i++)
      {
        NButton button = buttons[i];
        configureChildBridge(new ButtonBridge(), button, "button", ".popupDaysOfMonth");
      }
      buttons = (NButton[])popupWidget.getWidgetGroup(".popupDaysOfWeek");
      for (int i=0; i < buttons.length; i++)
      {
        NButton button = buttons[i];
        configureChildBridge(new ButtonBridge(), button, "button", ".popupDaysOfWeek");
      }
    }
  }

  ////////////////////////////////
  // unload
  ////////////////////////////////

  public void unload()
  {
    // EVENTINDEX_INTERNAL is the event code the text listener was registered under on the inner
    // text field, so removal must use the same code.
    NDateField uiComponent = (NDateField)getUiComponent();
    // The listener is removed from both the date field and its inner text field before the
    // superclass unloads.
    uiComponent.removeTextListener(this);
    uiComponent.getTextField().removeNTextListener(this, NRichLabel.EVENTINDEX_INTERNAL);
    super.unload();
  }

  ////////////////////////////////
  // AttributeChangeListener interface
  ////////////////////////////////

  public void onAttributeSet (AttributeChangeEvent event)
  {
    String name = event.getName();
    String value = event.getNewValue();
    NDateField uiComponent = (NDateField) getUiComponent();

    // Names are compared by reference, so the event name must be the same String instance as the
    // token.
    if (name == XalTokens.TEXT)
    {
      uiComponent.setText(value);
    }
    else if (name == XalTokens.EDITABLE)
    {
      try
      {
        // A missing value counts as editable (default true); if conversion fails the trace is
        // printed and editability stays as it was.
        uiComponent.setEditable(AttributeConverter.toBooleanFromTriState(value, true));
      }
      catch(AttributeConversionException ex)
      {
        ex.printStackTrace();
      }
    }
    else if (name == XalTokens.INPUT_LOCALE)
    {
      // The value is used as a language code with no country, e.g. "de" gives Locale("de", "").
      uiComponent.setLocale(new Locale(value,""));
    }
    else if (name == XalTokens.INPUT_FORMAT)
    {
      uiComponent.setInputFormat(value);
    }
    else if (name == XalTokens.OUTPUT_FORMAT)
    {
      uiComponent.setOutputFormat(value);
    }
    else
    {
      // Any other attribute goes to the panel handling.
      super.onAttributeSet (event);
    }
  }


  /**
   * Refreshes the text field before every event except onCreate.
   */
  protected Object fireEvent(String eventName, String script, Element tag, ClientEvent event) {
    // refresh the text field's text before any event other than onCreate
    if (!eventName.equals("onCreate")) {
      NDateField uiComponent = (NDateField) getUiComponent();
      uiComponent.getTextField().freshenText();
    }
    return super.fireEvent(eventName, script, tag, event);
  }
}
