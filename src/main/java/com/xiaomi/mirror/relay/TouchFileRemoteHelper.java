/*
 * Receiving side of the touch-file transfer. handleTouchFileMessage checks the interconnection
 * privacy setting and a non-null payload, rebuilds ClipData from the message, reports it to the
 * clipboard handler and passes it to receiveFiles. receiveFiles does the blocking work on Mirror's
 * IO executor. When the first URI belongs to the remote provider it is opened there, and
 * finishReceive then restores the status and replies to the sender whether or not the open worked.
 * Only after a successful open does cache 2 get copied to the share directory and scanned.
 */
package com.xiaomi.mirror.relay;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.SystemUtils;
import com.xiaomi.mirror.utils.ToastUtils;
import app.remote.ResourceManagerImpl;
import app.synergy4.DeviceStatusManager;
import app.common.SettingsUtils;

import android.content.ClipData;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.TouchFileMessage;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.CompletableFuture;

/* 处理接收到的 TouchFileMessage：打开远端资源，向发送方回复结果，并把缓存的文件拷贝到分享目录。
   接收期间若 p2pStatus 为 2，则临时改为 6，打开资源结束后再改回 2。
 */
public class TouchFileRemoteHelper {
    private static final String LOG_TAG = "TouchFileRemoteHelper";
    private static final String KEY_P2P_STATUS = "p2pStatus";

    public static TouchFileRemoteHelper getInstance() {
        if (instance == null) {
            synchronized (TouchFileRemoteHelper.class) {
                if (instance == null) {
                    instance = new TouchFileRemoteHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully built object.
     */
    public static volatile TouchFileRemoteHelper instance;

    public TouchFileMessage pendingMessage = null;

    /**
     * Returns silently when privacy is not accepted or the payload is missing. The status change
     * below happens only after both checks, so a rejected message leaves p2pStatus as it was.
     */
    public void handleTouchFileMessage(RemoteDevice remoteTerminal, TouchFileMessage msg) {
        if (!SettingsUtils.isInterconnectionPrivacyAccepted(Mirror.getInstance())) {
            MirrorLogger.debug3(LOG_TAG, "CTA not agree");
            return;
        }
        MirrorLogger.debug3(LOG_TAG, "begin handle TouchFileMessage");
        if (msg == null || msg.clipData == null) {
            MirrorLogger.debug3(LOG_TAG, "handleTouchFileMessage, message is null");
            return;
        }
        if (ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(KEY_P2P_STATUS, 0) == 2) {
            ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt(KEY_P2P_STATUS, 6);
            DeviceStatusManager.sendP2pStatus();
        }

        // The ClipData is rebuilt before the clipboard notification; receiveFiles works from this
        // rebuilt copy.
        ClipData clipData = ResourceManagerImpl.getInstance().buildClipData(msg.clipData, false);
        ResourceManagerImpl.getInstance().onClipboardDataChanged(msg.clipData);

        receiveFiles(clipData, msg.sessionId, remoteTerminal);
    }

    /** Puts the P2P status back from receiving (6) to connected (2) and replies to the sender. */
    private void finishReceive(long sessionId, RemoteDevice remoteTerminal) {
        if (ConnectionManagerImpl.getInstance().getLocalTerminal().getExtraInt(KEY_P2P_STATUS,
                0) == 6) {
            ConnectionManagerImpl.getInstance().getLocalTerminal().putExtraInt(KEY_P2P_STATUS,
                    2);
            DeviceStatusManager.sendP2pStatus();
        }
        sendResult(sessionId, remoteTerminal);
    }

    /**
     * The reply has type 1 and result 1 on every path, and it echoes the sender's sessionId. The
     * null callback means send failures are not observed here.
     */
    public final void sendResult(long sessionId, RemoteDevice remoteTerminal) {
        TouchFileMessage touchFileMessage = new TouchFileMessage();
        touchFileMessage.type = 1;
        touchFileMessage.sessionId = sessionId;
        touchFileMessage.result = 1;
        MessageManagerImpl.get().send(touchFileMessage, remoteTerminal, null);
    }

    public final void showFinishDialog() {
        MirrorLogger.debug3(LOG_TAG, "nfcShare showFinishDialog");
        Mirror.getInstance().getDownloadingUiHelper().finishWithMessage(-1, Mirror.getInstance().getString(R.string.file_receive_finish), true, false);
    }

    /**
     * The work runs on Mirror.getIoExecutor(). The list it returns is dropped by the empty
     * thenAccept, so callers can neither wait for nor observe the outcome.
     */
    public void receiveFiles(ClipData clipData, long sessionId, RemoteDevice remoteTerminal) {
        CompletableFuture.supplyAsync(() -> {
                    ArrayList<Uri> fileList = new ArrayList<>();
                    ClipData.Item firstItem = null;
                    Uri portal = null;
                    // Walks the items in order and keeps the first non-null URI; later ones are
                    // ignored. Example: items [text, uri A, uri B] give portal A and a one-element
                    // list.
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        firstItem = clipData.getItemAt(i);
                        Uri uri = firstItem.getUri();
                        if (uri != null) {
                            portal = uri;
                            break;
                        }
                    }
                    // Only a URI whose authority equals the remote provider string is opened.
                    // get() blocks this IO thread until the open completes or throws.
                    if (portal != null && "com.xiaomi.mirror.remoteprovider".equals(portal.getAuthority())) {
                        FileDescriptor fileDescriptor = null;
                        try {
                            MirrorLogger.debug3(LOG_TAG, "startOpenResource");
                            fileDescriptor = (FileDescriptor) ResourceManagerImpl.getInstance()
                                    .openResourceWithPriority(ResourceManagerImpl.getInstance()
                                                    .toUrlString(portal),
                                            ParcelFileDescriptor.MODE_READ_ONLY, 0x2).get();
                        } catch (Exception e) {
                            ToastUtils.showToastText(Mirror.getInstance().getResources().getString(R.string
                                    .receive_file_failure));
                            CacheDirUtils.clearCache(2);
                            MirrorLogger.error2(LOG_TAG, "openResource error", e);
                            // On an open failure the user is told, cache 2 is cleared and null is
                            // returned. The finally block still calls finishReceive, so the sender
                            // still gets result 1.
                            return null;
                        } finally {
                            MirrorLogger.debug3(LOG_TAG, "receive file finish，" + "sessionid is: " + sessionId);
                            // Runs after both success and failure, so on this branch the status is
                            // restored and the reply sent once.
                            finishReceive(sessionId, remoteTerminal);
                        }
                        // The descriptor only drives the open; it is closed at once and close
                        // errors are ignored.
                        if (fileDescriptor != null) {
                            try {
                                SystemUtils.closeFd(fileDescriptor);
                            } catch (IOException ignored) { }
                        }
                    } else {
                        // For a URI from another authority, or no URI, the reply goes out
                        // immediately. With no URI there is nothing to copy, so the task ends
                        // here.
                        finishReceive(sessionId, remoteTerminal);
                        if (portal == null) {
                            return null;
                        }
                    }

                    fileList.add(portal);

                    try {
                        CacheDirUtils.copyCacheToShare(2);
                    } catch (IOException e) {
                        // The received file stays in cache 2; the user is told it was not saved.
                        MirrorLogger.error3(LOG_TAG, "error:" + e.getMessage());
                        ToastUtils.showToastText(Mirror.getInstance().getResources().getString(R.string
                                .receive_file_failure));
                        return null;
                    }
                    // The cache is cleared only after a successful copy. The finish dialog and a
                    // media scan of the share directory follow.
                    CacheDirUtils.clearCache(2);
                    showFinishDialog();
                    MediaScannerConnection.scanFile(Mirror.getInstance(),
                            new String[]{CacheDirUtils.createMiShareDir().getAbsolutePath()}, null, null);
                    return fileList;
                }, Mirror.getIoExecutor())
                .thenAccept(aVoid -> {

                });
    }
}
