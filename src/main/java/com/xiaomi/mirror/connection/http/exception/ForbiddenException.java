package com.xiaomi.mirror.connection.http.exception;

/**
 * The peer may not access the requested resource.
 */
public class ForbiddenException extends RuntimeException {
    /**
     * Unchecked, so it can leave handler methods without appearing in their throws clauses.
     */
    public ForbiddenException() {
        super();
    }

    public ForbiddenException(String s) {
        super(s);
    }

    public ForbiddenException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public ForbiddenException(Throwable throwable) {
        super(throwable);
    }
}
