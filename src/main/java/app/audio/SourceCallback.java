/*
 * Receives the audio source's callbacks for one AudioChannel2 and turns them into channel actions:
 * encoder setup when the source starts, encoder release when it stops, a delayed restart after
 * error -3, and report events on connection and first render. Encoder setup and retry decisions
 * run on the channel's executor, while the stop path runs on the caller's thread.
 */
package app.audio;

import app.report.CarReportUtils;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirrorcontrol.IMirrorCommon;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.concurrent.TimeUnit;

import encoder.AudioEncoderConfig;
import encoder.AudioHardEncoder;

public class SourceCallback implements MirrorControlAudioSource.AudioSourceCallback {

    public final AudioChannel2 mChannel;

    public SourceCallback(AudioChannel2 audioChannel) {
        this.mChannel = audioChannel;
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onDisplayConnected() {
        MirrorLogger.info3(this.mChannel.tag, "onDisplayConnected");
        // The connection is reported only for pad-car terminals.
        if (this.mChannel.terminal != null && this.mChannel.terminal.isPadCar()) {
            CarReportUtils.reportFunctionEnabled(this.mChannel.terminal.getDeviceId(), "audio_connected");
        }
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onDisplayDisconnected() {
        MirrorLogger.info3(this.mChannel.tag, "onDisplayDisconnected");
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onDisplayError(final int error, final int extra) {
        MirrorLogger.info3(this.mChannel.tag, "onDisplayError what: " + error + ", extra: " + extra);
        // On error -3, schedule a single restart attempt if the channel is still running
        this.mChannel.submitTask(() -> {
            // Runs on the channel executor, so the check and set of errorRetryFuture cannot
            // interleave with another error task; if the executor is shut down, submitTask()
            // returns null and no retry happens.
            if (error != -3) {
                return;
            }
            // The first -3 wins; later ones are ignored until cancelPendingTasks() clears the
            // field, which restart() does through stop().
            if (this.mChannel.errorRetryFuture != null) {
                return;
            }
            AudioChannel2 audioChannel = this.mChannel;
            audioChannel.errorRetryFuture = audioChannel.schedule(() -> {
                // Skipped if the channel was stopped within the five seconds; restart() then waits
                // another five seconds before start(), so a new source appears about ten seconds
                // after the error.
                if (this.mChannel.isStarted) {
                    this.mChannel.restart();
                }
            }, 5L, TimeUnit.SECONDS);
        });
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onStartAudioSource(final int sampleRate, final int bitsPerSample, final int channelCount, final int coderType, final int bitRate, final int format) {
        MirrorLogger.info3(this.mChannel.tag, "onStartAudioSource sampleRate: " + sampleRate + ", bitPerSample: " + bitsPerSample + ", channels: " + channelCount + ", encodeType: " + coderType + ", bitrate: " + bitRate);
        // Encoder work is queued on the executor, and onBeforeEncode() runs before the encoder is
        // built.
        this.mChannel.submitTask(() -> {
            this.mChannel.onBeforeEncode();
            String mimeType = AudioEncoderConfig.mimeTypeOf(coderType);
            AudioHardEncoder encoder = this.mChannel.createEncoder(mimeType, bitRate, sampleRate, channelCount);
            this.mChannel.encoder = encoder;
            encoder.setAudioCallback(AudioChannel2.getReporter(this.mChannel));
            encoder.setChannelIndex(this.mChannel.channelType);
            encoder.attachMirrorControl(this.mChannel.audioSource);
            // The encoder starts paused, so nothing is encoded until setPaused(false) is called,
            // as stateUpdateRunnable does when the channel is unmuted and canPlay() is false.
            encoder.setPaused(true);
            encoder.prepare();
            encoder.start();
        });
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onStopAudioSource() {
        // Runs on the caller's thread, not the executor; the onAudioSourceStop() hook runs before
        // the encoder is stopped and released.
        MirrorLogger.info3(this.mChannel.tag, "onStopAudioSource");
        this.mChannel.onAudioSourceStop();
        this.mChannel.releaseEncoder();
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onDisplayInfo(int what, int extra) {
        MirrorLogger.info3(this.mChannel.tag, "onDisplayInfo what: " + what + ", extra: " + extra);
        // Only the first-render code reaches the reporter; other codes are just logged.
        if (what == IMirrorCommon.kDisplayInfoFirstRender) {
            AudioChannel2.getReporter(this.mChannel).onAudioRendered(this.mChannel.terminal);
        }
    }

    @Override // com.xiaomi.mirrorcontrol.MirrorControlAudioSource.AudioSourceCallback
    public void onDisplayInfo(int what, int arg1, int arg2) {
        MirrorLogger.info3(this.mChannel.tag, "onDisplayInfo what: " + what + ", value1: " + arg1 + ", value2: " + arg2);
    }
}
