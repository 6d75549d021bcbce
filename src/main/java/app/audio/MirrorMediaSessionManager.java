/*
 * Tracks the top media session reported by MediaSessionObserver, passes its changes to
 * AudioSyncManager, and carries remote control commands back to local sessions. start registers
 * this singleton as the observer's listener. Each top-session change unregisters from the old
 * controller, may release it, and registers on the new one through the main handler. Metadata and
 * playback-state callbacks prompt AudioSyncManager, and filterMessage drops messages that repeat
 * lastMessage. handleControl finds a session by package, drives its transport controls and, when
 * asked, replies to the relay terminal; stop undoes start and clears the cached state.
 */
package app.audio;

import android.content.Context;
import android.media.MediaMetadata;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;
import android.os.Bundle;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MediaSessionControlMessage;
import com.xiaomi.mirror.message.MediaSessionMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import app.audio.focus.AudioFocusWatcher;
import app.audio2.AudioFocusHelper;
import app.audio2.AudioSyncManager;
import app.audio2.HintHelper;
import app.report.CarReportUtils;

public class MirrorMediaSessionManager extends MediaController.Callback implements MediaSessionObserver.TopSessionListener {
    private static final String TAG = "MirrorMediaSessionManager";

    /**
     * Volatile so the double-checked lock in getInstance publishes a fully built instance to other
     * threads.
     */
    private static volatile MirrorMediaSessionManager instance;

    /**
     * Sessions from these packages are skipped by isAllowedPackage, so findActiveSession never
     * returns them and remote commands aimed at them are ignored with a warning.
     */
    private static final List<String> excludedPackages = Arrays.asList(
            "com.qiyi.video",
            "com.youku.phone",
            "com.shuqi.controller",
            "com.duowan.kiwi",
            "com.android.server.telecom"
    );

    /**
     * Controller of the current top session, replaced in onTopSessionChanged and cleared in
     * onSessionDestroyed and stop; this object is registered as its callback while it is set.
     */
    private MediaController mediaController;

    /**
     * Keeps start and stop to one run per cycle; volatile because isCurrentPackage reads it
     * without taking the lock.
     */
    private volatile boolean hasBegan;
    /**
     * Whether the current top controller counts as playing per isPlayingController; the recheck
     * host can also set it to true through onPlay.
     */
    private boolean playing;
    /**
     * Recheck helper fed with the current controller; its host pushes rechecked messages straight
     * to AudioSyncManager and reads and sets the playing flag.
     */
    private MediaSessionRecheckManager infoSender = new MediaSessionRecheckManager(new MediaSessionRecheckManager.RecheckHost() {
        @Override
        public void pushMessage(MediaSessionMessage msg) {
            MirrorLogger.info3(TAG, "sendSessionInfo changed" + msg);
            AudioSyncManager.getInstance().handleSessionMessage(msg);
        }

        @Override
        public MediaController getActiveController() {
            return mediaController;
        }

        @Override
        public boolean hasPlayed() {
            return playing;
        }

        @Override
        public void onPlay() {
            playing = true;
        }
    });
    /**
     * Message that filterMessage compares against to drop duplicates; cleared on release and on
     * stop so the next message always passes.
     */
    private MediaSessionMessage lastMessage;
    /**
     * Set when a PLAY command is sent, so the next PLAYING message passes filterMessage even if it
     * is identical to lastMessage.
     */
    private volatile boolean pendingPlay;

    public static MirrorMediaSessionManager getInstance() {
        // Double-checked locking: the unlocked check avoids synchronizing once the instance
        // exists.
        if (instance == null) {
            synchronized (MirrorMediaSessionManager.class) {
                if (instance == null) {
                    instance = new MirrorMediaSessionManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null controller is rejected; otherwise only its package name decides.
     */
    static boolean isAllowedPackage(MediaController controller) {
        if (controller == null) {
            return false;
        }
        String packageName = controller.getPackageName();
        return !excludedPackages.contains(packageName);
    }

    @Override
    public void onTopSessionChanged(MediaController controller) {
        MirrorLogger.debug3(TAG, "onTopSessionChanged: " + (controller == null ? "null" : controller.getPackageName()));

        // With no top session and no inactive focus left, the hints are reset.
        if (controller == null) {
            if (AudioFocusHelper.getInstance().getInactiveFocuses() == null) {
                HintHelper.reset();
            }
        }

        // Computed for the new controller before the old one is handled. The old controller is
        // released only when the new top is not playing, so a playing successor takes over without
        // a destroyed message for the old one.
        playing = isPlayingController(controller);

        if (null != mediaController) {
            // Unregistered first so the old session's callbacks stop reaching this object.
            mediaController.unregisterCallback(this);

            if (!playing) {
                releaseSession(mediaController);
            }
        }
        mediaController = controller;
        if (null != controller) {
            // Callbacks for the new controller are delivered on the app's main handler.
            controller.registerCallback(MirrorMediaSessionManager.this, Mirror.getApp().getMainHandler());
            if (playing) {
                // Prompts AudioSyncManager at once for a playing top; a top that is not playing is
                // still watched below.
                AudioSyncManager.getInstance().handleSessionMessage(null);
            } else {
                MirrorLogger.info3(TAG, "onTopSessionChanged top is not really playing");
            }
            // Rechecking starts for any non-null top, playing or not.
            infoSender.startWatching(mediaController);
        }
    }

    /**
     * Adds the listener before starting the observer; a second call while started only logs a
     * warning.
     */
    public synchronized void start() {
        MirrorLogger.debug3(TAG, "begin: mHasBegan=" + hasBegan);
        if (hasBegan) {
            MirrorLogger.warn3(TAG, "has began: ");
            return;
        }
        MediaSessionObserver.getInstance().addTopSessionListener(this);
        MediaSessionObserver.getInstance().start();
        hasBegan = true;
    }

    /**
     * Returns the message to send, or null to drop it. The recheck helper sees every message
     * first. After a PLAY command, the first message in STATE_PLAYING passes and clears
     * pendingPlay. Otherwise a message matching lastMessage in both music and info is dropped.
     * Example: with pendingPlay false and an identical lastMessage the result is null, but the
     * same message right after a PLAY command passes. lastMessage is never set here, and the
     * message must not be null.
     */
    public MediaSessionMessage filterMessage(MediaSessionMessage message) {
        infoSender.recheckMessage(message);
        PlaybackState state = message.playbackState;
        if (pendingPlay && state != null && state.getState() == PlaybackState.STATE_PLAYING) {
            pendingPlay = false;
            return message;
        }
        if (lastMessage != null && lastMessage.isSameMusic(message) && lastMessage.isSameInfo(message)) {
            return null;
        }
        return message;
    }

    /**
     * Reverses start by detaching from the observer and the controller, stopping the recheck
     * helper with true and forgetting lastMessage; unlike releaseSession it sends no destroyed
     * message.
     */
    public synchronized void stop() {
        MirrorLogger.debug3(TAG, "end: mHasBegan=" + hasBegan);
        if (!hasBegan) {
            MirrorLogger.warn3(TAG, "not began");
            return;
        }

        MediaSessionObserver.getInstance().removeTopSessionListener(this);
        MediaSessionObserver.getInstance().stop();
        if (mediaController != null) {
            mediaController.unregisterCallback(this);
            mediaController = null;
        }
        infoSender.stopWatching(true);
        lastMessage = null;
        hasBegan = false;
    }

    /**
     * Searches the platform's active sessions for the package, skipping excluded ones. Returns
     * null if the service is absent or nothing matches; if a package has several sessions, the
     * first in the list wins.
     */
    private MediaController findActiveSession(String packageName) {
        MediaSessionManager manager = (MediaSessionManager)
                Mirror.getApp().getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (manager == null) {
            return null;
        }
        List<MediaController> sessions = manager.getActiveSessions(null);
        for (MediaController controller : sessions) {
            if (!isAllowedPackage(controller)) {
                continue;
            }
            if (Objects.equals(controller.getPackageName(), packageName)) {
                return controller;
            }
        }
        return null;
    }

    public MediaSessionMessage getLastMessage() {
        return lastMessage;
    }

    public MediaController getCurrentController() {
        return mediaController;
    }

    /**
     * True only while started and when the current controller belongs to the given package.
     */
    public boolean isCurrentPackage(String packageName) {
        if (hasBegan &&
                mediaController != null
                && Objects.equals(mediaController.getPackageName(), packageName)) {
            return true;
        }
        return false;
    }

    /**
     * Unlike findActiveSession this does not skip excluded packages, so it can report true for a
     * package that handleControl will not find.
     */
    public boolean hasActiveSession(String packageName) {
        MediaSessionManager manager = (MediaSessionManager)
                Mirror.getApp().getSystemService(Context.MEDIA_SESSION_SERVICE);
        if (manager == null) {
            return false;
        }
        List<MediaController> sessions = manager.getActiveSessions(null);
        for (MediaController controller : sessions) {
            if (controller != null) {
                if (Objects.equals(controller.getPackageName(), packageName)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Packages watched by MediaSessionRecheckManager are judged by their audio focus state; any
     * other non-null controller is assumed to be playing.
     */
    public boolean isPlayingController(MediaController controller) {
        if (controller == null) return false;
        String packageName = controller.getPackageName();
        if (MediaSessionRecheckManager.isWatchedPackage(packageName)) {
            return AudioFocusWatcher.getInstance().isPackagePlaying(packageName);
        }

        return true;
    }

    /**
     * Playback info and extras changes are only logged and send nothing.
     */
    @Override
    public void onAudioInfoChanged(MediaController.PlaybackInfo info) {
        MirrorLogger.debug3(TAG, "onMetadataChanged");
    }

    @Override
    public void onExtrasChanged(Bundle extras) {
        MirrorLogger.debug3(TAG, "onMetadataChanged");
    }

    /**
     * No message is built here; passing null hands the metadata change to AudioSyncManager.
     */
    @Override
    public void onMetadataChanged(MediaMetadata metadata) {
        MirrorLogger.debug3(TAG, "onMetadataChanged");
        AudioSyncManager.getInstance().handleSessionMessage(null);
    }

    /**
     * Each playback-state change is handed on the same way as metadata, with a null message.
     */
    @Override
    public void onPlaybackStateChanged(PlaybackState state) {
        MirrorLogger.debug3(TAG, "onPlaybackStateChanged");
        AudioSyncManager.getInstance().handleSessionMessage(null);
    }

    @Override
    public void onQueueChanged(List<MediaSession.QueueItem> queue) {
        MirrorLogger.debug3(TAG, "onQueueChanged");
    }

    @Override
    public void onQueueTitleChanged(CharSequence title) {
        MirrorLogger.debug3(TAG, "onQueueTitleChanged: " + title);
    }

    /**
     * releaseSession runs while mediaController still holds the destroyed controller, so the
     * destroyed message names it; the field is cleared only afterwards.
     */
    @Override
    public void onSessionDestroyed() {
        MirrorLogger.debug3(TAG, "onSessionDestroyed");
        releaseSession(mediaController);
        mediaController = null;
        if (AudioFocusHelper.getInstance().getInactiveFocuses() == null) {
            HintHelper.reset();
        }
    }

    @Override
    public void onSessionEvent(String event, Bundle extras) {
        MirrorLogger.debug3(TAG, "onSessionEvent: " + event);
    }

    /**
     * Pauses the top session if there is one and, while the primary channel is active, also
     * requests a transient mute of 1000L; synchronized with start and stop.
     */
    public synchronized void pauseTopSession() {
        MirrorLogger.info3(TAG, "pauseTopSession");
        if (mediaController != null) {
            mediaController.getTransportControls().pause();

            if (AudioChannelManager.getInstance().isPrimaryActive()) {
                TransientMuteHelper.getInstance().mute(1000L);
            }
        }
    }

    /**
     * Runs a remote command on the named package's session. ret tells whether the command should
     * change anything. For PLAY, PAUSE and STOP it is false when the session is already in the
     * target state, though the command is still sent; the other actions always report true.
     * Example: PAUSE on a session in STATE_PAUSED calls pause() and reports false. If the session
     * is not found, no result is sent.
     */
    public void handleControl(MediaSessionControlMessage message) {
        MediaController controller = findActiveSession(message.packageName);
        if (controller == null) {
            MirrorLogger.warn3(TAG, "MediaController not found for " + message);
            return;
        }

        boolean ret = false;
        PlaybackState playbackState = controller.getPlaybackState();
        // A session without a playback state counts as STATE_NONE, so PLAY, PAUSE and STOP all
        // report true for it.
        int state = playbackState == null ? PlaybackState.STATE_NONE
                : controller.getPlaybackState().getState();
        MediaController.TransportControls controls = controller.getTransportControls();
        // Cleared before every command so that only a PLAY leaves it set.
        pendingPlay = false;
        switch (message.action) {
            case PLAY:
                ret = state != PlaybackState.STATE_PLAYING;
                controls.play();
                pendingPlay = true;
                break;
            case PAUSE:
                ret = state != PlaybackState.STATE_PAUSED;
                controls.pause();
                break;
            case STOP:
                ret = state != PlaybackState.STATE_STOPPED;
                controls.stop();
                break;
            case NEXT:
                controls.skipToNext();
                ret = true;
                break;
            case PRE:
                controls.skipToPrevious();
                ret = true;
                break;
            case SEEK:
                controls.seekTo(message.position);
                ret = true;
                break;
            case FORWARD:
                controls.fastForward();
                ret = true;
                break;
            case REWIND:
                controls.rewind();
                ret = true;
                break;
            // An unrecognized action sends no command and reports false.
            default:
                MirrorLogger.warn3(TAG, "receive unrecognized action");
                break;
        }
        sendControlResult(message, ret);
    }

    /**
     * Replies only when the request asked for a result. The reply carries the request's sessionId
     * and goes to the relay terminal; it is dropped with a warning when no terminal is found.
     */
    private void sendControlResult(MediaSessionControlMessage message, boolean ret) {
        if (!message.needResult) return;
        Terminal terminal = ConnectionManagerImpl.getInstance().findRelayTerminal();
        if (terminal == null) {
            MirrorLogger.warn3(TAG, "no car found when sendControlResult: " + message + ", result=" + ret);
            return;
        }

        MediaSessionControlMessage resultMessage =
                MediaSessionControlMessage.generateResultMsg(message.sessionId, ret);
        MessageManagerImpl.get().send(resultMessage, terminal, null);
    }

    /**
     * Drops lastMessage so the next message is not deduplicated, tells AudioSyncManager the
     * controller is gone, stops rechecking with false and reports playback stop.
     */
    private void releaseSession(MediaController controller) {
        lastMessage = null;
        AudioSyncManager.getInstance().handleControlMessage(MediaSessionControlMessage.generateDestroyedMsg(controller));
        infoSender.stopWatching(false);
        CarReportUtils.reportPlaybackStop(5);
    }

    /**
     * Sets the value that filterMessage compares against, since filterMessage never updates it
     * itself.
     */
    public void setLastMessage(MediaSessionMessage msg) {
        lastMessage = msg;
    }
}
