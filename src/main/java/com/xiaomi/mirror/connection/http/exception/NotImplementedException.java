package com.xiaomi.mirror.connection.http.exception;

/**
 * The functionality required to fulfill the request is not supported by the
 * server. This is the appropriate response when the server does not recognize
 * the request method and is not capable of supporting it for any resource.
 */
public class NotImplementedException extends RuntimeException {
    /**
     * Unchecked like the other HTTP exceptions here; each constructor only forwards its message
     * and cause to RuntimeException.
     */
    public NotImplementedException() {
        super();
    }

    public NotImplementedException(String s) {
        super(s);
    }

    public NotImplementedException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public NotImplementedException(Throwable throwable) {
        super(throwable);
    }
}
