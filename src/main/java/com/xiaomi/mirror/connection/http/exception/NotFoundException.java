package com.xiaomi.mirror.connection.http.exception;

/**
 * The requested resource does not exist.
 */
public class NotFoundException extends RuntimeException {
    /**
     * Unchecked, so it can leave handler methods without appearing in their throws clauses.
     */
    public NotFoundException() {
        super();
    }

    public NotFoundException(String s) {
        super(s);
    }

    public NotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public NotFoundException(Throwable throwable) {
        super(throwable);
    }
}
