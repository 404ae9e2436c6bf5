package unnamed;

import java.io.IOException;
import com.obnonor.client.net.impl.multipart.ConnectionContext;

/**
 * IOException that also records the ConnectionContext that raised it.
 */
public class ResourceException extends IOException {

    /**
    * The <code>ConnectionContext</code> that throw this exception.
   */
    private final ConnectionContext owner;

    /**
     * Create new exception
     * @param owner      the connection context that throws this exception.
     * @param message    the detail message.
     */
    public ResourceException(ConnectionContext owner, String message ) {
	super(message);
	// Held in a final field and fixed for the life of the exception.
	this.owner = owner;
    }
}
