package com.obnonor.client.bridges.xal;

import com.obnonor.client.component.NButton;
import com.obnonor.client.component.NMessageDialog;
import com.obnonor.client.component.NRichLabel;
import com.obnonor.client.tags.AbstractTagImpl;
import com.obnonor.client.tags.AttributeConversionException;
import com.obnonor.client.tags.AttributeConverter;
import com.obnonor.client.tags.AwtComponentBridge;
import com.obnonor.xml.Element;
import com.obnonor.xml.events.AttributeChangeEvent;
import com.obnonor.xml.events.StructureChangeEvent;

import java.awt.Container;

/**
 * Message dialog with a type-specific icon, a default OK button and added buttons.
 */
public class MessageDialogBridge extends DialogBridge
{

   /**
    * Matched by index with TYPE_VALUES, which getClassForImage maps to image classes; e.g. "info"
    * gives 8 and the info image.
    */
   private static final String[] TYPE_NAMES = {
      "warning", "error", "info", "question", "plain"
   };

   private static final int[] TYPE_VALUES = {
      2, 1, 8, 4, 16
   };

   /**
    * Bridge for the dialog's icon label.
    */
   private LabelBridge _labelBridge;
   private ButtonBridge _defaultButtonBridge = null;

   /**
    * Default Constructor
    */
   public MessageDialogBridge()
   {
   }

   /**
    * Given an image type, return the classname of the default image to use depending on
    * the type of dialog. If the type is invalid, the plain image class will be returned.
    *
    * @param type the dialog type value
    * @return the image class name
    */
   public static String getClassForImage(int type)
   {
      switch (type)
      {
         case 1:
            return XalTokens.ERROR_IMAGE_CLASS;

         case 2:
            return XalTokens.WARNING_IMAGE_CLASS;

         case 4:
            return XalTokens.QUESTION_IMAGE_CLASS;

         case 8:
            return XalTokens.INFO_IMAGE_CLASS;

         default:
            return XalTokens.PLAIN_IMAGE_CLASS;
      }
   }

   /**
    * Unloads the default button bridge, then this bridge.
    */
   @Override
   public void unload()
   {
      // The default button is created here and not as a child element, so it has to be unloaded
      // here.
      if (_defaultButtonBridge != null)
      {
         _defaultButtonBridge.unload();
      }
      super.unload();
   }

   /**
    * Create the UI component
    */
   @Override
   protected void createUiComponent()
   {
      Element modelObj = getElement();
      boolean modal = true;

      // Set the modal state, if any
      String tmpModal = modelObj.getAttribute(XalTokens.MODAL);
      // The dialog is modal unless the attribute is exactly the false token.
      if (tmpModal != null && tmpModal.equals(XalTokens.FALSE))
      {
         modal = false;
      }

      NMessageDialog tmpDlg = new NMessageDialog(getApplicationContext(), modal);
      setUiComponent(tmpDlg);

      // Create the default OK button
      _defaultButtonBridge = new ButtonBridge();
      NButton tmpButton = new NButton(getApplicationContext());
      tmpButton.setTextAttribute("OK");

      // The OK button gets its own bridge and the messageDialogButton class, so it is styled like
      // buttons added as children.
      _defaultButtonBridge.configureWithExistingComponent(
         getSession(), tmpButton, "button",
         "messageDialogButton",
         getElement().getNamespaceUri());

      tmpDlg.addDefaultButton(getSession(), tmpButton);

      String typeString = modelObj.getAttribute(XalTokens.TYPE);
      // 16 is the "plain" value, used when type is absent; a bad type is reported and also leaves
      // plain.
      int type = 16;

      if (typeString != null)
      {
         try
         {
            type = AttributeConverter.toIntFromEnum(typeString, TYPE_NAMES, TYPE_VALUES);
         }
         catch (AttributeConversionException ex)
         {
            reportInvalidXmlException(
               XalTokens.TYPE,
               typeString,
               getElement(), ex);
         }
      }

      // Configure the icon label with the image class for the type.
      String imageKey = getClassForImage(type);
      _labelBridge = new LabelBridge();
      // The icon label is set up once here; a later type change is only validated, and the icon
      // stays the same.
      configureChildBridge(_labelBridge, tmpDlg.getIconLabel(),
                           XalTokens.LABEL, imageKey);
   }

   /**
    * Intentionally empty.
    */
   @Override
   protected void setupWindowContentPane()
   {
   }

   // ***   Tag implementation   ********************************
   public void componentBridgeAdded(StructureChangeEvent evt, AwtComponentBridge childBridge)
   {
      NMessageDialog dialog = (NMessageDialog)getUiComponent();
      Container comp = childBridge.getUiComponent();
      // Every child component is added as a button, but only NButton children get the button
      // class.
      dialog.addButton(comp);
      if (comp instanceof NButton)
      {
         Element modelObj = ((AbstractTagImpl)childBridge).getElement();
         String baseRef = modelObj.getAttribute(XalTokens.CLASSNAME);
         String ref = PanelBridge.prependClassName(baseRef, "messageDialogButton");

         synchronized (getUiDocument().getDomSynchronizationObject())
         {
            ((PanelBridge)childBridge).getElement().setAttribute(XalTokens.CLASSNAME, ref);
         }
      }
   }

   /**
    * Handles an Attribute changing in the MessageDialog Tag Object.
    *
    * @param evt Attribute change to be handled.
    */
   @Override
   public void attributeSet(AttributeChangeEvent evt) throws AttributeConversionException
   {
      String name = evt.getName();
      String value = evt.getNewValue();

      NMessageDialog dialog = (NMessageDialog)getUiComponent();
      NRichLabel label = dialog.getMessageLabel();

      if (name == XalTokens.MESSAGE)
      {
         dialog.setMessage(value);
      }
      else if (name == XalTokens.TYPE)
      {
         // Only validates the value.
         AttributeConverter.toIntFromEnum(value, TYPE_NAMES, TYPE_VALUES);
      }
      else if (name == XalTokens.AUTOWRAP)
      {
         int b = AttributeConverter.toTriState(value);
         label.setAutowrap(b);
      }
      else if (name == XalTokens.AUTOWRAPTYPE)
      {
         if (value == null)
         {
            // A null value resets the wrap type to 0.
            label.setAutoWrapType(0);
         }
         else
         {
            int iwrap = AttributeConverter.toIntFromEnum(
               value, LabelBridge.AUTO_WRAP_TYPE_NAMES,
               LabelBridge.AUTO_WRAP_TYPE_VALUES);
            label.setAutoWrapType(iwrap);
         }
      }
      else if (name == XalTokens.RICHTEXT)
      {
         int b = AttributeConverter.toTriState(value);
         label.setRichtext(b);
      }
      else
      {
         super.attributeSet(evt);
      }
   }
}
