/*
 * Each constant ties a response code to text; fromCode and messageOf turn a raw code into the
 * constant or its text.
 */
package app.idm.code;

/**
 * Outcomes of an RPC request: 0 is success and negatives are errors.
 */
public enum ErrCode {
    REQUEST_SUCCEED(0, "Request Succeed"),
    ERR_REQUEST_PARSE(-1, "Request parse failed"),
    ERR_RESPONSE_PARSE(-2, "Response parse failed"),
    ERR_RESPONSE_NULL(-3, "Response is null"),
    ERR_CLASSTYPE_INVALID(-4, "Class type invalid"),
    ERR_SERVICE_NOT_FOUND(-5, "Service not found"),
    ERR_SERVICE_LOST(-6, "Service lost"),
    ERR_CLIENT_DESTROYED(-7, "Client destroyed"),
    /**
     * Fallback for codes no other constant has, so messageOf never returns null: messageOf(-8)
     * gives "Unknown response code".
     */
    ERR_UNKNOWN(-9999, "Unknown response code");

    public final int code;
    public final String message;

    ErrCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public static ErrCode fromCode(int code) {
        for (ErrCode it : values()) {
            if (it.code == code) {
                return it;
            }
        }
        return ERR_UNKNOWN;
    }

    public static String messageOf(int code) {
        return fromCode(code).message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
