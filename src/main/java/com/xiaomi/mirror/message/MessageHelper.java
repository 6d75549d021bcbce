/*
 * Turns a screen-prepare result into a reply for its session. For open source number 6 it maps the
 * prepare code to a relay response and ends the relay on failure. For source 0 it reports -4 to
 * the remote mirror on any nonzero code.
 */
package com.xiaomi.mirror.message;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

public class MessageHelper {
    private static final String TAG = "MessageHelper";

    private MessageHelper(){}

    public static void onScreenPrepareResult(ScreenActionMessage msg) {
        // Default for any prepare code not listed below; such a code also stops the prepare.
        int response = -6; // other error
        boolean stopPrepare = true;
        // Any other source number leaves this method without effect.
        switch (msg.openMirrorScreenFrom.getNumber()) {
            case 6:
                // Only code 0 keeps going, with response 1. For example, code 5 gives
                // finishRelay(sessionId, -13), and an unlisted code such as 9 gives
                // finishRelay(sessionId, -6).
                switch (msg.prepareResult) {
                    case 0:
                        response = 1;
                        stopPrepare = false;
                        break;
                    case 1:
                    case 3:
                    case 7:
                        response = -1;
                        break;
                    case 2:
                        response = -16;
                        break;
                    case 4:
                    case 5:
                        response = -13;
                        break;
                    case 11:
                        response = -15;
                        break;
                }
                if (stopPrepare) {
                    MirrorLogger.info3(TAG, "subScreen prepare failed, code: " + msg.prepareResult);
                    RelayAppLocalHelper.getInstance().finishRelay(msg.sessionId, response);
                }
                break;
            case 0:
                switch (msg.prepareResult) {
                    case 0:
                        break;
                    default:
                        MirrorLogger.info3(TAG, "mirror prepare failed, code: " + msg.prepareResult);
                        RelayAppLocalHelper.getInstance().notifyRemoteMirrorResultBySession(msg.sessionId, -4);
                        break;
                }
                break;
        }
    }
}
