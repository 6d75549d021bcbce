/*
 * Handles messages that other devices publish on the relay topic. A message is kept only if its
 * sender resolves to a trusted device, is not the same kind of device as this one, and passes the
 * region or channel binding check. A payload without an attachment updates the sender's remote
 * status. An attachment is parsed as a RelayTopicMessage and handed to the relay app helper on a
 * worker executor.
 */
package app.message3;

import app.lyra3.LyraManager;

import cast.control.DeviceRegistry;

import android.text.TextUtils;

import com.xiaomi.continuity.messagecenter.MessageData;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayAppRemoteHelper;

import message.publish.PublisherManager;

import app.lyra2.LyraServiceManager;
import app.lyra2.ChannelBinding;

import app.common.ExecutorUtils;
import app.mirror.util.DeviceUtils2;

public class RelaySubscriberListener implements PublisherManager.SubscribeListener {
    private static final String TAG = "RelaySubscriberListener";

    @Override
    public void onMessage(String deviceId, String topic, MessageData messageData) {
        MirrorLogger.debug3(TAG, "received topic " + topic + ", from " + deviceId);

        // Each check only logs and returns, so a rejected message has no other effect.
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.error3(TAG, "deviceId is null");
            return;
        }

        if (!TextUtils.equals(topic, "topic.name:relay")) {
            MirrorLogger.info3(TAG, "not relay topic, but :" + topic);
            return;
        }

        if (messageData == null) {
            MirrorLogger.debug3(TAG, "data is null");
            return;
        }

        TrustedDeviceInfo trustedDeviceInfo;
        // Looks the sender up in the cast server first and falls back to its channel binding; if
        // neither yields a device, the message is dropped.
        if (LyraManager.getInstance().getCastServer() != null) {
            trustedDeviceInfo = LyraManager.getInstance().getCastServer().getDeviceInfo(deviceId);
        } else {
            MirrorLogger.info3(TAG, "CarCastServer is null");
            trustedDeviceInfo = null;
        }

        if (trustedDeviceInfo == null) {
            ChannelBinding binding = DeviceRegistry.getChannelBinding(deviceId);
            if (binding != null) {
                trustedDeviceInfo = binding.getTrustedDevice();
            }
        }

        if (trustedDeviceInfo == null) {
            MirrorLogger.debug3(TAG, "no online device.");
            return;
        }

        // A pad ignores messages from Android pads, and any other device ignores messages from
        // Android phones.
        if (DeviceUtils2.isPad()) {
            if (LyraUtils.isAndroidPad(trustedDeviceInfo)) {
                MirrorLogger.debug3(TAG, "ignore pad device");
                return;
            }
        } else if (LyraUtils.isAndroidPhone(trustedDeviceInfo)) {
            MirrorLogger.debug3(TAG, "ignore phone device");
            return;
        }

        // A region mismatch is tolerated only when the sender has a channel binding.
        if (!LyraServiceManager.isSameRegion(trustedDeviceInfo.getDeviceId())) {
            MirrorLogger.info3(TAG, trustedDeviceInfo.getDeviceId() + " is inconsistent with the current device region, check cast device");
            if (DeviceRegistry.getChannelBinding(deviceId) == null) {
                MirrorLogger.info3(TAG, trustedDeviceInfo.getDeviceId() + " is not valid cast Device");
                return;
            }
        }

        byte[] attachmentData = messageData.getAttachment();
        byte[] payload = messageData.getPayload();
        // A payload longer than one byte is decoded as status only when there is no attachment.
        // Any non-empty attachment takes the next branch, whatever the payload holds.
        if (payload != null && payload.length > 1 && (attachmentData == null || attachmentData.length == 0)) {
            DeviceStatus2 deviceStatus = DeviceStatus2.fromBytes(payload);
            if (deviceStatus != null) {
                MirrorLogger.debug3(TAG, "deviceStatus:" + deviceStatus);
                RemoteDeviceStatusManager.getInstance().updateRemoteDeviceStatus(deviceId, deviceStatus);
            }
        } else if (attachmentData != null && attachmentData.length != 0) {

            MirrorLogger.debug3(TAG, "data length = " + attachmentData.length);
            // The raw attachment goes to LyraUtils.onDataReceived before parsing, so it is passed
            // on even when parse returns null.
            LyraUtils.onDataReceived(attachmentData);

            RelayTopicMessage topicMessage = RelayTopicMessage.parse(attachmentData);
            if (topicMessage != null) {
                MirrorLogger.debug3(TAG, "topicMessage:" + topicMessage);
                // toRelayAppMessage, which loads the app icon, runs inside this task on the worker
                // executor rather than on the calling thread.
                ExecutorUtils.getWorkerExecutor().execute(() -> {
                    RelayAppRemoteHelper.getInstance().handleRelayAppMessage(deviceId, topicMessage.toRelayAppMessage(deviceId), LyraUtils.getDeviceDisplayName(deviceId));
                });
            } else {
                MirrorLogger.debug3(TAG, "data error");
            }
        } else {
            MirrorLogger.debug3(TAG, "base data is null");
        }
    }
}
