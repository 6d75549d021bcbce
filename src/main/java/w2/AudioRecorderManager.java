/*
 * Holds one playback recorder and one format callback for each stream type 0, 1 and 2, and tracks
 * the channel mask those recorders report. registerCallback and unregisterCallback attach and
 * detach the fixed callback of a type on its recorder. When a recorder reports a mask, the
 * callback stores it in the shared static fields. A move between stereo and the listed
 * multichannel masks stops channel 0 on the connected device and starts it again 100 ms later on
 * the main handler. Changes from one multichannel mask to another go to channelListener instead.
 */
package w2;

import android.media.AudioFormat;
import android.os.Message;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.HashMap;

import app.lyra3.LyraManager;
import app.audio3.CarAudioChannelManager;
import audio.encode.AudioEncodeConfig;

import miui.media.MiFormartCallback;
import miui.media.MiuiAudioPlaybackRecorder;

public abstract class AudioRecorderManager {
    /**
     * True while the last reported mask is one of the multichannel masks; RawRecordThread does no
     * reads while it is set.
     */
    public static boolean isDynamicChannel = false;

    public static int channelMask = AudioFormat.CHANNEL_IN_STEREO;

    public static final HashMap recorders = new HashMap() {
        {
            put(0, new MiuiAudioPlaybackRecorder(Mirror.getApp()));
            put(1, new MiuiAudioPlaybackRecorder(Mirror.getApp()));
            put(2, new MiuiAudioPlaybackRecorder(Mirror.getApp()));
        }
    };

    public static final HashMap formatCallbacks = new HashMap() {
        {
            put(0, new ChannelChangedCallback());
            put(1, new ChannelChangedCallback());
            put(2, new ChannelChangedCallback());
        }
    };

    /**
     * Maps channelMask to a channel count; any mask not listed yields 1.
     */
    public static int getChannelCount() {
        return switch (channelMask) {
            case AudioFormat.CHANNEL_IN_STEREO -> 2;
            case 252 -> 6;
            case 6396, 3145980 -> 8;
            case 737532, 3152124 -> 10;
            case 743676 -> 12;
            default -> 1;
        };
    }

    public interface ChannelListener {
        void onChannelChanged(int channelMask);
    }

    public static ChannelListener channelListener = null;

    public static class ChannelChangedCallback implements MiFormartCallback {

        @Override
        public void onChannelChanged(Message msg) {
            // The flag value before this message, compared below to choose between a restart and a
            // listener call.
            boolean memory = isDynamicChannel;
            MirrorLogger.info3("CarMiuiAudioRecorderManager", "onChannelChanged > " + AudioEncodeConfig.describeChannelMask((int) msg.obj));
            // A mask outside both case lists leaves the flag unchanged but is still stored in
            // channelMask.
            switch ((int) msg.obj) {
                case AudioFormat.CHANNEL_IN_STEREO:
                    isDynamicChannel = false;
                    break;

                case 252:
                case 6396:
                case 737532:
                case 743676:
                case 3145980:
                case 3152124:
                    isDynamicChannel = true;
                    break;
            }
            channelMask = (int) msg.obj;

            // A switch between stereo and multichannel restarts the channel
            if (memory != isDynamicChannel) {
                MirrorLogger.info3("CarMiuiAudioRecorderManager", "change,then stop");
                CarAudioChannelManager.getInstance().stopChannels(LyraManager.getInstance().getConnectedDevice(), new int[]{0});
                MirrorLogger.info3("CarMiuiAudioRecorderManager", "change,then start");
                Mirror.getApp().getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        CarAudioChannelManager.getInstance().startChannels(LyraManager.getInstance().getConnectedDevice(), new int[]{0});
                    }
                }, 100);
            } else if (isDynamicChannel && channelListener != null) {
                // Example: 252 followed by 6396 keeps the flag true, so the listener receives
                // 6396; stereo followed by stereo notifies nobody.
                channelListener.onChannelChanged((int) msg.obj);
            }
        }
    }

    /**
     * Each type has one fixed callback instance, so unregisterCallback removes exactly the
     * callback that registerCallback added.
     */
    public static void registerCallback(int type) {
        ((MiuiAudioPlaybackRecorder) recorders.get(type)).registerFormatCallback((MiFormartCallback) formatCallbacks.get(type));
    }

    public static void unregisterCallback(int type) {
        ((MiuiAudioPlaybackRecorder) recorders.get(type)).unregisterCallback((MiFormartCallback) formatCallbacks.get(type));
    }
}
