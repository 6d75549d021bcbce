/*
 * Checked exception that holds only a message, handed straight to Exception.
 */
package account.error;

public class InvalidStateException extends Exception {
    public InvalidStateException(String message) {
        super(message);
    }
}
