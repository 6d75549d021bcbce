package app.exception;

/**
 * Unchecked; thrown for a position or authority that the request may not use. The HTTP server
 * answers it with 403.
 */
public class BadPositionException extends RuntimeException {
    public BadPositionException(final String message) {
        super(message);
    }
}
