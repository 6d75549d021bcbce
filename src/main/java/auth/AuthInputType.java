package auth;

/**
 * The input the trust service asks for: 1 gesture, 3 numeric PIN, 4 alphanumeric password; the
 * error state after a failed check; NONE for any other type.
 */
public enum AuthInputType {
    NONE,
    GESTURE,
    NUMERIC,
    ALPHANUMERIC,
    ERROR_PASSWORD
}
