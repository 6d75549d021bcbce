package app.idm.exception;

/**
 * Result of creating OOB info; code 0 is success.
 */
public class OobException extends CodedException {
    public OobException(int code, String message) {
        super(code, message);
    }
}
