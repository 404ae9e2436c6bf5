/*
 * Checked I/O exception whose constructor also stores the ConnectionContext it is given.
 */
package unnamed;

import java.io.IOException;
import com.obnonor.client.net.impl.multipart.ConnectionContext;

public class ContextIOException extends IOException {

	private final ConnectionContext context;
	
	public ContextIOException(ConnectionContext aContext, String aMsg) {
		super(aMsg);
		context = aContext;
	}
	
}
