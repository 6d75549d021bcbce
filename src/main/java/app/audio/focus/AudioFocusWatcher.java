/*
 * Tracks the phone call state and, while a call is not idle, watches system audio playback so that
 * packages playing music are reported to a supplied focus listener as focus grants, and as losses
 * once they stop or the call ends. start() stores the listener and registers a call-state
 * callback, and each state change goes through handleCallStateChanged: a non-idle state registers
 * the playback callback, and the idle state reports losses for every tracked package and then
 * unregisters it. The playback callback keeps focusedPackages in step with the active music
 * playbacks, abandoning packages that left before granting new ones. focusedPackages is shared by
 * the playback and call-state paths, while lock guards only registering and unregistering the
 * playback callback. After stop() the listener is null, so requests and abandons are logged and
 * dropped.
 */
package app.audio.focus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.AudioRecordingConfiguration;
import android.media.audiopolicy.AudioPolicy;
import android.telephony.TelephonyCallback;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.audio.PlaybackConfigWrapper;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Collectors;

/**
 * 系统音频 focus 监听器
 */
public class AudioFocusWatcher {

    private static final String TAG = "AudioPlaybackWatcher";

    /**
     * Lazily created by getInstance(); volatile so the double-checked locking there never hands
     * out a partly built object.
     */
    public static volatile AudioFocusWatcher instance;
    /**
     * 已处于 focused 状态的 package
     *
     * @see #tryStopWatchAudioPlayback()
     * @see AudioPlaybackListener#onPlaybackConfigChanged(List)
     */
    public final Set focusedPackages = new CopyOnWriteArraySet();
    /**
     * Guards only audioPlaybackCallback, so that start and stop of playback watching cannot
     * register twice or unregister a callback that another thread is replacing.
     */
    public final Object lock = new Object();
    public final TelephonyManager telephonyManager = (TelephonyManager) Mirror.getApp().getSystemService(Context.TELEPHONY_SERVICE);
    public final AudioManager audioManager = (AudioManager) Mirror.getApp().getSystemService(Context.AUDIO_SERVICE);
    public TelephonyCallback telephonyCallback;
    /**
     * Last state passed to handleCallStateChanged. It starts at 0, which equals
     * TelephonyManager.CALL_STATE_IDLE, so isCallIdle() is true until the first callback arrives.
     */
    public volatile int callState;
    public AudioManager.AudioPlaybackCallback audioPlaybackCallback;
    /**
     * Non-null exactly between start() and stop(), and doubles as the started flag that both of
     * them check.
     */
    public AudioPolicy.AudioPolicyFocusListener focusListener;

    public static AudioFocusWatcher getInstance() {
        if (instance == null) {
            synchronized (AudioFocusWatcher.class) {
                if (instance == null) {
                    instance = new AudioFocusWatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 释放 focus
     *
     * @see #startWatchAudioPlayback()
     * @see AudioPlaybackListener#onPlaybackConfigChanged(List)
     */
    public final void abandonFocuses(final Set pkgNames) {
        // Read into a local so a concurrent stop() clearing the field cannot cause a null
        // dereference partway through the loop.
        AudioPolicy.AudioPolicyFocusListener afl = this.focusListener;
        if (afl == null) {
            MirrorLogger.warn3(TAG, "abandonFocuses() mAudioPolicyFocusListener is null!");
            return;
        }

        MirrorLogger.debug3(TAG, "abandonFocuses() pkgNames=" + pkgNames);
        // Each package gets its own synthetic AudioFocusInfo, and the loss is sent with deviceLost
        // false. A non-String element in the set throws ClassCastException here.
        pkgNames.forEach(pkgName -> {
            final AudioFocusInfo afi = createFocusInfo((String) pkgName);
            afl.onAudioFocusLoss(afi, false);
        });
    }

    /**
     * Builds a focus record for a package that never asked for focus: media usage, a transient
     * gain request and a loss-received value of 0 (AUDIOFOCUS_NONE). Because of that zero, a loss
     * built here passes the "loss already received" check in MediaAudioFocusInterceptor.
     */
    public AudioFocusInfo createFocusInfo(String pkgName) {
        final AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .build();
        return new AudioFocusInfo(aa, 0, "", pkgName,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT,
                0, 0, 0);
    }

    /**
     * 获取当前正在处于激活状态的播放
     *
     * @param pkgNames 白名单列表
     * @return 激活的播放
     */
    public PlaybackConfigWrapper findActivePlayback(final List<String> pkgNames) {
        // Returns the first started playback, in the order the system lists them, whose package is
        // in pkgNames. Playbacks with no package are skipped, and null comes back when nothing
        // matches or pkgNames is empty.
        final List<AudioPlaybackConfiguration> activePlaybacks = audioManager.getActivePlaybackConfigurations();
        for (AudioPlaybackConfiguration apc : activePlaybacks) {
            final PlaybackConfigWrapper wrapper = new PlaybackConfigWrapper(apc);
            final String pkgName = wrapper.getPackageName();
            if (pkgName != null && wrapper.isStarted()) {
                if (pkgNames.contains(pkgName)) {
                    return wrapper;
                }
            }
        }

        return null;
    }

    public final void handleCallStateChanged(final int callState) {
        MirrorLogger.debug3(TAG, "handleCallStateChanged() state=" + callState);
        // Stored before the watcher is switched, so isCallIdle() already reflects the new state
        // when the playback callbacks that follow consult it.
        this.callState = callState;
        if (isIdleState(callState)) {
            tryStopWatchAudioPlayback();
        } else {
            startWatchAudioPlayback();
        }
    }

    public boolean isPackagePlaying(String packageName) {
        final List<AudioPlaybackConfiguration> activePlaybacks = audioManager.getActivePlaybackConfigurations();
        // TextUtils.equals treats two nulls as equal, so a null packageName matches a started
        // playback whose package is also null.
        return activePlaybacks.stream().map(PlaybackConfigWrapper::new).anyMatch(
                wrapper -> TextUtils.equals(packageName, wrapper.getPackageName()) && wrapper.isStarted());
    }

    /**
     * 是否处于录制状态
     * 对应于使用麦克风的应用，比如语音助手、在线课堂等
     *
     * @return true 录制状态，false 非录制状态
     */
    public boolean isRecording() {
        final List<AudioRecordingConfiguration> activeRecordings = audioManager.getActiveRecordingConfigurations();
        // Any active recording from any app counts, not just recordings by the packages tracked
        // here.
        return !activeRecordings.isEmpty();
    }

    public boolean isCallIdle() {
        return isIdleState(this.callState);
    }

    public final boolean isIdleState(final int callState) {
        return callState == TelephonyManager.CALL_STATE_IDLE;
    }

    /**
     * 申请 focus
     *
     * @see #startWatchAudioPlayback()
     * @see AudioPlaybackListener#onPlaybackConfigChanged(List)
     */
    public final void requestFocuses(final Set pkgNames) {
        AudioPolicy.AudioPolicyFocusListener afl = this.focusListener;
        if (afl == null) {
            MirrorLogger.warn3(TAG, "requestFocuses() mAudioPolicyFocusListener is null!");
            return;
        }

        MirrorLogger.debug3(TAG, "requestFocuses() pkgNames=" + pkgNames);
        pkgNames.forEach(pkgName -> {
            final AudioFocusInfo afi = createFocusInfo((String) pkgName);
            // Grants use AUDIOFOCUS_GAIN even though the record carries a transient gain request,
            // so handlers that filter on the focusGain argument for a full gain accept them.
            afl.onAudioFocusGrant(afi, AudioManager.AUDIOFOCUS_GAIN);
        });
    }

    /**
     * A second start() is ignored while a listener is set. If registering the call-state callback
     * fails, the listener still stays set, so grants and losses keep working, but the call state
     * then stays at its default.
     */
    public void start(final AudioPolicy.AudioPolicyFocusListener afl) {
        if (this.focusListener != null) {
            MirrorLogger.warn3(TAG, "start() already started!");
            return;
        }
        MirrorLogger.debug3(TAG, "start()");
        this.focusListener = afl;

        try {
            this.telephonyCallback = new TelephonyStateListener();
            // Call-state changes are delivered on the work executor, so handleCallStateChanged
            // runs on that thread.
            telephonyManager.registerTelephonyCallback(Mirror.getWorkExecutor(), this.telephonyCallback);
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "start() register telephone callback fail!", e);
        }
    }

    public final void startWatchAudioPlayback() {
        synchronized (this.lock) {
            if (this.audioPlaybackCallback == null) {
                MirrorLogger.debug3(TAG, "startWatchAudioPlayback()");
                this.audioPlaybackCallback = new AudioPlaybackListener();
                // With a null handler the platform delivers playback callbacks on the main looper.
                audioManager.registerAudioPlaybackCallback(this.audioPlaybackCallback, null);
            } else {
                MirrorLogger.warn3(TAG, "startWatchAudioPlayback() is watching!");
            }
        }
    }

    /**
     * Only the call-state callback is removed here; playback watching is stopped separately by
     * tryStopWatchAudioPlayback().
     */
    public void stop() {
        if (this.focusListener == null) {
            MirrorLogger.warn3(TAG, "stop() already stopped!");
            return;
        }
        MirrorLogger.debug3(TAG, "stop()");
        this.focusListener = null;

        if (this.telephonyCallback != null) {
            telephonyManager.unregisterTelephonyCallback(this.telephonyCallback);
            this.telephonyCallback = null;
        }
    }

    public final void tryStopWatchAudioPlayback() {
        // A loss is reported for each tracked package before they are forgotten.
        final Set cpyFocusedPkgNames = new HashSet(this.focusedPackages);
        this.focusedPackages.clear();
        if (!cpyFocusedPkgNames.isEmpty()) {
            abandonFocuses(cpyFocusedPkgNames);
        }
        // The losses above are sent before and outside this lock; only the unregistration is
        // serialized with startWatchAudioPlayback().
        synchronized (this.lock) {
            if (this.audioPlaybackCallback != null) {
                MirrorLogger.debug3(TAG, "tryStopWatchAudioPlayback() stop");
                audioManager.unregisterAudioPlaybackCallback(this.audioPlaybackCallback);
                this.audioPlaybackCallback = null;
            } else {
                MirrorLogger.warn3(TAG, "tryStopWatchAudioPlayback() already stopped!");
            }
        }
    }

    /**
     * Registered in start(); its only job is to route each new call state into
     * handleCallStateChanged.
     */
    public class TelephonyStateListener extends TelephonyCallback implements TelephonyCallback.CallStateListener {

        @Override
        public void onCallStateChanged(int state) {
            handleCallStateChanged(state);
        }
    }

    public class AudioPlaybackListener extends AudioManager.AudioPlaybackCallback {

        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            // Only wrappers that report isMusicActive count as working. Abandoning runs before
            // requesting so that packages that left are released before new ones are granted.
            final List<PlaybackConfigWrapper> workingPlaybacks = configs.stream().map(PlaybackConfigWrapper::new)
                    .filter(PlaybackConfigWrapper::isMusicActive).collect(Collectors.toList());

            MirrorLogger.debug3(TAG, "onPlaybackConfigChanged() workingPlaybacks=" + workingPlaybacks);
            abandonFocusesIfNeed(workingPlaybacks);
            requestFocusesIfNeed(workingPlaybacks);
            super.onPlaybackConfigChanged(configs);
        }

        /**
         * 如果是 focusedPkgNames 中某项不存在 activePlaybacks 中，说明播放已经停止，则释放焦点
         */
        public final void abandonFocusesIfNeed(final List<PlaybackConfigWrapper> activePlaybacks) {
            // With nothing tracked there is nothing to release, so the active set is not even
            // built.
            if (focusedPackages.isEmpty()) {
                return;
            }

            // Example: focused {A,B}, active {B,C}. The copy becomes {A}, focused becomes {B}, a
            // loss is sent for A and B is granted again. Then requestFocusesIfNeed grants C and
            // focused becomes {B,C}.
            final Set activePkgNames = activePlaybacks.stream().map(PlaybackConfigWrapper::getPackageName)
                    .collect(Collectors.toSet());
            // The copy ends up holding focused packages missing from the active list (the stopped
            // ones), and focusedPackages keeps only those still active.
            final Set cpyFocusedPkgNames = new HashSet(focusedPackages);
            cpyFocusedPkgNames.removeAll(activePkgNames);
            focusedPackages.removeAll(cpyFocusedPkgNames);

            if (!cpyFocusedPkgNames.isEmpty()) {
                MirrorLogger.debug3(TAG, "abandonFocusesIfNeed()");
                abandonFocuses(cpyFocusedPkgNames);

                // 还有焦点被持有的 app，需要进行一次 focus 申请，避免焦点依然被持有
                if (!focusedPackages.isEmpty()) {
                    requestFocuses(focusedPackages);
                }
            }
        }

        /**
         * 针对所有正在播放音乐的进行焦点申请
         */
        public final void requestFocusesIfNeed(List<PlaybackConfigWrapper> activePlaybacks) {
            // Packages already tracked are skipped, and collecting into a set means a package with
            // several started playbacks is granted only once.
            final Set pkgNames = activePlaybacks.stream()
                    .filter(playback -> playback.isStarted() && !focusedPackages.contains(playback.getPackageName()))
                    .map(PlaybackConfigWrapper::getPackageName)
                    .collect(Collectors.toSet());

            // Added before the grants go out, so a callback arriving meanwhile does not grant the
            // same packages again.
            focusedPackages.addAll(pkgNames);
            if (!pkgNames.isEmpty()) {
                MirrorLogger.debug3(TAG, "requestFocusesIfNeed()");
                requestFocuses(pkgNames);
            }
        }
    }
}
