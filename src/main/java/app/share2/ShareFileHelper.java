/*
 * Opens files shared from a remote device inside a local app shown on a mirrored display, keeping
 * all session state in static fields. startRemoteFileSharing turns a ShareOpenScreenMessage into a
 * ShareFilePageInfo, stores it and sends two messages back to the device.
 * launchAppPageForRemoteFileSharing records the session, arms waitingForDisplay and requests an
 * app screen. When that display resumes, handleDisplayResumed checks the stored info against the
 * device and package, records targetDisplay, moves or launches the app, and schedules
 * launchTargetPageIfNeed, which builds a send intent with granted content URIs and starts it on
 * that display. onDisplayReleased resets the session, so these calls depend on running in this
 * order.
 */
package app.share2;

import android.app.ActivityOptions;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.Message;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenActionMessage;
import com.xiaomi.mirror.message.ShareOpenScreenMessage;
import com.xiaomi.mirror.message.SimpleEventMessage;
import com.xiaomi.mirror.utils.SystemOsHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import app.mirror.util.MiscUtils;
import app.mirror.util.FusionUtils;
import app.mirror.util.SystemUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import mirror.display.MirrorDisplay;
import mirror.display.DisplayManagerImpl;
import mirror.display.RequestAppScreenHelper;
import mirror.display.RootTaskInfo;

import remote.ios.IosMouseEventHelper;

/**
 * Holds only static members; being abstract, it cannot be instantiated directly.
 */
public abstract class ShareFileHelper {

    private static final String TAG = "ShareFileHelper";

    /**
     * Created lazily by toJson on first use through createConverter and then reused for every
     * later message.
     */
    public static Gson converter;
    /**
     * Pending share request: set by startRemoteFileSharing, read by handleDisplayResumed and
     * launchTargetPageIfNeed, and cleared after the target page starts or the display is released.
     */
    public static ShareFilePageInfo shareFilePageInfo;
    /**
     * Id of the last session accepted by launchAppPageForRemoteFileSharing; a message with the
     * same id is skipped. onDisplayReleased resets it to 0, so a message carrying id 0 is also
     * skipped while no session is active.
     */
    public static long sessionId;
    /**
     * Display accepted by handleDisplayResumed; keepsTask and onDisplayReleased compare against it
     * by reference, not by id.
     */
    public static MirrorDisplay targetDisplay;
    /**
     * Device that onConfigurationChanged sends UI updates to; null until a session or share
     * request sets it.
     */
    public static String remoteDeviceId;
    /**
     * Set when a session starts and cleared by the first handleDisplayResumed call afterwards,
     * whatever that call decides, so only one resumed display is handled per session.
     */
    public static boolean waitingForDisplay;

    public static String toJson(Object obj) {
        if (converter == null) {
            converter = createConverter();
        }
        return converter.toJson(obj);
    }

    /**
     * Puts the page's package name, as JSON, into an event message of type 44 for the remote
     * device.
     */
    @javax.annotation.Nonnull
    public static Message createAppInfoMessage(@javax.annotation.Nonnull final ShareFilePageInfo pageInfo) {
        SimpleEventMessage bean = new SimpleEventMessage(44);
        bean.strValue = toJson(new SystemOsHelper.NotificationAppInfo(pageInfo.getPackageName()));
        return bean;
    }

    /**
     * Puts the local UI mode name and notch bar height, as JSON, into an event message of type 43.
     */
    @javax.annotation.Nonnull
    public static Message createUiChangedMessage() {
        final Mirror mirror = Mirror.getApp();
        final String uiModeName = SystemOsHelper.getUiModeName(mirror);
        final int notchBarHeight = SystemOsHelper.getNotchBarHeight(mirror);
        final SimpleEventMessage bean = new SimpleEventMessage(43);
        bean.strValue = toJson(new SystemOsHelper.UiChangedInfo(uiModeName, notchBarHeight));
        return bean;
    }

    public static Handler getHandler() {
        return Mirror.getApp().getMainHandler();
    }

    /**
     * Maps a local path to a content URI under the app's FileProvider authority; FileProvider
     * throws IllegalArgumentException when the path lies outside its configured roots.
     */
    public static Uri getFileUri(String pFilePath) {
        return FileProvider.getUriForFile(Mirror.getApp(), "com.xiaomi.mirror.fileprovider", new File(pFilePath));
    }

    /**
     * Copies every action of the message into a ShareAction; a null or empty action list yields an
     * empty list, never null. The file path list is stored as passed, not copied.
     */
    public static ShareFilePageInfo createPageInfo(@javax.annotation.Nonnull final String pDeviceId,
                                                   @javax.annotation.Nonnull final ShareOpenScreenMessage pMessage,
                                                   @javax.annotation.Nonnull final ArrayList<String> pFilePaths) {
        final ArrayList<ShareAction> shareActions = new ArrayList<>();
        final ArrayList<ShareOpenScreenMessage.Action> actions = pMessage.actions;
        if (actions != null && !actions.isEmpty()) {
            for (ShareOpenScreenMessage.Action next : actions) {
                shareActions.add(new ShareAction(next.action, next.mimeType));
            }
        }
        return new ShareFilePageInfo(pDeviceId, pMessage.packageName, pMessage.targetActivity, pFilePaths, shareActions, pMessage.sessionId);
    }

    /**
     * Delay in milliseconds before launchTargetPageIfNeed runs: 3000 when the app could not be
     * moved and is being launched fresh, 1500 when its existing task was moved.
     */
    public static int getResumeDelay(boolean pIsAppNotMovedToDisplay) {
        if (pIsAppNotMovedToDisplay) {
            return 3000;
        } else {
            return 1500;
        }
    }

    /**
     * Returns an explicit intent for the stored package and activity, or null when there are no
     * paths or actions, the first action has an empty action or MIME type, or the component does
     * not resolve to an exported activity of that package. URIs for all files are made before
     * these checks, so a path outside the provider roots throws here even when a later check would
     * return null.
     */
    @javax.annotation.Nullable
    public static Intent getTargetActivityIntent(@javax.annotation.Nonnull final ShareFilePageInfo pPageInfo) {
        final ArrayList<String> filePaths = pPageInfo.getFilePaths();
        if (filePaths == null || filePaths.isEmpty()) {
            MirrorLogger.warn3(TAG, "getTargetActivityIntent: skip empty filePaths");
            return null;
        }
        final ArrayList<Uri> fileUris = new ArrayList<>();
        Iterator<String> iterator = filePaths.iterator();
        while (iterator.hasNext()) {
            String filePath = iterator.next();
            MirrorLogger.debug3(TAG, "getTargetActivityIntent: " + filePath + " " + new File(filePath).exists());
            fileUris.add(getFileUri(filePath));
        }
        final ArrayList<ShareAction> shareActions = pPageInfo.getShareActions();
        if (shareActions == null || shareActions.isEmpty()) {
            MirrorLogger.warn3(TAG, "getTargetActivityIntent: skip empty share actions");
            return null;
        }
        // Only the first action is used; any further actions are ignored.
        final ShareAction shareAction = shareActions.get(0);
        if (shareAction == null) {
            MirrorLogger.warn3(TAG, "getTargetActivityIntent: skip empty share action");
            return null;
        }
        final String action = shareAction.getAction();
        final String mimeType = shareAction.getMimeType();
        MirrorLogger.debug3(TAG, "getTargetActivityIntent: action(" + action + ") mimeType(" + mimeType + ")");
        if (TextUtils.isEmpty(action) || TextUtils.isEmpty(mimeType)) {
            MirrorLogger.warn3(TAG, "getTargetActivityIntent: skip invalid action mimeType");
            return null;
        }
        final Intent intent = new Intent();
        intent.setComponent(new ComponentName(pPageInfo.getPackageName(), pPageInfo.getTargetActivity()));
        // NEW_TASK is required because the intent is started from the application context, not
        // from an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(action);
        intent.setType(mimeType);
        // Checked before granting, so URI permissions are only granted once the component resolves
        // to an exported activity of the expected package.
        if (!isExportedActivityOfPackage(intent, pPageInfo.getPackageName())) {
            MirrorLogger.warn3(TAG, "getTargetActivityIntent: skip unavailable target activity " + pPageInfo.getPackageName() + "/" + pPageInfo.getTargetActivity());
            return null;
        }
        grantFileUriPermissions(pPageInfo.getPackageName(), fileUris);
        // More than one file goes out as a list extra, exactly one as a single Uri; the list
        // cannot be empty here because filePaths was checked above. Example: two paths give an
        // EXTRA_STREAM list of two URIs.
        if (fileUris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, fileUris);
        } else {
            intent.putExtra(Intent.EXTRA_STREAM, fileUris.get(0));
        }
        intent.putExtra("android.intent.extra.xspace_userid_selected", false);
        MirrorLogger.debug3(TAG, "getTargetActivityIntent: " + intent.toUri(0));
        return intent;
    }

    /**
     * Resolves with flags 0; false when nothing resolves, the activity is not exported, or it
     * belongs to a package other than pPackageName.
     */
    private static boolean isExportedActivityOfPackage(@javax.annotation.Nonnull final Intent pIntent, final String pPackageName) {
        final ActivityInfo info = pIntent.resolveActivityInfo(Mirror.getApp().getPackageManager(), 0);
        return info != null && info.exported && TextUtils.equals(info.packageName, pPackageName);
    }

    /**
     * Grants both read and write access to every URI for the current user, with this process's uid
     * as the source.
     */
    public static void grantFileUriPermissions(@javax.annotation.Nonnull String pPackageName, @javax.annotation.Nonnull ArrayList<Uri> pFileUris) {
        Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(pFileUris, android.os.Process.myUid(), pPackageName, SystemUtils.getCurrentUserId(), Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }

    /**
     * Returns true only while a session is waiting and the stored page info is valid and matches
     * this device and package. On success it records the display, binds the session, moves or
     * launches the app on the display, schedules the delayed page launch and registers the display
     * for input.
     */
    public static boolean handleDisplayResumed(@javax.annotation.Nullable final String pDeviceId,
                                               @javax.annotation.Nullable final String pPackageName,
                                               @javax.annotation.Nullable final MirrorDisplay pDisplay) {
        MirrorLogger.debug3(TAG, "handleDisplayResumed: " + pDeviceId + " " + pPackageName + " " + pDisplay + " " + shareFilePageInfo);
        if (!waitingForDisplay) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: skip irrelevant displays");
            return false;
        }
        // Cleared before any validation, so a rejected display also ends the wait and a later
        // display for the same session is ignored.
        waitingForDisplay = false;
        if (pDeviceId == null || pPackageName == null || pDisplay == null) {
            MirrorLogger.warn3(TAG, "handleDisplayResumed: skip invalid params");
            return false;
        }
        final ShareFilePageInfo pageInfo = ShareFileHelper.shareFilePageInfo;
        if (pageInfo == null) {
            MirrorLogger.warn3(TAG, "handleDisplayResumed: shareFilePageInfo is null");
            return false;
        }
        if (pageInfo.isInvalid()) {
            MirrorLogger.warn3(TAG, "handleDisplayResumed: skip invalid shareFilePageInfo");
            return false;
        }
        if (!pageInfo.matchesDevice(pDeviceId, pPackageName)) {
            MirrorLogger.warn3(TAG, "handleDisplayResumed: skip not matched deviceId " + pDeviceId + " " + pPackageName + " " + pageInfo);
            return false;
        }
        // 记上 display 信息
        targetDisplay = pDisplay;

        // Links the key built from package and device to the stored page's session id in the
        // CrossFileShareManager singleton.
        CrossFileShareManager
                .getInstance()
                .bindDisplaySession(CrossFileShareManager.getInstance().hashKey(pPackageName, pDeviceId), pageInfo.getSessionId());

        // Tries to move the app's task onto the display id given by getState; the callback passes
        // package, task and display ids to applyDoubleTitlebarFix.
        final boolean isAppMovedToDisplay = SystemOsHelper.moveAppToDisplayWithCallback(pPackageName, 0, pDisplay.getState(),
                (packageName, taskId, displayId) -> WeChatPatcher.applyDoubleTitlebarFix((String) packageName, (Integer) taskId, (Integer) displayId));
        // 未能移动到 display 时直接启动应用
        if (!isAppMovedToDisplay) {
            // Posted before the delayed page launch below, so on the same main handler the
            // launcher activity start runs first.
            getHandler().post(() -> launchTargetApp(pDeviceId, pPackageName, pDisplay));
        }
        MirrorLogger.debug3(TAG, "handleDisplayResumed: launch target page");

        // Delayed launch target page.
        getHandler().postDelayed(ShareFileHelper::launchTargetPageIfNeed, getResumeDelay(!isAppMovedToDisplay));
        // Makes the display reachable by screen id through DisplayManagerImpl and points input
        // method handling at its display id.
        if (pDisplay instanceof MirrorDisplay) {
            MirrorLogger.debug3(TAG, "handleDisplayResumed: sync display info to DisplayManager");
            DisplayManagerImpl.getInstance().getDisplayMap().put(pDisplay.getScreenId(), (MirrorDisplay) pDisplay);
            Mirror.getApp().getMirrorManagerInterface().setDisplayIdForInputMethod(pDisplay.getState());
        }
        return true;
    }

    /**
     * Acts only on the exact display object stored by handleDisplayResumed. It clears mouse action
     * times for the remote device and screen, resets sessionId to 0, drops page info and forgets
     * the display, so a new session with any nonzero id can start.
     */
    public static void onDisplayReleased(@javax.annotation.Nullable final MirrorDisplay pDisplay) {
        MirrorLogger.debug3(TAG, "handleDisplayHidden: " + pDisplay);
        if (pDisplay == null || pDisplay != targetDisplay) {
            MirrorLogger.debug3(TAG, "handleDisplayHidden: Skip irrelevant displays");
            return;
        }
        IosMouseEventHelper.clearActionTimes(remoteDeviceId, pDisplay.getScreenId());
        sessionId = 0;
        clearPageInfo();
        targetDisplay = null;
    }

    /**
     * Starts a session unless its id equals the current one: arms waitingForDisplay, records
     * session and device, sends the UI message with channel creation, then requests an app screen
     * of the message's width and height. Example: two messages with session id 7 in a row start
     * one session until onDisplayReleased resets sessionId.
     */
    public static void launchAppPageForRemoteFileSharing(@javax.annotation.Nonnull final String pDeviceId, @javax.annotation.Nonnull final ScreenActionMessage pMessage) {
        MirrorLogger.debug3(TAG, "launchAppPageForRemoteFileSharing: " + pDeviceId + " " + pMessage);
        if (pMessage.sessionId == sessionId) {
            MirrorLogger.debug3(TAG, "launchAppPageForRemoteFileSharing: skip same sessionId " + pMessage.sessionId);
            return;
        }
        waitingForDisplay = true;
        sessionId = pMessage.sessionId;
        remoteDeviceId = pDeviceId;
        notifyCurrentUiChanged(pDeviceId, true);
        startShareFileTargetApp(pDeviceId, pMessage.packageName, pMessage.width, pMessage.height);
    }

    /**
     * Starts the package's launcher activity on the display id from getState, returning quietly
     * when no launcher component exists. For the patched package the options gain full-display
     * bounds and multi-window mode. Start failures are logged, not thrown; pDisplay must not be
     * null.
     */
    public static void launchTargetApp(final String pDeviceId, final String pPackageName, final MirrorDisplay pDisplay) {
        MirrorLogger.debug3(TAG, "launchTargetApp: " + pDeviceId + " " + pPackageName + " " + pDisplay);
        final ComponentName launcher = MiscUtils.findLauncherComponent(Mirror.getApp(), pPackageName);
        if (launcher == null) return;
        final ActivityOptions activityOptions = ActivityOptions.makeBasic().setLaunchDisplayId(pDisplay.getState());
        WeChatPatcher.applyLaunchOptionsFix(pPackageName, activityOptions, pDisplay);
        final Intent intent = new Intent();
        intent.setComponent(launcher);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("android.intent.extra.xspace_userid_selected", false);
        try {
            Mirror.getApp().startActivity(intent, activityOptions.toBundle());
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "launchTargetApp: ", e);
        }
    }

    /**
     * Runs after the resume delay and does nothing when page info was cleared meanwhile, has no
     * device id, or no display is recorded. The device id passed on comes from the same page info,
     * so the device check in openShareFileTargetAppPage always passes on this path.
     */
    public static void launchTargetPageIfNeed() {
        final ShareFilePageInfo pageInfo = ShareFileHelper.shareFilePageInfo;
        if (pageInfo == null) {
            return;
        }
        if (TextUtils.isEmpty(pageInfo.getDeviceId())) {
            return;
        }
        final MirrorDisplay display = targetDisplay;
        if (display == null) {
            MirrorLogger.debug3(TAG, "launchTargetPageIfNeed: no prop display");
            return;
        }
        MirrorLogger.debug3(TAG, "launchTargetPageIfNeed: find delayed share action");
        openShareFileTargetAppPage(pageInfo.getDeviceId(), display, pageInfo);
    }

    @javax.annotation.Nonnull
    public static Gson createConverter() {
        final GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        return builder.create();
    }

    /**
     * Sends the local UI mode and notch height to the device; pChannelCreationRequired is handed
     * to the P2P sender unchanged. An empty or null device id is skipped, which covers
     * onConfigurationChanged before any remote device is known.
     */
    public static void notifyCurrentUiChanged(@javax.annotation.Nonnull final String pDeviceId, final boolean pChannelCreationRequired) {
        if (TextUtils.isEmpty(pDeviceId)) {
            MirrorLogger.debug3(TAG, "notiCurrentUiChanged: skip invalid pDeviceId ");
            return;
        }
        final Message bean = createUiChangedMessage();
        MirrorLogger.debug3(TAG, "notiCurrentUiChanged: " + bean + " to " + pDeviceId + ", isChannelCreationRequired: " + pChannelCreationRequired);
        FusionUtils.sendMessageByP2pWithChannel(bean, pDeviceId, pChannelCreationRequired);
    }

    /**
     * Sends the app-info message without the channel flag; startRemoteFileSharing calls it right
     * after the UI message that asked for channel creation.
     */
    public static void notifyRemoteFileSharingReady(@javax.annotation.Nonnull final ShareFilePageInfo pPageInfo) {
        final String deviceId = pPageInfo.getDeviceId();
        final Message bean = createAppInfoMessage(pPageInfo);
        MirrorLogger.debug3(TAG, "notiRemoteFileSharingReady: " + bean + " to " + deviceId);
        FusionUtils.sendMessageByP2p(bean, deviceId);
    }

    public static void clearPageInfo() {
        shareFilePageInfo = null;
    }

    public static void setPageInfo(@javax.annotation.Nonnull final ShareFilePageInfo pageInfo) {
        shareFilePageInfo = pageInfo;
    }

    /**
     * Needs both configs non-null; the UI mode string is only logged, and every configuration
     * change resends UI info to remoteDeviceId, whatever changed.
     */
    public static void onConfigurationChanged(@javax.annotation.Nullable final Configuration pOldConfig, @javax.annotation.Nullable final Configuration pNewConfig) {
        if (pOldConfig == null || pNewConfig == null) {
            MirrorLogger.debug3(TAG, "onConfigurationChanged: invalid config " + pOldConfig + " " + pNewConfig);
            return;
        }
        final String uiModeString = SystemOsHelper.getUiModeString(pNewConfig.uiMode);
        MirrorLogger.debug3(TAG, "onConfigurationChanged: " + uiModeString);
        notifyCurrentUiChanged(remoteDeviceId, false);
    }

    /**
     * Starts the page built by getTargetActivityIntent on the display id from getState, after
     * checking that the device matches the page info. Page info is cleared only after
     * startActivity returns, so a failed start leaves it in place.
     */
    public static void openShareFileTargetAppPage(@javax.annotation.Nullable final String pDeviceId,
                                                  @javax.annotation.Nullable final MirrorDisplay pDisplay,
                                                  @javax.annotation.Nullable final ShareFilePageInfo pShareFilePageInfo) {
        MirrorLogger.debug3(TAG, "openShareFileTargetAppPage: " + pDeviceId + " " + pDisplay + " " + pShareFilePageInfo);
        if (pDeviceId == null || pDisplay == null || pShareFilePageInfo == null) {
            MirrorLogger.warn3(TAG, "openShareFileTargetAppPage: skip invalid params");
            return;
        }
        if (!TextUtils.equals(pDeviceId, pShareFilePageInfo.getDeviceId())) {
            MirrorLogger.warn3(TAG, "openShareFileTargetAppPage: skip not matched deviceId " + pDeviceId + " " + pShareFilePageInfo.getDeviceId());
            return;
        }
        final ActivityOptions activityOptions = ActivityOptions.makeBasic().setLaunchDisplayId(pDisplay.getState());
        final Intent intent = getTargetActivityIntent(pShareFilePageInfo);
        if (intent == null) {
            MirrorLogger.warn3(TAG, "openShareFileTargetAppPage: skip null intent");
            return;
        }
        // Lock state is only logged; the start proceeds whether or not the device is locked.
        final boolean deviceLocked = SystemOsHelper.isDeviceLocked();
        MirrorLogger.debug3(TAG, "openShareFileTargetAppPage: Device keyguard lock state: " + deviceLocked);
        try {
            Mirror.getApp().startActivity(intent, activityOptions.toBundle());
            clearPageInfo();
        } catch (Exception e) {
            MirrorLogger.error2(TAG, "openShareFileTargetAppPage failed", e);
        }
    }

    /**
     * Only validates: true when the device id is non-empty and the message non-null, with no other
     * work done.
     */
    public static boolean prepareRemoteFileSharingApp(@javax.annotation.Nonnull final String pDeviceId,
                                                      @javax.annotation.Nonnull final ShareOpenScreenMessage pMessage) {
        MirrorLogger.debug3(TAG, "prepareRemoteFileSharingApp: " + pDeviceId + " " + pMessage);
        if (!TextUtils.isEmpty(pDeviceId) && pMessage != null) {
            MirrorLogger.debug3(TAG, "prepareRemoteFileSharingApp: skip invoking");
            return true;
        }
        MirrorLogger.warn3(TAG, "prepareRemoteFileSharingApp: skip invalid params");
        return false;
    }

    /**
     * True only for the recorded target display, compared by reference. For such a task it first
     * applies the patched-package hotfix and resets its windowing mode, then moves the task to the
     * bottom of display 0, the default display, or uses the checked move when that is unsupported.
     */
    public static boolean keepsTask(final MirrorDisplay pDisplay, final RootTaskInfo pTaskInfo) {
        MirrorLogger.debug3(TAG, "shouldTakeOverTaskManagement " + pTaskInfo);
        final boolean result = pDisplay == targetDisplay;
        if (result) {
            WeChatPatcher.applyHotfix(pTaskInfo);
            WeChatPatcher.resetTaskDoubleTitlebarFix(pTaskInfo);
            final int taskId = pTaskInfo.taskId;
            if (SystemUtils.isMoveRootTaskToDisplaySupported()) {
                SystemUtils.moveRootTaskToDisplayToBottom(taskId, 0);
            } else {
                SystemUtils.moveRootTaskToDisplayChecked(taskId, 0, 0);
            }
        }
        return result;
    }

    /**
     * Rejects an empty device id, a null message, no actions or no files, and page info missing
     * package, activity or paths. On success it stores the page info and device, then sends the UI
     * message with channel creation followed by the app-info message; sessionId and
     * waitingForDisplay are left to launchAppPageForRemoteFileSharing.
     */
    public static boolean startRemoteFileSharing(@javax.annotation.Nonnull final String pDeviceId,
                                                 @javax.annotation.Nonnull final ShareOpenScreenMessage pMessage,
                                                 @javax.annotation.Nonnull final ArrayList<String> pFilePaths) {
        MirrorLogger.debug3(TAG, "startRemoteFileSharing: " + pDeviceId + " " + pMessage + " " + pFilePaths);
        if (TextUtils.isEmpty(pDeviceId) || pMessage == null) {
            MirrorLogger.warn3(TAG, "startRemoteFileSharing: invalid params "+ pDeviceId + " " + pMessage  + " " + pFilePaths);
            return false;
        }

        final ArrayList<ShareOpenScreenMessage.Action> actions = pMessage.actions;
        if (actions == null || actions.isEmpty() || pFilePaths == null || pFilePaths.isEmpty()) {
            MirrorLogger.warn3(TAG, "startRemoteFileSharing: invalid params " + pDeviceId + " " + pMessage + " " + pFilePaths);
            return false;
        }
        final ShareFilePageInfo pageInfo = ShareFileHelper.createPageInfo(pDeviceId, pMessage, pFilePaths);
        if (pageInfo.isInvalid()) {
            MirrorLogger.warn3(TAG, "startRemoteFileSharing: invalid shareFilePageInfo " + pageInfo);
            return false;
        }
        remoteDeviceId = pageInfo.getDeviceId();
        ShareFileHelper.setPageInfo(pageInfo);
        ShareFileHelper.notifyCurrentUiChanged(pageInfo.getDeviceId(), true);
        ShareFileHelper.notifyRemoteFileSharingReady(pageInfo);
        return true;
    }

    /**
     * Requests an app screen of the given size for the package; zero sizes are allowed, negative
     * ones rejected. The request type, orientation, window type and activity mode are fixed
     * values, and screenFrom is read back from the fresh message.
     */
    public static void startShareFileTargetApp(@javax.annotation.Nonnull final String pDeviceId,
                                               @javax.annotation.Nonnull final String pPackageName,
                                               final int pDisplayWidth,
                                               final int pDisplayHeight) {
        MirrorLogger.debug3(TAG, "startShareFileTargetApp: " + pDeviceId + " " + pPackageName + " " + pDisplayWidth + " " + pDisplayHeight);
        if (TextUtils.isEmpty(pDeviceId) || TextUtils.isEmpty(pPackageName) || pDisplayWidth < 0 || pDisplayHeight < 0) {
            MirrorLogger.warn3(TAG, "startShareFileTargetApp: skip invalid params");
            return;
        }

        final RequestAppScreenMessage requestAppScreenMessage = new RequestAppScreenMessage();
        requestAppScreenMessage.packageName = pPackageName;
        requestAppScreenMessage.screenWidth = pDisplayWidth;
        requestAppScreenMessage.screenHeight = pDisplayHeight;
        requestAppScreenMessage.requestType = 0;
        requestAppScreenMessage.orientation = 1;
        requestAppScreenMessage.windowType = 2;
        requestAppScreenMessage.activityMode = 1;
        RequestAppScreenHelper.handleRequestAppScreen(requestAppScreenMessage, pDeviceId, requestAppScreenMessage.screenFrom);
    }

    /**
     * Pair of intent action and MIME type; getTargetActivityIntent needs both non-empty.
     */
    public static class ShareAction {
        public final String action;
        public final String mimeType;

        public ShareAction(String pAction, String pMimeType) {
            this.action = pAction;
            this.mimeType = pMimeType;
        }

        public String getAction() {
            return this.action;
        }

        public String getMimeType() {
            return this.mimeType;
        }

        @Override
        public String toString() {
            return "ShareAction{" +
                    "action='" + action + '\'' +
                    ", mimeType='" + mimeType + '\'' +
                    '}';
        }
    }

    /**
     * Fields are final, but the lists are kept as the references passed in, so changes to them by
     * the caller show here.
     */
    public static class ShareFilePageInfo {
        public final String deviceId;
        public final String packageName;
        public final String targetActivity;
        public final ArrayList<String> filePaths;
        public final ArrayList<ShareAction> shareActions;
        public final long sessionId;

        public ShareFilePageInfo(String pDeviceId, String pPackageName, String pTargetActivity, ArrayList<String> pFilePaths, ArrayList<ShareAction> pShareActions, long pSessionId) {
            this.deviceId = pDeviceId;
            this.packageName = pPackageName;
            this.targetActivity = pTargetActivity;
            this.filePaths = pFilePaths;
            this.shareActions = pShareActions;
            this.sessionId = pSessionId;
        }

        public String getDeviceId() {
            return this.deviceId;
        }

        public ArrayList<String> getFilePaths() {
            return this.filePaths;
        }

        public String getPackageName() {
            return this.packageName;
        }

        public long getSessionId() {
            return this.sessionId;
        }

        public ArrayList<ShareAction> getShareActions() {
            return this.shareActions;
        }

        public String getTargetActivity() {
            return this.targetActivity;
        }

        /**
         * Device id and share actions are not checked here; the methods that use them check them
         * separately.
         */
        public boolean isInvalid() {
            return TextUtils.isEmpty(packageName)
                    || TextUtils.isEmpty(targetActivity)
                    || filePaths == null
                    || filePaths.isEmpty();
        }

        /**
         * TextUtils.equals treats two nulls as equal, so a page with null ids matches a null
         * device and package.
         */
        public boolean matchesDevice(final String pDeviceId, final String pPackageName) {
            return TextUtils.equals(this.deviceId, pDeviceId)
                    && TextUtils.equals(this.packageName, pPackageName);
        }

        @Override
        public String toString() {
            return "ShareFilePageInfo{" +
                    "mDeviceId='" + deviceId + '\'' +
                    ", mPackageName='" + packageName + '\'' +
                    ", mTargetActivity='" + targetActivity + '\'' +
                    ", mFilePaths=" + filePaths +
                    ", mShareActions=" + shareActions +
                    ", mSessionId=" + sessionId +
                    '}';
        }
    }
}
