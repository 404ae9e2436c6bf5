package unnamed;

import java.awt.AWTEvent;
import com.obnonor.client.component.NWindow;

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
   public WindowEventData(NWindow source, int id)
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
