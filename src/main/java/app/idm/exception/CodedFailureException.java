/*
 * Plain subtype of CodedException that passes its code and message straight through.
 */
package app.idm.exception;

public class CodedFailureException extends CodedException {

    public CodedFailureException(int code, String msg) {
        super(code, msg);
    }
}
