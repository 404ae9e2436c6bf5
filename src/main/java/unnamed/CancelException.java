/*
 * Checked subtype of InterruptedException, with a no-argument constructor and one that carries a
 * message.
 */
package unnamed;

public class CancelException extends InterruptedException
{
    public CancelException()
    {
    }

    public CancelException(String message)
    {
        super(message);
    }

}
