package app.idm.code;

/**
 * Kind of account change that made the connection service change a service.
 */
public enum SubChangeType {
    UNKNOWN(0),
    ACCOUNT_LOGIN(1),
    ACCOUNT_LOGOUT(2),
    ACCOUNT_CHANGED(3);

    public final int value;

    SubChangeType(int value) {
        this.value = value;
    }

    public static SubChangeType fromValue(int value) {
        for (SubChangeType it : values()) {
            if (it.value == value) {
                return it;
            }
        }
        return UNKNOWN;
    }
}
