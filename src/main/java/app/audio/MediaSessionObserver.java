/*
 * Process-wide singleton that tracks the top media session, meaning the first allowed controller
 * in the active list whose state is PLAYING. start registers for active-session changes on the
 * main handler. Each change recomputes the top and refreshes one MediaController.Callback per
 * session token, and each of those callbacks recomputes the top again when its session enters
 * PLAYING. Listeners are told only when the top's session token actually changes.
 * updateTopSession, start, stop and the listener add and remove methods are synchronized on the
 * instance.
 */
package app.audio;

import android.content.Context;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.media.session.PlaybackState;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MediaSessionObserver implements MediaSessionManager.OnActiveSessionsChangedListener {
    /**
     * Created lazily by the synchronized getInstance.
     */
    public static MediaSessionObserver instance;

    public final List<TopSessionListener> listeners = new ArrayList<>();
    public final MediaSessionManager sessionManager;
    public final SessionCallbackRegistry callbackRegistry = new SessionCallbackRegistry();

    /**
     * The last controller reported to listeners; null when none is playing or after stop.
     */
    public MediaController topController;
    public boolean started;

    public MediaSessionObserver() {
        MirrorLogger.debug3("MediaSessionObserver", "construct MediaSessionObserver");
        sessionManager = (MediaSessionManager) Mirror.getApp()
                .getSystemService(Context.MEDIA_SESSION_SERVICE);
    }

    public static synchronized MediaSessionObserver getInstance() {
        if (instance == null) {
            instance = new MediaSessionObserver();
        }
        return instance;
    }

    /**
     * A newly found playing controller always counts. With none playing, a change counts only if
     * the old top has left the list. Example: top A is paused but still listed and nothing plays,
     * so top is null, contains is true, and A stays top. Once A leaves the list, listeners receive
     * null. A null list also yields null.
     */
    public final synchronized void updateTopSession(List<MediaController> controllers) {
        MediaController top = findPlayingController(controllers);
        boolean contains = controllers != null && containsCurrentSession(controllers);
        boolean isNew = top != null || !contains;
        MirrorLogger.info3("MediaSessionObserver", "top: " + (top == null ? null : top.getPackageName()) + ", curTopAlive: " + contains);
        // Comparison is by session token, so a new controller object for the same session does not
        // notify.
        if (isNew && !isSameController(topController, top)) {
            topController = top;
            // Listeners are called while the instance lock is held.
            for (TopSessionListener observer : listeners) {
                observer.onTopSessionChanged(top);
            }
        }
    }

    /**
     * List order decides: the first allowed controller that is PLAYING wins. A null or empty list
     * gives null.
     */
    public final MediaController findPlayingController(List<MediaController> controllerList) {
        if (controllerList == null || controllerList.isEmpty()) {
            return null;
        }

        for (MediaController info : controllerList) {

            if (!MirrorMediaSessionManager.isAllowedPackage(info)) {
                continue;
            }

            PlaybackState state = info.getPlaybackState();
            if (state != null && state.getState() == PlaybackState.STATE_PLAYING) {
                return info;
            }
        }

        return null;
    }

    public final boolean hasSameToken(MediaController controller, MediaController other) {
        return Objects.equals(controller.getSessionToken(), other.getSessionToken());
    }

    /**
     * Two nulls count as the same; exactly one null counts as different.
     */
    public final boolean isSameController(MediaController controller, MediaController other) {
        if (controller == null) {
            return other == null;
        }
        if (other == null) {
            return false;
        }
        if (!hasSameToken(controller, other)) {
            return false;
        }
        return true;
    }

    /**
     * Needs a non-null list; null entries are skipped, and it returns false when there is no
     * current top.
     */
    public final boolean containsCurrentSession(List<MediaController> controllers) {
        if (topController == null) {
            return false;
        }
        boolean contains = false;
        for (MediaController controller : controllers) {
            if (controller == null) {
                continue;
            }
            if (hasSameToken(topController, controller)) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    public synchronized void addTopSessionListener(TopSessionListener listener) {
        listeners.add(listener);
    }

    public synchronized void removeTopSessionListener(TopSessionListener listener) {
        listeners.remove(listener);
    }

    public synchronized void start() {
        MirrorLogger.debug3("MediaSessionObserver", "start: mStarted=" + started);
        if (started) {
            return;
        }

        // Sessions already active are processed before registering, so the top is known right
        // after start; an empty or null list is skipped.
        List<MediaController> list = sessionManager
                .getActiveSessions(null /* notificationListener */);
        if (list != null && !list.isEmpty()) {
            onActiveSessionsChanged(list);
        }
        sessionManager.addOnActiveSessionsChangedListener(this, null /* notificationListener */,
                Mirror.getApp().getMainHandler());
        started = true;
    }

    public synchronized void stop() {
        MirrorLogger.debug3("MediaSessionObserver", "stop");
        if (!started) {
            return;
        }

        sessionManager.removeOnActiveSessionsChangedListener(this);
        // Every per-session callback is unregistered and the top is cleared without notifying
        // listeners.
        callbackRegistry.clearCallbacks();
        topController = null;
        started = false;
    }

    @Override
    public void onActiveSessionsChanged(List<MediaController> controllers) {
        MirrorLogger.debug3("MediaSessionObserver", "onActiveSessionsChanged");
        updateTopSession(controllers);
        callbackRegistry.updateCallbacks(controllers);
    }

    public class SessionCallbackRegistry {
        /**
         * Maps session token to callback; it is replaced wholesale on each update.
         */
        public Map<MediaSession.Token, PlaybackStateCallback> callbacks = new HashMap<>();

        // Keeps one playback callback per active session token.
        public final void updateCallbacks(List<MediaController> controllers) {
            // Callbacks are reused for tokens still present, and new ones are registered for new
            // tokens; callbacks for vanished tokens are unregistered. Example: old {A, B} and new
            // list [B, C] keeps B, registers C and unregisters A.
            Map<MediaSession.Token, PlaybackStateCallback> callbacksMap = new HashMap<>();
            if (controllers != null) {
                for (MediaController controller : controllers) {
                    MediaSession.Token token = controller.getSessionToken();
                    PlaybackStateCallback cb = callbacks.get(token);
                    if (cb == null) {
                        cb = new PlaybackStateCallback(controller);
                        cb.registerController();
                    }
                    callbacksMap.put(token, cb);
                }
            }
            for (MediaSession.Token token : callbacks.keySet()) {
                if (!callbacksMap.containsKey(token)) {
                    PlaybackStateCallback cb = callbacks.get(token);
                    if (cb == null) {
                        continue;
                    }
                    cb.unregisterController();
                }
            }
            callbacks = callbacksMap;
        }

        public final void clearCallbacks() {
            for (Map.Entry<MediaSession.Token, PlaybackStateCallback> entry : callbacks
                    .entrySet()) {
                entry.getValue().unregisterController();
            }
            callbacks.clear();
        }
    }

    public interface TopSessionListener {
        void onTopSessionChanged(MediaController controller);
    }

    public class PlaybackStateCallback extends MediaController.Callback {
        public final MediaController controller;
        /**
         * Starts at STATE_NONE so the first PLAYING report triggers a recompute.
         */
        public int lastState;

        public PlaybackStateCallback(MediaController controller) {
            this.controller = controller;
            lastState = PlaybackState.STATE_NONE;
        }

        public final void registerController() {
            controller.registerCallback(this, Mirror.getApp().getMainHandler());
            // Posts a check of the current state, so a session already playing when registered
            // still updates the top.
            Mirror.getApp().getMainHandler().post(() -> {
                onPlaybackStateChanged(controller.getPlaybackState());
            });
        }

        public final void unregisterController() {
            controller.unregisterCallback(this);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackState state) {
            if (state == null) {
                MirrorLogger.error3("MediaSessionObserver", "receive null state on " + controller);
                return;
            }
            // Only a transition into PLAYING triggers a recompute; repeated PLAYING reports do
            // not.
            if (state.getState() == PlaybackState.STATE_PLAYING
                    && state.getState() != lastState) {
                // Re-queries every active session instead of promoting this controller directly,
                // so list order still decides the top.
                updateTopSession(sessionManager.getActiveSessions(null));
            }
            lastState = state.getState();
        }
    }
}
