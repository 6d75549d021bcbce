package app.idm.exception;

import app.idm.code.EventCode;

/**
 * Raised by a service when it cannot dispatch an event.
 */
public class ServiceException extends EventCodeException {
    public ServiceException(EventCode eventCode) {
        super(eventCode);
    }
}
