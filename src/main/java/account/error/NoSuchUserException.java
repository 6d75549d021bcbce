/*
 * Checked exception with a fixed message, no arguments and no extra fields.
 */
package account.error;

public class NoSuchUserException extends Exception {
    public NoSuchUserException() {
        super("No such a user");
    }
}
