/*
 * Connects a document element to a ToggleButton widget and keeps the two in step in both
 * directions. Attribute events from the element (selection, a mutex group name and four extra
 * images) are applied to the button. The button's item events write the selected attribute back
 * and fire onSelect and onStateChange handlers. A mutex attribute places the button in a
 * session-wide ActiveTabSet, and unload takes it out again.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.ClientEvent;
import com.obnonor.client.ClientSessionImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import unnamed.ActiveTabSet;
import unnamed.PropertyNames;
import unnamed.ToggleButton;

public class ToggleButtonBridge extends ButtonBridge
        implements ItemListener, FormComponent {

    /**
     * Cleanup runs before the parent class unloads, because the element and UI component are still
     * read here. The tab set for the mutex name is dropped from the UI manager once its last
     * button leaves.
     */
    public void unload() {
        ((ToggleButton)getUiComponent()).removeItemListener(this);
        Element el=getElement();
        if (el!=null) {
            String mutex=el.getAttribute(PropertyNames.mutex);
            if (mutex!=null) {
                ActiveTabSet activetabset=((ClientSessionImpl)getSession()).getUiManager().getActiveTabSet(mutex);
                activetabset.removeTab((ToggleButton)getUiComponent());
                if (activetabset.isEmpty()) {
                    ((ClientSessionImpl)getSession()).getUiManager().removeActiveTabSet(mutex);
                }
            }
        }
        super.unload();
    }

    protected void createUiComponent() {
        // The button is built only once, so a repeated call does not register the listeners twice.
        if (getUiComponent()==null) {
            ToggleButton tb=new ToggleButton(getApplicationContext());
            setUiComponent(tb);

            tb.addActionListener(this);
            tb.addItemListener(this);
        }
    }

    public void attributeSet (AttributeChangeEvent a) throws AttributeConversionException {
        String name=a.getName();
        String value=a.getNewValue();
        ToggleButton b=(ToggleButton)getUiComponent();
        // Names are matched by reference against the PropertyNames constants, and anything
        // unmatched falls through to ButtonBridge. A mutex value fetches that name's tab set from
        // the UI manager and adds this button to it.
        if (name==PropertyNames.mutex) {
            ((ClientSessionImpl)getSession()).getUiManager().getActiveTabSet(value).addTab(b);
        } else if (name==PropertyNames.selected) {
            // Any value other than exactly PropertyNames.trueValue deselects the button, including
            // one that differs only in letter case.
            if (value.equals(PropertyNames.trueValue))
                b.select(true,false);
            else
                b.select(false,false);
        } else if (name==PropertyNames.imageUp2) {
            setImage (value,ToggleButton.IMAGE_UP2);
        } else if (name==PropertyNames.imageDown2) {
            setImage (value,ToggleButton.IMAGE_DOWN2);
        } else if (name==PropertyNames.imageRollover2) {
            setImage (value,ToggleButton.IMAGE_ROLLOVER);
        } else if (name==PropertyNames.imageDisabled2) {
            setImage (value,ToggleButton.IMAGE_DISABLED);
        } else super.attributeSet(a);
    }

    public void onAttributeRemoved (AttributeChangeEvent e) {
        String name=e.getName();
        // Removing selected deselects the button. Removing an image attribute passes null for that
        // slot, and only imageUp2 refreshes styles afterwards.
        if (name==PropertyNames.selected)
            ((ToggleButton)getUiComponent()).select(false,false);
        else if (name==PropertyNames.imageUp2) {
            setImage (null,ToggleButton.IMAGE_UP2);
            refreshStyles();
        } else if (name==PropertyNames.imageDown2)
            setImage (null,ToggleButton.IMAGE_DOWN2);
        else if (name==PropertyNames.imageRollover2)
            setImage (null,ToggleButton.IMAGE_ROLLOVER);
        else if (name==PropertyNames.imageDisabled2)
            setImage (null,ToggleButton.IMAGE_DISABLED);
        else super.onAttributeRemoved(e);
    }

    public void itemStateChanged(ItemEvent itemevent) {
        ClientEvent cEvent=new ClientEvent(getElement());
        boolean _internalEvent = false;
        // An item equal to the string internal_event marks a programmatic change. The selected
        // attribute is still written back, but neither onSelect nor onStateChange is fired.
        if (itemevent.getItem() != null && itemevent.getItem() instanceof String
                && "internal_event".equals((String) itemevent.getItem())) {
            _internalEvent = true;
        }

        // Deselection removes the attribute rather than writing the false value, though the event
        // parameter still carries falseValue.
        if (itemevent.getStateChange()==ItemEvent.DESELECTED) {
            cEvent.setParameter(PropertyNames.selected,PropertyNames.falseValue);
            writeBackRemoveAttribute(PropertyNames.selected);      
        } else {
            cEvent.setParameter(PropertyNames.selected,PropertyNames.trueValue);
            writeBackAttribute(PropertyNames.selected,PropertyNames.trueValue);
            if (!_internalEvent)
                fireEvent(PropertyNames.onSelect, cEvent);
        }
        if (!_internalEvent)
            fireEvent(PropertyNames.onStateChange, cEvent);
    }

    /**
     * An image slot whose attribute is absent is left untouched. After the four secondary images,
     * ButtonBridge restores its own.
     */
    protected void resetImages() {
        Element element = getElement();
        String s=element.getAttribute(PropertyNames.imageUp2);
        if (s!=null)
            setImage (s,ToggleButton.IMAGE_UP2);
        s=element.getAttribute(PropertyNames.imageDown2);
        if (s!=null)
            setImage (s,ToggleButton.IMAGE_DOWN2);
        s=element.getAttribute(PropertyNames.imageRollover2);
        if (s!=null)
            setImage (s,ToggleButton.IMAGE_ROLLOVER);
        s=element.getAttribute(PropertyNames.imageDisabled2);
        if (s!=null)
            setImage (s,ToggleButton.IMAGE_DISABLED);
        super.resetImages();
    }


    /**
     * Returns name/value pairs. A selected button named opt yields [opt, trueValue]. With formName
     * f it yields [opt, trueValue, f, trueValue], repeating the state under the form name.
     */
    public String[] getFormValues () {
        ToggleButton b = (ToggleButton)getUiComponent();
        String formName = getElement().getAttribute(PropertyNames.formName);
        String param[] = null;
        if (formName != null)
            param = new String[4];
        else
            param = new String[2];

        param[0] = getElement().getAttribute (PropertyNames.name);
        param[1] = b.isSelected() ? PropertyNames.trueValue:PropertyNames.falseValue;

        if (formName != null) {
            param[2] = formName;
            param[3] = b.isSelected() ? PropertyNames.trueValue:PropertyNames.falseValue;
        }
        return param;
    }

}
