/*
 * Runs a single shared controller for a mode in which the phone's cursor and drags are shared with
 * a PC. initMouseDrag looks up two run-time service objects by reflection, and most other methods
 * call into them reflectively, so it must succeed before they are used. Cursor and drag callbacks
 * come back through dynamic proxies that forward to this package's CursorListener and
 * DragListener. A group-state listener watches the PC connection and calls exitShareMode, which
 * tears down the device, listeners, drag window and flags in a fixed order. Dropped files are
 * checked and post-processed on the download executor, which then picks the finish dialog.
 */
package com.xiaomi.mirror.sharepc;

import android.app.MiuiStatusBarManager;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.android.commands.hid.Device;
import com.android.commands.hid.HidManager;
import com.xiaomi.mirror.GroupInfoImpl;
import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.TerminalImpl;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.GroupImpl;
import com.xiaomi.mirror.connection.idm.IDMAccountGroupInfo;
import com.xiaomi.mirror.message.ClipDataMessage;
import com.xiaomi.mirror.message.proto.SharePc;
import com.xiaomi.mirror.resource.ResourceManagerImpl;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.FileUtils;
import com.xiaomi.mirror.utils.SystemUtils;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import miuix.appcompat.app.AlertDialog;
import miuix.os.Build;

/**
 * A simple class providing convenience APIs when communicating with MirrorManager.
 */
public class SharePCController {
    public static byte[] sUpMotion = new byte[]{2, 0, 0, 0, 0};
    public static byte[] sDownMotion = new byte[]{2, 1, 0, 0, 0};
    public static byte[] sMoveMotion = new byte[]{2, 1, 1, 1, 0};
    /**
     * Built by showAbortDialog on first need and reused afterwards, so its title, message and
     * window type are fixed by that first call.
     */
    public AlertDialog mAlertDialog;
    /**
     * A boxed Boolean, so it is null until a setter runs; showAbortDialog treats null like false
     * and shows the dialog.
     */
    public Boolean mManualExit;

    /**
     * Added by addGroupStateListener and removed inside exitShareMode; the three join callbacks
     * only log, and only the exit and member-update callbacks can end share mode.
     */
    public final ConnectionManagerImpl.GroupStateListener mGroupStateListener =
            new ConnectionManagerImpl.GroupStateListener() {
                @Override
                public void onGroupJoined(GroupImpl group) {
                    Log.d(TAG, "onGroupJoined, state:" + group);
                }

                @Override
                public void onGroupJoinFailed(GroupInfoImpl groupInfo, TerminalImpl terminal) {
                    Log.d(TAG, "onGroupJoinFailed, groupInfo:" + groupInfo + ", terminal:" + terminal);
                }

                @Override
                public void onGroupJoinTobeConfirmed(GroupImpl group, TerminalImpl terminal) {
                    Log.d(TAG, "onGroupJoinTobeConfirmed, group:" + group + ", terminal:" + terminal);
                }

                @Override
                public void onGroupExited(GroupImpl group) {
                    Log.d(TAG, "onGroupExited");
                    // An exit of an account group whose pending terminal is a non-PC device is
                    // ignored and share mode continues; a null group, another group type, no
                    // pending terminal or a PC pending terminal all fall through to exitShareMode.
                    if (group != null && group.getGroupInfo() instanceof IDMAccountGroupInfo) {
                        IDMAccountGroupInfo groupInfo = (IDMAccountGroupInfo) group.getGroupInfo();
                        TerminalImpl pendingTerminal = groupInfo.getPendingTerminal();
                        if (pendingTerminal != null && !pendingTerminal.isPC()) {
                            return ;
                        }
                    }
                    Log.d(TAG, "onGroupExited, group:" + group);
                    exitShareMode();
                }

                @Override
                public void onGroupMemberUpdated(int state, GroupImpl group, @NonNull TerminalImpl terminal) {
                    Log.d(TAG, "onGroupMemberUpdated, state:" + state + ", terminal is pc:" + (terminal == null ? null : terminal.isPC()));
                    // Updates for a null terminal or for a non-PC terminal never change share
                    // mode, even though the parameter is annotated NonNull.
                    if (terminal == null || !terminal.isPC()) {
                        return;
                    }
                    // For state 3 share mode ends only when the PC has lost its advanced
                    // connection, so a terminal left with just a basic connection still exits;
                    // state 2 exits unconditionally, and every other state is ignored.
                    if (state == 3) {
                        Logs.d(TAG, "onGroupMemberUpdate, isAdv:" + terminal.isAdvConnected() +
                                ", isBasic:" + terminal.isBasicConnected());
                        if (!terminal.isAdvConnected()) {
                            exitShareMode();
                        }
                    } else if (state == 2) {
                        Logs.d(TAG, "onGroupMemberUpdate STATE_MEMBER_EXIT");
                        exitShareMode();
                    }
                }
            };
    /**
     * Set by setStartDragInfo and read through getClipData; no method in this class clears it.
     */
    public ClipData mClipData;
    /**
     * Cleared in exitShareMode after dragEnd has been called on it.
     */
    public DragWindowManager mDragWindowManager;
    /**
     * Holds the proxy built in registerCursorPositionListener; while it is non-null a second
     * registration is refused, and it is cleared only by a successful unregister or a failed
     * register.
     */
    public Object mCursorPositionChangedListener;
    /**
     * Same rule as the cursor proxy, for the drag listener proxy.
     */
    public Object mDragListener;
    /**
     * Typed Object because its class is resolved only at run time in initMouseDrag; most methods
     * here dereference it without a null check, so initMouseDrag must have set it first.
     */
    public Object mMirrorManager;
    public Object mMiuiInputManager; // hide miui mouse(share mode)
    /**
     * Lazily cached by the getters, where zero means not yet measured;
     * unRegisterOrientationChanged resets both to zero so the next getter call measures again.
     */
    public int mScreenWidth;
    public int mScreenHeight;
    /**
     * The original drag description; showFinishDialog counts folders in it, and exitShareMode sets
     * it back to null.
     */
    public SharePc.ClipData mOriginDragData;
    public boolean mIsShareMode;
    public static final String TAG = "SharePCController";
    /**
     * Created eagerly; the class's own methods reach shared state through this one object via
     * getInstance.
     */
    public static final SharePCController INSTANCE = new SharePCController();

    /**
     * The form used by the group callbacks, so the abort dialog is shown unless a manual exit was
     * recorded.
     */
    private void exitShareMode() {
        exitShareMode(false);
    }

    /**
     * Resolves the nested interface by name at run time and returns null when it is absent, after
     * which callers return without doing anything more.
     */
    private Class<?> getCursorPositionListenerInterface() {
        Class<?> aClass = null;
        try {
            aClass = Class.forName("com.xiaomi.mirror.MirrorManager$CursorPositionListener");
        } catch (ClassNotFoundException e) {
            Logs.e(TAG, "ClassNotFoundException:" + e.getMessage());
        }
        return aClass;
    }

    /**
     * Same lookup as for the cursor interface, for the drag listener interface; null means the
     * caller gives up.
     */
    private Class<?> getDragListenerInterface() {

        Class<?> aClass = null;
        try {
            aClass = Class.forName("com.xiaomi.mirror.MirrorManager$DragListener");
        } catch (ClassNotFoundException e) {
            Logs.e(TAG, "ClassNotFoundException:" + e.getMessage());
        }
        return aClass;
    }

    public static SharePCController getInstance() {
        return INSTANCE;
    }

    /**
     * Chooses the finish UI from the folder count in the original drag data. No data, an empty
     * list or no folders gives the plain finish text; all items being folders gives the folder
     * error strings; a mix gives the multi strings. For example, three items with one folder give
     * size 1, which is neither 0 nor 3, so the multi strings are used.
     */
    private void showFinishDialog() {
        SharePc.ClipData originDragData = getInstance().getOriginDragData();
        if (originDragData == null) {
            Mirror.getInstance().getDownloadingUiHelper().finish(DialogInterface.BUTTON_POSITIVE,
                    Mirror.getInstance().getString(R.string.share_pc_file_transfer_finish), true, false);
            return;
        }
        List<SharePc.ClipData.File> fList = originDragData.getFList();
        int size = 0;
        for (SharePc.ClipData.File file : fList) {
            if (file.getIsFolder()) {
                size++;
            }
        }
        if (size == 0) {
            Mirror.getInstance().getDownloadingUiHelper().finish(DialogInterface.BUTTON_POSITIVE,
                    Mirror.getInstance().getString(R.string.share_pc_file_transfer_finish), true, false);
            return;
        }
        String title;
        String message;
        String okStr;
        if (size == fList.size()) {
            title = Mirror.getInstance().getString(R.string.share_pc_folder_error_dialog_title);
            message = Mirror.getInstance().getString(R.string.share_pc_folder_error_dialog_message);
            okStr = Mirror.getInstance().getString(R.string.share_pc_folder_error_dialog_ok);
        } else {
            title = Mirror.getInstance().getString(R.string.share_pc_folder_multi_error_dialog_title);
            message = Mirror.getInstance().getString(R.string.share_pc_folder_multi_error_dialog_message);
            okStr = Mirror.getInstance().getString(R.string.share_pc_folder_multi_error_dialog_ok);
        }
        Mirror.getInstance().getDownloadingUiHelper().finish(DialogInterface.BUTTON_POSITIVE, title, message, "",
                okStr, true, false);
    }

    public void addGroupStateListener() {
        ConnectionManagerImpl.get().addGroupStateListener(mGroupStateListener);
    }

    /**
     * Needs mMirrorManager from initMouseDrag; reflection failures are only logged and the drag is
     * left as it was.
     */
    public void cancelDragAction() {
        try {
            Logs.i(TAG, "cancelDragAction");
            Method cancelCurrentDragMethod = mMirrorManager.getClass().getMethod("cancelCurrentDrag");
            cancelCurrentDragMethod.invoke(mMirrorManager);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            Logs.e(TAG, "cancelDragAction error:" + e);
        }
    }

    public ClipData getClipData() {
        return mClipData;
    }

    public DragWindowManager getDragWindowManger() {
        return mDragWindowManager;
    }

    public SharePc.ClipData getOriginDragData() {
        return mOriginDragData;
    }

    /**
     * Measured once and then cached; the orientation listener refreshes the cache when the screen
     * rotates.
     */
    public int getScreenHeight() {
        if (mScreenHeight == 0) {
            mScreenHeight = DeviceUtils.getNowRealScreenHeight(Mirror.getInstance());
        }
        return mScreenHeight;
    }

    public int getScreenWidth() {
        if (mScreenWidth == 0) {
            mScreenWidth = DeviceUtils.getNowRealScreenWidth(Mirror.getInstance());
        }
        return mScreenWidth;
    }

    /**
     * True only when both reflective lookups in initMouseDrag produced objects.
     */
    public boolean hasInitMouseDrag() {
        return mMiuiInputManager != null && mMirrorManager != null;
    }

    /**
     * The method is looked up on every call, and a missing method or a failed invoke is logged and
     * ignored; the cast expects a boolean result.
     */
    public void hideCursor() {
        Method hideCursorMethod;
        try {
            hideCursorMethod = mMiuiInputManager.getClass().getMethod("hideCursor");
        } catch (NoSuchMethodException e) {
            Logs.e(TAG, "NoSuchMethodException:setCursorPosition");
            return;
        }
        try {
            boolean result = (boolean) hideCursorMethod.invoke(mMiuiInputManager);
            Logs.i(TAG, "hideCursor, result:" + result);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logs.e(TAG, "hideCursor, result:" + e.getMessage());
        }
    }

    /**
     * Both lookups share one try block, so a failure at any step skips the steps after it and
     * leaves the later field as it was; the exception is only printed, and hasInitMouseDrag
     * reports whether both fields were set.
     */
    public void initMouseDrag(Context context) {
        try {
            Class<?> mirrorManagerClass = Class.forName("com.xiaomi.mirror.MirrorManager");
            Method mirrorManagerMethod = mirrorManagerClass.getDeclaredMethod("get");
            mMirrorManager = mirrorManagerMethod.invoke(null);
            Class<?> miuiInputManagerClass = Class.forName("miui.hardware.input.MiuiInputManager");
            Method miuiInputManager = miuiInputManagerClass.getMethod("getInstance");
            mMiuiInputManager = miuiInputManager.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isShareMode() {
        return mIsShareMode;
    }

    /**
     * The coordinates are passed on unchanged as floats; a missing method or a failed invoke is
     * only logged, so the cursor simply stays where it is.
     */
    public void moveCursorPosition(float x, float y) {
        Method setCursorPositionMethod;
        try {
            setCursorPositionMethod = mMiuiInputManager.getClass().getMethod("setCursorPosition",
                    float.class, float.class);
        } catch (NoSuchMethodException e) {
            Logs.e(TAG, "NoSuchMethodException:setCursorPosition");
            return;
        }
        try {
            boolean result = (boolean) setCursorPositionMethod.invoke(mMiuiInputManager, x, y);
            Logs.i(TAG, "setCursorPosition, x:" + x + ", y:" + y + ", result:" + result);
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logs.e(TAG, "setCursorPosition, result:" + e.getMessage());
        }
    }

    /**
     * Returns quietly when initMouseDrag never set mMirrorManager; exitShareMode calls it with
     * false. Each reflection failure is only printed.
     */
    public void notifyMouseShareModeState(boolean show) {
        if (mMirrorManager == null) {
            return;
        }
        try {
            final Method miuiInputManager = mMirrorManager.getClass().getMethod("notifyMouseShareModeState", boolean.class);
            miuiInputManager.invoke(mMirrorManager, show);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
    }

    /**
     * To replace the listener, unregister first. The proxy forwards only onCursorPositionChanged
     * calls that carry exactly three arguments, unboxed as Integer, Float and Float; any other
     * method call on the proxy returns null.
     */
    public void registerCursorPositionListener(CursorListener listener) {
        if (mCursorPositionChangedListener != null) {
            Log.e(TAG, "mCursorPositionChangedListener had been registered！");
            return;
        }
        Class<?> clazz = getCursorPositionListenerInterface();
        if (clazz == null) return;

        Method registerCursorPositionListenerMethod;
        try {
            registerCursorPositionListenerMethod = mMirrorManager.getClass()
                    .getMethod("registerCursorPositionListener", Handler.class, clazz);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException:registerCursorPositionListener");
            return;
        }
        // The proxy implements the interface resolved at run time and is loaded with the
        // application's class loader.
        mCursorPositionChangedListener = Proxy.newProxyInstance(Mirror.getInstance().getClassLoader(),
                new Class[]{clazz},
                (proxy, method, args) -> {
                    if ("onCursorPositionChanged".equals(method.getName())) {
                        if (args.length == 3) {
                            listener.onCursorPositionChanged((Integer) args[0], (Float) args[1], (Float) args[2]);
                        } else {
                            Log.e(TAG, "接口异常");
                        }
                    }
                    return null;
                });
        try {
            // The Handler argument is passed as null. On failure the proxy reference is dropped so
            // that a later call can try again.
            registerCursorPositionListenerMethod.invoke(mMirrorManager, null, mCursorPositionChangedListener);
            Log.i(TAG, "registerCursorPositionListenerMethod success");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "registerCursorPositionListenerMethod failed:" + e.getMessage());
            mCursorPositionChangedListener = null;
            e.printStackTrace();
        }
    }

    /**
     * The proxy passes onDragStart on only when it has five arguments: the ClipData, the second
     * argument as an int and the bitmap in the fifth, while the third and fourth are only logged.
     * onDragFinish passes a String and a Boolean, and any other call is logged as an error.
     */
    public void registerDragListener(DragListener listener) {
        if (mDragListener != null) {
            Logs.e(TAG, "drag listener has been registered！");
            return;
        }
        Class<?> clazz = getDragListenerInterface();
        if (clazz == null) return;

        Method miuiInputManager;
        try {
            miuiInputManager = mMirrorManager.getClass()
                    .getMethod("registerDragListener", Handler.class, clazz);
        } catch (NoSuchMethodException e) {
            Logs.e(TAG, "NoSuchMethodException, registerDragListener");
            return;
        }
        mDragListener = Proxy.newProxyInstance(Mirror.getInstance().getClassLoader(),
                new Class[]{clazz},
                (proxy, method, args) -> {
                    if ("onDragStart".equals(method.getName()) && args != null && args.length == 5) {
                        Logs.d(TAG, "onDragStart, (Integer) args[1], (Integer) args[2], (Integer) args[3]:" +
                                ((Integer) args[1]) + "," + ((Integer) args[2]) + "," + ((Integer) args[3]));
                        listener.onDragStart((ClipData) args[0],
                                (Integer) args[1], (Bitmap) args[4]);
                    } else if ("onDragFinish".equals(method.getName()) && (args == null || args.length == 2)) {
                        Logs.d(TAG, "onDragFinish, (Integer) args[0], (Integer) args[1], (Boolean) " +
                                "args[2]:" + ((String) args[0]) + "," + ((Boolean) args[1]));
                        listener.onDragFinish((String) args[0], (Boolean) args[1]);
                    } else {
                        Logs.e(TAG, "error, action name:" + method.getName());
                    }
                    return null;
                });
        try {
            // As with the cursor listener, the Handler argument is null, and a failed registration
            // clears mDragListener so that a retry is possible.
            miuiInputManager.invoke(mMirrorManager, null, mDragListener);
            Logs.i(TAG, "registerDragListenerMethod success");
        } catch (IllegalAccessException | InvocationTargetException e) {
            Logs.e(TAG, "registerDragListenerMethod failed:" + e.getMessage());
            mDragListener = null;
        }
    }

    /**
     * Each call registers a new anonymous listener; on rotation both sizes are measured again so
     * the cached getters match the new orientation.
     */
    public void registerOrientationChanged() {
        Mirror.getService().registerOrientationListener(new ShareOrientationListener() {
            @Override
            public void orientationChanged(int orientation) {
                mScreenWidth = DeviceUtils.getNowRealScreenWidth(Mirror.getInstance());
                mScreenHeight = DeviceUtils.getNowRealScreenHeight(Mirror.getInstance());
            }
        });
    }

    public void removeGroupStateListener() {
        ConnectionManagerImpl.get().removeGroupStateListener(mGroupStateListener);
    }

    /**
     * Sends with no completion callback.
     */
    public void sendClickUpEvent(byte[] report) {
        sendClickUpEvent(report, null);
    }

    /**
     * Unlike most reflective calls here, failures are rethrown as RuntimeException, so a missing
     * method or a failed invoke reaches the caller.
     */
    public void setDragSurfaceVisible(boolean visible) {
        try {
            Method setDragSurfaceVisibleMethod = mMirrorManager.getClass().getMethod("setDragSurfaceVisible", boolean.class);
            setDragSurfaceVisibleMethod.invoke(mMirrorManager, visible);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public void setDragWindowManager(DragWindowManager dragWindowManager) {
        mDragWindowManager = dragWindowManager;
    }

    /**
     * Failures are rethrown as RuntimeException, as in setDragSurfaceVisible.
     */
    public void setFinishAnimatorNeeded(boolean needed) {
        try {
            Method setFinishAnimatorNeeded = mMirrorManager.getClass().getMethod("setFinishAnimatorNeeded", boolean.class);
            setFinishAnimatorNeeded.invoke(mMirrorManager, needed);
        } catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
    }

    public void setOriginDragData(SharePc.ClipData data) {
        mOriginDragData = data;
    }

    /**
     * Recorded so that showAbortDialog skips the dialog after an exit that was flagged as manual.
     */
    public void setShareManualExit(boolean exit) {
        mManualExit = exit;
    }

    public void setShareMode(boolean isShareMode) {
        mIsShareMode = isShareMode;
    }

    public void setStartDragInfo(ClipData clipData) {
        mClipData = clipData;
    }

    /**
     * Returns without showing anything when a manual exit has been recorded. The dialog gets the
     * application-overlay window type so it can appear without an activity, and its message
     * depends on whether the build is international.
     */
    public void showAbortDialog() {
        Logs.d(TAG, "showAbortDialog, mManualExit:" + mManualExit + ", isShareMode:" + isShareMode());
        if (mManualExit != null && mManualExit) {
            return;
        }
        if (mAlertDialog == null) {
            mAlertDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                    .setTitle(R.string.share_pc_abort_dialog_title)
                    .setMessage(Build.IS_INTERNATIONAL_BUILD ? R.string.share_pc_abort_dialog_message : R.string.share_pc_abort_dialog_message_china)
                    .setPositiveButton(R.string.share_pc_abort_dialog_ok, (dialog, which) ->
                            dialog.dismiss())
                    .create();
            mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }
        mAlertDialog.show();
    }

    /**
     * Runs on the download executor. Null and non-content URIs are skipped. URIs from the remote
     * provider authority are resolved and opened read-only, waiting on the returned future, and
     * the descriptor is closed at once in finally, so opening only checks that the resource is
     * reachable. Any failure there abandons the whole batch with null and skips the
     * post-processing. Other content URIs are collected without being opened. The list goes to an
     * empty thenAccept, so only the side effects matter.
     */
    public void startDownloadFile(ClipData data) {
        CompletableFuture.supplyAsync(() -> {
            List<Uri> imageUris = new ArrayList<>();
            FileDescriptor fd = null;
            for (int i = 0; i < data.getItemCount(); i++) {
                Uri uri = data.getItemAt(i).getUri();
                Logs.d(TAG, "startDownloadFile data uri:" + uri);
                if (uri == null) {
                    continue;
                }
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
                    continue;
                }
                String authority = uri.getAuthority();
                if ("com.xiaomi.mirror.remoteprovider".equals(authority)) {
                    try {
                        String realUrl = ResourceManagerImpl.get().getRealUrl(uri);
                        fd = (FileDescriptor) ResourceManagerImpl.get().openResource(realUrl, ParcelFileDescriptor.MODE_READ_ONLY).get();
                    } catch (Exception e) {
                        Logs.e(TAG, "tryToShareDrag, openResource error", e);
                        return null;
                    } finally {
                        if (fd != null) {
                            try {
                                SystemUtils.close(fd);
                            } catch (IOException ignored) {
                            }
                            // Reset so that the next remote item starts with no descriptor and
                            // finally never closes the same one twice.
                            fd = null;
                        }
                    }
                }
                imageUris.add(uri);
            }
            // Post-processing runs only while share mode is still on: files are moved, the cache
            // is cleaned, the finish dialog is chosen and the media scanner is pointed at the
            // share directory. A failed move is logged, and the later steps still run.
            if (getInstance().isShareMode()) {
                try {
                    FileUtils.moveRecursively();
                } catch (IOException e) {
                    e.printStackTrace();
                    Logs.e(TAG, "error:" + e.getMessage());
                }
                FileUtils.cleanCacheDir(1);
                showFinishDialog();

                // 通知媒体库更新
                MediaScannerConnection.scanFile(Mirror.getInstance(),
                        new String[]{FileUtils.getMiShareDir().getAbsolutePath()},
                        null,
                        null);
            }
            return imageUris;
        }, Mirror.getDownloadExecutor()).thenAccept(uris -> {

        });
    }

    /**
     * Copies the icon, name, size and url of each file in list order and stamps the message with
     * the current wall-clock time in milliseconds; an empty file list adds no files.
     */
    public ClipDataMessage translateToClipDataMessage(SharePc.ClipData clipData) {
        ClipDataMessage clipDataMessage = new ClipDataMessage();
        List<SharePc.ClipData.File> fList = clipData.getFList();
        for (SharePc.ClipData.File file : fList) {
            ClipDataMessage.FileInfo fileInfo = new ClipDataMessage.FileInfo();
            fileInfo.icon = file.getIcon();
            fileInfo.name = file.getName();
            fileInfo.size = file.getSize();
            fileInfo.url = file.getUrl();
            clipDataMessage.fileList.add(fileInfo);
            Logs.d(TAG, "translateToClipDataMessage, name:" + fileInfo.name + ", url:" + fileInfo.url);
        }
        clipDataMessage.clock = System.currentTimeMillis();
        return clipDataMessage;
    }

    /**
     * Zeroing the cached sizes makes the lazy getters measure again the next time they are used.
     */
    public void unRegisterOrientationChanged() {
        mScreenWidth = 0;
        mScreenHeight = 0;
        Mirror.getService().unRegisterOrientationListener();
    }

    /**
     * The field is cleared only after a successful unregister. If unregistering fails it stays
     * set, and registerCursorPositionListener keeps refusing new registrations.
     */
    public void unregisterCursorPositionListener() {
        if (mCursorPositionChangedListener == null) {
            Log.e(TAG, "no mCursorPositionChangedListener!");
            return;
        }
        Class<?> clazz = getCursorPositionListenerInterface();
        if (clazz == null) return;

        Method unregisterCursorPositionListenerMethod;
        try {
            unregisterCursorPositionListenerMethod = mMirrorManager.getClass()
                    .getMethod("unregisterCursorPositionListener", clazz);
        } catch (NoSuchMethodException e) {
            Log.e(TAG, "NoSuchMethodException, unregisterCursorPositionListener");
            return;
        }
        try {
            unregisterCursorPositionListenerMethod.invoke(mMirrorManager, mCursorPositionChangedListener);
            Log.e(TAG, "unregisterCursorPositionListenerMethod success");
            mCursorPositionChangedListener = null;
        } catch (IllegalAccessException | InvocationTargetException e) {
            Log.e(TAG, "unregisterCursorPositionListenerMethod failed:" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * The work is handed to Mirror.runOnMainThread, so it may run after this method returns, and
     * the null check runs when the task executes. As with the cursor listener, the field stays set
     * if unregistering fails.
     */
    public void unregisterDragListener() {
        Logs.d(TAG, "unregisterDragListener");
        Mirror.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mDragListener == null) {
                    Logs.e(TAG, "no mDragListener!");
                    return;
                }
                Class<?> clazz = getDragListenerInterface();
                if (clazz == null) return;

                Method unregisterDragListenerMethod;
                try {
                    unregisterDragListenerMethod = mMirrorManager.getClass()
                            .getMethod("unregisterDragListener", clazz);
                } catch (NoSuchMethodException e) {
                    Logs.e(TAG, "NoSuchMethodException, unregisterDragListener");
                    return;
                }
                try {
                    unregisterDragListenerMethod.invoke(mMirrorManager, mDragListener);
                    Logs.i(TAG, "unregisterDragListenerMethod success");
                    mDragListener = null;
                } catch (IllegalAccessException | InvocationTargetException e) {
                    Logs.e(TAG, "unregisterDragListenerMethod failed" + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Tears down in a fixed order: closes and forgets the HID device, clears the status-bar state,
     * drops both proxies, stops group and orientation listening, tells the mirror manager that
     * share mode is off, clears the drag data and ends any drag window. Only then is the share
     * flag cleared. An exit message also sets the manual-exit flag to true, while other callers
     * first show the abort dialog, which reads the flag as it was.
     */
    public void exitShareMode(boolean fromExitMsg) {
        Device device = HidManager.getInstance().getDevice();
        if (device != null) {
            device.close();
            // Set to null so that sendClickUpEvent returns early instead of using the closed
            // device.
            HidManager.getInstance().setDevice(null);
        }
        // hide statusbar mouse icon
        MiuiStatusBarManager.clearState(Mirror.getInstance(), "mirror_status_bar_tag");

        SharePCController.getInstance().unregisterCursorPositionListener();
        SharePCController.getInstance().unregisterDragListener();
        removeGroupStateListener();
        SharePCController.getInstance().notifyMouseShareModeState(false);
        SharePCController.getInstance().unRegisterOrientationChanged();
        SharePCController.getInstance().setOriginDragData(null);
        DragWindowManager dragWindowManger = SharePCController.getInstance().getDragWindowManger();
        if (dragWindowManger != null) {
            dragWindowManger.dragEnd();
            SharePCController.getInstance().setDragWindowManager(null);
        }
        if (fromExitMsg) {
            SharePCController.getInstance().setShareMode(false, true);
        } else {
            showAbortDialog();
            SharePCController.getInstance().setShareMode(false);
        }
    }

    /**
     * Returns without sending when no HID device is held, as after exitShareMode. The report needs
     * at least two bytes because the log reads report[1].
     */
    public void sendClickUpEvent(byte[] report, Device.SendReportCallback callback) {
        Device device = HidManager.getInstance().getDevice();
        if (device == null) {
            return;
        }
        Logs.d(TAG, "sendClickUpEvent sendReport" + report[1]);
        if (callback == null) {
            device.sendReport(report);
        } else {
            device.sendReport(report, callback);
        }
    }

    /**
     * Sets both flags in one step; exitShareMode passes manualExit true when it runs for an exit
     * message, and showAbortDialog stays silent until the flag is set to false again.
     */
    public void setShareMode(boolean shareMode, boolean manualExit) {
        this.mIsShareMode = shareMode;
        this.mManualExit = manualExit;
    }
}
