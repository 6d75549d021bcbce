/*
 * Handles open-screen requests for cross-device file shares. openScreen looks up the received file
 * paths for the session, which are null when the session is unknown, and passes them to
 * ShareFileHelper; the outcome is only logged. prepareOpenScreen readies the remote app, and on
 * failure sends state 2 for the session to the remote device when a connection exists.
 */
package app.share2;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.CrossFileShareMessage;
import com.xiaomi.mirror.message.ShareOpenScreenMessage;

import java.util.ArrayList;

import app.lyra3.LyraManager;

public abstract class ScreenManager {

    public static void openScreen(ShareOpenScreenMessage message, String remoteDeviceId) {
        ArrayList<String> filePaths = CrossFileShareManager.getInstance().getFilePaths(message.sessionId);
        MirrorLogger.debug3("ScreenManager", "filePaths:" + filePaths + ",sessionId:" + message.sessionId);
        boolean openScreenSuccess = ShareFileHelper.startRemoteFileSharing(remoteDeviceId, message, filePaths);
        MirrorLogger.debug3("ScreenManager", "openScreen: " + openScreenSuccess);
    }

    public static void prepareOpenScreen(ShareOpenScreenMessage message, String remoteDeviceId) {
        boolean success = ShareFileHelper.prepareRemoteFileSharingApp(remoteDeviceId, message);
        MirrorLogger.debug3("ScreenManager", "prepareOpenScreen: " + success + ",sessionId:" + message.sessionId);
        if (!success) {
            // State 2 reports the failure, next to the state 1 that CrossFileShareManager sends
            // when a share is received.
            CrossFileShareMessage shareMessage = CrossFileShareMessage.getStateMsg(2, message.sessionId);
            LyraManager lyraManager = LyraManager.getInstance();
            if (lyraManager != null && lyraManager.isConnected()) {
                lyraManager.getCastServer().sendMessageInternal(shareMessage, remoteDeviceId, true);
            }
        }
    }
}
