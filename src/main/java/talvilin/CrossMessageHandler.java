/*
 * Routes a decoded channel message to the handler for its type, passing along the channel's device
 * id. File-share messages go to receiveFile for action 0 and to release of their session for
 * action 2; any other action is only logged. Open-screen messages go to prepareOpenScreen when
 * goToHomePage is set and to openScreen otherwise. Simple events with event 45 update the
 * installed-package report, and other message types are ignored.
 */
package talvilin;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.CrossFileShareMessage;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.ShareOpenScreenMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;

import app.share2.CrossFileShareManager;
import app.share2.InstalledPackageReporter;
import app.share2.ScreenManager;

public abstract class CrossMessageHandler {
    private static final String TAG = "CrossMessageHandler";

    public static void handleMessage(Channel channel, Message message) {
        String deviceId = channel.getDeviceId();
        MirrorLogger.debug3(TAG, "deviceId:" + deviceId + ",handleMessage :" + message);
        if (message instanceof CrossFileShareMessage) {
            CrossFileShareMessage msg = (CrossFileShareMessage) message;
            switch (msg.action) {
                case 0:
                    CrossFileShareManager.getInstance().receiveFile(msg, deviceId);
                    break;

                case 2:
                    CrossFileShareManager.getInstance().release(msg.getSessionId());
                    break;

                default:
                    MirrorLogger.debug3(TAG, "msg action:" + msg.action);
            }
        } else if (message instanceof ShareOpenScreenMessage) {
            ShareOpenScreenMessage msg = (ShareOpenScreenMessage) message;
            if (msg.goToHomePage) {
                ScreenManager.prepareOpenScreen(msg, deviceId);
            } else {
                ScreenManager.openScreen(msg, deviceId);
            }
        } else if (message instanceof SimpleEventMessage) {
            SimpleEventMessage msg = (SimpleEventMessage) message;
            // Simple events with any other event value are dropped without logging.
            if (msg.event == 45) {
                InstalledPackageReporter.getInstance().update(msg.strValue, deviceId, msg.sessionId);
            }
        }
    }
}
