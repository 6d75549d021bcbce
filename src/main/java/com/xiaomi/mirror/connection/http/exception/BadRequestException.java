package com.xiaomi.mirror.connection.http.exception;

/**
 * The request could not be understood, for example a malformed range or parameter.
 */
public class BadRequestException extends RuntimeException {
    /**
     * Unchecked, so it can leave handler methods without appearing in their throws clauses.
     */
    public BadRequestException() {
        super();
    }

    public BadRequestException(String s) {
        super(s);
    }

    public BadRequestException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public BadRequestException(Throwable throwable) {
        super(throwable);
    }
}
