/*
 * Gives a button-like element an NButton peer, handles button attributes and hands every other
 * attribute to LabelBridge. Each button action is turned into an ON_COMMAND event. The default
 * attribute sets the button's default state and keeps the element's className in step by adding or
 * removing ".defaultButton", writing back to the DOM under its lock. Unload detaches the action
 * listener and removes the button's access key and shortcut before the superclass unloads.
 */
package com.obnonor.client.bridges;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.component.NButton;
import com.obnonor.client.component.ShortcutManager;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.xml.ThreadBasedSynchronizer;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;

import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public class ButtonBridge extends LabelBridge implements ActionListener, XmlTokens
{

    /**
     * Interned so it can be matched with == against attribute names, as the XmlTokens constants
     * are.
     */
    private static final String FOCUS_ON_ACTIVATION = "focusOnActivation".intern();

    protected void createUiComponent()
    {
        // Builds the button only when there is no peer yet, so repeated calls keep the first
        // button.
        if (getUiComponent() == null)
        {
            NButton button = new NButton(getApplicationContext());
            setUiComponent(button);
            button.addActionListener(this);

            // Menu items and headers get left-aligned text, and menu items also keep their margins
            // when armed.
            if (getElement().getLocalName().equals(MENUITEM))
            {
                button.setChangeMarginsOnArm(false);
                button.setAlignHorizontal(Label.LEFT);
            }
            else if (getElement().getLocalName().equals(HEADER))
            {
                button.setAlignHorizontal(Label.LEFT);              
            }
        }
    }

    public void unload()
    {
        // Detaches this bridge and clears the button's access key and shortcut before the
        // superclass unloads; without a shortcut manager only the listener is removed.
        NButton button = (NButton) getUiComponent();
        button.removeActionListener(this);

        ShortcutManager shortcutManager = getApplicationContext().getShortcutManager();

        if (shortcutManager != null)
        {
            shortcutManager.removeAccessKey(button);
            shortcutManager.removeShortcut(button);
        }

        super.unload();
    }

    public void actionPerformed(ActionEvent e)
    {
        // Every button action fires ON_COMMAND with no client event attached.
        fireEvent(ON_COMMAND, null);
    }
    
    private void setAsDefault(boolean isDefault)
    {
        // Compares with the button's current state, so setting default to true twice prepends
        // ".defaultButton" only once.
        boolean wasDefault = ((NButton)this.getUiComponent()).isDefault();
        //  If there is no change, this is a no-op, return
        // --------------------------------------------------------------------
        if (wasDefault != isDefault)
        {
            //  Set the button as default in the AWT GUI
            // ----------------------------------------------------------------
            ((NButton)this.getUiComponent()).setIsDefault(isDefault);
            
            //  Update the className of the element
            // ----------------------------------------------------------------
            String className = getElement().getAttribute(CLASSNAME);
            if (isDefault)
            {
                className = PanelBridge.prependClassName(className,
                    ".defaultButton");
            }
            else
            {
                className = PanelBridge.removeClassName(className,
                    ".defaultButton");
            }
            
            //  Set the className in the DOM Structure
            // ----------------------------------------------------------------
            if (getElement().getOwnerDocument() != null)
            {
                synchronized(getElement().getOwnerDocument()
                .getDomSynchronizationObject())
                {
                    try
                    {
                        // Pushed before setAttribute and popped in finally, so the state is
                        // restored even if the write fails.
                        ThreadBasedSynchronizer.pushSynchronizationState(false);
                        getElement().setAttribute(CLASSNAME, className);
                    }
                    finally
                    {
                        ThreadBasedSynchronizer.popSynchronizationState(false);
                    }
                }
            }    
        }
    }

    public void attributeSet(AttributeChangeEvent e) throws AttributeConversionException
    {
        String attributeName = e.getName();
        String attributeValue  = e.getNewValue();

        // Names are compared by reference, and any attribute not matched here goes to LabelBridge.
        if (attributeName ==  IMAGE_ROLLOVER)
        {
            setImage(attributeValue, NButton.ICON_ROLLOVER);
        }
        else if (attributeName ==  IMAGE_PRESSED)
        {
            setImage(attributeValue, NButton.ICON_PRESSED);
        }
        else if (attributeName == DEFAULT)
        {
            setAsDefault(AttributeConverter.toBoolean(attributeValue));
        }
        else if (attributeName == SHORTCUT)
        {
            ((NButton) getUiComponent()).setShortcut(attributeValue, false);
        }
        else if (attributeName == SHORTCUT_TEXT)
        {
            ((NButton) getUiComponent()).setShortcutText(attributeValue);
        }
        else if (attributeName == ACCESS_KEY)
        {
            ((NButton) getUiComponent()).setAccessKey(attributeValue);
        }
        else if (attributeName == FOCUS_ON_ACTIVATION)
        {
            ((NButton) getUiComponent()).setFocusOnActivation(AttributeConverter.toBoolean(attributeValue));
        }
        else
        {
            super.attributeSet(e);
        }
    }
    
    public void onAttributeRemoved(AttributeChangeEvent e)
    {
        String attributeName = e.getName();
        //  Clear the default state first; the removal is still passed
        //  on to the super class below.
        // ------------------------------------------------------------------
        if (attributeName == DEFAULT)
        {
            setAsDefault(false);
        }
        
        
        // Only the rollover image, the pressed image and the shortcut are reset at button level;
        // removing the shortcut text, access key or focusOnActivation goes straight to the
        // superclass.
        if ( attributeName ==  IMAGE_ROLLOVER)
        {
            setImage(null,NButton.ICON_ROLLOVER);
        }
        else if ( attributeName ==  IMAGE_PRESSED )
        {
            setImage(null,NButton.ICON_PRESSED);
        }
        else if (attributeName == SHORTCUT)
        {
            ((NButton) getUiComponent()).setShortcut(null, false);
        }
        else
        {
            super.onAttributeRemoved(e);
        }
    }
    
    
    /**
     * Reapplies the rollover and pressed icons from the element's current attributes before the
     * superclass resets the rest; an absent attribute leaves that icon as it is.
     */
    protected void resetImages()
    {
        Element element = getElement();

        String strImage = element.getAttribute(IMAGE_ROLLOVER);
        if( strImage  != null )
        {
            setImage(strImage,NButton.ICON_ROLLOVER);
        }

        strImage = element.getAttribute(IMAGE_PRESSED);
        if( strImage != null )
        {
            setImage(strImage,NButton.ICON_PRESSED);
        }

        super.resetImages();
    }
}
