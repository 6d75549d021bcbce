package com.xiaomi.mirror.connection.http.exception;

/**
 * The request did not specify the length of its content, which is required by
 * the requested resource.
 */
public class LengthRequiredException extends RuntimeException {
    /**
     * Unchecked, so it can leave handler methods without appearing in their throws clauses.
     */
    public LengthRequiredException() {
        super();
    }

    public LengthRequiredException(String s) {
        super(s);
    }

    public LengthRequiredException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public LengthRequiredException(Throwable throwable) {
        super(throwable);
    }
}
