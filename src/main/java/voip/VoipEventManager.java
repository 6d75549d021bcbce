/*
 * Mirrors ringing of the MM_PACKAGE app to a relay terminal by watching two signals: its audio
 * playback configurations, and its posted or removed notifications of category "call". Either
 * signal can start a ring through startRinging, which records activePackage and activeSource and
 * sends a ring-start VoipMessage. Each stop path first checks that its own source still owns the
 * ring before calling stopRinging. Start paths send AUDIO_CAPTURE_START and stop paths send
 * AUDIO_CAPTURE_STOP to AudioSyncManager, and callActive records which of the two was sent last.
 * start must run before events arrive, and release unregisters both listeners and resets the ring
 * state.
 */
package voip;

import android.app.Notification;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.service.notification.StatusBarNotification;

import app.audio.AudioChannelManager;
import app.audio.PlaybackConfigWrapper;
import app.audio2.AudioSyncManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.ThirdAppManager;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.VoipMessage;
import com.xiaomi.mirror.notification.MirrorNotificationListenerService;

import java.util.List;

public class VoipEventManager {
    private static final String TAG = "VoipEventManager";
    private static final String MM_PACKAGE = "com.tencent.mm";
    private static final int AUDIO_CAPTURE_START = 9;
    private static final int AUDIO_CAPTURE_STOP = 10;
    /**
     * Delay before a removed call notification ends the ring and capture; the main handler runs
     * the stop task once it has passed.
     */
    private static final long STOP_DEBOUNCE_DELAY_MS = 5000L;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built manager
     * to other threads.
     */
    public static volatile VoipEventManager instance;

    /**
     * Guards start and release so their registration work runs once per cycle; restartListener
     * also checks it.
     */
    public volatile boolean started;
    /**
     * Which signal owns the ring. stopRinging leaves it unchanged, so after a stop it still names
     * the last owner.
     */
    public volatile CallSource activeSource;
    /**
     * Set by stopRinging to the source that ended the last ring, and cleared by release.
     */
    public volatile CallSource stopSource;
    /**
     * Package that is ringing, or null when none. The playback callback branches on it, and
     * onPosted starts a ring only when it is null or MM_PACKAGE.
     */
    public volatile String activePackage;
    /**
     * Last stop task scheduled by onRemoved. It stays set after it runs, and removeCallbacks on a
     * task that has already run has no effect.
     */
    public volatile Runnable pendingStopTask;
    public MirrorNotificationListenerService.NotificationListener notificationListener;
    public AudioManager.AudioPlaybackCallback playbackCallback;

    /**
     * True between a capture start and the matching stop sent to AudioSyncManager; the playback
     * path reads it to avoid sending a second start.
     */
    public boolean callActive = false;

    // Follows WeChat call notifications being posted and removed.
    public static class NotificationCallback implements MirrorNotificationListenerService.NotificationListener {
        /**
         * Manager whose fields both callbacks read and write.
         */
        public final VoipEventManager outer;
        public NotificationCallback(VoipEventManager manager) { outer = manager; }
        @Override
        public void onRemoved(StatusBarNotification sbn) {
            // Only notifications from MM_PACKAGE with category "call" get past these checks;
            // anything else, including a null notification, is ignored.
            if (sbn == null) return;
            Notification notification = sbn.getNotification();
            if (notification == null) return;
            if (!"com.tencent.mm".equals(sbn.getPackageName())) return;
            if (!"call".equals(notification.category)) return;

            MirrorLogger.info3(TAG, "wechat notification removed");
            // Dispatch is re-enabled at once, while the alert restore and the ring stop wait for
            // the delayed task.
            outer.enableDispatch();

            // Cancels an earlier pending stop, so two removals in a row leave a single task timed
            // from the latest removal.
            if (outer.pendingStopTask != null) {
                Mirror.getApp().getMainHandler().removeCallbacks(outer.pendingStopTask);
            }
            // Delayed so that a call notification posted again in the meantime can cancel the stop.
            outer.pendingStopTask = () -> {
                // Alerts are restored even when the checks below leave the ring running.
                outer.restoreAlerts();
                // Stops only a ring that the notification path owns. If playback took ownership,
                // activeSource is PLAYBACK and the playback callback ends the ring when the
                // ringtone stops.
                if (!MM_PACKAGE.equals(outer.activePackage)) return;
                if (outer.activeSource != CallSource.NOTIFICATION) return;
                outer.callActive = false;
                AudioSyncManager.getInstance().dispatchMessage(AUDIO_CAPTURE_STOP, -1, null, -1);
                outer.stopRinging(MM_PACKAGE, CallSource.NOTIFICATION);
            };
            Mirror.getApp().getMainHandler().postDelayed(outer.pendingStopTask, STOP_DEBOUNCE_DELAY_MS);
        }

        @Override
        public void onPosted(StatusBarNotification sbn) {
            if (sbn == null) return;
            Notification notification = sbn.getNotification();
            if (notification == null) return;
            if (!"com.tencent.mm".equals(sbn.getPackageName())) return;
            if (!"call".equals(notification.category)) return;

            MirrorLogger.info3(TAG, "wechat notification posted");
            // Unlike the playback path, this sends the capture start on every matching post
            // without checking callActive.
            outer.callActive = true;
            AudioSyncManager.getInstance().dispatchMessage(AUDIO_CAPTURE_START, -1, null, -1);
            outer.suppressAlerts();
            outer.disableDispatch();
            // A post cancels the delayed stop of an earlier removal, even when that ring has
            // since ended, so the stop cannot end this call's ring and capture.
            if (outer.pendingStopTask != null) {
                Mirror.getApp().getMainHandler().removeCallbacks(outer.pendingStopTask);
            }
            // A ring owned by another package is left alone. For MM_PACKAGE or no ring,
            // startRinging sets activeSource to NOTIFICATION, which takes ownership from PLAYBACK
            // if it had it.
            if (MM_PACKAGE.equals(outer.activePackage)) {
                outer.startRinging(MM_PACKAGE, CallSource.NOTIFICATION);
            } else if (outer.activePackage == null) {
                outer.startRinging(MM_PACKAGE, CallSource.NOTIFICATION);
            }
        }
    }

    /**
     * The unsynchronized check skips the lock once the manager exists. The second check inside the
     * lock stops two threads that both saw null from creating two managers.
     */
    public static VoipEventManager getInstance() {
        if (instance == null) {
            synchronized (VoipEventManager.class) {
                if (instance == null) {
                    instance = new VoipEventManager();
                }
            }
        }
        return instance;
    }

    public boolean isCallActive() {
        return callActive;
    }

    /**
     * A second call while started only logs. The audio callback is registered before the
     * notification listener.
     */
    public void start() {
        MirrorLogger.info3(TAG, "init, started: " + started);
        if (started) return;
        started = true;
        registerAudioCallback();
        registerNotificationListener();
    }

    /**
     * Does nothing unless started. It clears the ring state and the pending stop before
     * unregistering, then restores alerts and re-enables dispatch. It sends no ring-stop message
     * or capture stop, and callActive keeps its value.
     */
    public void release() {
        MirrorLogger.info3(TAG, "release, started: " + started);
        if (!started) return;
        started = false;
        activePackage = null;
        activeSource = null;
        stopSource = null;
        // Removing the task here keeps a stop that was scheduled before release from firing after
        // it.
        if (pendingStopTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(pendingStopTask);
            pendingStopTask = null;
        }
        unregisterAudioCallback();
        unregisterNotificationListener();
        restoreAlerts();
        enableDispatch();
    }

    /**
     * Re-adds only the notification listener, for example after registerNotificationListener found
     * no binder. Nothing happens while a listener is held or when not started.
     */
    public void restartListener() {
        if (!started) return;
        registerNotificationListener();
    }

    public void registerAudioCallback() {
        // Each configuration change is matched against MM_PACKAGE entries with usage 6, and only
        // the first such entry in the list is considered.
        playbackCallback = new AudioManager.AudioPlaybackCallback() {
            @Override
            public void onPlaybackConfigChanged(List<AudioPlaybackConfiguration> configs) {
                // With no ring active, a started matching entry starts a ring owned by PLAYBACK. A
                // matching entry that is not started ends the scan with no change.
                if (activePackage == null) {
                    for (AudioPlaybackConfiguration config : configs) {
                        PlaybackConfigWrapper wrapper = new PlaybackConfigWrapper(config);
                        if (MM_PACKAGE.equals(wrapper.getPackageName()) && wrapper.getUsage() == 6) {
                            if (!wrapper.isStarted()) return;
                            callActive = true;
                            AudioSyncManager.getInstance().dispatchMessage(AUDIO_CAPTURE_START, -1, null, -1);
                            startRinging(MM_PACKAGE, CallSource.PLAYBACK);
                            return;
                        }
                    }
                } else if (MM_PACKAGE.equals(activePackage)) {
                    // Shadows the started field. Here it holds whether the first matching entry is
                    // playing, and it stays false when the list has no matching entry.
                    boolean started = false;
                    for (AudioPlaybackConfiguration config : configs) {
                        PlaybackConfigWrapper wrapper = new PlaybackConfigWrapper(config);
                        if (MM_PACKAGE.equals(wrapper.getPackageName()) && wrapper.getUsage() == 6) {
                            started = wrapper.isStarted();
                            break;
                        }
                    }
                    // Example: a call notification is posted (source NOTIFICATION), then ringtone
                    // playback starts. Ownership moves to PLAYBACK without a second ring-start
                    // message, and since callActive is already true no second capture start is
                    // sent.
                    if (started) {
                        if (activeSource != CallSource.PLAYBACK) {
                            MirrorLogger.info3(TAG, "wechat playback start");
                            activeSource = CallSource.PLAYBACK;
                            if (!callActive) {
                                callActive = true;
                                AudioSyncManager.getInstance().dispatchMessage(AUDIO_CAPTURE_START, -1, null, -1);
                            }
                        }
                    } else if (activeSource == CallSource.PLAYBACK) {
                        // Reached only when PLAYBACK owns the ring, including when the matching
                        // entry has left the list; a ring owned by NOTIFICATION is ended by the
                        // delayed task in onRemoved instead.
                        callActive = false;
                        AudioSyncManager.getInstance().dispatchMessage(AUDIO_CAPTURE_STOP, -1, null, -1);
                        stopRinging(MM_PACKAGE, CallSource.PLAYBACK);
                    }
                }
            }
        };
        // Callbacks run on the main handler, which also runs pendingStopTask, so the playback path
        // and the delayed stop never interleave.
        Mirror.getApp().getAudioManager().registerAudioPlaybackCallback(playbackCallback, Mirror.getApp().getMainHandler());
    }

    public void unregisterAudioCallback() {
        // Returns early when nothing is registered, so release does not call the AudioManager
        // without a callback.
        if (playbackCallback == null) return;
        Mirror.getApp().getAudioManager().unregisterAudioPlaybackCallback(playbackCallback);
        playbackCallback = null;
    }

    public void registerNotificationListener() {
        MirrorLogger.info3(TAG, "registerNotificationListener");
        // A held listener means one was already added, so a second NotificationCallback is not
        // added.
        if (notificationListener != null) {
            MirrorLogger.info3(TAG, "registerNotificationListener already registered");
            return;
        }
        MirrorNotificationListenerService.ListenerBinder binder = Mirror.getMainService().getBinder();
        // Without a binder nothing is stored, so a later restartListener can try again.
        if (binder == null) {
            MirrorLogger.info3(TAG, "registerNotificationListener binder is null");
            return;
        }
        notificationListener = new NotificationCallback(this);
        binder.addListener(notificationListener);
    }

    public void unregisterNotificationListener() {
        MirrorNotificationListenerService.ListenerBinder binder = Mirror.getMainService().getBinder();
        if (binder != null) {
            if (notificationListener != null) binder.removeListener(notificationListener);
        }
        // Cleared even when the binder is gone, so the next register call creates a new listener.
        notificationListener = null;
    }

    /**
     * Overwrites any previous owner, and sends the ring-start message after the state is set.
     */
    public void startRinging(String packageName, CallSource source) {
        MirrorLogger.info3(TAG, "ringStart " + packageName + " by " + source);
        activePackage = packageName;
        activeSource = source;
        notifyRingStart(packageName);
    }

    public void stopRinging(String packageName, CallSource source) {
        MirrorLogger.info3(TAG, "ringStop " + packageName + " by " + source);
        // activeSource is left as it is. Clearing activePackage is what makes both stop checks
        // fail until a new ring starts.
        stopSource = source;
        activePackage = null;
        notifyRingStop(packageName);
    }

    /**
     * Builds eventType 3 with the app's label and icon from ThirdAppManager and sends it to the
     * relay terminal.
     */
    public void notifyRingStart(String packageName) {
        VoipMessage message = new VoipMessage();
        message.eventType = 3;
        message.pkg = packageName;
        ThirdAppManager.AppInfo appInfo = ThirdAppManager.getInstance().getAppInfo(packageName);
        // With no app info nothing is sent, although startRinging has already recorded the package
        // and source.
        if (appInfo == null) { MirrorLogger.info3(TAG, "app info is null"); return; }
        message.name = appInfo.getLabelText();
        message.icon = appInfo.getIconData();
        MessageManagerImpl.get().send(message, ConnectionManagerImpl.getInstance().findRelayTerminal(), null);
    }

    /**
     * eventType 4 carries only the package, so sending it does not depend on any app info lookup.
     */
    public void notifyRingStop(String packageName) {
        VoipMessage message = new VoipMessage();
        message.eventType = 4;
        message.pkg = packageName;
        MessageManagerImpl.get().send(message, ConnectionManagerImpl.getInstance().findRelayTerminal(), null);
    }

    /**
     * Starts AudioChannelManager on its own terminal with the array { 2 }. restoreAlerts stops the
     * same pair, and it runs on every removal and on release.
     */
    public void suppressAlerts() {
        AudioChannelManager.getInstance().start(AudioChannelManager.getInstance().getTerminal(), new int[] { 2 });
    }

    public void restoreAlerts() {
        AudioChannelManager.getInstance().stop(AudioChannelManager.getInstance().getTerminal(), new int[] { 2 });
    }

    /**
     * Sets AudioSyncManager's mute state to true; disableDispatch sets it to false when a call
     * notification is posted.
     */
    public void enableDispatch() {
        AudioSyncManager.getInstance().setMuteState(true);
    }

    public void disableDispatch() {
        AudioSyncManager.getInstance().setMuteState(false);
    }

    /**
     * Which signal started or stopped a ring; each stop path compares it with activeSource to
     * decide whether it may end the ring.
     */
    public enum CallSource {
        PLAYBACK, NOTIFICATION
    }
}
