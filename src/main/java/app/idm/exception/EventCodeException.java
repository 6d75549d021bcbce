/*
 * Same shape as the ErrCode variant, but the int constructor gets its message by calling
 * EventCode.fromCode(code).getMessage(). All constructors end in the two-argument one.
 */
package app.idm.exception;

import app.idm.code.EventCode;

public class EventCodeException extends ProcessingException {

    public EventCodeException(int code) {
        this(code, EventCode.fromCode(code).getMessage());
    }

    public EventCodeException(EventCode eventCode) {
        this(eventCode.getCode());
    }

    public EventCodeException(int code, String message) {
        super(code, message);
    }
}
