/*
 * Immutable call outcome: the value constructor fixes code 0 and a null message, while the error
 * constructor leaves value null.
 */
package connect.service;

public final class CallResult {
    public final int code;
    public final String message;
    public final Object value;

    public CallResult(Object value) {
        this.code = 0;
        this.message = null;
        this.value = value;
    }

    public CallResult(int code, String message) {
        this.code = code;
        this.message = message;
        this.value = null;
    }

    public Object getValue() {
        return value;
    }
}
