package unnamed;

import java.awt.AWTEvent;

/**
 * Supports consumeable events for <code>AbstractDialog</code>s.
 */
public class WindowEventData extends AWTEvent
{
   /**
    * This field shadows AWTEvent's protected flag, and consume() becomes public. AWTEvent's own
    * flag stays false.
    */
   private boolean consumed = false;

   /**
    * Constructs an <code>WindowEventData</code>.
    */
   public WindowEventData(AbstractDialog source, int id)
   {
      super(source, id);
   }

   /**
    * Tells whether this event has been consumed.
    *
    * @return true if anyone has consumed this event.
    */
   public boolean isConsumed()
   {
      return consumed;
   }
   
   /**
    * Consume this event.
    */
   public void consume()
   {
      consumed = true;
   }
}
