/*
 * Unchecked exception wrapping a cause or a message; with a cause, its message becomes the cause's
 * toString().
 */
package app.exception;

public class WrapRuntimeException extends RuntimeException {
    public WrapRuntimeException(final Throwable source) {
        super(source);
    }

    public WrapRuntimeException(final String message) {
        super(message);
    }
}
