/*
 * Maps the connection service's numeric status codes to constants with text. fromCode looks a code
 * up and getDescription returns its text. Non-negative codes give a state or result, negative
 * codes an error.
 */
package app.idm.code;

/**
 * Status of a service connection reported by the connection service.
 */
public enum ConnectStatus {
    CONN_STAT_CONNECTED(0, "Connected"),
    CONN_STAT_DISCONNECT(1, "Disconnected"),
    CONN_STAT_TO_BE_CONFIRM(2, "To be confirmed"),
    CONN_STAT_LOCAL_REJECTED(3, "Rejected locally"),
    CONN_STAT_INVITED(4, "Invited"),
    INVITE_CONNECTION_SUCCESS(5, "Invite connection success"),
    CONN_STAT_ERR_ILLEGAL_PARAMETER(-1, "Illegal parameter"),
    CONN_STAT_ERR_SERVICE_NOT_FOUND(-2, "Service not found"),
    CONN_STAT_ERR_SAME_ACCOUNT_CONNECTION_FAILED(-3, "Same account connection failed"),
    CONN_STAT_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT(-4, "Offline account not supported"),
    CONN_STAT_ERR_WLAN_CHANNEL_OCCUPIED(-5, "WLAN channel occupied");

    public final int code;
    public final String message;

    ConnectStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /** Gives null for a code without a constant. */
    public static ConnectStatus fromCode(int code) {
        // Unlike AdvertisingStatus.fromCode there is no fallback constant, so fromCode(6) gives
        // null and callers must check.
        for (ConnectStatus it : values()) {
            if (it.code == code) {
                return it;
            }
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    /**
     * Same text as the message field.
     */
    public String getDescription() {
        return message;
    }
}
