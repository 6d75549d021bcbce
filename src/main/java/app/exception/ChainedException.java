/*
 * Unchecked exception built with nothing, a message, or a message and cause.
 */
package app.exception;

public class ChainedException extends RuntimeException {
    public ChainedException() {
    }
    public ChainedException(final String message) {
        super(message);
    }

    public ChainedException(final String message, final Throwable cause) {
        super(message, cause);
    }
}
