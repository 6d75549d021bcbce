/*
 * Unchecked exception that always carries the given message.
 */
package app.exception;

public class ErrorMessageException extends RuntimeException {
    public ErrorMessageException(final String msg) {
        super(msg);
    }
}
