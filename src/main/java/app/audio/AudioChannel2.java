/*
 * Base for one audio stream sent from the phone to a connected terminal. It owns a
 * MirrorControlAudioSource bound to a local IP and port, plus an encoder that SourceCallback
 * builds on the channel's single-thread executor once the source starts. Subclasses supply the
 * encoding parameters, tag and channel type, and decide through canPlay() when audio must be
 * paused. Callers run init() first, then stop()/start() or restart(), and finally release(), which
 * stops the channel and shuts its executor. Lifecycle changes are announced to the terminal as
 * AudioChannelMessage events: 0 from start(), 1 from stop() and 2 from release().
 */
package app.audio;

import android.os.Looper;
import android.text.TextUtils;

import com.xiaomi.miplay.report.MirrorMetaInfo;
import com.xiaomi.mirror.MediaMetaInfo;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.audio.AudioUtils;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.AudioChannelMessage;
import com.xiaomi.mirrorcontrol.MirrorControlAudioSource;

import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.mirror.util.AddressUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.MiplayUtils;
import app.lyra3.LyraManager;
import car.CarAdapter;
import encoder.AudioEncoderConfig;
import encoder.AudioHardEncoder;
import encoder.HardwareAudioEncoder;
import encoder.MixRuleConfig;

public abstract class AudioChannel2 {

    /**
     * Guards start() and stop() against repeats; volatile because the delayed error retry in
     * SourceCallback reads it on the executor thread.
     */
    public volatile boolean isStarted;

    /**
     * Read by stateUpdateRunnable on the executor thread while onMute() and onUnmute() write it
     * from the caller's thread.
     */
    public volatile boolean isMuted;

    /**
     * Single worker for encoder setup, state updates and delayed retries, so these tasks never
     * overlap; stop() shuts it down and only restart() replaces it.
     */
    public ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    /**
     * Computed during field initialization, before any subclass field initializer or constructor
     * body runs, so getChannelType() and getTag() must not depend on subclass fields.
     */
    public int channelType = getChannelType();

    public String tag = getTag();

    /**
     * Assigned on the executor by SourceCallback.onStartAudioSource; null until the source first
     * starts.
     */
    public volatile AudioHardEncoder encoder;

    public MirrorControlAudioSource audioSource;

    public Terminal terminal;

    public AudioCarReporter reporter;

    public int port;

    /**
     * Pending delayed restart scheduled by SourceCallback after error -3; a non-null value blocks
     * a second one until cancelPendingTasks() clears it.
     */
    public volatile Future errorRetryFuture;

    /**
     * Delayed start scheduled by restart(); cancelled by the next start() or stop().
     */
    public volatile Future restartFuture;

    /**
     * Latest queued state update, cancelled before a new one is queued.
     */
    public volatile Future stateUpdateFuture;

    public final Runnable stateUpdateRunnable;

    public abstract int getChannelCount();

    public abstract MixRuleConfig getCodecConfig();

    public abstract int getChannelType();

    public abstract int getEncodeType();

    public abstract long getBufferDuration();

    public abstract AudioHardEncoder.EventListener getEncoderCallback();

    public abstract String getTag();

    public abstract boolean isLowLatency();

    public abstract boolean canPlay();

    public static AudioCarReporter getReporter(AudioChannel2 audioChannel) {
        return audioChannel.reporter;
    }

    /**
     * port and terminal are assigned before createAudioSource(), which reads both; tag and
     * channelType are already set by the field initializers.
     */
    public AudioChannel2(int port, Terminal terminal) {
        this.port = port;
        this.terminal = terminal;
        this.audioSource = createAudioSource();
        this.reporter = new AudioCarReporter();
        // Pauses the source and encoder while muted or when canPlay() holds, resumes otherwise
        this.stateUpdateRunnable = () -> {
            if (this.isMuted || canPlay()) {
                this.audioSource.pauseAudioSource();
                AudioHardEncoder encoder = this.encoder;
                if (encoder != null) {
                    encoder.setPaused(true);
                    return;
                }
                return;
            }
            this.audioSource.resumeAudioSource();
            AudioHardEncoder encoder = this.encoder;
            if (encoder != null) {
                encoder.setPaused(false);
            }
        };
        MirrorLogger.info3(this.tag, "new AudioChannel port: " + port);
    }

    /**
     * start() runs before the onInit() hook, so subclasses see a started source.
     */
    public void init() {
        MirrorLogger.info3("AudioChannel", "init");
        start();
        onInit();
    }

    public void onInit() {
    }

    /**
     * stop() returns early when the channel is not started, so the executor is shut down here as
     * well; event 2 is broadcast after the stream is closed, and onRelease() runs last.
     */
    public void release() {
        MirrorLogger.info3(this.tag, "release mIsStart: " + this.isStarted);
        stop();
        this.executor.shutdown();
        sendStopEvent();
        onRelease();
    }

    public void onRelease() {
    }

    /**
     * Pending retry and restart tasks are cancelled even when the channel is already started, so a
     * repeated start() still drops a scheduled restart. No encoder is made here; it comes later
     * from the source's onStartAudioSource callback.
     */
    public void start() {
        MirrorLogger.info3(this.tag, "start mIsStart: " + this.isStarted);
        cancelPendingTasks();
        if (this.isStarted) {
            return;
        }
        this.isStarted = true;
        this.reporter.onAudioStart(this.terminal);
        this.audioSource.startAudioSource();
        sendStartEvent(this.terminal);
        onStarted();
    }

    public void onStarted() {
    }

    /**
     * The executor is shut down last, after onStopped(). Once it is shut down, submitTask() and
     * schedule() return null until restart() installs a new executor.
     */
    public void stop() {
        MirrorLogger.info3(this.tag, "stop mIsStart: " + this.isStarted);
        cancelPendingTasks();
        if (!this.isStarted) {
            return;
        }
        this.isStarted = false;
        // The source is closed before the encoder is released, and event 1 is sent only after both
        // steps.
        this.audioSource.closeAudioSource();
        releaseEncoder();
        sendReleaseEvent();
        onStopped();
        this.executor.shutdown();
    }

    public void onStopped() {
    }

    /**
     * Tears the channel down at once and brings it back five seconds later with a new audio
     * source, because stop() closed the old one. Example: an error -3 at t=0 triggers restart() at
     * t=5 s, and start() runs at about t=10 s unless a start() or stop() in between cancels
     * restartFuture.
     */
    public void restart() {
        MirrorLogger.warn3(this.tag, "restart");
        stop();
        // stop() shut the old executor down, so the restart runs on a fresh one
        this.executor = Executors.newSingleThreadScheduledExecutor();
        this.restartFuture = this.executor.schedule(() -> {
            MirrorLogger.info3(this.tag, "restart now");
            this.audioSource = createAudioSource();
            start();
        }, 5L, TimeUnit.SECONDS);
    }

    /**
     * Returns null once the executor is shut down, so callers that store the result may hold null.
     */
    public Future submitTask(Runnable task) {
        if (this.executor.isShutdown()) {
            return null;
        }
        return this.executor.submit(task);
    }

    /**
     * Same null rule as submitTask(); in that case SourceCallback leaves errorRetryFuture null.
     */
    public ScheduledFuture schedule(Runnable command, long delay, TimeUnit unit) {
        if (this.executor.isShutdown()) {
            return null;
        }
        return this.executor.schedule(command, delay, unit);
    }

    public void onBeforeEncode() {
    }

    public void onAudioSourceStop() {
    }

    /**
     * Only sets the flag here; the actual pause happens on the executor through
     * stateUpdateRunnable.
     */
    public void onMute() {
        MirrorLogger.info3(this.tag, "onMute");
        this.isMuted = true;
        scheduleStateUpdate();
    }

    /**
     * Mirrors onMute(); the resume also waits for stateUpdateRunnable, which still keeps audio
     * paused while canPlay() returns true.
     */
    public void onUnmute() {
        MirrorLogger.info3(this.tag, "onUnmute");
        this.isMuted = false;
        scheduleStateUpdate();
    }

    /**
     * cancel(false) drops a queued update but lets a running one finish, so the newest request is
     * applied last. If the executor is shut down, the field becomes null and the state is not
     * applied.
     */
    public void scheduleStateUpdate() {
        Future future = this.stateUpdateFuture;
        if (future != null) {
            future.cancel(false);
        }
        this.stateUpdateFuture = submitTask(this.stateUpdateRunnable);
    }

    /**
     * Delayed variant with the same rule of replacing the previous update.
     */
    public void scheduleStateUpdateAfter(long delay, TimeUnit unit) {
        Future future = this.stateUpdateFuture;
        if (future != null) {
            future.cancel(false);
        }
        this.stateUpdateFuture = schedule(this.stateUpdateRunnable, delay, unit);
    }

    /**
     * Always applied on the main thread: calls from other threads are re-posted there and return
     * at once. Option 36 gets 1 for a valid stream and 2 otherwise, the same value
     * createAudioSource() starts with.
     */
    public void setAudioStreamState(final boolean isValid) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> {
                setAudioStreamState(isValid);
            });
            return;
        }
        MirrorLogger.debug3("AudioChannel", "setAudioStreamState, channelType:" + this.channelType + ", is valid：" + isValid);
        MirrorControlAudioSource source = this.audioSource;
        if (source == null) {
            MirrorLogger.warn3("AudioChannel", "MirrorControlAudioSource is null");
        } else if (isValid) {
            source.setAudioSourceOption(36, 1);
        } else {
            source.setAudioSourceOption(36, 2);
        }
    }

    public AudioHardEncoder getEncoder() {
        return this.encoder;
    }

    public MirrorControlAudioSource getAudioSource() {
        return this.audioSource;
    }

    /**
     * The config is built from the subclass getters as well as the arguments: the negotiated
     * channelCount is passed in, while originalChannel comes from getChannelCount().
     */
    public AudioHardEncoder createEncoder(String mimeType, int bitrate, int sampleRate, int channelCount) {
        AudioEncoderConfig cfg = new AudioEncoderConfig(mimeType, bitrate, sampleRate, channelCount, 2);
        cfg.originalChannel = getChannelCount();
        cfg.codecType = getEncodeType();
        cfg.lowLatency = isLowLatency();
        cfg.audioBufferDuration = getBufferDuration();
        cfg.mixRule = getCodecConfig();
        cfg.volume = 1.0F;
        Terminal terminal = this.terminal;
        if (terminal != null && terminal.isPadCar()) {
            cfg.miuiBluetoothMicroPhone = true;
        }
        AudioHardEncoder encoder;
        // With audio permission, HardwareAudioEncoder is tried first, and any Throwable from it
        // falls back to the plain AudioHardEncoder; without permission, the plain one is used
        // directly.
        if (AudioUtils.hasPermission(Mirror.getApp())) {
            try {
                encoder = new HardwareAudioEncoder(cfg);
            } catch (Throwable e) {
                MirrorLogger.error2("AudioChannel", "fail to create MiuiAudioHardEncoder", e);
                encoder = new AudioHardEncoder(cfg);
            }
        } else {
            encoder = new AudioHardEncoder(cfg);
        }
        // The subclass listener is attached in every branch.
        encoder.setListener(getEncoderCallback());
        return encoder;
    }

    public MirrorControlAudioSource.AudioSourceCallback createSourceCallback() {
        return new SourceCallback(this);
    }

    /**
     * Every new source starts with option 36 at 2, the value setAudioStreamState(false) uses,
     * until setAudioStreamState(true) changes it.
     */
    public MirrorControlAudioSource createAudioSource() {
        MediaMetaInfo meta = MediaMetaInfo.createAudio(AudioUtils.getAudioDesc(this.channelType), MirrorMetaInfo.DeviceType.PHONE, MirrorMetaInfo.DeviceType.CAR);
        MirrorControlAudioSource source = new MirrorControlAudioSource(meta, getLocalIp(), this.port, -1, -1, -1, 3, -1, createSourceCallback());
        source.setSourceAudioInfo(getChannelCount());
        source.setAudioSourceOption(23, 0);
        source.setAudioSourceOption(32, this.tag);
        source.setAudioSourceOption(36, 2);
        Terminal terminal = this.terminal;
        // Options 44 and 47 apply only to pad-car terminals; 44 also needs a non-pad local device
        // and a terminal with the audio feature.
        if (terminal != null && terminal.isPadCar()) {
            if (DeviceUtils2.isNotPad() && this.terminal.hasAudioFeature()) {
                source.setAudioSourceOption(44, 99);
            }
            source.setAudioSourceOption(47, 8);
        }
        source.setLogManager(MiplayUtils.MiplayLogger.getInstance());
        return source;
    }

    /**
     * Clearing the fields after cancel(false) lets SourceCallback schedule a fresh error retry
     * later; a task that is already running is not interrupted.
     */
    public void cancelPendingTasks() {
        Future future = this.errorRetryFuture;
        if (future != null) {
            future.cancel(false);
            this.errorRetryFuture = null;
        }
        Future restartFuture = this.restartFuture;
        if (restartFuture != null) {
            restartFuture.cancel(false);
            this.restartFuture = null;
        }
    }

    /**
     * Does nothing while no encoder has been created; otherwise the encoder is stopped before it
     * is released.
     */
    public void releaseEncoder() {
        AudioHardEncoder audioHardEncoder = this.encoder;
        if (audioHardEncoder != null) {
            audioHardEncoder.stop();
            this.encoder.release();
        }
    }

    /**
     * With a Lyra connection, the IP comes from the connected Lyra device; otherwise it comes from
     * this terminal's connection group. Any exception in that lookup chain, or an empty result,
     * yields 0.0.0.0.
     */
    public final String getLocalIp() {
        String host = null;
        if (CarAdapter.isLyraConnected()) {
            String result = FusionUtils.toIpAddress(LyraManager.getInstance().getConnectedDevice().getAddress());
            MirrorLogger.info3("AudioChannel", "fetch local ip = " + AddressUtils.maskAddress(result));
            return TextUtils.isEmpty(result) ? "0.0.0.0" : result;
        }
        try {
            host = ConnectionManagerImpl.getInstance().findGroupOf(this.terminal).getConnection().getAddress().getHostAddress();
        } catch (Exception e) {
            MirrorLogger.error2("AudioChannel", "getMyIp fail", e);
        }
        if (TextUtils.isEmpty(host)) {
            MirrorLogger.error3("AudioChannel", "use default localIp");
            return "0.0.0.0";
        }
        return host;
    }

    /**
     * Event 0 goes only to the given device, while sendStopEvent() and sendReleaseEvent() pass no
     * target device.
     */
    public final void sendStartEvent(RemoteDevice device) {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = this.channelType;
        message.eventType = 0;
        message.port = this.port;
        CarAdapter.sendMessageTo(message, null, null, device);
    }

    public final void sendStopEvent() {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = this.channelType;
        message.eventType = 2;
        message.port = this.port;
        CarAdapter.sendMessage(message, null, null);
    }

    public final void sendReleaseEvent() {
        AudioChannelMessage message = new AudioChannelMessage();
        message.channelType = this.channelType;
        message.eventType = 1;
        message.port = this.port;
        CarAdapter.sendMessage(message, null, null);
    }
}
