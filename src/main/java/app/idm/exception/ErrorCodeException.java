/*
 * Processing exception whose message can come from an ErrCode or its integer code via
 * ErrCode.messageOf; all constructors end in the two-argument one.
 */
package app.idm.exception;

import app.idm.code.ErrCode;

public class ErrorCodeException extends ProcessingException {

    public ErrorCodeException(int code) {
        this(code, ErrCode.messageOf(code));
    }

    public ErrorCodeException(ErrCode errCode) {
        this(errCode.getCode());
    }

    public ErrorCodeException(int code, String message) {
        super(code, message);
    }
}
