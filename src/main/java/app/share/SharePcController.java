/*
 * Singleton that holds the phone side of PC sharing: share-mode state, the cached screen size,
 * current clip data and drag session, and the dialogs shown to the user. Group membership events
 * from ConnectionManagerImpl drive exitShareMode, which removes the listener, tears down through
 * resetShare, and then either records a manual exit or shows the abort dialog. PC clip data is
 * converted into ClipDataMessage and ShareFileInfo forms. Dragged content URIs are fetched on the
 * IO executor before finishDownload moves the cache and shows the folder dialog. Most state lives
 * in public fields reached through getInstance(), so every caller shares one copy.
 */
package app.share;

import app.sharing.ShareLyraMessageProcessor;

import app.remote.ResourceManagerImpl;

import android.content.ClipData;
import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.android.commands.hid.Device;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorCallbackExt;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupListener;
import com.xiaomi.mirror.connection.TerminalGroup;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.DragMessage;
import com.xiaomi.mirror.message.ShareFileMessage;
import com.xiaomi.mirror.message.proto.SharePc;

import idm.AccountGroupInfo;

import java.io.FileDescriptor;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import miuix.appcompat.app.AlertDialog;

import app.mirror.util.HexUtils;
import app.hid.HidDeviceHolder;
import app.message3.LyraUtils;
import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.CacheDirUtils;
import app.mirror.util.ShareUtils;
import app.mirror.util.SystemUtils;
import app.statusbar.DeviceType;
import app.statusbar.StatusBarHelper;

public class SharePcController {
    private static final String TAG = "SharePCController";
    public static byte[] startHeader = {0x01, 0x00, 0x00, 0x00, 0x00};
    public static byte[] stopHeader = {0x02, 0x00, 0x00, 0x00, 0x00};
    public static byte[] dragStartHeader = {0x02, 0x01, 0x00, 0x00, 0x00};
    public static byte[] dragEndHeader = {0x02, 0x01, 0x01, 0x01, 0x00};

    /**
     * Cached real screen size in pixels. 0 means not yet known: the getters then fetch it lazily,
     * the display listener refreshes it, and resetCounters sets it back to 0.
     */
    public int screenWidth;
    public int screenHeight;
    public ClipData clipData;
    public DragWindowManager session;
    public ShareFileMessage shareFileMessage;

    /**
     * PC-side clip data of the current share. The folder dialogs count folders in it, and
     * resetShare sets it to null.
     */
    public SharePc.ClipData pcClipData;
    // 是否手动退出共享模式
    public Boolean manualExit;
    // 是否处于共享模式
    public boolean shareMode;
    // 共享模式的开始时间，单位ms
    public long shareStartTime;
    // 中断共享对话框
    public AlertDialog abortDialog;
    // 确认文件夹对话框
    public AlertDialog folderConfirmDialog;
    // 待处理的拖拽目标
    public ShareTarget pendingDrop;

    /**
     * Volatile so that the double-checked locking in getInstance hands other threads a fully built
     * instance.
     */
    public static volatile SharePcController instance;

    public static SharePcController getInstance() {
        if (instance == null) {
            synchronized (SharePcController.class) {
                if (instance == null) {
                    instance = new SharePcController();
                }
            }
        }
        return instance;
    }

    public void sendReport(byte[] reportData) {
        sendReportWithCallback(reportData, null);
    }

    /**
     * Does nothing when HidDeviceHolder has no device, so reports sent before a device exists or
     * after resetShare closes it are dropped. A null callback selects the plain sendReport
     * overload.
     */
    public void sendReportWithCallback(byte[] reportData, Device.SendReportCallback callback) {
        Device device = HidDeviceHolder.getInstance().getDevice();
        if (device != null) {
            MirrorLogger.debug3(TAG, "sendClickEvent sendReport:" + HexUtils.toHexString(reportData));
            if (callback == null) {
                device.sendReport(reportData);
            } else {
                device.sendReport(reportData, callback);
            }
        }
    }
    public void registerGroupListener() {
        ConnectionManagerImpl.getInstance().addListener(this.groupListener);
    }

    /**
     * The listener overwrites both cached dimensions on every display change, whatever the display
     * id.
     */
    public void registerScreenChangeListener() {
        Mirror.getMainService().registerDisplayListener(displayId ->{
            screenWidth = DeviceUtils2.getScreenWidthReal(Mirror.getApp());
            screenHeight = DeviceUtils2.getScreenHeightReal(Mirror.getApp());
        });
    }

    public void setManualExit(boolean manualExit) {
        this.manualExit = manualExit;
    }

    /**
     * Reports only on transitions. Off to on stamps the start time and reports the share start; on
     * to off reports the elapsed time. Passing the current value again only reassigns the flag.
     * Example: enabled at 10000 ms and disabled at 70000 ms reports a duration of 60000.
     */
    public void setShareMode(boolean enabled) {
        if (!shareMode && enabled) {
            shareStartTime = SystemClock.elapsedRealtime();
            ShareLyraMessageProcessor.getInstance().reportShareStart(true, false, 0);
        } else if (shareMode && !enabled) {
            ShareStatistics.reportDisconnect(SystemClock.elapsedRealtime() - shareStartTime);
            shareStartTime = 0;
        }
        shareMode = enabled;
    }

    public void setShareModeAndManualExit(boolean shareMode, boolean manualExit) {
        setShareMode(shareMode);
        setManualExit(manualExit);
    }

    public void setClipData(ClipData clipData) {
        this.clipData = clipData;
    }

    /**
     * Skipped only when manualExit is TRUE; null, as before any setManualExit call, counts as not
     * manual.
     */
    public void showAbortDialog() {
        MirrorLogger.debug3(TAG, "showAbortDialog, mManualExit:" + manualExit + ", isShareMode:" + isShareMode());
        if (manualExit != null && manualExit) {
            return;
        }
        // One dialog is reused while it exists; the dismiss listener clears the field, so the next
        // call builds a new one.
        if (abortDialog == null) {
            AlertDialog dialog = new AlertDialog.Builder(Mirror.getApp(), R.style.Theme_Dialog_Alert).setTitle(R.string.interrupt_share).setMessage(BuildSelector.selectByBuild(R.string.share_unavailable_summary_os3, R.string.share_unavailable_summary)).setPositiveButton(R.string.interrupt_share_ok_btn, (dialogInterface, i) -> dialogInterface.dismiss()).setOnDismissListener(dialogInterface -> abortDialog = null).create();
            abortDialog = dialog;
            // The overlay window type lets the dialog show from the application context rather
            // than from an activity.
            dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        abortDialog.show();
    }

    public final void showFolderDialogDefault() {
        showFolderDialog(-1);
    }

    /**
     * id is passed through to the downloading UI helper, and the text depends on how many
     * pcClipData entries are folders. Example: three entries that are all folders use the
     * no_accept strings, and one folder among three uses part_accept. No folders ends with the
     * ack-failure message and no dialog.
     */
    public void showFolderDialog(int id) {
        SharePcController instance = getInstance();
        SharePc.ClipData pcClipData = instance.getPcClipData();
        // Nothing is shown when no PC clip data is held, for example after resetShare.
        if (pcClipData == null) {
            return;
        }
        int size = pcClipData.getFList().size();
        Iterator<SharePc.ClipData.File> it = pcClipData.getFList().iterator();
        int folderCount = 0;
        while (it.hasNext()) {
            if (it.next().getIsFolder()) {
                folderCount++;
            }
        }
        if (folderCount == 0) {
            Mirror.getApp().getDownloadingUiHelper().finishWithMessage(id, Mirror.getApp().getString(R.string.share_folder_ack_failure), true, false);
            return;
        }
        String title = folderCount == size ? Mirror.getApp().getString(R.string.share_folder_title_no_accept) : Mirror.getApp().getString(R.string.share_folder_title_part_accept);
        String message = folderCount == size ? Mirror.getApp().getString(R.string.share_folder_summary_no_accept) : Mirror.getApp().getString(R.string.share_folder_summary_part_accept);
        String negativeText = folderCount == size ? Mirror.getApp().getString(R.string.share_folder_button_no_accept) : Mirror.getApp().getString(R.string.share_folder_button_part_accept);
        Mirror.getApp().getDownloadingUiHelper().finishDialog(id, title, message, "", negativeText, true, false);
    }

    // 全部为文件夹时显示确认文件夹对话框
    public boolean showFolderConfirmDialog(Context context) {
        // Returns true as soon as the dialog is posted to the main thread, before it is actually
        // shown.
        boolean shown;
        SharePcController instance = getInstance();
        SharePc.ClipData pcClipData = instance.getPcClipData();
        if (pcClipData == null) {
            return false;
        }
        int size = pcClipData.getFList().size();
        Iterator<SharePc.ClipData.File> it = pcClipData.getFList().iterator();
        int folderCount = 0;
        while (it.hasNext()) {
            if (it.next().getIsFolder()) {
                folderCount++;
            }
        }
        // An empty file list also passes this check, since both counts are 0, and so shows the
        // dialog.
        if (folderCount == size) {
            final String title = Mirror.getApp().getString(R.string.share_folder_title_no_accept);
            final String message = Mirror.getApp().getString(R.string.share_folder_summary_no_accept);
            final String negativeText = Mirror.getApp().getString(R.string.share_folder_button_no_accept);
            Mirror.runOnMainThread(() -> {
                // Built once and then reused. Both the button handler and the dismiss listener
                // clear the field, so a dismissed dialog is rebuilt with the context passed to the
                // latest call.
                if (folderConfirmDialog == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_Dialog_Alert);
                    builder.setMessage(message);
                    builder.setTitle(title);
                    String buttonText = negativeText;
                    // Falls back to the yes string when the resource text is empty.
                    if (TextUtils.isEmpty(buttonText)) {
                        buttonText = Mirror.getApp().getString(R.string.share_folder_button_yes);
                    }
                    builder.setNegativeButton(buttonText, (dialogInterface, which) -> {
                        if (folderConfirmDialog != null) {
                            folderConfirmDialog.dismiss();
                            folderConfirmDialog = null;
                        }
                    });
                    builder.setOnDismissListener(dialogInterface -> folderConfirmDialog = null);
                    folderConfirmDialog = builder.create();
                    folderConfirmDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
                }
                // Keeps show from being called again on a dialog that is already visible.
                if (!folderConfirmDialog.isShowing()) {
                    folderConfirmDialog.show();
                }
            });
            shown = true;
        } else {
            shown = false;
        }
        return shown;
    }

    /**
     * Zeroing the cache makes the next getScreenWidth or getScreenHeight call read the real size
     * again.
     */
    public void resetCounters() {
        screenWidth = screenHeight = 0;
        MainService mainService = Mirror.getMainService();
        if (mainService != null) {
            mainService.resetScreenInfo();
        }
    }

    /**
     * dragState 1 stores the target as pending, and any other state clears it. A null target with
     * state 0 reuses the pending one, so the earlier drop is finished. Example: (t, 1) updates the
     * status bar with state 1 and keeps t; then (null, 0) updates it for t with state 0 and clears
     * pendingDrop. A target without a fileName updates nothing but still sets or clears
     * pendingDrop.
     */
    public void handlePendingDrop(ShareTarget shareTarget, int dragState) {
        if (shareTarget == null && dragState == 0) {
            shareTarget = pendingDrop;
        }
        if (shareTarget != null && shareTarget.fileName != null) {
            DeviceType deviceType = new DeviceType(shareTarget.fileName, shareTarget.fileUrl, shareTarget.fileSize, shareTarget.mimeType, dragState, shareTarget.filePath);
            new StatusBarHelper(Mirror.getApp().getApplicationContext()).updateConnectionStatus(deviceType);
        }
        if (dragState == 1) {
            pendingDrop = shareTarget;
        } else {
            pendingDrop = null;
        }
    }

    /**
     * Tears down in a fixed order: close the HID device, finish any pending drop, unregister
     * ShareMirrorManager listeners and tell it share mode is off, zero the screen cache, drop the
     * PC clip data, then release and clear the drag session.
     */
    public void resetShare() {
        Device device = HidDeviceHolder.getInstance().getDevice();
        if (device != null) {
            device.close();
        }
        getInstance().handlePendingDrop(null, 0);
        ShareMirrorManager.getInstance().unregisterCursorPositionListener();
        ShareMirrorManager.getInstance().unregisterDragListener();
        ShareMirrorManager.getInstance().notifyMouseShareModeState(false);
        ShareMirrorManager.getInstance().unregisterInputDeviceListener(Mirror.getApp());
        getInstance().resetCounters();
        getInstance().setPcClipData(null);
        DragWindowManager session = getInstance().getSession();
        if (session != null) {
            session.release();
            getInstance().setSession(null);
        }
    }

    /**
     * The group listener is removed first, so events raised during teardown do not call back in. A
     * manual exit turns share mode off and sets manualExit, with no dialog. Otherwise the abort
     * dialog is shown before share mode is cleared, so a manualExit left TRUE by an earlier manual
     * exit still suppresses it.
     */
    public void exitShareMode(boolean isManualExit) {
        MirrorLogger.info3(TAG, "exitIDMShareMode");
        unregisterGroupListener();
        resetShare();
        if (isManualExit) {
            getInstance().setShareModeAndManualExit(false, true);
        } else {
            showAbortDialog();
            getInstance().setShareMode(false);
        }
    }
    public void unregisterGroupListener() {
        ConnectionManagerImpl.getInstance().removeListener(this.groupListener);
    }

    /**
     * Reacts only to PC terminals. State 2 exits share mode, and state 3 exits unless the member
     * has the secondary flag. The other callbacks only log.
     */
    public final GroupListener groupListener = new GroupListener() {
        @Override
        public void onGroupMemberUpdated(int state, TerminalGroup group, Terminal member) {
            Log.d(TAG, "onGroupMemberUpdated, state:" + state + ", terminal is pc:" + (member == null ? null : member.isPc()));
            if (member != null && member.isPc()) {
                if (state == 3) {
                    MirrorLogger.debug3(TAG, "onGroupMemberUpdate, isAdv:" + member.hasSecondaryFlag() + ", isBasic:" + member.hasPrimaryFlag());
                    if (!member.hasSecondaryFlag()) {
                        exitShareMode(false);
                    }
                } else if (state == 2) {
                    MirrorLogger.debug3(TAG, "onGroupMemberUpdate STATE_MEMBER_EXIT");
                    exitShareMode(false);
                }
            }
        }


        @Override
        public void onGroupExited(TerminalGroup group) {
            Log.d(TAG, "onGroupExited");
            // Exits unless the connection is an AccountGroupInfo whose device is known and is not
            // a PC. A null group or any other connection type also exits.
            if (group == null || !(group.getConnection() instanceof AccountGroupInfo) || ((AccountGroupInfo) group.getConnection()).getDevice() == null || ((AccountGroupInfo) group.getConnection()).getDevice().isPc()) {
                Log.d(TAG, "onGroupExited, group:" + group);
                exitShareMode(false);
            }
        }

        @Override
        public void onGroupJoined(TerminalGroup groupInfo) {
            Log.d(TAG, "onGroupJoined, state:" + groupInfo);

        }

        @Override
        public void onLocalChanged(MirrorCallbackExt callback, Terminal groupInfo) {
            Log.d(TAG, "onGroupJoinFailed, groupInfo:" + callback + ", terminal:" + groupInfo);

        }

        @Override
        public void onTerminalJoined(TerminalGroup groupInfo, Terminal terminal) {
            Log.d(TAG, "onGroupJoinTobeConfirmed, group:" + groupInfo + ", terminal:" + terminal);

        }

    };

    /**
     * Copies each file of the drag message into a FileItem marked unfinished, with its path taken
     * from the file URL.
     */
    public ShareFileInfo translateDragToShareInfo(String sessionId, DragMessage message) {
        ShareFileInfo info = new ShareFileInfo();
        for (ClipDataMessage.FileInfo fileInfo : message.clipData.fileList) {
            ShareFileInfo.FileItem item = new ShareFileInfo.FileItem();
            item.protoInfo = fileInfo.icon;
            item.fileName = fileInfo.name;
            item.size = fileInfo.size;
            item.finished = false;
            item.path = fileInfo.url;
            info.getFiles().add(item);
            MirrorLogger.debug3(TAG, "translateToShareFileInfo, name:" + item.fileName + ", url:" + item.path);
        }
        info.setSessionId(sessionId);
        return info;
    }

    /**
     * Keeps each file's own URL and stamps the message with the current wall-clock time.
     */
    public ClipDataMessage toClipDataMessage(SharePc.ClipData clipData, long messageId) {
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        for (SharePc.ClipData.File file : clipData.getFList()) {
            ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
            fileInfo.icon = file.getIcon();
            fileInfo.name = file.getName();
            fileInfo.size = file.getSize();
            fileInfo.url = file.getUrl();
            clipDataMessage.fileList.add(fileInfo);
            MirrorLogger.debug3(TAG, "translateToClipDataMessage, name:" + fileInfo.name + ", url:" + fileInfo.url);
        }
        clipDataMessage.clock = System.currentTimeMillis();
        return clipDataMessage;
    }

    /**
     * Unlike toClipDataMessage, each URL is rebuilt as an HTTPS file request to the terminal's
     * share IP on port 10001, with an id encoded from messageId and the file name. Folders are
     * held aside and used only when there is no regular file. Example: [a.txt, dirB] yields only
     * a.txt, while [dirB, dirC] yields both folders.
     */
    public ClipDataMessage toClipDataMessageWithUrls(SharePc.ClipData clipData, long messageId, String terminalId) {
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        List<ClipDataMessage.FileInfo> folderList = new ArrayList();
        for (SharePc.ClipData.File file : clipData.getFList()) {
            ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
            fileInfo.icon = file.getIcon();
            fileInfo.name = file.getName();
            fileInfo.size = file.getSize();
            String encodedId = ShareUtils.urlEncodeWithId(messageId, file.getName());
            fileInfo.url = "https://" + LyraUtils.getSharePcRemoteIp(terminalId) + ":" + "10001" + "/api/1.0/file?id=" + encodedId + "&" + "fromShare" + "=true";
            if (!file.getIsFolder()) {
                clipDataMessage.fileList.add(fileInfo);
                MirrorLogger.debug3(TAG, "translateToClipDataMessage, name:" + fileInfo.name + ", url:" + fileInfo.url);
            } else {
                folderList.add(fileInfo);
            }
        }
        // 全部都是文件夹时，使用文件夹列表
        if (clipDataMessage.fileList.size() == 0) {
            clipDataMessage.fileList.addAll(folderList);
        }
        clipDataMessage.clock = System.currentTimeMillis();
        return clipDataMessage;
    }

    // proto消息转换成ShareFileInfo
    public ShareFileInfo toShareFileInfo(String sessionId, SharePc.ClipData messageBean) {
        ShareFileInfo info = new ShareFileInfo();
        for (SharePc.ClipData.File file : messageBean.getFList()) {
            ShareFileInfo.FileItem item = new ShareFileInfo.FileItem();
            item.protoInfo = file.getIcon();
            item.fileName = file.getName();
            item.size = file.getSize();
            item.finished = file.getIsFolder();
            item.path = file.getUrl();
            // Folders are not downloaded. They start finished and successful with size 0, and they
            // mark the whole info as having a folder.
            if (file.getIsFolder()) {
                item.size = 0L;
                item.downloadSuccess = Boolean.TRUE;
                info.setHasFolder(true);
            }
            info.getFiles().add(item);
            MirrorLogger.debug3(TAG, "translateToShareFileInfo, name:" + item.fileName + ", url:" + item.path);
        }
        info.setSessionId(sessionId);
        return info;
    }

    /**
     * Returns at once; the work runs on the IO executor. Content URIs from the app's remote
     * provider authority are opened read-only and waited on, then their descriptor is closed.
     * Other content URIs are collected as they are, and non-content URIs are skipped. A failed
     * open ends the whole task without finishing the download.
     */
    public void downloadDraggedFiles(ClipData clipData) {
        CompletableFuture.supplyAsync(() -> {
            ArrayList<Uri> uris = new ArrayList<>();
            FileDescriptor fileDescriptor = null;
            for (int i = 0; i < clipData.getItemCount(); i++) {
                ClipData.Item io = clipData.getItemAt(i);
                Uri uri = io.getUri();
                MirrorLogger.debug3(TAG, "startDownloadFile data uri:" + uri);
                if (uri != null && "content".equals(uri.getScheme())) {
                    if (TextUtils.equals("com.xiaomi.mirror.remoteprovider", uri.getAuthority())) {
                        try {
                            fileDescriptor = (FileDescriptor) ResourceManagerImpl.getInstance().openResource(ResourceManagerImpl.getInstance().toUrlString(uri), ParcelFileDescriptor.MODE_READ_ONLY)
                                    .get();
                        } catch (Exception e) {
                            MirrorLogger.error2(TAG, "tryToShareDrag, openResource error", e);
                            return null;
                        } finally {
                            if (fileDescriptor != null) {
                                try {
                                    SystemUtils.closeFd(fileDescriptor);
                                } catch (IOException e) {
                                    // 关闭失败时忽略
                                }
                            }
                        }
                    }
                    uris.add(uri);
                }

            }
            // Finishes only if share mode is still on after the loop, so a share that ended
            // meanwhile copies nothing and shows no dialog.
            if (getInstance().isShareMode()) {
                finishDownload();
            }
            return uris;
        }, Mirror.getIoExecutor()).thenAccept(
                uris -> {
                }
        );
    }

    /**
     * Copy errors are only logged, so cache clearing, the folder dialog with id -1 and the media
     * scan of the share directory still run.
     */
    public void finishDownload() {
        try {
            CacheDirUtils.copyMainCacheToShare();
        } catch (IOException e) {
            e.printStackTrace();
            MirrorLogger.error3(TAG, "error:" + e.getMessage());
        }
        CacheDirUtils.clearCache(1);
        showFolderDialogDefault();
        MediaScannerConnection.scanFile(Mirror.getApp(), new String[]{CacheDirUtils.createMiShareDir().getAbsolutePath()}, null, null);
    }


    public ClipData getClipData() {
        return clipData;
    }

    public DragWindowManager getSession() {
        return session;
    }

    public ShareFileMessage getShareFileMessage() {
        return shareFileMessage;
    }

    public SharePc.ClipData getPcClipData() {
        return pcClipData;
    }

    /**
     * Fills the cache on first use or after resetCounters; the display listener may refresh it
     * earlier.
     */
    public int getScreenHeight() {
        if (screenHeight == 0) {
            screenHeight = DeviceUtils2.getScreenHeightReal(Mirror.getApp());
        }
        return screenHeight;
    }

    public int getScreenWidth() {
        if (screenWidth == 0) {
            screenWidth = DeviceUtils2.getScreenWidthReal(Mirror.getApp());
        }
        return screenWidth;
    }

    public boolean isShareMode() {
        return shareMode;
    }

    public void setPcClipData(SharePc.ClipData clipData) {
        this.pcClipData = clipData;
    }

    public void setSession(DragWindowManager session) {
        this.session = session;
    }

    public void setShareFileMessage(ShareFileMessage shareFileMessage) {
        this.shareFileMessage = shareFileMessage;
    }
}
