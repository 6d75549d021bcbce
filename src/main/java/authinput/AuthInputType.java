package authinput;

/**
 * The input a remote trust check asks for on the sink: none, a PIN, a pattern, a full password,
 * or the error state after a wrong password.
 */
public enum AuthInputType {
    NONE,
    NUMERIC,
    GESTURE,
    ALPHANUMERIC,
    ERROR_PASSWORD
}
