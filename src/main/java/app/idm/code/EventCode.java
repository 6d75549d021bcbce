/*
 * Maps integer result codes from event notification calls to fixed messages: zero is success, one
 * marks a request that was sent, and negatives are errors. fromCode turns a raw code back into a
 * constant and falls back to EVENT_UNKNOWN.
 */
package app.idm.code;

public enum EventCode {
    EVENT_REQUEST_SENT(1, "Event request sent"),
    EVENT_SUCCESS(0, "Event response success"),
    EVENT_ERR_REQUEST_SENDING_FAILED(-1, "Event request sending failed"),
    EVENT_ERR_NOT_SUBSCRIBED(-2, "The client not subscribe the event, or client version does not support p2p event"),
    EVENT_ERR_PARSE_RESPONSE_ERR(-3, "Err occur when server parse response"),
    EVENT_ERR_PARSE_REQUEST_ERR(-4, "Err occur when client parse request"),
    EVENT_ERR_PROTO_PARSE_ERR(-5,"Proto parse failed"), //proto解析错误
    EVENT_ERR_CANCELED(-6, "Event call canceled"),
    EVENT_ERR_LOCAL_MC_VERSION_TOO_LOW(-7, "MiConnectService version too low, do not support point to point event"),    //本地版本低，不支持点对点事件
    EVENT_ERR_PEER_MC_VERSION_TOO_LOW(-8, "Peer MiConnectService version too low, do not support point to point event"),  //对端版本低，不支持点对点事件
    EVENT_ERR_EVENT_CALLBACK_NOT_SET_YET(-9, "Event Callback not set yet"),         //事件的回调还未设置
    EVENT_ERR_EVENT_NOT_ENABLED(-10, "Event not been enabled yet"),
    EVENT_ERR_SERVER_NOT_REGISTERED(-11, "Server not registered"),
    EVENT_ERR_NULL_CLIENT_ID(-12, "P2p event with no clientId specified"),
    EVENT_ERR_NOTIFYEVENT_TIMEOUT(-13, "notify timeout"),
    EVENT_ERR_CLASSTYPE_INVALID(-14, "Event class type invalid"),
    /**
     * Codes from -15 to -18 have no constant here, so fromCode maps them to EVENT_UNKNOWN.
     */
    EVENT_ERR_BT_INTERCEPTED(-19, "Notify event intercepted by bt"),
    EVENT_UNKNOWN(-9999, "Unknown event code")
    ;
    public final int code;
    public final String message;

    EventCode(int code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans every constant in declaration order and returns the first whose code matches, so codes
     * should stay distinct. For example fromCode(-13) gives EVENT_ERR_NOTIFYEVENT_TIMEOUT, while
     * an unlisted value such as -15 gives EVENT_UNKNOWN, never null.
     */
    public static EventCode fromCode(int code) {
        for (EventCode resultCode : EventCode.values()) {
            if (resultCode.getCode() == code) {
                return resultCode;
            }
        }
        return EVENT_UNKNOWN;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
