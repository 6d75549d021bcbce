/*
 * Runs both directions of a relayed call's audio. startSource sends locally captured call audio
 * through a MirrorControlAudioSource, and startSink plays remote audio through a
 * MirrorControlAudioSink. Both sides use the same fixed format fields and split one key/IV buffer
 * into two 16-byte options. All start and stop work is posted to the main handler, and the source
 * starts the capture encoder only from its onStartAudioSource callback. Sink info events are
 * timestamped into a three-slot deque, which verifyNotifyShow scans to warn of a poor network: by
 * call message on a phone, or by notification on other devices.
 */
package com.xiaomi.mirror.audio;

import android.media.MediaFormat;
import android.util.Log;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.encode.AudioEncodeConfig;
import com.xiaomi.mirror.relay.CallRelayService;
import com.xiaomi.mirror.utils.NetworkUtils;
import com.xiaomi.mirror.utils.NotificationUtils;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSink;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingDeque;

import miui.os.Build;

public class CallRelayAudioManager {
    public static final String TAG = "CallRelayAudioManager";
    public int mAudioSamplerate = 8000;
    public int mAudioBitspersample = 16;
    public int mAudioChannels = 1;
    public int mAudioEnctype = 2;
    public int mAudioBitrate = 192000;
    public CallAudioHardEncoder mAudioHardEncoder;
    public MirrorControlAudioSource mirrorControl;
    public MirrorControlAudioSink mirrorControlSink;
    //for notify 10s
    public long GAP = 10 * 1000L;
    /**
     * Holds at most three event times. verifyNotifyShow empties one slot or all of them whenever
     * the deque is full, so each offer made after a check succeeds.
     */
    public final LinkedBlockingDeque<Long> linkedBlockingDeque = new LinkedBlockingDeque<>(3);
    public final boolean isPhone;

    public CallRelayAudioManager() {
        AudioEncodeConfig audioconfig = new AudioEncodeConfig(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                mAudioBitrate, mAudioSamplerate, mAudioChannels, 2);

        mAudioHardEncoder = new CallAudioHardEncoder(audioconfig);
        isPhone = !Build.IS_TABLET;
    }

    /**
     * Takes bytes 16 to 31 of a buffer at least 32 bytes long; a null or shorter buffer yields
     * null.
     */
    private byte[] getIv(byte[] keyIv) {
        return (keyIv != null && keyIv.length >= 32) ? Arrays.copyOfRange(keyIv, 16, 32) : null;
    }

    /**
     * Takes bytes 0 to 15, under the same length rule as getIv.
     */
    private byte[] getKey(byte[] keyIv) {
        return (keyIv != null && keyIv.length >= 32) ? Arrays.copyOfRange(keyIv, 0, 16) : null;
    }

    /**
     * Warns only when three events fall within GAP. Events at 0, 4 and 8 s span 8 s, under 10 s,
     * so the deque is cleared and a warning goes out if a call is relaying. Events at 0, 6 and 12
     * s span 12 s, so only the oldest is dropped and no warning is sent.
     */
    final void verifyNotifyShow() {
        if (linkedBlockingDeque.size() < 3) {
            return;
        }

        if (linkedBlockingDeque.peekLast() - linkedBlockingDeque.peekFirst() >= GAP) {
            // The oldest event is dropped so the next event can still be queued.
            linkedBlockingDeque.pollFirst();
        } else {
            linkedBlockingDeque.clear();
            // The deque was cleared whether or not a call is relaying, so counting restarts either
            // way.
            if (CallRelayService.getInstance().isCallRelaying()) {
                if (isPhone) {
                    CallRelayService.getInstance().sendCallMsg(2);
                    return;
                }
                NotificationUtils.sendCallNetWarningNotification(Mirror.getInstance());
            }
        }
    }

    /**
     * Called from onStartAudioSource, so mirrorControl is the source that startSource just built.
     */
    public void doLink() {
        mAudioHardEncoder.attachMirrorControl(mirrorControl);
        mAudioHardEncoder.prepare();
        mAudioHardEncoder.start();
    }

    public void doUnlink() {
        mAudioHardEncoder.stop();
        mAudioHardEncoder.release();
    }

    /**
     * Only a non-phone device with a call relaying shows the warning here; a phone gets nothing
     * from this path.
     */
    public void receiveRemoteError(){
        if (!isPhone && CallRelayService.getInstance().isCallRelaying()){
            NotificationUtils.sendCallNetWarningNotification(Mirror.getInstance());
        }
    }

    public void startSink(String ip, int port, int bufSize, byte[] keyIv, CallRelayService.AudioCallback callback) {
        Logs.d(TAG, "startSink");

        Mirror.getInstance().getMainHandler().post(() -> {
            // Event times from an earlier sink are dropped so they cannot combine with new ones
            // into a warning.
            linkedBlockingDeque.clear();

            mirrorControlSink = new MirrorControlAudioSink(new MirrorControlAudioSink.a_2() {
                @Override
                public void onSinkConnected() {
                    Logs.d(TAG, "onSinkConnected");
                }

                @Override
                public void onSinkDisconnected() {
                    if (callback != null) {
                        callback.onDisconnect();
                    }
                }

                @Override
                public void onSinkError(int what, int extra) {
                    if (callback != null) {
                        callback.onError(what, extra);
                    }

                }

                @Override
                public void onSinkInfo(int what, int extra) {
                    // Only info code 100004 counts toward the network warning; other info codes
                    // are ignored.
                    if (what == 100004) {
                        linkedBlockingDeque.offer(System.currentTimeMillis());
                        verifyNotifyShow();
                    }
                }

            });

            // Maps the sink's log levels to the matching Logs call, and any level not listed falls
            // to verbose.
            mirrorControlSink.setLogManager((level, tag, text) -> {
                switch (level) {
                    case Log.DEBUG:
                        Logs.d(tag, text);
                        break;
                    case Log.INFO:
                        Logs.i(tag, text);
                        break;
                    case Log.WARN:
                        Logs.w(tag, text);
                        break;
                    case Log.ERROR:
                        Logs.e(tag, text);
                        break;
                    default:
                        Logs.v(tag, text);
                        break;
                }
            });

            // Phone and non-phone sinks set different track options, and all of them are applied
            // before startAudioSink.
            if (isPhone) {
                mirrorControlSink.setAudioTrackOption(0, Integer.MIN_VALUE);//handset
                mirrorControlSink.setAudioTrackOption(2, 2);
                mirrorControlSink.setAudioTrackOption(1, 1);//handset
            } else {
                mirrorControlSink.setAudioTrackOption(2, 1);
                mirrorControlSink.setAudioTrackOption(1, 2);
                mirrorControlSink.setAudioTrackOption(
                        3, 0);
            }

            mirrorControlSink.setAudioTrackOption(9, 0);
            // Key and IV come from keyIv; when it is shorter than 32 bytes, both are passed as
            // null with length 16.
            mirrorControlSink.setAudioSinkOption(7, getKey(keyIv), 16);
            mirrorControlSink.setAudioSinkOption(8, getIv(keyIv), 16);
            mirrorControlSink.setAudioTrackOption(5, NetworkUtils.is5GFreq());
            // A buffer size of zero or less falls back to 320 bytes, the same default the source
            // side uses.
            mirrorControlSink.setAudioTrackOption(4, bufSize > 0 ? bufSize : 320);
            mirrorControlSink.setAudioTrackOption(6, 1);
            // The sink is started last so that it opens with every option already set.
            mirrorControlSink.startAudioSink(ip, port, mAudioSamplerate, mAudioBitspersample, mAudioChannels, mAudioEnctype,
                    mAudioBitrate);
        });
    }


    public void startSource(String ip, int port, int bufSize, byte[] keyIv, CallRelayService.AudioCallback callback) {
        Logs.d(TAG, "startSource");

        // mirrorControl is written here on the main handler and later read by doLink from the
        // source callback.
        Mirror.getInstance().getMainHandler().post(() -> {
            mirrorControl = new MirrorControlAudioSource(ip, port,
                    mAudioSamplerate,
                    mAudioBitspersample,
                    mAudioChannels,
                    mAudioEnctype,
                    mAudioBitrate, new MirrorControlAudioSource.a_2() {

                @Override
                public void onDisplayInfo(int what, int intArg1, int intArg2) {
                }

                @Override
                public void onDisplayInfo(int what, int extra) {
                }

                @Override
                public void onDisplayError(int what, int extra) {
                    if (callback != null) {
                        callback.onError(what, extra);
                    }
                }


                // Capture starts only when the source reports it has started, not when startSource
                // returns.
                @Override
                public void onStartAudioSource(int deviceId, int codec, int sampleRate, int bitsPerSample, int chan) {
                    Logs.d(TAG, "onStartAudioSource");
                    doLink();
                }

                @Override
                public void onStopAudioSource() {

                }
            });
            mirrorControl.setAudioSourceOption(7, getKey(keyIv), 16);
            mirrorControl.setAudioSourceOption(8, getIv(keyIv), 16);
            mirrorControl.setAudioSourceOption(9, 0);
            // Uses the same 320-byte fallback as the sink, which matches the encoder's 320-byte
            // read size.
            mirrorControl.setSourceAudioInfo(bufSize <= 0 ? 320 : bufSize);
            mirrorControl.startAudioSource();
        });
    }


    public void stopSink() {
        Logs.d(TAG, "stopSink");
        Mirror.getInstance().getMainHandler().post(() -> {
            // Pending event times are cleared so a later sink starts counting from zero.
            linkedBlockingDeque.clear();
            if (mirrorControlSink != null) {
                mirrorControlSink.closeAudioSink();
            }
            mirrorControlSink = null;
        });
    }

    public void stopSource() {
        Logs.d(TAG, "stopSource");
        Mirror.getInstance().getMainHandler().post(() -> {
            // The encoder is stopped and released before the source it writes to is closed.
            doUnlink();
            if (mirrorControl != null) {
                mirrorControl.closeAudioSource();
            }
            mirrorControl = null;
        });
    }


}
