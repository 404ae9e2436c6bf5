/*
 * A runtime exception that carries a message and wraps an underlying cause.
 */
package unnamed;

import com.obnonor.exceptions.ObnonorRuntimeException;

public class WrappedRuntimeException extends ObnonorRuntimeException {
    public WrappedRuntimeException(String s, Throwable t) {
        super(s, t);
    }
}
