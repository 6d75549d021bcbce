package com.xiaomi.mirror.connection.http.exception;

/**
 * The server failed while handling an otherwise valid request.
 */
public class InternalServerErrorException extends RuntimeException {
    /**
     * Unchecked, so it can leave handler methods without appearing in their throws clauses.
     */
    public InternalServerErrorException() {
        super();
    }

    public InternalServerErrorException(String s) {
        super(s);
    }

    public InternalServerErrorException(String s, Throwable throwable) {
        super(s, throwable);
    }

    public InternalServerErrorException(Throwable throwable) {
        super(throwable);
    }
}
