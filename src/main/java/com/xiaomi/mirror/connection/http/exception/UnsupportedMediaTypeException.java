package com.xiaomi.mirror.connection.http.exception;

/**
 * The request entity has a media type which the server or resource does not
 * support.
 */
public class UnsupportedMediaTypeException extends RuntimeException {
    /**
     * Unchecked; each constructor passes its message and cause straight through to
     * RuntimeException.
     */
    public UnsupportedMediaTypeException() {
        super();
    }

    public UnsupportedMediaTypeException(String s) {
        super(s);
    }

    public UnsupportedMediaTypeException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public UnsupportedMediaTypeException(Throwable throwable) {
        super(throwable);
    }
}
