/*
 * Checked exception that pairs an ErrorInfo with the message and an optional cause.
 */
package app.chain;

import app.simdata.ErrorInfo;

public class ChainException extends Exception {
    public final ErrorInfo info;

    public ChainException(ErrorInfo errorInfo, String message) {
        // A null cause keeps the info assignment in a single constructor.
        this(errorInfo, message, null);
    }

    public ChainException(ErrorInfo errorInfo, String message, Throwable cause) {
        super(message, cause);
        this.info = errorInfo;
    }
}
