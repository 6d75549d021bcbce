/*
 * Sets up an encrypted call-relay audio stream between a phone and a tablet. The receiving side
 * runs a sink on a local address and port. The sending side runs a source aimed at a remote
 * address, fed by a hardware AAC encoder. The start and stop methods all post their work to the
 * app's main handler, so audioSink and audioSource are created, configured and nulled on that one
 * thread. The encoder starts only after the source reports onStartAudioSource. Both sides split
 * the same 32-byte keyIV into a 16-byte key and a 16-byte IV, and share the format fields.
 */
package app.audio;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayProgressListener;
import com.xiaomi.mirror.relay.RelayStateListener;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSink;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.Arrays;

import encoder.AudioEncoderConfig;
import encoder.AudioHardEncoder;

import miui.os.Build;

import app.mirror.util.MiplayUtils;
import app.mirror.util.NetworkUtils;

public class CallRelayAudioManager {
    /**
     * Created once in the constructor; startEncoder binds it to whichever audioSource is current
     * at that moment.
     */
    public AudioHardEncoder encoder;

    public MirrorControlAudioSource audioSource;
    public MirrorControlAudioSink audioSink;

    public int sampleRate = 8000;
    public int bitDepth = 16;
    public int channelCount = 1;
    public int aacProfile = 2;
    public int bitrate = 192000;

    /**
     * Fixed at construction as the opposite of Build.IS_TABLET; it selects which option set
     * startSink applies.
     */
    public final boolean isPhone;

    public CallRelayAudioManager() {
        // Field initializers have already run, so the encoder gets 192000 bps, 8000 Hz and 1
        // channel; changing those fields later does not reach this encoder.
        AudioEncoderConfig config = new AudioEncoderConfig("audio/mp4a-latm",
                bitrate, sampleRate, channelCount, 2);
        encoder = new AudioHardEncoder(config);
        isPhone = !Build.IS_TABLET;
    }

    public void startEncoder() {
        // audioSource must already be assigned; this runs from the source's onStartAudioSource
        // callback, which fires after startSource has created the source.
        encoder.attachMirrorControl(audioSource);
        encoder.prepare();
        encoder.start();
    }

    public void stopEncoder() {
        // Stop comes before release; stopSource calls this before closing the source.
        encoder.stop();
        encoder.release();
    }

    // Second half of the 32-byte key material.
    public final byte[] getIv(byte[] keyIv) {
        // Null or shorter than 32 bytes gives null; a longer array uses only bytes 16 to 31, so a
        // 40-byte array ignores bytes 32 to 39.
        return keyIv == null || keyIv.length < 32 ? null : Arrays.copyOfRange(keyIv, 16, 32);
    }

    // First half of the 32-byte key material.
    public final byte[] getKey(byte[] keyIv) {
        // Same length rule as getIv, but takes bytes 0 to 15.
        return keyIv == null || keyIv.length < 32 ? null : Arrays.copyOfRange(keyIv, 0, 16);
    }

    /**
     * Returns at once; the sink is built and started later on the main handler. A disconnect
     * reaches listener.onFinish and an error reaches listener.onProgress(errorType, errorExtra); a
     * null listener gets nothing.
     */
    public void startSink(String localAddress, int localPort, int audioChannelCount, byte[] keyIV, RelayProgressListener listener) {
        MirrorLogger.debug3("CallRelayAudioManager", "startSink");
        Mirror.getApp().getMainHandler().post(() -> {
            (audioSink = new MirrorControlAudioSink(new MirrorControlAudioSink.AudioSinkCallback() {
                @Override
                public void onSinkInfo(int infoType, long value) {
                    MirrorLogger.debug3("CallRelayAudioManager", "onSinkInfo " + infoType);
                }

                @Override
                public void onSinkInfo(int infoType, long value, long extra) {

                }

                @Override
                public void onSinkConnected() {
                    MirrorLogger.debug3("CallRelayAudioManager", "onSinkConnected");
                }

                @Override
                public void onSinkDisconnected() {
                    if (listener != null) {
                        listener.onFinish();
                    }
                }

                @Override
                public void onSinkError(int errorType, int errorExtra) {
                    if (listener != null) {
                        listener.onProgress(errorType, errorExtra);
                    }
                }
            })).setAudioSinkOption(32, "CallRelayAudioManager");
            audioSink.setLogManager(MiplayUtils.MiplayLogger.getInstance());
            // Phones and tablets set different values for options 1 and 2; only phones set option
            // 0, and only tablets set option 3.
            if (isPhone) {
                audioSink.setAudioSinkOption(0, Integer.MIN_VALUE);
                audioSink.setAudioSinkOption(2, 2);
                audioSink.setAudioSinkOption(1, 1);
            } else {
                audioSink.setAudioSinkOption(2, 1);
                audioSink.setAudioSinkOption(1, 2);
                audioSink.setAudioSinkOption(3, 0);
            }

            audioSink.setAudioSinkOption(9, 0);
            // Key bytes go to option 7 and IV bytes to option 8, each declared as 16 bytes long.
            audioSink.setAudioSinkOption(7, getKey(keyIV), 16);
            audioSink.setAudioSinkOption(8, getIv(keyIV), 16);

            // The Wi-Fi band is read once at start and not refreshed while the sink runs.
            int band = NetworkUtils.getWifiBand();
            audioSink.setAudioSinkOption(5, band);
            // A count of zero or less is replaced by 320, e.g. 0 or -1 becomes 320; positive
            // counts pass through unchanged.
            int wantToUseChannel = audioChannelCount <= 0 ? 320 : audioChannelCount;
            audioSink.setAudioSinkOption(4, wantToUseChannel);
            audioSink.setAudioSinkOption(6, 1);
            // The sink's metadata lists PAD before PHONE, the reverse of the order startSource
            // uses.
            MediaMetaInfo mediaMetaInfo = MediaMetaInfo.createLocalAudio(MirrorMetaInfo.AudioDesc.PHONERELAY, MirrorMetaInfo.DeviceType.PAD, MirrorMetaInfo.DeviceType.PHONE);
            audioSink.startAudioSink(mediaMetaInfo, localAddress, localPort, sampleRate, bitDepth, channelCount, aacProfile, bitrate);
        });
    }

    /**
     * Returns at once; on the main handler it builds the source with the shared format fields,
     * sets key, IV and channel info, then starts it.
     */
    public void startSource(String remoteAddress, int remotePort, int audioChannelCount, byte[] keyIV, RelayStateListener listener) {
        MirrorLogger.debug3("CallRelayAudioManager", "startSource");
        Mirror.getApp().getMainHandler().post(() -> {
            MediaMetaInfo mediaMetaInfo = MediaMetaInfo.createLocalAudio(MirrorMetaInfo.AudioDesc.PHONERELAY, MirrorMetaInfo.DeviceType.PHONE, MirrorMetaInfo.DeviceType.PAD);
            audioSource = new MirrorControlAudioSource(mediaMetaInfo, remoteAddress, remotePort, sampleRate, bitDepth, channelCount, aacProfile, bitrate, new MirrorControlAudioSource.AudioSourceCallback() {
                @Override
                public void onDisplayInfo(int what, int extra) {
                    // Only kMultiDisplayInfoPrepared reaches the listener, as a state. All other info
                    // codes are dropped.
                    if (what == IMirrorCommon.kMultiDisplayInfoPrepared && listener != null) {
                        listener.onState(extra);
                    }
                }

                @Override
                public void onDisplayInfo(int what, int value1, int value2) {

                }

                @Override
                public void onDisplayConnected() {

                }

                @Override
                public void onDisplayDisconnected() {

                }

                @Override
                public void onDisplayError(int what, int extra) {
                    // Display errors are forwarded as progress with the same two codes; a null
                    // listener drops them.
                    if (listener != null) {
                        listener.onProgress(what, extra);
                    }
                }

                @Override
                public void onStartAudioSource(int sampleRate, int bitsPerSample, int channels, int encodeType, int bitRate, int channelMask) {
                    MirrorLogger.debug3("CallRelayAudioManager", "onStartAudioSource");
                    // The call is posted, not made directly, so startEncoder runs on the main
                    // handler after the runnable that assigned audioSource has finished.
                    Mirror.getApp().getMainHandler().post(() -> {
                        startEncoder();
                    });
                }

                @Override
                public void onStopAudioSource() {

                }
            });
            audioSource.setAudioSourceOption(7, getKey(keyIV), 16);
            audioSource.setAudioSourceOption(8, getIv(keyIV), 16);
            audioSource.setAudioSourceOption(9, 0);
            // Same rule as the sink: a count of zero or less becomes 320.
            int wantToUseChannel = audioChannelCount <= 0 ? 320 : audioChannelCount;
            audioSource.setSourceAudioInfo(wantToUseChannel);
            audioSource.startAudioSource();
        });
    }

    public void stopSink() {
        MirrorLogger.debug3("CallRelayAudioManager", "stopSink");
        Mirror.getApp().getMainHandler().post(() -> {
            // Null-checked, so a second stopSink only logs and re-nulls the field.
            if (audioSink != null) {
                audioSink.closeAudioSink();
            }
            audioSink = null;
        });
    }

    public void stopSource() {
        MirrorLogger.debug3("CallRelayAudioManager", "stopSource");
        Mirror.getApp().getMainHandler().post(() -> {
            // The encoder is stopped and released before the source is closed, so it stops feeding
            // the source first.
            stopEncoder();
            if (audioSource != null) {
                audioSource.closeAudioSource();
            }
            audioSource = null;
        });
    }
}
