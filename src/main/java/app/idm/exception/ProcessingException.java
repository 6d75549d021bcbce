/*
 * Abstract base that appends the response code to the inherited message, so the code appears
 * twice, as in "code = 5, msg = x; response code: 5".
 */
package app.idm.exception;

public abstract class ProcessingException extends CodedException {
    public ProcessingException(int code, String msg) {
        super(code, msg);
    }

    @Override
    public String getMessage() {
        return super.getMessage() + "; response code: " + getCode();
    }
}
