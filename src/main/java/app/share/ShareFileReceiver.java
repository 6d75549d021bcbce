/*
 * Receives files pushed over a channel as packets and tracks each share session's progress, keyed
 * by the session id parsed from each packet's JSON tag. A lazily created singleton holds the
 * ShareFileInfo for each session, futures waiting on single files, and per-session ShareCallback
 * listeners. onChannelReceive points an incoming packet at a cache file and opens the progress
 * dialog. onTransferProgress then records each file's outcome, may move the file into the download
 * directory, and passes size totals to updateShareProgress, which drives the dialog, completes
 * futures and reports whether the session is over. addFileInfo has to register a session before
 * its progress arrives, or the updates are dropped.
 */
package app.share;

import app.remote.ResultFuture;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.text.TextUtils;

import app.context.PageCache;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.ShareUtils;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.continuity.channel.ChannelManagerProxy;
import com.xiaomi.continuity.channel.Packet;
import com.xiaomi.continuity.channel.PacketTransferProgress;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import mirror.relay.AppleCastHelper;
import mirror.relay.MacDragHelper;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareFileReceiver {
    private static final String TAG = "ShareFileReceiver";
    /**
     * Volatile so the double-checked lazy initialisation in getInstance publishes a fully built
     * object.
     */
    public static volatile ShareFileReceiver instance;
    /**
     * Last channel a packet arrived on; set to null after a finished session destroys it, and read
     * by setDownloadFileCallback and isChannelActive.
     */
    public Channel channel;
    public ChannelManagerProxy deviceChannelManager;
    /**
     * Dialog id from the latest prepareDialog call, reused by every later progress update.
     */
    public int notificationId;
    /**
     * Created on the first partial update and set to null when a session fails or completes; each
     * partial update hands it the latest packet.
     */
    public PacketDiscardTask progressTracker;
    public Runnable completionAction;
    /**
     * When true the dialog is prepared with an empty title.
     */
    public boolean silentMode = true;
    /**
     * Keyed by the string form of the session id.
     */
    public HashMap<String, ShareFileInfo> fileInfos = new HashMap<>();
    /**
     * Receiver-wide flag, separate from each ShareFileInfo's own manualStop; updateShareProgress
     * sets it back to false when a session fails.
     */
    public boolean manualStop;
    public Runnable timeoutTask;
    /**
     * Futures waiting for one file, keyed by a download id from which ShareUtils.extractId
     * recovers the session id.
     */
    public ConcurrentHashMap<String, ResultFuture> downloadCallbacks = new ConcurrentHashMap<>();
    /**
     * Files that completed in the current session, kept for onShareFinished; cleared by
     * addFileInfo and onShareFinished.
     */
    public final List<File> finishedFiles = Collections.synchronizedList(new ArrayList<>());
    /**
     * Session id recorded when a session without folders completes; 0 means none.
     */
    public long lastFinishedSession = 0;
    public ConcurrentHashMap<String, ShareCallback> progressCallbacks = new ConcurrentHashMap<>();

    public interface ShareCallback {
        void onFileReady(String fileName);

        void onFinished(boolean success);

        /**
         * Forwards to onFinished without the session id; an implementation that needs the id has
         * to override this method.
         */
        default void onResult(boolean success, long sessionId) {
            onFinished(success);
        }
    }

    /**
     * Double-checked locking: the unsynchronised check avoids taking the lock once the instance
     * exists, and the second check inside the lock stops two threads from each creating one.
     */
    public static ShareFileReceiver getInstance() {
        if (instance == null) {
            synchronized (ShareFileReceiver.class) {
                if (instance == null) {
                    instance = new ShareFileReceiver();
                }
            }
        }
        return instance;
    }

    public static ResultFuture getDownloadFuture(String downloadId) {
        ResultFuture future = getInstance().getDownloadFileCallback(downloadId);
        MirrorLogger.debug3(TAG, "getFileFuture downloadId:" + downloadId + ", future:" + future);
        return future;
    }

    public final ShareFileInfo getFileInfo(String tag) {
        return this.fileInfos.get(tag);
    }

    /**
     * Matches every waiting future whose key yields sessionId through ShareUtils.extractId; the
     * map is left unchanged, so the futures stay registered.
     */
    public final List<ResultFuture> getFuturesBySession(String sessionId) {
        MirrorLogger.debug3(TAG, "getFuturesBySession sessionId:" + sessionId);
        List<ResultFuture> futures = new ArrayList<>();
        for (Map.Entry<String, ResultFuture> entry : this.downloadCallbacks.entrySet()) {
            if (TextUtils.equals(ShareUtils.extractId(entry.getKey()), sessionId)) {
                MirrorLogger.debug3(TAG, "getFuturesBySession, key:" + entry.getKey());
                futures.add(entry.getValue());
            }
        }
        return futures;
    }

    public final boolean isManualStopAndSucceeded(long sessionId, boolean success) {
        return isManualStop(sessionId) && success;
    }

    /**
     * A session with no registered info counts as not manually stopped.
     */
    public boolean isManualStop(long sessionId) {
        ShareFileInfo shareFileInfo = getFileInfo(String.valueOf(sessionId));
        if (shareFileInfo == null) {
            return false;
        }
        return shareFileInfo.isManualStop();
    }

    /**
     * The channel manager is created lazily from the cached context; when no context is available
     * the channel is only logged and not destroyed.
     */
    public final void destroyDeviceChannel(Channel channel) {
        if (channel != null) {
            if (this.deviceChannelManager == null) {
                Context context = PageCache.getInstance().obtainContext(null);
                if (context == null) {
                    MirrorLogger.debug3(TAG, "destroyDeviceChannel channel but context is null" + channel.getChannelId());
                    return;
                }
                this.deviceChannelManager = ChannelManagerProxy.getInstance(context);
            }
            MirrorLogger.debug3(TAG, "destroyDeviceChannel channel: \uff0cdestroyChannel" + channel.getChannelId());
            this.deviceChannelManager.destroyChannel(channel.getChannelId());
        }
    }

    /**
     * Manually stopped sessions save to a cache file chosen by both name and session id; other
     * sessions use the cache file for the name alone.
     */
    public final File getSaveFile(long sessionId, String fileName) {
        if (isManualStop(sessionId)) {
            return ShareUtils.getSizedCacheFile(fileName, sessionId);
        }
        return ShareUtils.getCacheFile(fileName);
    }

    /**
     * Creates the download directory if needed, then renames the file into it unless the resolved
     * target lies outside that directory. The rename result is only logged, so a failed rename
     * leaves the file where it was.
     */
    public static void moveToDownloadDir(File file, String saveName) {
        if (!CacheDirUtils.createMiShareDir().exists()) {
            CacheDirUtils.createMiShareDir().mkdirs();
        }
        File baseDir = CacheDirUtils.createMiShareDir().getAbsoluteFile();
        File destFile = new File(baseDir, saveName);
        try {
            String basePath = baseDir.getCanonicalPath();
            String destPath = destFile.getCanonicalPath();
            // The trailing separator stops a sibling such as "/dl2/x" from passing a prefix test
            // against "/dl"; a saveName of "../x" resolves outside the base, so the move is
            // skipped.
            if (!destPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                MirrorLogger.warn3(TAG, "rename file skipped, destfile outside download dir:" + saveName);
                return;
            }
        } catch (IOException e) {
            MirrorLogger.warn3(TAG, "rename file skipped, resolve path failed:" + e);
            return;
        }
        MirrorLogger.debug3(TAG, "rename file:" + file.getAbsoluteFile() + " to destfile:" + destFile.getAbsoluteFile() + ", result:" + file.renameTo(destFile));
    }

    /**
     * Splits on both '/' and '\\' and returns true only when some segment is exactly "..", so a
     * name such as "a..b" is accepted; null is treated as having no parent reference.
     */
    private static boolean hasParentReference(String fileName) {
        if (fileName == null) {
            return false;
        }
        for (String part : fileName.split("[/\\\\]")) {
            if ("..".equals(part)) {
                return true;
            }
        }
        return false;
    }

    public void onChannelReceive(Channel channel, Packet packet) {
        if (AppleCastHelper.isMacChannelActive()) {
            MacDragHelper.getInstance().cancelReceiveTimeout();
        }
        // A packet arriving means the connection is up, so the pending timeout must not fail the
        // waiting futures.
        removeTimeoutTask();
        this.channel = channel;
        ShareFileReceiver receiver = getInstance();
        // The session id falls back to 0 when the tag cannot be parsed.
        long sessionId = receiver.parseSessionId(packet);
        // Checked before any target file is chosen, so a name with a ".." segment never reaches
        // getSaveFile or asFile.
        if (hasParentReference(packet.getFilename())) {
            MirrorLogger.warn3(TAG, "onChannelReceive invalid file name:" + packet.getFilename());
            packet.discard();
            return;
        }
        File saveFile = getSaveFile(sessionId, packet.getFilename());
        MirrorLogger.debug3(TAG, "onChannelReceive get file tag:" + packet.getTag() + ",saveFile:" + saveFile.getAbsoluteFile());
        packet.asFile(saveFile);
        // Sum of the declared file sizes, or 0 when the session is not registered.
        long totalSize = receiver.getTotalSize(sessionId);
        // Manually stopped sessions receive without opening a dialog.
        if (isManualStop(sessionId)) {
            return;
        }
        int screenId = AppleCastHelper.isMacChannelActive() ? MacDragHelper.getInstance().getScreenId() : 0;
        // The session id, truncated to int and passed through Math.abs, is handed to prepareDialog
        // together with the session's total size.
        this.notificationId = Mirror.getApp().getDownloadingUiHelper().prepareDialog(this.silentMode ? "" : Mirror.getApp().getString(R.string.share_file_receiver_text_12), totalSize, screenId, true, Math.abs((int) sessionId), this.silentMode, this.completionAction);
    }

    public void onTransferProgress(Channel channel, Packet packet, PacketTransferProgress progress) {
        boolean isMacCanceled = false;
        // Progress for packets this side is sending is ignored.
        if (!packet.isReceived()) {
            MirrorLogger.warn3(TAG, "this is send file, discard the package!");
            return;
        }
        ShareFileReceiver receiver = getInstance();
        long sessionId = receiver.parseSessionId(packet);
        // Same key format used for waiting futures: session 42 and "a.jpg" give "42_a.jpg".
        String downloadId = sessionId + "_" + packet.getFilename();
        ShareFileInfo shareFileInfo = receiver.getFileInfo(String.valueOf(sessionId));
        if (shareFileInfo == null) {
            MirrorLogger.warn3(TAG, "not found fileInfo!");
            ShareStatistics.reportDragResult(channel, 3, "not found fileInfo!");
            return;
        }
        // After the session has failed, the packet is discarded, but processing still continues
        // below.
        if (shareFileInfo.getAllFinish() != null && !shareFileInfo.getAllFinish().booleanValue()) {
            MirrorLogger.debug3(TAG, "discard package tag:" + packet.getTag());
            packet.discard();
        }
        String filename = packet.getFilename();
        ShareFileInfo.FileItem fileItem = shareFileInfo.findFile(filename);
        if (fileItem == null) {
            ShareStatistics.reportDragResult(channel, 3, "not found fileItem!");
            MirrorLogger.warn3(TAG, "not found fileItem! fileName:" + filename);
            return;
        }
        if (hasParentReference(filename)) {
            ShareStatistics.reportDragResult(channel, 3, "invalid file name!");
            MirrorLogger.warn3(TAG, "invalid file name! fileName:" + filename);
            return;
        }
        // The file is moved into the download directory only when no future waits for it and none
        // waits for any other file of the session.
        boolean needMoveFile = getDownloadFuture(downloadId) == null && !getInstance().hasOtherCallbackForSession(String.valueOf(sessionId));
        if (AppleCastHelper.isMacChannelActive() || isManualStop(sessionId)) {
            needMoveFile = false;
        }
        if (!fileItem.finished) {
            File tmpFile = getSaveFile(sessionId, filename);
            // Transfer states 2 and 3 are failures, 0 is a completed file
            if (progress.getTransferState() == 3 || progress.getTransferState() == 2) {
                // The partial file is deleted and the item marked failed, so the refresh below
                // sets allFinish to false.
                tmpFile.delete();
                fileItem.downloadSuccess = false;
                ShareStatistics.reportDragResult(channel, progress.getTransferState(), "download file error!");
                MirrorLogger.warn3(TAG, "download file error! delete file:" + tmpFile.getAbsoluteFile());
            } else if (progress.getTransferState() == 0) {
                if (needMoveFile) {
                    moveToDownloadDir(tmpFile, filename);
                }
                // Recorded so onShareFinished can move it later when the session ends with result
                // false.
                this.finishedFiles.add(tmpFile);
                fileItem.downloadSuccess = true;
                if (!AppleCastHelper.isMacChannelActive()) {
                    ShareStatistics.reportDragResult(channel, 0, "success");
                }
            }
        } else if (progress.getTransferState() == 1) {
            return;
        }
        shareFileInfo.refreshAllFinished();
        // Only state 1 passes the bytes received so far; completed files are counted through their
        // declared size inside updateShareProgress, so every other state passes 0.
        if (receiver.updateShareProgress(String.valueOf(sessionId), packet.getFilename(), progress.getTransferState() == 1 ? progress.getTransferredLength() : 0, this.notificationId, getDownloadFuture(downloadId), progress.getTransferState(), packet, needMoveFile)) {
            ShareCallback shareCallback = this.progressCallbacks.get(String.valueOf(sessionId));
            if (shareCallback != null) {
                // isMacCanceled ends up true only when allFinish is true; a null or false
                // allFinish reports false.
                if (shareFileInfo.getAllFinish() != null) {
                    isMacCanceled = shareFileInfo.getAllFinish().booleanValue();
                }
                shareCallback.onResult(isMacCanceled, sessionId);
            }
            // Once updateShareProgress reports the session over, the channel is destroyed, unless
            // the session was manually stopped and succeeded.
            if (!isManualStopAndSucceeded(sessionId, isMacCanceled)) {
                destroyDeviceChannel(channel);
                this.channel = null;
            }
        }
    }

    /**
     * Returns true only when the file has already arrived; the future then gets the cache path, or
     * the download-directory path if the cache copy is gone. A failed session or an inactive
     * channel fails the future at once with FileNotFoundException. In every other case, including
     * an unknown session, the future is stored for onTransferProgress or the timeout to complete.
     */
    public boolean setDownloadFileCallback(String downloadId, ResultFuture callBack, String fileName, long fileSize) {
        MirrorLogger.debug3(TAG, "setDownloadFileCallback key:" + downloadId + ", name:" + fileName + ", size:" + fileSize);
        ShareFileInfo shareFileInfo = getInstance().getFileInfo(ShareUtils.extractId(downloadId));
        if (shareFileInfo != null) {
            ShareFileInfo.FileItem fileItem = shareFileInfo.findFile(fileName);
            if (fileItem != null && fileItem.downloadSuccess != null && fileItem.downloadSuccess.booleanValue()) {
                File localFile = shareFileInfo.isManualStop() ? ShareUtils.getSizedCacheFile(fileName, Long.parseLong(shareFileInfo.getSessionId())) : ShareUtils.getCacheFile(fileName);
                if (!localFile.exists()) {
                    // The file may already have been moved into the download directory by
                    // onTransferProgress.
                    localFile = new File(CacheDirUtils.createMiShareDir().getAbsoluteFile(), fileName);
                }
                callBack.setResult(localFile.getAbsolutePath());
                MirrorLogger.debug3(TAG, "setDownloadFileCallback, file has downloaded, return path:" + localFile.getAbsolutePath());
                return true;
            } else if (shareFileInfo.getAllFinish() != null && !shareFileInfo.getAllFinish().booleanValue()) {
                callBack.setException(new FileNotFoundException());
                MirrorLogger.debug3(TAG, "setDownloadFileCallback FileNotFoundException, fileInfo.isAllFinish():" + shareFileInfo.getAllFinish());
                return false;
            } else if (this.channel != null && !this.channel.isActive()) {
                callBack.setException(new FileNotFoundException());
                MirrorLogger.debug3(TAG, "setDownloadFileCallback FileNotFoundException when channel disconnect!");
                return false;
            }
        }
        this.downloadCallbacks.put(downloadId, callBack);
        return false;
    }

    public void addFileInfo(ShareFileInfo fileInfo) {
        // An existing entry with the same session id is replaced; the finished-file list and
        // marker are reset, so finished files are tracked for one session at a time.
        this.fileInfos.put(fileInfo.getSessionId(), fileInfo);
        this.lastFinishedSession = 0;
        this.finishedFiles.clear();
    }

    public void onShareFinished(long sessionId, boolean result) {
        MirrorLogger.debug3(TAG, "onShareFinished: " + sessionId + ", result:" + result);
        MirrorLogger.debug3(TAG, "onShareFinished: lastFinishedSession:" + this.lastFinishedSession + ", finishedFileList:" + this.finishedFiles);
        // Moves the finished files and shows a finish dialog only when the session ended with
        // result false, is the one last recorded as completed, and isMacChannelActive() is true;
        // the list and marker are reset in every case.
        if (!result && sessionId == this.lastFinishedSession && AppleCastHelper.isMacChannelActive()) {
            this.finishedFiles.forEach(file -> {
                moveToDownloadDir(file, file.getName());
            });
            Mirror.getApp().getDownloadingUiHelper().finishDialog(-1, Mirror.getApp().getString(R.string.share_file_receiver_text_4), Mirror.getApp().getString(R.string.share_file_receiver_text_2), Mirror.getApp().getString(R.string.share_file_receiver_text_3), Mirror.getApp().getString(R.string.share_file_receiver_text), true, false);
        }
        this.finishedFiles.clear();
        this.lastFinishedSession = 0;
    }

    public boolean hasOtherCallbackForSession(String sessionId) {
        MirrorLogger.debug3(TAG, "hasOtherDownloadFileCallbackBySession sessionId:" + sessionId);
        // Returns true if any key's extracted id equals sessionId, including a key for the very
        // file being asked about.
        for (Map.Entry<String, ResultFuture> entry : this.downloadCallbacks.entrySet()) {
            if (TextUtils.equals(ShareUtils.extractId(entry.getKey()), sessionId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The runnable is built once and reused; each call removes the pending post and posts it
     * again, so the delay restarts from the latest call. When it fires, every waiting future of
     * every session fails with FileNotFoundException and the map is emptied.
     */
    public void scheduleTimeout(long delayMillis) {
        if (this.timeoutTask == null) {
            this.timeoutTask = () -> {
                MirrorLogger.error3(TAG, "future return FileNotFoundException when p2p create failed or p2p released!");
                for (Map.Entry<String, ResultFuture> entry : this.downloadCallbacks.entrySet()) {
                    ResultFuture future = entry.getValue();
                    if (future != null) {
                        future.setException(new FileNotFoundException());
                    }
                }
                this.downloadCallbacks.clear();
            };
        }
        Mirror.getApp().getMainHandler().removeCallbacks(this.timeoutTask);
        Mirror.getApp().getMainHandler().postDelayed(this.timeoutTask, delayMillis);
    }

    public final void removeTimeoutTask() {
        MirrorLogger.debug3(TAG, "remove timeout runnable when p2p connected! runnable:" + this.timeoutTask);
        // Only the pending post is removed; the runnable is kept for the next scheduleTimeout.
        if (this.timeoutTask != null) {
            Mirror.getApp().getMainHandler().removeCallbacks(this.timeoutTask);
        }
    }

    /**
     * Returns true when the session is over (info missing, session failed, or all files received)
     * and false while it still runs. Example: a (100 bytes, succeeded) plus b (200 bytes, current
     * file, 50 received) give totalSize 300 and downloadSize 150, so the progress branch runs.
     */
    public final boolean updateShareProgress(String sessionId, String fileName, long fileProgressSize, int notificationId, ResultFuture callBack, int state, Packet packet, boolean macMoveFileSuccess) {
        ShareFileInfo shareFileInfo = this.fileInfos.get(sessionId);
        if (shareFileInfo == null) {
            MirrorLogger.error3(TAG, "file info not found by sessionId:" + sessionId);
            return true;
        }
        long totalSize = 0;
        List<ShareFileInfo.FileItem> files = shareFileInfo.getFiles();
        long downloadSize = 0;
        for (ShareFileInfo.FileItem item : files) {
            totalSize += item.size;
            if (item.downloadSuccess != null && item.downloadSuccess.booleanValue()) {
                downloadSize += item.size;
            }
            // The current file adds fileProgressSize; callers pass 0 unless the state is 1, so a
            // completed file is counted once through its size.
            if (TextUtils.equals(item.fileName, fileName)) {
                downloadSize += fileProgressSize;
            }
        }
        // Stays 0 when sessionId is not numeric.
        long sessionval = 0;
        try {
            sessionval = Long.parseLong(sessionId);
        } catch (NumberFormatException e) {
            MirrorLogger.warn3(TAG, "sessionId parse error");
        }
        MirrorLogger.debug3(TAG, "setSuccess fileName:" + fileName + ", transferState:" + state);
        // State 0 completes one file: its waiting future gets the path from getSaveFile and the
        // session's listener is told that the file is ready.
        if (state == 0) {
            if (callBack != null) {
                callBack.setResult(getSaveFile(sessionval, fileName).getAbsolutePath());
            }
            ShareCallback shareCallback = this.progressCallbacks.get(sessionId);
            if (shareCallback != null) {
                shareCallback.onFileReady(fileName);
            }
        }
        MirrorLogger.debug3(TAG, "downloadSize:" + downloadSize + ", totalSize:" + totalSize + ", manualStop:" + this.manualStop + ", isAllFinish:" + shareFileInfo.getAllFinish() + ", hasFolder:" + shareFileInfo.getHasFolder());
        // Failed session: unless stopped, shows a failure dialog and has the media scanner index
        // the download directory; then resets manualStop and the tracker and fails every future of
        // the session.
        if (shareFileInfo.getAllFinish() != null && !shareFileInfo.getAllFinish().booleanValue()) {
            if (!this.manualStop) {
                if (!isManualStop(sessionval)) {
                    // Singular texts for zero or one file, plural otherwise.
                    String title = files.size() <= 1 ? Mirror.getApp().getString(R.string.share_file_receiver_text_8) : Mirror.getApp().getString(R.string.share_file_receiver_text_11);
                    String text = files.size() <= 1 ? Mirror.getApp().getString(R.string.share_file_receiver_text_7) : Mirror.getApp().getString(R.string.share_file_receiver_text_6);
                    String action = Mirror.getApp().getString(R.string.share_file_receiver_text_10);
                    Mirror.getApp().getDownloadingUiHelper().finishDialog(notificationId, title, text, "", action, true, false);
                }
                MediaScannerConnection.scanFile(Mirror.getApp(), new String[]{CacheDirUtils.createMiShareDir().getAbsolutePath()}, null, null);
            }
            this.manualStop = false;
            this.progressTracker = null;
            for (ResultFuture callback : getInstance().getFuturesBySession(sessionId)) {
                if (callback != null) {
                    callback.setException(new FileNotFoundException());
                }
            }
            return true;
        } else if (downloadSize < totalSize) {
            // Still running: the tracker gets the latest packet and the dialog shows downloadSize.
            if (this.progressTracker == null) {
                this.progressTracker = new PacketDiscardTask(this.manualStop);
            }
            this.progressTracker.setPacket(packet);
            if (!isManualStop(sessionval)) {
                Mirror.getApp().getDownloadingUiHelper().updateDialog(notificationId, downloadSize, null, this.progressTracker);
            }
            return false;
        } else if (downloadSize != totalSize || shareFileInfo.getAllFinish() == null || !shareFileInfo.getAllFinish().booleanValue() || state == 1) {
            return false;
        } else {
            // Without folders, lastFinishedSession is set for onShareFinished; the dialog shows a
            // message when the caller moved files and is dismissed otherwise.
            if (shareFileInfo.getHasFolder() == null || !shareFileInfo.getHasFolder().booleanValue()) {
                this.lastFinishedSession = sessionval;
                if (!isManualStop(sessionval)) {
                    if (macMoveFileSuccess) {
                        Mirror.getApp().getDownloadingUiHelper().finishWithMessage(notificationId, Mirror.getApp().getString(R.string.share_file_receiver_text_5), true, false);
                    } else {
                        Mirror.getApp().getDownloadingUiHelper().dismissDialog(notificationId, true, false);
                    }
                }
            } else if (!isManualStop(sessionval)) {
                String title2 = Mirror.getApp().getString(R.string.share_file_receiver_text_11);
                String text2 = Mirror.getApp().getString(R.string.share_file_receiver_text_9);
                String action2 = Mirror.getApp().getString(R.string.share_file_receiver_text_10);
                Mirror.getApp().getDownloadingUiHelper().finishDialog(notificationId, title2, text2, "", action2, true, false);
            }
            // Runs on every completed session, even manually stopped ones.
            MediaScannerConnection.scanFile(Mirror.getApp(), new String[]{CacheDirUtils.createMiShareDir().getAbsolutePath()}, null, null);
            this.progressTracker = null;
            return true;
        }
    }

    public void putProgressCallback(String sessionId, ShareCallback callback) {
        this.progressCallbacks.put(sessionId, callback);
    }

    public void removeProgressCallback(String sessionId, ShareCallback callback) {
        this.progressCallbacks.remove(sessionId);
    }

    /**
     * The key is a full download id such as "42_a.jpg".
     */
    public ResultFuture getDownloadFileCallback(String fileName) {
        MirrorLogger.debug3(TAG, "getDownloadFileCallback key:" + fileName);
        return this.downloadCallbacks.get(fileName);
    }

    public boolean isChannelActive() {
        return this.channel != null && this.channel.isActive();
    }

    public void setSilentModeAndAction(boolean silentMode, Runnable action) {
        this.silentMode = silentMode;
        this.completionAction = action;
    }

    /**
     * Reads the sessionId field of the packet's JSON tag; a tag that is not JSON, or lacks a
     * numeric sessionId, gives 0, which then looks up a session registered as "0".
     */
    public final long parseSessionId(Packet packet) {
        try {
            return new JSONObject(packet.getTag()).getLong("sessionId");
        } catch (JSONException e) {
            MirrorLogger.error3(TAG, "onChannelTransferProgressUpdate, tag:" + packet.getTag() + ", JSONException:" + e);
            return 0;
        }
    }

    /**
     * Sum of the declared sizes of all items; 0 for an unknown session.
     */
    public final long getTotalSize(long sessionId) {
        ShareFileInfo shareFileInfo = getInstance().getFileInfo(String.valueOf(sessionId));
        long size = 0;
        if (shareFileInfo == null) {
            MirrorLogger.debug3(TAG, "getTotalSize, fileInfo is null, sessionId:" + sessionId);
            return 0;
        }
        Iterator<ShareFileInfo.FileItem> it = shareFileInfo.getFiles().iterator();
        while (it.hasNext()) {
            size += it.next().size;
        }
        return size;
    }
}
