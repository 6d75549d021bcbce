/*
 * Base class for one car audio relay channel. The constructor builds a MirrorControlAudioSource
 * for this channel's type and port and stores it in AudioSourceManager, and every later step looks
 * it up there by channelType. Subclasses supply the buffer size, mode, timeout, mix rule and
 * encoder listener that configure that source, plus the shouldPauseAudio test. Control runs init,
 * then startChannel, then stopChannel or release; restartChannel stops the channel, then rebuilds
 * and restarts the source five seconds later. Mute and encoder state feed a single pause/resume
 * task on the shared scheduled executor, and ChannelCallback shares the started flag and the
 * pending futures.
 */
package app.audio3;

import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.AudioChannelMessage;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import app.audio4.AudioSourceManager;
import app.lyra3.LyraManager;
import app.mirror.util.AddressUtils;
import app.common.ExecutorUtils;
import app.mirror.util.FusionUtils;
import audio.encode.EncodeProcessor;
import car.CarAdapter;
import encoder.MixRuleConfig;
import w2.RecordManager;
import w2.RecordCallbackManager;

public abstract class AbsCarAudioChannel {
    public AudioSourceCallback callback;
    /**
     * Field initializers run inside this constructor's call chain, so getDefaultChannelType and
     * getLogTag run on the subclass before its own fields are set. Overrides must therefore return
     * constants, as the media channel does.
     */
    public int channelType = getDefaultChannelType();
    /**
     * The constructor fills this from requiresLocalEncoder, and restarts reuse it. It is false
     * until then, including while the field initializers above run.
     */
    public boolean channelOption = false;
    /**
     * ChannelCallback overwrites this with the encodeType reported when the source starts.
     */
    public int encoderType = 2;

    public String logTag = getLogTag();
    public int port;
    public Terminal terminal;

    /**
     * Set by onMute and onUnmute. It is volatile so the executor thread running pauseResumeTask
     * sees the latest value.
     */
    public volatile boolean muted;

    /**
     * Lets startChannel and stopChannel run their body once per transition. Delayed tasks also
     * read it to skip work once the channel has stopped.
     */
    public volatile boolean started;
    /**
     * Holds the pending pause/resume run, so each new submission can cancel the one before it.
     */
    public volatile Future scheduledTask;
    /**
     * restartFuture and displayErrorFuture hold delayed restarts, and cancelPendingTasks cancels
     * and clears both.
     */
    public volatile Future restartFuture;
    public volatile Future displayErrorFuture;

    /**
     * Reads muted and shouldPauseAudio() when it runs, not when it was queued, so only the latest
     * submission matters. The pause flag (RecordManager.callbackEnabled) changes only while an
     * encoder exists for this channel type.
     */
    public final Runnable pauseResumeTask = () -> {
        if (muted || shouldPauseAudio()) {
            AudioSourceManager.getSource(channelType).pauseAudioSource();
            if (EncodeProcessor.getEncoder(channelType) != null) {
                RecordManager.callbackEnabled.put(channelType, Boolean.TRUE);
            }
        } else {
            AudioSourceManager.getSource(channelType).resumeAudioSource();
            if (EncodeProcessor.getEncoder(channelType) != null) {
                RecordManager.callbackEnabled.put(channelType, Boolean.FALSE);
            }
        }
    };

    /**
     * The source is registered before init runs, keyed by channelType, so a second channel of the
     * same type replaces the first one's registry entry. The callback is created first because it
     * is passed into the source callback built here.
     */
    public AbsCarAudioChannel(int port, Terminal terminal) {
        this.port = port;
        this.terminal = terminal;
        // This must come before createSource and getBufferSize, which both read channelOption.
        this.channelOption = this.requiresLocalEncoder();
        this.callback = new ChannelCallback(this);
        AudioSourceManager.putSource(
                channelType,
                AudioSourceManager.createSource(
                        channelOption,
                        resolveLocalIp(),
                        port,
                        AudioSourceManager.createCallback(
                                channelType,
                                createEncoderCallback(),
                                getBufferSize(),
                                getSourceMode(),
                                isPersistent(),
                                getTimeoutMillis(),
                                createMixRuleConfig(),
                                callback
                        ),
                        getBufferSize(),
                        logTag,
                        terminal
                )
        );
        MirrorLogger.info(logTag, "new AudioChannel port: " + port);
    }

    public void init() {
        MirrorLogger.info("AbsCarAudioChannel", "init");
        startChannel();
        onInit();
    }

    public final String resolveLocalIp() {
        String localIp = null;
        if (CarAdapter.isLyraConnected()) {
            localIp = FusionUtils.getLocalIp(LyraManager.getInstance().getConnectedDevice().getId());
            MirrorLogger.info("AbsCarAudioChannel", "fetch local ip = " + AddressUtils.maskAddress(localIp));
        } else {
            try {
                localIp = ConnectionManagerImpl.getInstance().findGroupOf(terminal).getConnection().getAddress().getHostAddress();
            } catch (Exception e) {
                MirrorLogger.errorWithCause("AbsCarAudioChannel", "getMyIp fail", e);
                localIp = null;
            }
        }
        if (TextUtils.isEmpty(localIp)) {
            MirrorLogger.error("AbsCarAudioChannel", "use default localIp");
            localIp = "0.0.0.0";
        }
        return localIp;
    }

    // event type 0: channel opened
    public final void sendOpenMessage(RemoteDevice device) {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = channelType;
        message.eventType = 0;
        message.port = port;
        // The open message goes to the given device, while the stop and close messages below use
        // sendMessage with no target device.
        CarAdapter.sendMessageTo(message, null, null, device);
    }

    // event type 1: channel stopped
    public final void sendStopMessage() {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = channelType;
        message.eventType = 1;
        message.port = port;
        CarAdapter.sendMessage(message, null, null);
    }

    // event type 2: channel closed
    public final void sendCloseMessage() {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = channelType;
        message.eventType = 2;
        message.port = port;
        CarAdapter.sendMessage(message, null, null);
    }

    /**
     * Static setter used by ChannelCallback; it returns the value it assigned.
     */
    public static int setEncoderType(AbsCarAudioChannel channel, int type) {
        return channel.encoderType = type;
    }

    public abstract int getBufferSize();

    public abstract int getSourceMode();

    public abstract String getLogTag();

    public abstract int getDefaultChannelType();

    public abstract RecordCallbackManager.RecordListener createEncoderCallback();

    public abstract boolean isPersistent();

    public abstract long getTimeoutMillis();

    public abstract MixRuleConfig createMixRuleConfig();

    public void onInit() {
    }

    public void onSourceStopped() {
    }

    /**
     * Mute and unmute only flip the flag. The pause or resume itself happens on the executor,
     * where the task reads muted together with shouldPauseAudio.
     */
    public void onMute() {
        MirrorLogger.info(logTag, "onMute");
        muted = true;
        submitPauseResumeTask();
    }

    public void onUnmute() {
        MirrorLogger.info(logTag, "onUnmute");
        muted = false;
        submitPauseResumeTask();
    }

    public void onAudioSourceStarted() {
    }

    public void onAudioParamsChanged() {
    }

    public void onAudioSourceClosed() {
    }

    public abstract boolean shouldPauseAudio();

    public boolean requiresLocalEncoder() {
        return false;
    }

    public MirrorControlAudioSource getAudioSource() {
        return AudioSourceManager.getSource(channelType);
    }

    public void setAudioStreamState(boolean valid) {
        // When called off the main thread, the method re-posts itself to the main thread and
        // returns before the option is applied. The option is therefore always set from the main
        // looper.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> AbsCarAudioChannel.this.setAudioStreamState(valid));
            return;
        }

        MirrorLogger.debug("AbsCarAudioChannel", "setAudioStreamState, channelType:" + channelType + ", is valid：" + valid);

        MirrorControlAudioSource source = AudioSourceManager.getSource(channelType);
        // A missing source is only logged, and nothing retries the call.
        if (source == null) {
            MirrorLogger.warn("AbsCarAudioChannel","MirrorControlAudioSource is null");
            return;
        }

        if (valid) {
            source.setAudioSourceOption(36, 1);
        } else {
            source.setAudioSourceOption(36, 2);
        }
    }

    /**
     * stopChannel clears any pending restart before a new one is scheduled, so this method queues
     * at most one restart. After 5 s the task rebuilds the source with a freshly resolved local
     * IP, replaces the closed one in AudioSourceManager, and calls startChannel. That call's
     * cancelPendingTasks runs cancel(false) on this same future, which does not interrupt it. It
     * also clears displayErrorFuture, so a later -3 error can schedule another restart.
     */
    public void restartChannel() {
        MirrorLogger.warn(logTag, "restart");
        stopChannel();
        restartFuture = ExecutorUtils.getScheduledExecutor().schedule(() -> {
            MirrorLogger.info(logTag, "restart now");
            AudioSourceManager.putSource(
                    channelType,
                    AudioSourceManager.createSource(
                            channelOption,
                            resolveLocalIp(),
                            port,
                            AudioSourceManager.createCallback(
                                    channelType,
                                    createEncoderCallback(),
                                    getBufferSize(),
                                    getSourceMode(),
                                    isPersistent(),
                                    getTimeoutMillis(),
                                    createMixRuleConfig(),
                                    callback
                            ),
                            getBufferSize(),
                            logTag,
                            terminal
                    )
            );
            startChannel();
        }, 5, TimeUnit.SECONDS);
    }

    /**
     * cancelPendingTasks runs before the started check, so calling startChannel on a running
     * channel still drops a queued restart. The source starts before the open message announces
     * the port.
     */
    public void startChannel() {
        MirrorLogger.info(logTag, "start mIsStart: " + started);
        cancelPendingTasks();
        if (started) {
            return;
        }
        started = true;
        MirrorLogger.info("AbsCarAudioChannel", "startAudioSource");

        AudioSourceManager.getSource(channelType).startAudioSource();
        sendOpenMessage(terminal);
        onAudioSourceStarted();
    }

    /**
     * started is cleared before the source closes, so callbacks that check started during or after
     * the close see the channel as stopped. The encoder is released before the stop message is
     * sent.
     */
    public void stopChannel() {
        MirrorLogger.info(logTag, "stop mIsStart: " + started);
        cancelPendingTasks();
        if (!started) {
            return;
        }
        started = false;
        AudioSourceManager.getSource(channelType).closeAudioSource();
        releaseSession();
        sendStopMessage();
        onAudioSourceClosed();
    }

    /**
     * The close message is sent even if the channel had already stopped: stopChannel returns
     * early, but release carries on.
     */
    public void release() {
        MirrorLogger.info(logTag, "release mIsStart: " + started);
        stopChannel();
        sendCloseMessage();
        onRelease();
    }

    /**
     * The encoder is looked up again for each call, and stop runs before release.
     */
    public void releaseSession() {
        if (EncodeProcessor.getEncoder(channelType) != null) {
            EncodeProcessor.getEncoder(channelType).stop();
            EncodeProcessor.getEncoder(channelType).release();
        }
    }

    public void onRelease() {
    }

    /**
     * scheduledTask is left alone, so a pending pause/resume still runs after a stop or restart.
     * cancel(false) lets a task that has already begun finish.
     */
    public void cancelPendingTasks() {
        if (displayErrorFuture != null) {
            displayErrorFuture.cancel(false);
            displayErrorFuture = null;
        }
        if (restartFuture != null) {
            restartFuture.cancel(false);
            restartFuture = null;
        }
    }

    /**
     * Replaces any pending run with an immediate one. Because the task reads state only when it
     * runs, dropping the cancelled run loses nothing.
     */
    public void submitPauseResumeTask() {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        scheduledTask = ExecutorUtils.getScheduledExecutor().submit(pauseResumeTask);
    }

    /**
     * Delayed variant. The older pending run is dropped, and any later submit or schedule drops
     * this one in turn before it fires.
     */
    public void schedulePauseResumeTask(long delay, TimeUnit unit) {
        if (scheduledTask != null) {
            scheduledTask.cancel(false);
        }
        scheduledTask = ExecutorUtils.getScheduledExecutor().schedule(pauseResumeTask, delay, unit);
    }

    /**
     * Events reported by the audio source; each channel receives them through the ChannelCallback
     * it creates.
     */
    public interface AudioSourceCallback {
        void onDisplayError(int what, int extra);

        void onDisplayInfo(int what, int extra);

        void onStartAudioSource(int sampleRate, int bitsPerSample, int channels, int encodeType, int bitRate, int channelMask);

        void onStopAudioSource();
    }
}
