/*
 * Holds one constant with code -1 and its text; no method maps a code back to the constant.
 */
package app.idm.code;

/**
 * Errors of starting a discovery.
 */
public enum DiscoveryError {
    DISC_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT(-1, "Offline account not supported");

    public final int code;
    public final String message;

    DiscoveryError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }
}
