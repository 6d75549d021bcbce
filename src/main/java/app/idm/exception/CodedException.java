/*
 * Checked exception that carries an integer code and also bakes it into the message as "code = X,
 * msg = Y". fromException wraps any exception under code -1 and keeps only its message.
 */
package app.idm.exception;

public class CodedException extends Exception {

    public final int code;

    public CodedException(int code, String message) {
        super("code = " + code + ", msg = " + message);
        this.code = code;
    }

    public static CodedException fromException(Exception e) {
        return new CodedException(-1, e.getMessage());
    }

    public int getCode() {
        return code;
    }
}
