package unnamed;

/**
 * An interface which is notified when a particular
 * operation is about to start and when it has finished.
 *
 *
 */

public interface Lifecycle {
   /**
    * This method is called before some potentially visibly
    * changing operation starts.
    */
   public void begin();

   /**
    * This method is called just after some potentially visibly
    * changing operation ends.
    */
   public void end();
}
