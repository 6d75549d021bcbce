/*
 * Unchecked exception built with or without a detail message.
 */
package app.exception;

public class NotSupportedException extends RuntimeException {
    public NotSupportedException() {
    }
    public NotSupportedException(final String message) {
        super(message);
    }
}
