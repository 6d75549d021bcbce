/*
 * Each constant pairs a numeric code with readable text, and fromCode maps a code back to its
 * constant. Non-negative codes are results of an operation and negative codes are errors.
 */
package app.idm.code;

/**
 * Result of starting, updating or stopping the advertising of a service.
 */
public enum AdvertisingStatus {
    START_ADVERTISING_SUCCESS(0, "Start advertising success"),
    STOP_ADVERTISING_SUCCESS(1, "Stop advertising success"),
    ALREADY_ADVERTISING(2, "Already advertising"),
    UPDATE_ADVERTISING_SUCCESS(3, "Update advertising success"),
    UPDATE_SERVICE_OPERATION_DENIED(4, "Update service operation denied"),
    UPDATE_SERVICE_UNNECESSARY(5, "Update service unnecessary"),
    UPDATE_SERVICE_PARAM_ILLEGAL(6, "Update service param illegal"),
    ADV_ERR_SERVICE_NOT_AVAILABLE(-1, "Service not available"),
    ADV_ERR_NOT_SUPPORT_OFFLINE_ACCOUNT(-2, "Offline account not supported"),
    ADV_ERR_NOT_SUPPORT_UPDATE_SERVICE(-3, "Update service not supported"),
    ADV_ERR_SERVICE_ID_EMPTY(-4, "Service id empty"),
    /**
     * Returned by fromCode for any code no other constant has, so fromCode(7) gives ADV_UNKNOWN;
     * its own -9999 maps here too.
     */
    ADV_UNKNOWN(-9999, "Unknown advertising status");

    public final int code;
    public final String message;

    AdvertisingStatus(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Linear scan over values(); codes are distinct, so at most one constant can match.
     */
    public static AdvertisingStatus fromCode(int code) {
        for (AdvertisingStatus it : values()) {
            if (it.code == code) {
                return it;
            }
        }
        return ADV_UNKNOWN;
    }

    public int getCode() {
        return code;
    }
}
