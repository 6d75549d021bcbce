package app.idm.code;

/**
 * Verification state of a found endpoint.
 */
public enum VerifyStatus {
    NOT_VERIFIED(0),
    VERIFIED_SUCCEED(1),
    VERIFIED_FAILED(2);

    public final int code;

    VerifyStatus(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
