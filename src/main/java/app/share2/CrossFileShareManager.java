/*
 * Tracks files received through cross-device file sharing, per session id. receiveFile marks the
 * session active, starts the periodic file cleaner and converts the message's clip data into share
 * info for ShareFileReceiver. It then attaches one shared progress callback, stores the session
 * and reports state 1 to the sender. The callback's onResult marks the session inactive, which
 * lets FileCleanReceiver clear the cache once screens are off. cleanup drops the state, the
 * session entry, the session's cache folder and its progress callback; clearFile calls it for the
 * session bound to a display.
 */
package app.share2;

import app.share.SharePcController;
import app.share.ShareFileInfo;
import app.share.ShareFileReceiver;

import android.util.Log;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.message.CrossFileShareMessage;
import com.xiaomi.mirror.message.DragMessage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;


import app.common.ExecutorUtils;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.ShareUtils;

import app.lyra3.LyraManager;

public class CrossFileShareManager {

    private static class ManagerHolder {
        private static final CrossFileShareManager instance = new CrossFileShareManager();
    }

    public static CrossFileShareManager getInstance() {
        return ManagerHolder.instance;
    }

    /**
     * Filled by bindDisplaySession; clearFile's background task removes the entry for the display
     * it cleans.
     */
    public final HashMap<Integer, Long> displayToSession = new HashMap<>();
    /**
     * A concurrent map because hasActiveSession is read from FileCleanReceiver's executor task
     * while receive callbacks update the states.
     */
    public final ConcurrentHashMap<Long, FileSessionState> sessionStates = new ConcurrentHashMap<>();
    /**
     * One callback instance serves every session; it is created on the first receiveFile and
     * registered per session id.
     */
    public ShareFileReceiver.ShareCallback receiveListener;
    /**
     * Stays null until the first putSession; clearFile and removeSession treat null as no
     * sessions.
     */
    public HashMap<Long, ShareFileInfo> sessionMap;

    public CrossFileShareManager() {
    }

    /**
     * Combines both strings into one int with Objects.hash; different pairs can give the same
     * value.
     */
    public int hashKey(String deviceId, String packageName) {
        return Objects.hash(deviceId, packageName);
    }

    /**
     * Returns at once when no session is stored. Only reason 1 does any work, and the lookup and
     * cleanup run on the shared executor, not on the caller's thread.
     */
    public void clearFile(final int reason, final int displayId) {
        if(sessionMap == null || sessionMap.isEmpty()) return;

        MirrorLogger.debug3("CrossFileShareManager", "clearFile:" + Log.getStackTraceString(new Throwable("reason:" + reason)));

        if (1 == reason) {
            ExecutorUtils.getExecutor().execute(new ExecutorUtils.NamedTask("CrossFileShareManager") {
                @Override
                public void run() {
                    super.run();
                    // A display with no bound session yields -1, and that value is still passed to
                    // cleanup.
                    Long sessionId = displayToSession.containsKey(displayId) ? displayToSession.remove(displayId) : -1L;
                    MirrorLogger.debug3("CrossFileShareManager", "clearFile sessionId: " + sessionId
                            + ",displayId:" + displayId);

                    cleanup(sessionId);
                }
            });
        }
    }

    /**
     * Creates the state on first use, so a session becomes known to hasActiveSession as soon as it
     * is marked.
     */
    public final void setSessionActive(long sessionId, boolean active) {
        FileSessionState state = sessionStates.get(sessionId);
        if (state == null) {
            state = new FileSessionState();
            state.sessionId = sessionId;
            sessionStates.put(sessionId, state);
        }
        state.active = active;
    }

    public final void removeState(long sessionId) {
        sessionStates.remove(sessionId);
    }

    public void removeSession(long sessionId) {
        if (sessionMap == null) return;
        sessionMap.remove(sessionId);
    }

    public final void cleanup(Long sessionId) {
        removeState(sessionId);
        removeSession(sessionId);

        // Each session's files live in a subfolder named by its session id under cache directory
        // 3, and the whole subfolder is deleted.
        CacheDirUtils.deleteRecursive(new File(CacheDirUtils.getCacheDir(3), String.valueOf(sessionId)), true);
        if (receiveListener != null) {
            ShareFileReceiver.getInstance().removeProgressCallback(String.valueOf(sessionId), receiveListener);
        }
    }

    /**
     * Returns null for an unknown session. Otherwise each file item maps to the absolute path of
     * its sized cache file, in the order getFiles gives.
     */
    public ArrayList<String> getFilePaths(long sessionId) {
        ShareFileInfo file = sessionMap.get(sessionId);
        if (file == null) return null;
        ArrayList<String> paths = new ArrayList<>();
        for (ShareFileInfo.FileItem fileItem : file.getFiles()) {
            paths.add(ShareUtils.getSizedCacheFile(fileItem.fileName, sessionId).getAbsolutePath());
        }
        return paths;
    }

    /**
     * True if any tracked session is still active. FileCleanReceiver skips clearing the cache
     * while this holds.
     */
    public boolean hasActiveSession() {
        for (FileSessionState state : sessionStates.values()) {
            if (state.active) return true;
        }
        return false;
    }

    public void release(long sessionId) {
        cleanup(sessionId);
    }

    public void receiveFile(CrossFileShareMessage message, String senderDeviceKey) {
        long sessionId = message.getSessionId();
        // The session is marked active before any other step, so a cleaner run during receipt sees
        // it as busy.
        setSessionActive(sessionId, true);
        FileCleanReceiver.start();
        DragMessage dragMsg = new DragMessage();
        dragMsg.clipData = message.clipData;
        ShareFileInfo fileInfo = SharePcController.getInstance().translateDragToShareInfo(String.valueOf(sessionId), dragMsg);
        fileInfo.setManualStop(true);

        ShareFileReceiver.getInstance().addFileInfo(fileInfo);

        if (receiveListener == null) {
            receiveListener = new ShareFileReceiver.ShareCallback() {
                @Override
                public void onResult(boolean success, long sessionId) {
                    MirrorLogger.debug3("CrossFileShareManager", "onFileReceiveCompleted:" + success + ",sessionId:" + sessionId);
                    // Marks the session inactive whether or not the receive succeeded.
                    CrossFileShareManager.getInstance().setSessionActive(sessionId, false);
                }

                @Override
                public void onFileReady(String filePath) {
                    MirrorLogger.debug3("CrossFileShareManager", "onFileReceiveSuccess:" + filePath);
                }

                @Override
                public void onFinished(boolean success) {
                    MirrorLogger.debug3("CrossFileShareManager", "onFileReceiveSuccess:" + success);
                }
            };
        }

        // Progress callbacks are keyed by the session id as a string, matching the key cleanup
        // uses to remove them.
        ShareFileReceiver.getInstance().putProgressCallback(String.valueOf(sessionId), receiveListener);
        putSession(sessionId, fileInfo);
        sendStateMessage(sessionId, senderDeviceKey);
    }

    public void bindDisplaySession(int displayId, long sessionId) {
        displayToSession.put(displayId, sessionId);
    }

    /**
     * Sends state 1 for the session. It is skipped without error when there is no connected
     * manager.
     */
    public final void sendStateMessage(long sessionId, String remoteDeviceId) {
        LyraManager lyraManager = LyraManager.getInstance();
        if(lyraManager == null || !lyraManager.isConnected()) return;
        lyraManager.getCastServer().sendMessageInternal(CrossFileShareMessage.getStateMsg(1, sessionId),
                remoteDeviceId, true);
    }

    public final void putSession(Long sessionId, ShareFileInfo shareFileInfo) {
        if (sessionMap == null) {
            sessionMap = new HashMap<>();
        }
        sessionMap.put(sessionId, shareFileInfo);
    }

    /**
     * Two states are equal when their session ids match; the active flag is ignored by equals and
     * hashCode.
     */
    public static class FileSessionState {
        public long sessionId;
        public boolean active;

        public FileSessionState() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FileSessionState that = (FileSessionState) o;
            return sessionId == that.sessionId;
        }

        @Override
        public int hashCode() {
            return Objects.hash(sessionId);
        }
    }
}
