package app.idm.exception;

import app.idm.code.EventCode;

/**
 * Failure of an event sent by the IDM server, carrying an EventCode value.
 */
public class IdmException extends EventCodeException {
    public IdmException(int code) {
        super(code);
    }

    public IdmException(EventCode eventCode) {
        super(eventCode);
    }

    public IdmException(int code, String message) {
        super(code, message);
    }
}
