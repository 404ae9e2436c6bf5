package com.obnonor.client.component;

import com.obnonor.client.XmlTokens;
import com.obnonor.client.applet.ClientPanel;

import java.awt.Component;
import java.awt.event.KeyListener;

import javax.swing.JComponent;

/**
 * For JVM (AWT) 1.2+ environments. Extends the FocusManager, which is the superclass that's
 * used for all JVM's prior to Sun Microsystems JVM 1.2.
 *
 * This class allows Javax.Swing components to behave more harmoniously with AWT component.
 */
public class FocusManager12 extends FocusManager implements KeyListener
   {
   /**
    * Creates the focus manager by calling the super() class.
    *
    * @param rootComponent The ClientPanel reference of the ClientSession.
    */
   protected FocusManager12(ClientPanel rootComponent)
      {
      super(rootComponent);
      }

   /**
    * Returns a certain JComponent's Tab Order, or -1 in case the JComponent doesn't
    * carry a tab order client property. This allows traversing into Javax.Swing engines.
    *
    * @param c The Component to query.
    */
   protected int getTabOrder(Component c)
      {
      if (c instanceof NPanel)
         return ((NPanel)c).getTabOrder();

      Integer traversalOrder = null;

      if (isJComponent(c))
         traversalOrder = (Integer)((JComponent)c).getClientProperty(XmlTokens.TAB_ORDER);

      // Components without an order get -1; -99, not -1, is the value that leaves a child out of
      // traversal.
      return (traversalOrder!=null) ? traversalOrder.intValue() : -1;
      }

   protected boolean isJComponent(Component c)
      {
      return c instanceof JComponent;
      }
   }
