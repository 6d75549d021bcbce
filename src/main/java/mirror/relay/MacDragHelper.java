/*
 * Handles drag and drop between a linked Mac and this device in both directions. For a drop from
 * the Mac, onDragMessageReceived records the session and registers a transfer callback. A
 * content-provider query or open of a drop URI then calls startReceiveFromMac, which sends the
 * finish message once per session and arms a 30 second timeout. resolveFileForUri then blocks on a
 * ResultFuture until a file name is reported, binds that name to the URI path and returns the
 * cached file. For a drag toward the Mac, onDragStart builds a share message and sendFileOnFinish
 * sends it over a new channel when none is active.
 */
package mirror.relay;

import app.mirror.util.FusionUtils;
import app.mirror.util.MimeTypeUtil;
import app.mirror.util.ShareUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import app.lyra2.ChannelBinding;
import app.remote.QueryResult;
import app.remote.ResourceManagerImpl;
import app.remote.ResultFuture;
import app.share.FileSender;
import app.share.ShareFileInfo;
import app.share.ShareFileReceiver;
import app.share.SharePcController;
import app.share2.CrossFileShareManager;
import business.BaseBusiness;
import mirror.display.DisplayManagerImpl;

import com.google.gson.JsonObject;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.xiaomi.continuity.channel.Channel;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.MessageFactory;
import com.xiaomi.mirror.message.ShareFileMessage;
import com.xiaomi.mirror.provider.RemoteProvider;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

public class MacDragHelper {

    /**
     * Default columns used by queryFileCursor when the caller passes no projection.
     */
    public static final String[] QUERY_PROJECTION = {"_display_name", "_size", "mime_type", "_data"};
    /**
     * The future that resolveFileForUri waits on. It is replaced per session and after each file
     * name is taken, and is completed by a file name, the timeout or an interruption.
     */
    public ResultFuture fileReceiver = null;
    /**
     * Set once the finish message has gone to the Mac for the current session, so it is sent only
     * once; onDragMessageReceived resets it.
     */
    public final AtomicBoolean hasSentFinishToMac = new AtomicBoolean();
    /**
     * On from startReceiveFromMac until a file is ready, the transfer ends, the timeout fires or
     * the channel is released.
     */
    public final AtomicBoolean isInDropState = new AtomicBoolean();
    /**
     * Set when sendFileOnFinish starts a send and cleared by the sender callbacks;
     * onMacChannelReleased checks it.
     */
    public final AtomicBoolean sendingFile = new AtomicBoolean();
    /**
     * Received file names not yet bound to a URI, taken in arrival order.
     */
    public final CopyOnWriteArrayList pendingFileNames = new CopyOnWriteArrayList();
    /**
     * Per-URI query results read by getMimeType; cleared on every new drag message.
     */
    public final ConcurrentHashMap<Uri, QueryResult> uriDataSources = new ConcurrentHashMap();
    public long dragSessionId;
    public int screenId;
    /**
     * Maps a URI path to the file name it was given, so repeat queries or opens of that URI reuse
     * the file instead of taking another name.
     */
    public final ConcurrentHashMap<String, String> uriToFileName = new ConcurrentHashMap<>();

    /**
     * Posted by startReceiveFromMac. Failing the future wakes any thread blocked in
     * resolveFileForUri with an exception.
     */
    public final Runnable receiveTimeoutTask = () -> {
        MirrorLogger.warn3("MacDragHelper", "Wait receive timeout!");
        isInDropState.set(false);
        fileReceiver.setException(new Throwable("Wait receive timeout"));
    };
    public String sourceDeviceId;

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public int targetUserId;
    /**
     * A ready file name is queued and completes the future. A failed finish also interrupts the
     * drop. Both callbacks end the drop state.
     */
    public ShareFileReceiver.ShareCallback transferCallback = new ShareFileReceiver.ShareCallback() {
        @Override
        public void onFileReady(String fileName) {
            addPendingFileName(fileName);
            onDropEnd();
        }

        @Override
        public void onFinished(boolean success) {
            if (!success) {
                notifyTransferInterrupted("file receive failed");
            }
            onDropEnd();
        }
    };

    public MacDragHelper() {
    }

    public static MacDragHelper getInstance() {
        return SingletonHolder.getInstance();
    }

    /**
     * Wraps the opened descriptor through SystemUtils.fromFd, with a close listener on the main
     * handler that logs any error. An IOException yields null instead of throwing. Opening can
     * block while resolveFileForUri waits for the file.
     */
    public ParcelFileDescriptor openParcelFile(Uri uri, String modeThis, CancellationSignal cancellationSignal) throws FileNotFoundException {
        MirrorLogger.debug3("MacDragHelper", "openParcelFileDescriptor uri=" + uri + " mode=" + modeThis);
        Pair<File, FileDescriptor> filePair = openFileForUri(uri, modeThis, cancellationSignal);
        File file = filePair.first;
        FileDescriptor fileDescriptor = filePair.second;
        ParcelFileDescriptor parcelFileDescriptor;
        try {
            parcelFileDescriptor = SystemUtils.fromFd(fileDescriptor, mainHandler, e -> {
                MirrorLogger.debug3("MacDragHelper", "fd has been closed =" + fileDescriptor);
                if (null != e) {
                    MirrorLogger.error2("MacDragHelper", "exception on open url=" + file.getAbsolutePath(), e);
                }
            });
        } catch (IOException e) {
            MirrorLogger.error3("MacDragHelper", e.getMessage());
            parcelFileDescriptor = null;
        }
        MirrorLogger.debug3("MacDragHelper", "parcelFileDescriptor:" + parcelFileDescriptor);
        return parcelFileDescriptor;
    }

    public Cursor queryFileCursor(Uri uri, String[] projection, CancellationSignal cancellationSignal) {
        MirrorLogger.debug3("MacDragHelper", "query() called with: uri = [" + uri + "], projection = ["
                + projection + "], cancellationSignal = [" + cancellationSignal + "]");

        // 有可能直接走查找当前url的文件流，查询时没进入receive逻辑，需要手动进入避免死锁
        startReceiveFromMac();
        // The caller's package is found from the binder caller's pid and used for the media scan
        // in the _data column.
        int pid = Binder.getCallingPid();
        String packageName = SystemUtils.getProcessPackageName(Mirror.getApp(), pid);

        if (projection == null) {
            projection = QUERY_PROJECTION;
        }

        // 通过uri获得文件路径
        File file = resolveFileForUri(uri, cancellationSignal);
        if (file == null) {
            return null;
        }

        String name = file.getAbsolutePath();

        // The display name is the last path segment. Example: /cache/x/photo.jpg gives photo.jpg
        // and extension jpg. A name with no dot uses the whole name as the extension, since
        // lastIndexOf gives -1 and substring starts at 0.
        String[] split = name.split("/");
        name = split[split.length - 1];

        String mimeType;
        String extension = name.substring(name.lastIndexOf(".") + 1);
        mimeType = MimeTypeUtil.getMimeTypeByExtension(extension);

        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;
        // Known columns are filled in the caller's order and unknown ones are skipped. i counts
        // filled slots, and both arrays are trimmed to i afterward. Example: [_display_name, foo,
        // _size] yields two columns.
        for (String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = name;
            } else if (OpenableColumns.SIZE.equals(column)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = file.length();
            } else if ("mime_type".equals(column)) {
                cols[i] = "mime_type";
                values[i++] = mimeType;
            } else if (MediaStore.MediaColumns.DATA.equals(column)) {
                cols[i] = MediaStore.MediaColumns.DATA;
                // Filling _data triggers a media scan for the calling package. If that fails, the
                // caller's signal is cancelled and no cursor is returned.
                try {
                    String path = file.getAbsolutePath();
                    RemoteProvider.scanMediaFile(new File(path), packageName);
                    values[i++] = path;
                } catch (Exception e) {
                    if (cancellationSignal != null) {
                        cancellationSignal.cancel();
                    }
                    MirrorLogger.warn2("MacDragHelper", "query, openResource error", e);
                    return null;
                }
            } else if (MediaStore.MediaColumns.RELATIVE_PATH.equals(column)) {
                cols[i] = MediaStore.MediaColumns.RELATIVE_PATH;
                values[i++] = "";
            }
        }
        cols = truncateStrings(cols, i);
        values = truncateObjects(values, i);

        // One row, describing the single resolved file.
        MatrixCursor cursor = new MatrixCursor(cols, 1);

        cursor.addRow(values);

        for (int j = 0; j < values.length; j++) {
            Log.d("MacDragHelper", "value " + j + ":" + values[j]);
        }

        return cursor;
    }

    /**
     * Uses the session id and source device recorded by onDragMessageReceived, so it is only
     * meaningful after that call.
     */
    public final void sendDragFinishToMac() {
        DragMessage msg = MessageFactory.obtain(DragMessage.class);
        msg.action = 6;
        FusionUtils.sendSessionMessage(msg, dragSessionId, sourceDeviceId);
    }

    public static abstract class SingletonHolder {
        public static final MacDragHelper INSTANCE = new MacDragHelper();

        public static MacDragHelper getInstance() {
            return INSTANCE;
        }
    }

    /**
     * Also set from the drag message and by onDragStart; sendFileOnFinish uses it to pick the
     * target terminal.
     */
    public void setScreenId(int screenDisplayId) {
        this.screenId = screenDisplayId;
    }

    public void setTargetUserId(int targetUserId) {
        this.targetUserId = targetUserId;
    }

    /**
     * Only the first call after onDragMessageReceived does any work: it clears the previous name
     * bookkeeping, makes a fresh future, tells the Mac to finish and arms the timeout. Later calls
     * in the same session return at once.
     */
    public void startReceiveFromMac() {
        if (hasSentFinishToMac.get()) {
            MirrorLogger.debug3("MacDragHelper", "mHasSendFinishToMac = true, return");
            return;
        }
        MirrorLogger.debug3("MacDragHelper", "startReceiveFromMac");
        hasSentFinishToMac.set(true);
        isInDropState.set(true);
        pendingFileNames.clear();
        uriToFileName.clear();
        fileReceiver = new ResultFuture();
        sendDragFinishToMac();
        // cancelReceiveTimeout removes this task; otherwise after 30000 ms it fails the future and
        // ends the drop state.
        Mirror.getApp().getMainHandler().postDelayed(receiveTimeoutTask, 30000);
    }

    public void registerUriData(Uri uri, QueryResult result) {
        uriDataSources.put(uri, result);
    }

    /**
     * Removes the pending timeout and keeps the drop state on.
     */
    public void cancelReceiveTimeout() {
        MirrorLogger.debug3("MacDragHelper", "cancelReceiveTimeOut, set isInDropState to true");
        Mirror.getApp().getMainHandler().removeCallbacks(receiveTimeoutTask);
        isInDropState.set(true);
    }

    /**
     * Copies the first size entries; size must not exceed the array length.
     */
    public final Object[] truncateObjects(Object[] objects, int size) {
        Object[] objects2 = new Object[size];
        System.arraycopy(objects, 0, objects2, 0, size);
        return objects2;
    }

    public final String[] truncateStrings(String[] strings, int size) {
        String[] strings2 = new String[size];
        System.arraycopy(strings, 0, strings2, 0, size);
        return strings2;
    }

    public int getScreenId() {
        return screenId;
    }

    /**
     * Binds each new URI path to the next received file name and waits when none is queued; a path
     * seen before reuses its name. A failed wait is logged and gives null. The file comes from the
     * share cache, and a read grant for it is requested through MirrorManager for targetUserId.
     */
    public final File resolveFileForUri(Uri uri, CancellationSignal signal) {
        String path = uri.getPath();
        MirrorLogger.debug3("MacDragHelper", "getFileByLyra start, path : " + path);
        if (path == null) {
            MirrorLogger.error3("MacDragHelper", "path is null");
            return null;
        }

        String name = null;

        try {
            if (uriToFileName.containsKey(path)) {
                name = uriToFileName.get(path);
            } else {
                if (pendingFileNames.isEmpty()) {
                    if (signal != null) {
                        // Cancelling the caller's signal cancels the future, which unblocks get().
                        signal.setOnCancelListener(() -> fileReceiver.cancel(true));
                    }
                    // Blocks until a file name arrives or the future fails or is cancelled.
                    fileReceiver.get();
                }
                // Locking the list keeps two callers from taking the same name. After a name is
                // taken a fresh future is made, so the next unbound URI waits for the next file.
                // Example: names A then B arrive; the first path gets A, the second B, and the
                // first path queried again still gets A.
                synchronized (pendingFileNames) {
                    if (pendingFileNames.isEmpty()) {
                        MirrorLogger.warn3("MacDragHelper", "getFileByLyra: file name list is empty");
                    } else {
                        name = (String) pendingFileNames.get(0);
                        pendingFileNames.remove(0);
                        uriToFileName.put(path, name);
                        fileReceiver = new ResultFuture();
                    }
                }
            }
        } catch (Exception e) {
            MirrorLogger.error2("MacDragHelper", e.getMessage(), e);
        }

        MirrorLogger.debug3("MacDragHelper", "getFileByLyra end " + name);
        // No name means no file, so the query returns null and an open throws
        // FileNotFoundException.
        if (TextUtils.isEmpty(name)) {
            return null;
        }

        File file = ShareUtils.getCacheFile(name);
        ArrayList<Uri> uris = new ArrayList<Uri>();
        uris.add(Uri.fromFile(file));
        MirrorManager.get(Mirror.getApp()).grantUriPermissionsToPackage(uris, Process.myUid(), null,
                targetUserId, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return file;
    }

    /**
     * Null when no result was registered for the URI, for example after a new drag message cleared
     * the map.
     */
    public String getMimeType(Uri uri) {
        QueryResult data = uriDataSources.get(uri);
        if (data == null) {
            return null;
        }
        String type = data.getMimeType();
        MirrorLogger.debug3("MacDragHelper", "getType end, type:" + type);
        return type;
    }

    public boolean isInDropState() {
        return isInDropState.get();
    }

    /**
     * The name is queued before the future is completed, so a waiter woken by it finds the name in
     * the list.
     */
    public final void addPendingFileName(String name) {
        pendingFileNames.add(name);
        fileReceiver.setResult(name);
    }

    /**
     * Acts only while a future exists. It fails the future, then interrupts the drag through the
     * mirror delegate or, without a delegate, puts the share receiver into silent mode. A drop
     * result is reported in both cases.
     */
    public final void notifyTransferInterrupted(String reason) {
        MirrorLogger.warn3("MacDragHelper", "notifyTransFileInterrupted, reason: " + reason);
        if (fileReceiver != null) {
            fileReceiver.setException(new Throwable("transfer interrupted"));
            DisplayManagerImpl displayManager = DisplayManagerImpl.getInstance();
            if (displayManager != null && displayManager.getMirrorDelegate() != null) {
                displayManager.getMirrorDelegate().interruptDrag();
            } else {
                MirrorLogger.warn3("MacDragHelper", "notifyTransFileInterrupted: " +
                        "displayManager or mirrorDelegate is null");
                ShareFileReceiver.getInstance().setSilentModeAndAction(true, null);
            }
            Mirror.getApp().getMirrorManager().reportDropResult(null, true);
        }
    }

    public void onMacChannelReleased(String deviceId) {
        // Any drop, send or cross-file session still running when the channel goes away makes its
        // device binding disconnect.
        if (isInDropState() || sendingFile.get() || CrossFileShareManager.getInstance().hasActiveSession()) {
            MirrorLogger.warn3("MacDragHelper", "onMacChannelRelease so destroy transfer channel");
            BaseBusiness business = Mirror.getApp().getCapabilityManager();
            if (business != null) {
                ChannelBinding channelBinding = business.getDevice(deviceId);
                if (channelBinding != null) {
                    channelBinding.disconnect();
                }
            }
        }

        // A drop still in progress is ended, its progress callback is removed when a session id
        // was recorded, and the waiting future is failed.
        if (isInDropState()) {
            onDropEnd();
            if (dragSessionId != 0) {
                ShareFileReceiver.getInstance().removeProgressCallback(
                        String.valueOf(dragSessionId), transferCallback);
            }
            notifyTransferInterrupted("MacCastChannelReleased");
        }
    }

    public void onDropEnd() {
        MirrorLogger.debug3("MacDragHelper", "onDropEnd");
        isInDropState.set(false);
    }

    /**
     * The URI map is cleared even when no Mac channel is active. Otherwise the session, screen and
     * source terminal are recorded, and the finish flag is reset so the next query or open sends
     * the finish message again. The drag is turned into share info, with transferCallback
     * registered under its session id.
     */
    public void onDragMessageReceived(DragMessage msg, long sessionId) {
        uriDataSources.clear();
        if (!AppleCastHelper.isMacChannelActive()) {
            return;
        }
        dragSessionId = sessionId;
        screenId = msg.screenId;
        sourceDeviceId = ConnectionManagerImpl.getInstance().getTerminalNameById(msg.screenId);
        hasSentFinishToMac.set(false);
        ShareFileInfo shareFileInfo = SharePcController.getInstance().translateDragToShareInfo(
                String.valueOf(sessionId), msg);
        ShareFileReceiver.getInstance().addFileInfo(shareFileInfo);
        ShareFileReceiver.getInstance().putProgressCallback(shareFileInfo.getSessionId(), transferCallback);
    }

    /**
     * Does nothing without a capability manager or a pending share message. An active channel
     * shows a toast and skips the send. The message is cleared once sending starts, so each drag
     * is sent at most once.
     */
    public void sendFileOnFinish() {
        MirrorLogger.debug3("MacDragHelper", "set mDragSource null when finish:");
        // The target is the terminal on the screen recorded by onDragStart.
        String deviceName = ConnectionManagerImpl.getInstance().getTerminalNameById(getScreenId());
        BaseBusiness business = Mirror.getApp().getCapabilityManager();
        if (business != null) {
            Channel channel = business.getChannel();

            if (channel != null && channel.isActive()) {
                MirrorLogger.warn3("MacDragHelper", "send file : have channel, wait last send end, ignore");
                ToastUtils.showToastResId(R.string.mac_drag_helper_toast);
                return;
            }
            MirrorLogger.info3("MacDragHelper", "send file : try to create channel");
            ShareFileMessage shareFileMessage = SharePcController.getInstance().getShareFileMessage();
            if (shareFileMessage != null) {
                FileSender sender = createSendChannel(shareFileMessage, deviceName);
                sendingFile.set(true);
                sender.sendFile(0);
                SharePcController.getInstance().setShareFileMessage(null);
            }
        }
    }

    public void onDragStart(ClipData clipDataTemp, int userId, int x, int y) {
        // sendFileOnFinish sends to the device that shows the screen the drag started on.
        setScreenId(DisplayManagerImpl.getInstance().getMirrorDelegate().pendingScreenId);
        // The message is built in a task given to Mirror.runNamedTask, and sendFileOnFinish has
        // nothing to send until that task stores it.
        Mirror.runNamedTask("SMP-onDragStart", () -> {
            ClipDataMessage clipDataMessage = ResourceManagerImpl.getInstance().translateClipDataInternal(userId, clipDataTemp, true);
            // The current time in milliseconds becomes the session id written into the tag.
            long sessionId = System.currentTimeMillis();

            List<Uri> uris = new ArrayList<Uri>();
            // Items without a URI are logged and left out of the file list.
            for (int i = 0; i < clipDataTemp.getItemCount(); i++) {
                if (clipDataTemp.getItemAt(i) != null
                        && clipDataTemp.getItemAt(i).getUri() != null) {
                    uris.add(clipDataTemp.getItemAt(i).getUri());
                } else {
                    MirrorLogger.error3("MacDragHelper", "clipDataTemp.fileList item is null, item:"
                            + clipDataTemp.getItemAt(i));
                }
            }
            long totalSize = 0;
            // The total size adds up the translated file entries and skips null ones.
            for (int i = 0; i < clipDataMessage.fileList.size(); i++) {
                if (null != clipDataMessage.fileList.get(i)) {
                    totalSize += clipDataMessage.fileList.get(i).size;
                } else {
                    MirrorLogger.error3("MacDragHelper", "clipDataTemp.fileList item is null, index:" + i);
                }
            }
            ShareFileMessage shareFileInfo = new ShareFileMessage();
            shareFileInfo.createFileMessage(uris);
            JsonObject tag = new JsonObject();
            tag.addProperty("count", clipDataTemp.getItemCount());
            tag.addProperty("sessionId", sessionId);
            shareFileInfo.setTag(tag.toString());
            shareFileInfo.setTotalSize(totalSize);
            SharePcController.getInstance().setShareFileMessage(shareFileInfo);
        });
    }

    /**
     * Both callbacks clear sendingFile, which onMacChannelReleased checks to decide whether to
     * disconnect the device.
     */
    public final FileSender createSendChannel(ShareFileMessage message, String targetDeviceId) {
        FileSender sender = new FileSender();
        sender.setShareMessage(message);
        sender.setTargetDevice(targetDeviceId);
        // 发送结束后清除发送状态
        sender.setCallback(new FileSender.SendFileCallback() {
            @Override
            public void onProgress(int code) {
                sendingFile.set(false);
            }

            @Override
            public void onFinished() {
                sendingFile.set(false);
            }
        });
        return sender;
    }

    /**
     * Every open enters receive mode first, then resolves the file; a missing file becomes
     * FileNotFoundException. The file is opened read-only whatever mode is requested.
     */
    public final Pair<File, FileDescriptor> openFileForUri(Uri uri, String modeThis, CancellationSignal signal) throws FileNotFoundException {
        MirrorLogger.debug3("MacDragHelper", "openFile uri=" + uri + " mode=" + modeThis);
        startReceiveFromMac();

        File file = resolveFileForUri(uri, signal);

        if (file == null) {
            throw new FileNotFoundException();
        }

        FileDescriptor fileDescriptor = SystemUtils.openFileDescriptor(file, ParcelFileDescriptor.MODE_READ_ONLY);
        MirrorLogger.debug3("MacDragHelper", "fileDescriptor:" + fileDescriptor);
        return new Pair<>(file, fileDescriptor);
    }

    /**
     * Passes no cancellation signal, so a wait here ends only with a file, the timeout or an
     * interruption.
     */
    public FileDescriptor openFileDescriptor(Uri uri, String modeThis) throws FileNotFoundException {
        MirrorLogger.debug3("MacDragHelper", "openFileDescriptor uri=" + uri + " mode=" + modeThis);
        Pair<File, FileDescriptor> filePair = openFileForUri(uri, modeThis, null);
        FileDescriptor fileDescriptor = filePair.second;
        MirrorLogger.debug3("MacDragHelper", "openFileDescriptor fd=" + fileDescriptor);
        return fileDescriptor;
    }
}
