/*
 * Checked exception that keeps only its message, passed unchanged to Exception.
 */
package account.error;

public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
