/*
 * Pauses media that keeps playing when the screen goes non-interactive, and later resumes it.
 * tryPausePlayback finds uids with started audio and drops those with a playing session, a pending
 * sub-screen package or the sub display's source. It pauses the rest through media controllers, a
 * picture-in-picture play/pause action, or by starting home over the top task. Each step is
 * recorded in the shared PauseState, which tryResumePlayback replays and then clears.
 * ScreenInteractivityMonitor runs in between and discards that state once the screen becomes
 * interactive.
 */
package app.audio;

import android.app.ActivityOptions;
import android.app.PictureInPictureParams;
import android.app.RemoteAction;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.ContentObserver;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.AudioPlaybackConfiguration;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import app.common.SdkCompatUtils;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.ReflectionUtils;
import app.mirror.util.SystemUtils;
import car.config.CarCloudConfig;
import mirror.display.DisplayManagerImpl;
import mirror.display.MirrorDisplay;

public class PlaybackPauser {

    /**
     * Lazily created singleton built on Mirror.getApp(). getInstance is synchronized, so
     * concurrent first calls produce one instance.
     */
    public static PlaybackPauser instance;

    public static synchronized PlaybackPauser getInstance() {
        if (instance == null) {
            instance = new PlaybackPauser(Mirror.getApp());
        }
        return instance;
    }

    public final Context context;
    public final ScreenInteractivityMonitor interactivityMonitor;
    /**
     * Shared by the pause and resume paths and also cleared by the monitor's listener. Every
     * action recorded here is what tryResumePlayback will try to undo.
     */
    public final PauseState pauseState;

    public PlaybackPauser(Context context) {
        this.context = context;
        interactivityMonitor = new ScreenInteractivityMonitor(context);
        pauseState = new PauseState();
    }

    /**
     * Maps a package to its uid, so session packages, top activities and audio player uids can be
     * compared in one set.
     */
    public static int getUid(String packageName) {
        return SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(), packageName);
    }

    /**
     * Keeps only controllers for which MirrorMediaSessionManager.isAllowedPackage returns false.
     * These are the controllers tryPausePlayback may pause.
     */
    public List<MediaController> getActiveMediaControllers() {
        MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(
                Context.MEDIA_SESSION_SERVICE);
        final List<MediaController> result = new ArrayList<>();
        for (MediaController controller : mediaSessionManager.getActiveSessions(null)) {
            if (!MirrorMediaSessionManager.isAllowedPackage(controller)) {
                result.add(controller);
            }
        }
        return result;
    }

    /**
     * Collects the client uid of every player in the started state, skipping voice-call and
     * ringtone usages. State and uid are read by reflection; if that throws, the error is logged
     * and the uids gathered so far are returned.
     */
    public Set<Integer> getPlayingUids() {
        final Set<Integer> uids = new HashSet<>();
        final AudioManager audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
        final List<AudioPlaybackConfiguration> configurations =
                audioManager.getActivePlaybackConfigurations();

        try {
            for (AudioPlaybackConfiguration configuration : configurations) {
                MirrorLogger.verbose2("PlaybackPauser",
                        configuration.toString());
                if (isVoipUsage(configuration)) {
                    continue;
                }
                int playerState = (int) ReflectionUtils.invokeMethodOnObject(configuration,
                        "getPlayerState", null);
                if (playerState == AudioPlaybackConfiguration.PLAYER_STATE_STARTED) {
                    uids.add((int) ReflectionUtils.invokeMethodOnObject(configuration,
                            "getClientUid", null));
                }
            }
        } catch (Exception e) {
            MirrorLogger.error2("PlaybackPauser",
                    "caught exception when check if uid is playing", e);
        }
        return uids;
    }

    public boolean isMusicActive() {
        final AudioManager audioManager = (AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE);
        return audioManager.isMusicActive();
    }

    /**
     * Compares only package names against the default home activity, so any activity of the
     * launcher package counts. If no home activity resolves, it returns false.
     */
    public boolean isHomeActivity(ComponentName component) {
        Intent homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(homeIntent,
                PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null) {
            return false;
        }

        return resolveInfo.activityInfo.packageName.equals(component.getPackageName());
    }

    public boolean isComponentPlaying(ComponentName component) {
        return component != null && isPackagePlaying(component.getPackageName());
    }

    public boolean isNaviComponent(ComponentName component) {
        return component != null && CarCloudConfig.getInstance()
                .getNavigationChannelList().contains(component.getPackageName());
    }

    /**
     * Answers from a fresh scan of playback configurations, so the result reflects the moment of
     * the call, as in the delayed check after going home.
     */
    public boolean isPackagePlaying(String packageName) {
        final int uid = getUid(packageName);
        return getPlayingUids().contains(uid);
    }

    public boolean isVoipUsage(AudioPlaybackConfiguration configuration) {
        final int usage = configuration.getAudioAttributes().getUsage();
        if (usage == AudioAttributes.USAGE_VOICE_COMMUNICATION
                || usage == AudioAttributes.USAGE_NOTIFICATION_RINGTONE) {
            MirrorLogger.debug3("PlaybackPauser", "ignore voip usage: " + usage);
            return true;
        }
        return false;
    }

    /**
     * Called at the end of tryResumePlayback only when the moved task had become floating and was
     * brought back to front.
     */
    public void onResumeHook() {
    }

    /**
     * Removes, in place, the uid of every app whose session currently reports STATE_PLAYING. Those
     * apps are then left alone by the pauses that follow.
     */
    public void removePlayingSessionUids(Set<Integer> playingUids) {
        final MediaSessionManager mediaSessionManager = (MediaSessionManager) context
                .getSystemService(Context.MEDIA_SESSION_SERVICE);
        final List<MediaController> controllers = mediaSessionManager.getActiveSessions(null);
        for (MediaController controller : controllers) {
            final PlaybackState playbackState = controller.getPlaybackState();
            if (playbackState != null && playbackState.getState() == PlaybackState.STATE_PLAYING) {
                playingUids.remove(getUid(controller.getPackageName()));
            }
        }
    }

    public void tryPausePlayback(String pendingSubScreenPackageName) {
        // Runs only where DeviceUtils2.isNotPad() holds. tryResumePlayback has the same gate, so
        // the two stay paired.
        if (!DeviceUtils2.isNotPad()) {
            return;
        }
        MirrorLogger.debug3("PlaybackPauser",
                "tryPausePlayback pending subscreen pkg: " + pendingSubScreenPackageName);

        // State from any earlier pause is dropped first, so a later resume only undoes what this
        // call does.
        pauseState.reset();

        if (interactivityMonitor.isInteractive()) {
            MirrorLogger.warn3("PlaybackPauser",
                    "tryPausePlayback will do nothing when device is interactive");
            return;
        }

        if (!isMusicActive()) {
            MirrorLogger.debug3("PlaybackPauser",
                    "tryPausePlayback but no active playback exists");
            return;
        }

        // Started before any pause so that, if the user wakes the screen, the recorded state is
        // discarded and nothing is resumed later. It is stopped here only when nothing needs
        // pausing. On the other exits it keeps running until the screen becomes interactive or
        // tryResumePlayback runs.
        interactivityMonitor.start(interactive -> {
            MirrorLogger.debug3("PlaybackPauser",
                    "interactivity changed to " + interactive);
            if (interactive) {
                pauseState.reset();
                interactivityMonitor.stop();
            }
        });

        // Starts from all started audio uids, then subtracts what must keep playing: apps with a
        // playing session, the package about to go to the sub screen, and the sub display's source
        // package.
        final Set<Integer> playingUids = getPlayingUids();
        MirrorLogger.verbose2("PlaybackPauser",
                "all playing uid: " + Arrays.toString(playingUids.toArray()));

        removePlayingSessionUids(playingUids);
        if (pendingSubScreenPackageName != null) {
            playingUids.remove(getUid(pendingSubScreenPackageName));
        }

        final MirrorDisplay subDisplay = DisplayManagerImpl.getInstance().getSubDisplay();
        if (subDisplay != null) {
            playingUids.remove(getUid(subDisplay.getSourceId()));
        }

        MirrorLogger.verbose2("PlaybackPauser",
                "playing uid after remove those in session: "
                        + Arrays.toString(playingUids.toArray()));
        if (playingUids.isEmpty()) {
            interactivityMonitor.stop();
            MirrorLogger.debug3("PlaybackPauser", "no playback needs to be paused");
            return;
        }

        // First choice is to pause through the app's own media controller and remember its package
        // for resume. Once no uid remains, the method ends without touching activities.
        for (MediaController controller : getActiveMediaControllers()) {
            final int controllerUid = getUid(controller.getPackageName());
            MirrorLogger.verbose2("PlaybackPauser",
                    "found active MediaController from: " + controller.getPackageName()
                            + ", withUid=" + controllerUid);
            if (playingUids.contains(controllerUid)) {
                if (controller.getTransportControls() != null) {
                    controller.getTransportControls().pause();
                    PauseState.getPausedPackages(pauseState).add(controller.getPackageName());
                }
                // The uid leaves the set even when the controller had no transport controls, so
                // that app is also skipped by the top-activity checks below.
                if (playingUids.remove(controllerUid)) {
                    if (playingUids.isEmpty()) {
                        MirrorLogger.debug3("PlaybackPauser",
                                "all playing packages are paused by their media controller");
                        return;
                    }
                }
            }
        }

        // Fallback for uids still left: only the top activity and the top non-picture-in-picture
        // activity are considered.
        ComponentName topActivity = SystemUtils.getTopActivity(0);
        ComponentName topNonPipActivity = SystemUtils.getTopNonPipActivity(0);
        if (topActivity == null || topNonPipActivity == null) {
            MirrorLogger.warn3("PlaybackPauser",
                    "get null when check top activity: " + topActivity + ", " + topNonPipActivity);
            return;
        }
        final boolean isTopPlaying = playingUids.contains(getUid(topActivity.getPackageName()));
        final boolean isTopNonPipPlaying = playingUids.contains(getUid(topNonPipActivity.getPackageName()));
        final boolean hasTopBeenPaused = pauseState.hasPausedPackage(topActivity.getPackageName());
        final boolean hasTopNonPipBeenPaused = pauseState.hasPausedPackage(topNonPipActivity.getPackageName());
        MirrorLogger.debug3("PlaybackPauser", "top(" + topActivity.getClassName()
                + "): {playing:" + isTopPlaying + ", hasPaused:" + hasTopBeenPaused + "}");
        MirrorLogger.debug3("PlaybackPauser", "topNonPip(" + topNonPipActivity.getClassName()
                + "): {playing:" + isTopNonPipPlaying + ", hasPaused:" + hasTopNonPipBeenPaused + "}");
        // An activity is eligible only if its uid is still playing and its package was not already
        // paused by a controller above. Example: a playing PiP window over a silent launcher makes
        // only the PiP toggle run, then the method returns at the next check.
        final boolean isTopEligible = isTopPlaying && !hasTopBeenPaused;
        final boolean isTopNonPipEligible = isTopNonPipPlaying && !hasTopNonPipBeenPaused;
        if (!isTopEligible && !isTopNonPipEligible) {
            MirrorLogger.warn3("PlaybackPauser",
                    "active playback exists but it's not from top activities.");
            return;
        }

        // A playing floating top task is paused through its picture-in-picture action,
        // independently of what happens to the non-PiP activity.
        if (isTopEligible && SystemUtils.isTopTaskFloating(0)) {
            MirrorLogger.debug3("PlaybackPauser", "top activity is in PIP mode and is playing");
            tryPlayOrPausePipPlayback(true /* pause */);
        }

        if (!isTopNonPipEligible) {
            MirrorLogger.debug3("PlaybackPauser",
                    "top activity which is not in PIP mode is not playing, done");
            return;
        }

        // Navigation apps listed in CarCloudConfig stay in front even when they play audio.
        if (isNaviComponent(topNonPipActivity)) {
            MirrorLogger.debug3("PlaybackPauser", "don't make navi app go background");
            return;
        }

        // The playing full-screen app is paused by starting home over it. Its task id is stored so
        // tryResumePlayback can bring it back.
        if (!isHomeActivity(topNonPipActivity)) {
            final int taskId = SystemUtils.getAppTaskId(0, topNonPipActivity.getPackageName());
            MirrorLogger.debug3("PlaybackPauser",
                    "Task(taskId: " + taskId + ") will be moved to back");
            PauseState.setMovedTaskId(pauseState, taskId);
            SystemUtils.startHome(context);
            // One second later, if the screen is still off and the same package is now a floating
            // top task, taskMoved is set. Its PiP action then pauses it if it is still playing.
            Mirror.getApp().getMainHandler().postDelayed(() -> {
                if (interactivityMonitor.isInteractive()) {
                    return;
                }
                if (SystemUtils.isTopTaskFloating(0)) {
                    final ComponentName top = SystemUtils.getTopActivity(0);
                    if (top != null && Objects.equals(topNonPipActivity.getPackageName(), top.getPackageName())) {
                        PauseState.setTaskMoved(pauseState, true);
                        if (isComponentPlaying(top)) {
                            tryPlayOrPausePipPlayback(true /* pause */);
                        }
                    }
                }
            }, 1000);
        } else {
            MirrorLogger.warn3("PlaybackPauser",
                    "launcher is audio playing?");
        }
    }

    /**
     * Toggles playback in the top picture-in-picture window by firing its play/pause RemoteAction,
     * so the same action both pauses and resumes. Only enabled actions that show an icon count,
     * and exactly three must remain; with two or four, nothing is sent. Failures while reading or
     * sending are logged.
     */
    public void tryPlayOrPausePipPlayback(boolean shouldPause) {
        MirrorLogger.debug3("PlaybackPauser",
                "tryPlayOrPausePipPlayback: pause=" + shouldPause);
        final PictureInPictureParams params = SystemUtils.getTopPictureInPictureParams(0);
        if (params == null) {
            MirrorLogger.warn3("PlaybackPauser",
                    "tryPlayOrPausePipPlayback, but pipParams is null");
            return;
        }

        final Object actions = ReflectionUtils.invokeMethodOnObject(params, "getActions", null);
        if (actions == null) {
            return;
        }
        try {
            final List<RemoteAction> validActions = ((List<?>) actions).stream()
                    .filter(RemoteAction.class::isInstance)
                    .map(RemoteAction.class::cast)
                    .filter(action -> action != null && action.isEnabled() && action.shouldShowIcon())
                    .collect(Collectors.toList());
            if (validActions.size() != 3) {
                MirrorLogger.warn3("PlaybackPauser",
                        "tryPlayOrPausePipPlayback but action size is not 3");
                return;
            }

            final ActivityOptions options = ActivityOptions.makeBasic();
            SdkCompatUtils.setBackgroundActivityStartMode(options);

            // the middle action toggles play/pause
            validActions.get(1).getActionIntent().send(
                    null, 0, null, null, null, null, options.toBundle());
            // pipPaused is recorded only when pausing. Resume calls pass false and leave the flag
            // for the final reset.
            if (shouldPause) {
                PauseState.setPipPaused(pauseState, true);
            }
        } catch (Exception e) {
            MirrorLogger.error2("PlaybackPauser",
                    "tryPlayOrPausePipPlayback caught exception", e);
        }
    }

    /**
     * Undoes what tryPausePlayback recorded, in this order: resume paused sessions, toggle PiP
     * back for a window that stayed in place, then bring a moved task to front. If that task had
     * become floating, its PiP action is toggled once it is back.
     */
    public void tryResumePlayback() {
        if (!DeviceUtils2.isNotPad()) {
            return;
        }
        MirrorLogger.debug3("PlaybackPauser", "tryResumePlayback");
        // Stopped first so the listener cannot clear the state while the resume is in progress.
        interactivityMonitor.stop();
        if (!pauseState.hasPendingState()) {
            MirrorLogger.warn3("PlaybackPauser", "nothing to resume");
            return;
        }

        // An interactive screen means the user took over, so the recorded state is discarded
        // instead of replayed.
        if (interactivityMonitor.isInteractive()) {
            pauseState.reset();
            MirrorLogger.warn3("PlaybackPauser",
                    "tryResumePlayback will do nothing when device is interactive");
            return;
        }

        final MediaSessionManager mediaSessionManager = (MediaSessionManager) context.getSystemService(
                Context.MEDIA_SESSION_SERVICE);
        final Collection<MediaController> activeSessions =
                mediaSessionManager.getActiveSessions(null);
        for (String pausedPackage : PauseState.getPausedPackages(pauseState)) {
            MirrorLogger.debug3("PlaybackPauser",
                    "resume playback by media controller from " + pausedPackage);
            // The first active session of the same package is told to play. If that app's session
            // is gone, only a warning is logged.
            final MediaController controller = activeSessions.stream()
                    .filter(mediaController -> Objects
                            .equals(mediaController.getPackageName(), pausedPackage))
                    .findFirst().orElse(null);
            if (controller != null) {
                controller.getTransportControls().play();
            } else {
                MirrorLogger.warn3("PlaybackPauser",
                        "no media controller matched. host process possibly had been killed");
            }
        }

        // When the task was moved, its PiP toggle waits until the task is back in front, below.
        if (PauseState.isPipPaused(pauseState) && !PauseState.isTaskMoved(pauseState)) {
            tryPlayOrPausePipPlayback(false /* resume */);
        }

        // Only positive ids are moved to front. Zero means no task was sent behind home.
        if (PauseState.getMovedTaskId(pauseState) > 0) {
            MirrorLogger.debug3("PlaybackPauser",
                    "resume playback by moving task with id "
                            + PauseState.getMovedTaskId(pauseState) + " to front");
            SystemUtils.moveTaskToFront(context, PauseState.getMovedTaskId(pauseState));
            if (PauseState.isTaskMoved(pauseState)) {
                if (PauseState.isPipPaused(pauseState)) {
                    tryPlayOrPausePipPlayback(false /* resume */);
                }

                onResumeHook();
            }
        }
        pauseState.reset();
    }

    /**
     * Record of what the last tryPausePlayback did. The static accessors read and write the given
     * instance, and each setter returns the value it set.
     */
    public static class PauseState {
        public final List<String> pausedPackages = new ArrayList<>();
        /**
         * Positive when a task was sent behind home; zero after reset.
         */
        public int movedTaskId;
        public boolean pipPaused;
        /**
         * Set only by the delayed check, when the moved app has turned into a floating task.
         */
        public boolean taskMoved;

        public static List<String> getPausedPackages(PauseState pauseState) {
            return pauseState.pausedPackages;
        }

        public static int getMovedTaskId(PauseState pauseState) {
            return pauseState.movedTaskId;
        }

        public static int setMovedTaskId(PauseState pauseState, int movedTaskId) {
            pauseState.movedTaskId = movedTaskId;
            return movedTaskId;
        }

        public static boolean isPipPaused(PauseState pauseState) {
            return pauseState.pipPaused;
        }

        public static boolean setPipPaused(PauseState pauseState, boolean pipPaused) {
            pauseState.pipPaused = pipPaused;
            return pipPaused;
        }

        public static boolean isTaskMoved(PauseState pauseState) {
            return pauseState.taskMoved;
        }

        public static boolean setTaskMoved(PauseState pauseState, boolean taskMoved) {
            pauseState.taskMoved = taskMoved;
            return taskMoved;
        }

        public void reset() {
            pausedPackages.clear();
            movedTaskId = 0;
            pipPaused = false;
            taskMoved = false;
        }

        /**
         * True if any pause action was recorded; tryResumePlayback does nothing otherwise.
         */
        public boolean hasPendingState() {
            return !pausedPackages.isEmpty() || hasMovedTask() || pipPaused;
        }

        public boolean hasMovedTask() {
            return movedTaskId > 0;
        }

        public boolean hasPausedPackage(String packageName) {
            return pausedPackages.contains(packageName);
        }
    }

    /**
     * Tracks interactivity while a pause is in effect. Screen on/off broadcasts and changes to the
     * brightness setting both trigger a PowerManager recheck. The listener is called only when the
     * result differs from the cached value.
     */
    public static class ScreenInteractivityMonitor extends BroadcastReceiver {
        public final Context context;
        public final PowerManager powerManager;
        public final ContentResolver resolver;
        public final ContentObserver brightnessObserver;
        /**
         * Last value passed to the listener, compared against a fresh read to suppress repeated
         * notifications.
         */
        public boolean interactive;

        public Consumer<Boolean> listener;

        public ScreenInteractivityMonitor(Context context) {
            this.context = context;
            this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            this.resolver = context.getContentResolver();
            // onChange runs on the main thread, like the screen on/off broadcasts.
            this.brightnessObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
                @Override
                public void onChange(boolean selfChange) {
                    onBrightnessChanged();
                }
            };
        }

        public void notifyIfInteractiveChanged() {
            final boolean interactive = isInteractive();
            if (this.interactive != interactive) {
                this.interactive = interactive;
                // Read once, so the null check and the call use the same reference even if the
                // listener calls stop() and clears the field.
                Consumer<Boolean> listener = this.listener;
                if (listener != null) {
                    listener.accept(interactive);
                }
            }
        }

        /**
         * Reads PowerManager on every call rather than using the cached field, so callers get the
         * current state even when nothing is monitored.
         */
        public boolean isInteractive() {
            return powerManager.isInteractive();
        }

        public void onBrightnessChanged() {
            MirrorLogger.debug3("PlaybackPauser",
                    "screen brightness changed: " + Settings.System.getInt(resolver,
                            Settings.System.SCREEN_BRIGHTNESS,
                            0));
            notifyIfInteractiveChanged();
        }

        /**
         * The current state is cached first, so only later changes reach the listener. A null
         * listener leaves nothing registered.
         */
        public void start(Consumer<Boolean> listener) {
            if (listener == null) {
                return;
            }
            this.listener = listener;
            interactive = isInteractive();
            final Uri brightnessUri =
                    Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
            resolver.registerContentObserver(brightnessUri,
                    true, brightnessObserver);
            final IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
            intentFilter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(this, intentFilter);
        }

        public void stop() {
            // A null listener means nothing is registered. This lets the listener, the
            // empty-playback path and tryResumePlayback all call stop without unregistering twice.
            if (listener == null) {
                return;
            }
            this.listener = null;
            resolver.unregisterContentObserver(brightnessObserver);
            context.unregisterReceiver(this);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            MirrorLogger.debug3("PlaybackPauser",
                    "receive broadcast with action: " + action);
            // Both actions go through a PowerManager recheck, so a broadcast that does not change
            // interactivity notifies nobody.
            if (Intent.ACTION_SCREEN_OFF.equals(action)
                    || Intent.ACTION_SCREEN_ON.equals(action)) {
                notifyIfInteractiveChanged();
            }
        }
    }
}
