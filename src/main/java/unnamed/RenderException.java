/*
 * Exception carrying a message and a cause, optionally with details, passed straight to the
 * ObnonorRuntimeException constructors.
 */
package unnamed;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class RenderException extends ObnonorRuntimeException {
    public RenderException(String mesg, String details, Throwable child) {
        super(mesg, details, child);
    }

    public RenderException(String major, Throwable child) {
        super(major, child);
    }
}
