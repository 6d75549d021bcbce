/*
 * Watches system audio focus through a listen-only AudioPolicy and reports media focus grants and
 * losses for mirroring through AudioSyncManager. startListen registers the policy and builds a
 * handler chain; grants and losses first update the shared focus fields, then pass through that
 * chain, and only events it does not consume reach the built-in logic. Loss reports wait 500 ms
 * and a matching regrant cancels them. When the focus owner is not really playing, its report is
 * suppressed and a playback callback waits for audio before reporting it again. stopListen
 * unregisters everything and clears the focus state.
 */
package app.audio.focus;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFocusInfo;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.audiopolicy.AudioPolicy;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.AudioFocusMessage;
import com.xiaomi.mirror.message.proto.AudioFocus.ProtoAudioFocus;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.audio.MirrorMediaSessionManager;
import app.audio2.AudioFocusHelper;
import app.audio2.AudioPlaybackHelper;
import app.audio2.AudioSyncManager;

import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;
import app.share2.WeChatPatcher;

import mirror.display.DisplayHelper;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

public class AudioFocusProxy extends AudioPolicy.AudioPolicyFocusListener {
    private static final String LOG_TAG = "AudioFocusProxy";

    /**
     * Packages excused from the active-music test in both suppression checks, and also from the
     * playing test in shouldSuppressStickFocus.
     */
    public static final List<String> stickExemptPackages = Arrays.asList("com.tencent.mm");
    /**
     * Packages excused from the foreground-or-media-session test in both suppression checks.
     */
    public static final List<String> foregroundExemptPackages = Arrays.asList("com.miui.mediaviewer");

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile AudioFocusProxy instance = null;
    public final AudioManager audioManager;
    /**
     * Per-package playback tracker read by the suppression checks; started in startListen and
     * stopped in stopListen.
     */
    public final AudioFocusWatcher audioPlaybackTracker;
    /**
     * Non-null only between startListen and stopListen, which both use it to ignore repeated
     * calls.
     */
    public AudioPolicy audioPolicy;

    /**
     * Latest grant seen, set before the handler chain runs, so it changes even for grants the
     * chain consumes.
     */
    public AudioFocusInfo lastFocusInfo;
    /**
     * Focus currently being reported; cleared only when a delayed loss report is sent or by
     * stopListen.
     */
    public AudioFocusInfo currentFocusInfo;
    /**
     * True from a loss of currentFocusInfo until its delayed report, a later grant that reaches
     * the built-in logic, or stopListen; hasCurrentFocus counts the focus as gone meanwhile.
     */
    public boolean focusLost;
    /**
     * At most one delayed loss report is queued; a new loss, or a grant reaching the built-in
     * logic, removes the previous one.
     */
    public Runnable pendingLossCallback;

    /**
     * Together with hasGrantedFocus this defines the sticky window: both are reset in startListen
     * and read on the next grant.
     */
    public long grantTimeMs = 0;
    public boolean hasGrantedFocus = false;

    public AudioFocusHandler focusHandler;

    /**
     * Changes only together with the registration of playbackCallback: true exactly while it is
     * registered.
     */
    public boolean playbackSuppressed = false;
    /**
     * Registered only while suppressed; on each playback change it re-runs the suppression rules
     * without logging and, once they pass, lifts suppression and replays the current focus as a
     * grant.
     */
    public final AudioManager.AudioPlaybackCallback playbackCallback = new AudioManager.AudioPlaybackCallback() {
        @Override
        public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
            if (hasCurrentFocus() && playbackSuppressed
                    && !shouldSuppressCurrentFocus(false)) {
                // 焦点被抑制后，音频恢复正常，则恢复焦点
                MirrorLogger.debug3(LOG_TAG, "onPlaybackConfigChanged() audio resumed");
                // Lifting suppression also unregisters this callback, so it stops firing until
                // focus is suppressed again.
                unsuppressFocus();
                // currentFocusInfo is only set by an earlier grant, so hasGrantedFocus is already
                // true and this replay never takes the sticky path.
                onAudioFocusGrant(currentFocusInfo, AudioManager.AUDIOFOCUS_GAIN);
            }

            super.onPlaybackConfigChanged(configs);
        }
    };

    public static AudioFocusProxy getInstance() {
        if (instance == null) {
            // Second check under the lock stops two racing threads from each creating an instance.
            synchronized (AudioFocusProxy.class) {
                if (instance == null) {
                    instance = new AudioFocusProxy();
                }
            }
        }
        return instance;
    }

    public AudioFocusProxy() {
        audioManager = (AudioManager) Mirror.getApp().getSystemService(Context.AUDIO_SERVICE);
        audioPlaybackTracker = AudioFocusWatcher.getInstance();
    }

    /**
     * Matches package, gain request type and client id, ignoring attributes and loss state; a null
     * on either side never matches.
     */
    public static boolean isSameFocus(AudioFocusInfo afi, AudioFocusInfo afi2) {
        return afi != null && afi2 != null
                && Objects.equals(afi.getPackageName(), afi2.getPackageName())
                && afi.getGainRequest() == afi2.getGainRequest()
                && Objects.equals(afi.getClientId(), afi2.getClientId());
    }

    /**
     * Removes the queued loss report from the main handler so it cannot fire; does nothing when
     * none is queued.
     */
    public void cancelPendingLoss() {
        if (pendingLossCallback != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(pendingLossCallback);
            pendingLossCallback = null;
        }
    }

    /**
     * 获取当前音频焦点所在的屏幕ID
     *
     * @return 屏幕ID
     */
    public int getCurrentScreenId() {
        // Reads the field once so the whole lookup uses one snapshot.
        AudioFocusInfo afi = currentFocusInfo;
        if (afi == null) {
            return 0;
        }

        // First display whose source id equals the focus package wins; a focus on no known display
        // also yields 0, the same as screen 0.
        for (MirrorDisplay display : DisplayManagerImpl.getInstance().getDisplayMap().values()) {
            if (TextUtils.equals(afi.getPackageName(), display.getSourceId())) {
                return display.getScreenId();
            }
        }

        return 0;
    }

    public void handleAudioFocusMessage(AudioFocusMessage message) {
        // Only the resync request is handled, resending the focus for the screen it names; other
        // event types are logged and dropped.
        if (message.eventType == ProtoAudioFocus.EventType.RESYNC_CURRENT_AUDIO_FOCUS) {
            sendCurrentFocusIfNeeded(message.screenId);
        } else {
            MirrorLogger.warn3(LOG_TAG, "handleAudioFocusMessage() invalid focus event!");
        }
    }

    public boolean hasCurrentFocus() {
        // A focus whose loss report is still pending counts as gone here, even though
        // currentFocusInfo still holds it.
        return currentFocusInfo != null && !focusLost;
    }

    public boolean isTransientGain(AudioFocusInfo focusInfo) {
        int request = focusInfo.getGainRequest();
        // True for any of the three transient kinds; plain AUDIOFOCUS_GAIN gives false.
        return request == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT
                || request == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE
                || request == AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK;
    }

    /**
     * Log-only description; a null focus gives "null".
     */
    public final String describeFocus(AudioFocusInfo afi) {
        if (afi == null) {
            return "null";
        }

        return "AudioFocusInfo{" +
                "pkgName:" + afi.getPackageName() + ", " +
                "clientId:" + afi.getClientId() + ", " +
                "gainRequest:" + afi.getGainRequest() + ", " +
                "lossReceived:" + afi.getLossReceived() + ", " +
                "usage:" + afi.getAttributes().getUsage() +
                '}';
    }

    public void onMediaStart() {
        MirrorLogger.debug3(LOG_TAG, "onMediaStart()");
        // -1 skips the screen check, so the focus is resent whatever screen shows it.
        sendCurrentFocusIfNeeded(-1);
    }

    public void onMediaStop() {
        MirrorLogger.debug3(LOG_TAG, "onMediaStop()");
        // Only lifts suppression; nothing is sent and the current focus is kept.
        unsuppressFocus();
    }

    @Override
    public void onAudioFocusAbandon(AudioFocusInfo afi) {
        MirrorLogger.debug3(LOG_TAG, "onAudioFocusAbandon");
        // do nothing now
    }

    @Override
    public void onAudioFocusGrant(final AudioFocusInfo afi, final int requestResult) {
        MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() afi=" + describeFocus(afi)
                + ", requestResult=" + requestResult);
        // Only the first grant after startListen, and only within 3000 ms of it, is treated as
        // possibly sticky. Later grants are not, until startListen runs again.
        final boolean isInFirstSecond = !hasGrantedFocus && SystemClock.elapsedRealtime() - grantTimeMs < 3000;
        // Set before the chain runs, so even a grant the chain consumes closes the sticky window.
        hasGrantedFocus = true;

        AudioFocusInfo lastFocus = lastFocusInfo;
        // The previous grant is kept in lastFocus for the resume and transient checks below.
        lastFocusInfo = afi;

        // With no chain (not listening) the grant stops here after updating lastFocusInfo; a chain
        // result of true also stops here and leaves any queued loss report in place.
        if (focusHandler == null || focusHandler.handleFocusGrant(this, afi, requestResult)) {
            return;
        }

        // A grant reaching this point always drops the queued loss report, so a quick resume is
        // never reported as a loss.
        cancelPendingLoss();

        // 同一播放session才swallow焦点，例如A应用->启动新的B应用，此时A会失去焦点，然后B抢占到焦点，这种可以不swallow
        if (focusLost && isSameFocus(afi, currentFocusInfo) && isSameFocus(afi, lastFocus)) {
            // Example: A loses focus and regains it with the same request type and client within
            // 500 ms; focusLost is reset and nothing is sent, because the loss never went out.
            focusLost = false;
            MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() resume loss focus, ignore");
            // Under strategy type 2 a loss may already have been sent at once from
            // onAudioFocusLoss, so the grant is sent again unless AudioFocusHelper says the media
            // focus is handled.
            if (AudioSyncManager.getInstance().getStrategy().type() == 2) {
                if (!AudioFocusHelper.getInstance().hasHandledMediaFocus()) {
                    AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, false, currentFocusInfo);
                }
            }
        } else {
            // A new focus, or a regrant that does not match both the current and previous grant,
            // replaces the current focus.
            currentFocusInfo = afi;
            focusLost = false;
            // The first grant just after startListen may be a focus an app already held, so it is
            // reported only if the suppression rules pass.
            if (isInFirstSecond) {
                MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() maybe sticky focus");
                sendStickyFocusIfNeeded(-1, afi);
            } else {
                // Clears any suppression left from the previous focus before judging this one.
                unsuppressFocus();
                MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() lastFocus=" + describeFocus(lastFocus));
                // Example: X held AUDIOFOCUS_GAIN_TRANSIENT and focus now goes to Y, another
                // package, that is not playing; X's focus is sent with the true flag the loss path
                // uses, and Y is held back until playbackCallback sees its audio.
                if (lastFocus != null && isTransientGain(lastFocus)
                        && currentFocusInfo != null
                        && !TextUtils.equals(lastFocus.getPackageName(), currentFocusInfo.getPackageName())
                        && shouldSuppressCurrentFocus(true)) {
                    MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() suppress the resumed focus");
                    AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, true, lastFocus);
                    suppressCurrentFocus();
                } else {
                    MirrorLogger.debug3(LOG_TAG, "onAudioFocusGrant() send media focus");
                    // Normal case: the new focus is sent with the false flag.
                    AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, false, afi);
                }
            }
        }
    }

    @Override
    public void onAudioFocusLoss(final AudioFocusInfo afi, final boolean wasNotified) {
        // Built once and reused by the delayed runnable's log lines.
        final String focusDesc = describeFocus(afi);
        MirrorLogger.debug3(LOG_TAG, "onAudioFocusLoss() afi=" + focusDesc
                + ", wasNotified=" + wasNotified);

        // These state changes happen even when the chain later consumes the loss or listening has
        // stopped.
        if (isSameFocus(afi, currentFocusInfo)) {
            // 当前焦点丢失
            MirrorLogger.debug3(LOG_TAG, "onAudioFocusLoss() current focus loss");
            // hasCurrentFocus turns false at once, while the report itself waits 500 ms.
            focusLost = true;
            unsuppressFocus();
            // Under strategy type 2, when the package is shown on a sub screen, the loss is sent
            // now; the delayed report below can still send it again.
            if (AudioSyncManager.getInstance().getStrategy().type() == 2) {
                if (DisplayHelper.isExistInSubScreen(afi.getPackageName())) {
                    AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, true, afi);
                }
            }
        }

        // A consumed loss queues no report, and focusLost stays true until a later grant reaches
        // the built-in logic or stopListen runs.
        if (focusHandler == null || focusHandler.handleFocusLoss(this, afi, wasNotified)) {
            return;
        }

        cancelPendingLoss();
        pendingLossCallback = () -> {
            // Rechecked when it fires: a regrant in between cleared focusLost or replaced
            // currentFocusInfo, and after stopListen currentFocusInfo is null, so in those cases
            // only a log line is written.
            if (isSameFocus(afi, currentFocusInfo) && focusLost) {
                MirrorLogger.debug3(LOG_TAG, "onAudioFocusLoss() send media focus, afi=" + focusDesc);
                // Clearing the focus means later resync and media-start requests find no focus to
                // resend.
                currentFocusInfo = null;
                focusLost = false;
                AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, true, afi);
            } else {
                MirrorLogger.debug3(LOG_TAG, "onAudioFocusLoss() send media focus canceled, afi=" + focusDesc);
            }
        };
        // 延迟发送，避免焦点短暂切换造成的抖动引起的音频状态改变
        Mirror.getApp().getMainHandler().postDelayed(pendingLossCallback, 500);
    }

    @Override
    public void onAudioFocusRequest(AudioFocusInfo afi, int requestResult) {
        MirrorLogger.debug3(LOG_TAG, "onAudioFocusRequest");
        // do nothing now
    }

    public void onMirrorShown() {
        MirrorLogger.debug3(LOG_TAG, "onMirrorShown()");
        // Resends only when the focus package is on screen 0 or on no known display.
        sendCurrentFocusIfNeeded(0);
    }

    public final void sendCurrentFocusIfNeeded(final int screenId) {
        MirrorLogger.debug3(LOG_TAG, "sendCurrentMirrorFocusIfNeed(" + screenId + ")");
        // A focus that was lost but not yet reported counts as none, so nothing is resent.
        if (!hasCurrentFocus()) {
            MirrorLogger.info3(LOG_TAG, "sendCurrentMirrorFocusIfNeed, no focus");
            return;
        }

        // A negative screenId means any screen.
        if (screenId >= 0 && screenId != getCurrentScreenId()) {
            MirrorLogger.debug3(LOG_TAG, "sendCurrentMirrorFocusIfNeed() current"
                    + " audio focus is not in that screen");
            return;
        }

        // Uses shouldSuppressStickFocus, whereas sendStickyFocusIfNeeded uses
        // shouldSuppressCurrentFocus.
        if (shouldSuppressStickFocus(true)) {
            suppressCurrentFocus();
        } else {
            MirrorLogger.debug3(LOG_TAG, "sendCurrentMirrorFocusIfNeed() resend current focus");
            AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, false, currentFocusInfo);
        }
    }

    /**
     * Same gate as sendCurrentFocusIfNeeded, but it sends the given focusInfo instead of
     * currentFocusInfo.
     */
    public final void sendStickyFocusIfNeeded(final int screenId, AudioFocusInfo focusInfo) {
        MirrorLogger.debug3(LOG_TAG, "sendCurrentMirrorFocusIfNeed(" + screenId + ")");
        if (!hasCurrentFocus()) {
            MirrorLogger.info3(LOG_TAG, "sendCurrentMirrorFocusIfNeed, no focus");
            return;
        }

        if (screenId >= 0 && screenId != getCurrentScreenId()) {
            MirrorLogger.debug3(LOG_TAG, "sendCurrentMirrorFocusIfNeed() current"
                    + " audio focus is not in that screen");
            return;
        }

        if (shouldSuppressCurrentFocus(true)) {
            suppressCurrentFocus();
        } else {
            MirrorLogger.debug3(LOG_TAG, "sendStickFocusIfNeed() resend current focus");
            AudioSyncManager.getInstance().sendAudioFocusMessage(ProtoAudioFocus.ChannelType.MEDIA, false, focusInfo);
        }
    }

    /**
     * Tests run in order and the first that fails returns true; no focus, or usage other than
     * media, is never suppressed. Example: a media focus from package P with music active and P
     * playing, but with no visible task and no active session, returns true at the third test.
     * giveReason only controls logging; playbackCallback passes false.
     */
    public final boolean shouldSuppressCurrentFocus(boolean giveReason) {
        AudioFocusInfo current = currentFocusInfo;
        if (current == null) {
            return false;
        }

        String packageName = current.getPackageName();
        if (current.getAttributes().getUsage() != AudioAttributes.USAGE_MEDIA) {
            return false;
        }

        if (!stickExemptPackages.contains(packageName) && !audioManager.isMusicActive()) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocus() no active music");
            }
            return true;
        }

        if (!audioPlaybackTracker.isPackagePlaying(packageName)
                && !WeChatPatcher.isWeChatPackage(packageName)) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocus() no playing audio");
            }
            return true;
        }

        if (!foregroundExemptPackages.contains(packageName)
                && !SystemUtils.hasVisibleAppTask(packageName)
                && !MirrorMediaSessionManager.getInstance().hasActiveSession(packageName)) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocus() not foreground and has no media session");
            }
            return true;
        }

        return false;
    }

    /**
     * The package of the latest focus grant seen, or null before any.
     */
    public String getLatestPackageName() {
        AudioFocusInfo info = lastFocusInfo;
        return info == null ? null : info.getPackageName();
    }

    /**
     * Same as shouldSuppressCurrentFocus, except the second test exempts stickExemptPackages
     * instead of exempting WeChat.
     */
    public final boolean shouldSuppressStickFocus(boolean giveReason) {
        AudioFocusInfo current = currentFocusInfo;
        if (current == null) {
            return false;
        }

        String packageName = current.getPackageName();
        if (current.getAttributes().getUsage() != AudioAttributes.USAGE_MEDIA) {
            return false;
        }

        if (!stickExemptPackages.contains(packageName) && !audioManager.isMusicActive()) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocusForStick() no active music");
            }
            return true;
        }

        if (!audioPlaybackTracker.isPackagePlaying(packageName)
                && !stickExemptPackages.contains(packageName)) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocusForStick() no playing audio");
            }
            return true;
        }

        if (!foregroundExemptPackages.contains(packageName)
                && !SystemUtils.hasVisibleAppTask(packageName)
                && !MirrorMediaSessionManager.getInstance().hasActiveSession(packageName)) {
            if (giveReason) {
                MirrorLogger.debug3(LOG_TAG, "shouldSuppressCurrentFocusForStick() not foreground and has no media session");
            }
            return true;
        }

        return false;
    }

    public void startListen() {
        // Guards against registering twice; a repeated call also keeps the existing chain and
        // sticky window.
        if (audioPolicy != null) {
            MirrorLogger.debug3(LOG_TAG, "startListen() policy already registered!");
            return;
        }

        MirrorLogger.debug3(LOG_TAG, "startListen()");
        // Opens the sticky window that onAudioFocusGrant checks.
        grantTimeMs = SystemClock.elapsedRealtime();
        hasGrantedFocus = false;

        // AudioFocusHandler.setNext appends at the tail and returns the head, so events visit the
        // interceptors in the listed order until one returns true.
        focusHandler = new InvalidAudioFocusInterceptor()
                .setNext(new NotificationAudioFocusInterceptor())
                .setNext(new NavigationAudioFocusInterceptor())
                .setNext(new MediaSessionAudioFocusInterceptor())
                .setNext(new MediaAudioFocusInterceptor());

        AudioPolicy.Builder builder = new AudioPolicy.Builder(Mirror.getApp());
        builder.setLooper(Looper.getMainLooper());
        builder.setAudioPolicyFocusListener(this);
        // Listen-only: the policy observes focus changes without deciding who gets focus.
        builder.setIsAudioFocusPolicy(false);
        audioPolicy = builder.build();
        // Registered by method name through ReflectionUtils; stopListen unregisters the same
        // object the same way.
        ReflectionUtils.invokeMethodOnObject(audioManager, "registerAudioPolicy", new Class<?>[]{AudioPolicy.class}, audioPolicy);

        audioPlaybackTracker.start(this);
        AudioPlaybackHelper.getInstance().registerCallback();
    }

    public void stopListen() {
        if (audioPolicy == null) {
            MirrorLogger.debug3(LOG_TAG, "stopListen() audio policy is null!");
            return;
        }

        MirrorLogger.debug3(LOG_TAG, "stopListen()");
        // Stops tracking and lifts suppression before unregistering, so playbackCallback is
        // removed too.
        audioPlaybackTracker.stop();
        AudioPlaybackHelper.getInstance().unregisterCallback();
        unsuppressFocus();
        ReflectionUtils.invokeMethodOnObject(audioManager, "unregisterAudioPolicy", new Class<?>[]{AudioPolicy.class}, audioPolicy);
        audioPolicy = null;

        // Cleared so the next startListen begins with no focus state.
        lastFocusInfo = null;
        currentFocusInfo = null;
        AudioFocusHelper.getInstance().clearAll();
        focusLost = false;
        // With no chain, later focus callbacks return before the built-in logic.
        focusHandler = null;
    }

    // 抑制当前焦点，不向接收端传播焦点
    public final void suppressCurrentFocus() {
        // The flag keeps playbackCallback registered at most once.
        if (playbackSuppressed) {
            return;
        }

        MirrorLogger.debug3(LOG_TAG, "suppressCurrentFocus()");
        playbackSuppressed = true;
        audioManager.registerAudioPlaybackCallback(playbackCallback, null);
    }

    // 解除焦点抑制，可向接收端传播焦点
    public final void unsuppressFocus() {
        // Does nothing when not suppressed, so every path may call it unconditionally.
        if (!playbackSuppressed) {
            return;
        }

        MirrorLogger.debug3(LOG_TAG, "unsuppressMirrorFocus()");
        playbackSuppressed = false;
        audioManager.unregisterAudioPlaybackCallback(playbackCallback);
    }
}
