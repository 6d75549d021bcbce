/*
 * Checked exception that holds only a message, passed unchanged to Exception.
 */
package account.error;

public class AuthMessageException extends Exception {
    public AuthMessageException(String message) {
        super(message);
    }
}
