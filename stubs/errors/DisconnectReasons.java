// Stand-in for the connection service SDK's error texts (errors.DisconnectReasons): a readable text for
// a channel create/release code of the connection service.
package errors;

import android.content.Context;

public final class DisconnectReasons {
    private DisconnectReasons() {
    }

    public static String getReasonMessage(Context context, int code) {
        switch (code) {
            case 0: return "closed by peer";
            case 502: return "connection service died";
            case 1101000: return "connection service not bound";
            case 1102001: return "device not found";
            case 1102002: return "service not registered on the device";
            case 1102003: return "cannot connect to the device";
            case 1103000: return "listener not registered";
            case 1103001: return "listener already registered";
            case 1104000: return "channel closed";
            case 1105000: return "link lost";
            default: return "error " + code;
        }
    }

    public static String getReason(Context context, int code) {
        return getReasonMessage(context, code);
    }

    public static String getReasonText(Context context, int code) {
        return getReasonMessage(context, code);
    }
}
