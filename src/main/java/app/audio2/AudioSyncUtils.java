/*
 * Static helpers that turn local audio state into messages for the car side, sent through
 * CarAdapter.sendMessage. Focus changes are packed into AudioFocusMessage objects carrying the
 * SYNC_AUDIO_FOCUS event. Media-session updates go through buildSessionInfo, which requires a
 * current controller and a relay terminal, fills in a message when none was given, and runs it
 * through the session manager's filter. sendSessionInfo stores, sends and reports the result,
 * while updateSessionInfo only stores and reports it, and
 * PhoneAudioSyncStrategy.sendLastedMediaSession can later resend that stored copy.
 */
package app.audio2;

import android.media.AudioFocusInfo;
import android.media.session.MediaController;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.proto.AudioFocus;

import app.audio.MirrorMediaSessionManager;

import app.audio.AudioChannelManager;

import app.audio3.CarAudioChannelManager;

import app.audio.channel.AudioChannelCompat;

import car.CarAdapter;

import app.report.CarReportUtils;

public abstract class AudioSyncUtils {

    /**
     * Media counts as started when channel 0 exists in whichever manager is in use: the car
     * channel manager when multi-channel is enabled, otherwise the single-channel manager.
     */
    public static boolean isMediaStarted() {
        boolean multi =  AudioChannelCompat.getInstance().isMultiChannelEnabled();
        return multi ? CarAudioChannelManager.getInstance().hasChannel(0) :  AudioChannelManager.getInstance().hasChannel(0);
    }

    /**
     * Returns null when there is no current media controller or no relay terminal, so callers must
     * null-check. A null argument is replaced by a message generated from the current controller,
     * and the returned value is whatever filterMessage gives back.
     */
    public static MediaSessionMessage buildSessionInfo(MediaSessionMessage message) {
        MediaController mController = MirrorMediaSessionManager.getInstance().getCurrentController();
        if (mController == null) {
            MirrorLogger.warn3("SyncAudioUtils", "sendSessionInfo but session is null");
            return null;
        }
        if(ConnectionManagerImpl.getInstance().findRelayTerminal() == null) {
            MirrorLogger.warn3("SyncAudioUtils", "sendSessionInfo but safeGetCarTerminal returns null");
            return null;
        }
        if (message == null) {
            message = MediaSessionMessage.generateMediaSessionMsg(mController);
        }
        MediaSessionMessage sendMsg = MirrorMediaSessionManager.getInstance().filterMessage(message);
        MirrorLogger.i("SyncAudioUtils", "after pre process message  =" + sendMsg);
        return sendMsg;
    }

    public static void sendAudioFocusMessage(AudioFocus.ProtoAudioFocus.ChannelType channelType, boolean mute, int focusGain, String pkgName, String clientId) {
        // Only MEDIA focus is gated on the media channel being open; every other channel type is
        // sent regardless.
        if (channelType == AudioFocus.ProtoAudioFocus.ChannelType.MEDIA && !isMediaStarted()) {
            MirrorLogger.debug3("SyncAudioUtils", "sendAudioFocusMessage() media not started");
            return;
        }
        MirrorLogger.i("SyncAudioUtils", "sendAudioFocusMessage " + ",channelType" + channelType + " , mute:" + mute + " , focusGain:" + focusGain + " , pkg:" + pkgName + " , clientId:" + clientId);

        AudioFocusMessage msg = new AudioFocusMessage();
        msg.eventType = AudioFocus.ProtoAudioFocus.EventType.SYNC_AUDIO_FOCUS;
        msg.channelType = channelType;
        msg.mute = mute;
        msg.focusGain = focusGain;
        msg.pkgName = pkgName;
        msg.clientId = clientId;
        CarAdapter.sendMessage(msg, null, null);

    }

    /**
     * Copies the gain request, package name and client id out of the framework focus record, so
     * afi must not be null.
     */
    public static void sendFocusInfo(AudioFocus.ProtoAudioFocus.ChannelType channelType, boolean mute, AudioFocusInfo afi) {
        sendAudioFocusMessage(channelType, mute, afi.getGainRequest(), afi.getPackageName(), afi.getClientId());
    }

    /**
     * Sends a NOTIFICATION-channel focus update with gain 2 and hard-coded package and client ids,
     * and returns true without checking the send.
     */
    public static boolean sendRingtoneMute(boolean mute) {
        AudioFocusMessage msg = new AudioFocusMessage();
        msg.eventType = AudioFocus.ProtoAudioFocus.EventType.SYNC_AUDIO_FOCUS;
        msg.channelType = AudioFocus.ProtoAudioFocus.ChannelType.NOTIFICATION;
        msg.mute = mute;
        msg.focusGain = 2;
        msg.pkgName = "com.tencent.mm";
        msg.clientId = "com.tencent.mm.ringtone";
        CarAdapter.sendMessage(msg, null, null);
        return true;
    }

    public static void sendSessionInfo(MediaSessionMessage message) {
        MediaSessionMessage sendMsg = buildSessionInfo(message);
        // A null from buildSessionInfo skips storing, sending and reporting alike.
        if (sendMsg != null) {
            MirrorLogger.debug3("SyncAudioUtils", "sendSessionInfo sendMsg: " + sendMsg);
            //1. save the last message
            MirrorMediaSessionManager.getInstance().setLastMessage(sendMsg);
            //2. send the message
            CarAdapter.sendMessage(sendMsg, null, null);
            CarReportUtils.reportMediaSession(sendMsg);
        } else {
            MirrorLogger.debug3("SyncAudioUtils", "send cancel, is same msg");
        }
    }

    // 1. save in memory
    public static void updateSessionInfo(MediaSessionMessage message) {
        // Same build and store as sendSessionInfo, but nothing goes to the car;
        // PhoneAudioSyncStrategy takes this path while isActive is false.
        MediaSessionMessage sendMsg = buildSessionInfo(message);
        if (sendMsg != null) {
            MirrorLogger.i("SyncAudioUtils", "updateSessionInfo " + sendMsg);
            //1. save the last message
            MirrorMediaSessionManager.getInstance().setLastMessage(sendMsg);
            CarReportUtils.reportMediaSession(sendMsg);
        } else {
            MirrorLogger.debug3("SyncAudioUtils", "no need update, is same msg");
        }
    }

}
