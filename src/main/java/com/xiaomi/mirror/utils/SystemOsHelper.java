/*
 * Static helpers that read display state and move an app's tasks between displays.
 * moveAppToDisplay delegates to moveAppToDisplayWithCallback. That method finds the current user's
 * tasks for a package on the source display, moves each one to the target display, brings it to
 * the front and reports it to an optional callback. Other helpers read the status bar dimension,
 * the keyguard lock and night mode, and send a PendingIntent on different API levels. The two
 * nested classes are Gson payloads with fixed JSON keys.
 */
package com.xiaomi.mirror.utils;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.Keep;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.mirror.util.ThreeArgCallback;
import app.mirror.util.SystemUtils;

public abstract class SystemOsHelper {
    private static final String TAG = "SystemOsHelper";

    /**
     * Looks up the framework's "status_bar_height" dimension by name. getIdentifier returns 0 when
     * no such resource exists, so the result then stays 0 px instead of throwing.
     */
    public static int getNotchBarHeight(Context context) {
        int statusBarHeight = 0;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        MirrorLogger.info3(TAG, "getNotchBarHeight: " + statusBarHeight + "px");
        return statusBarHeight;
    }

    /**
     * Whether the device is locked
     */
    public static boolean isDeviceLocked() {
        // getSystemService can return null. In that case the device is reported as unlocked
        // (false).
        KeyguardManager manager = (KeyguardManager) Mirror.getApp().getSystemService(Context.KEYGUARD_SERVICE);
        boolean isLocked = false;
        if (manager != null) {
            isLocked = manager.isKeyguardLocked();
        }
        MirrorLogger.debug3(TAG, "isDeviceLocked: " + isLocked);
        return isLocked;
    }

    @Keep
    public static class NotificationAppInfo{
        @SerializedName("app_id")
        @Expose
        private final String mPackageName;

        public NotificationAppInfo(String packageName) {
            mPackageName = packageName;
        }

        public String getPackageName() {
            return mPackageName;
        }
    }

    /**
     * Gson payload with "ui_mode", one of the two constants below, and "notch_height" in pixels.
     */
    @Keep
    public static class UiChangedInfo {
        public static final String UI_MODE_LIGHT = "light";
        public static final String UI_MODE_DARK = "dark";

        @SerializedName("ui_mode")
        @Expose
        private final String mUiMode;
        @SerializedName("notch_height")
        @Expose
        private final int mNotchBarHeight;

        public UiChangedInfo(String uiMode, int notchBarHeight) {
            mUiMode = uiMode;
            mNotchBarHeight = notchBarHeight;
        }

        public int getNotchBarHeight() {
            return mNotchBarHeight;
        }

        public String getUiMode() {
            return mUiMode;
        }
    }

    public static String getUiModeName(Context context) {
        // Only the night bits are compared. Both UI_MODE_NIGHT_NO and UI_MODE_NIGHT_UNDEFINED fall
        // through to "light".
        int nightModeFlags = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        String uiModeName = UiChangedInfo.UI_MODE_LIGHT;
        if (nightModeFlags == Configuration.UI_MODE_NIGHT_YES) {
            uiModeName = UiChangedInfo.UI_MODE_DARK;
        }
        return uiModeName;
    }

    public static boolean moveAppToDisplay(String packageName, int fromDisplay, int toDisplay) {
        return moveAppToDisplayWithCallback(packageName, fromDisplay, toDisplay, null);
    }

    public static boolean hasTaskForPackage(int mode, String packageName) {
        int[] taskIds = SystemUtils.getTaskIds(mode, packageName);
        // A null array and an empty array both mean the package has no task.
        return taskIds != null && taskIds.length > 0;
    }

    /**
     * Returns true when at least one task of the package was found on fromDisplay for the current
     * user, whatever the move calls do. The callback runs once per task with (packageName, taskId,
     * toDisplay). For example, tasks {5, 7} give two move-and-front steps and two callbacks, and
     * the method returns true.
     */
    public static boolean moveAppToDisplayWithCallback(String packageName, int fromDisplay,
                                                       int toDisplay, ThreeArgCallback callback) {
        MirrorLogger.debug3(TAG, "moveAppToDisplay: u(" +
                SystemUtils.getCurrentUserId() + ") " + packageName + " " + fromDisplay +
                " -> " + toDisplay);
        int[] appTaskIds = SystemUtils.getAppTaskIdsOfUser(fromDisplay,
                SystemUtils.getCurrentUserId(), packageName);
        // Turns null into an empty array, so the length check and the loop need no null handling.
        appTaskIds = appTaskIds != null ? appTaskIds : new int[]{};

        boolean result = appTaskIds.length > 0;
        if (result) {
            Context context = Mirror.getApp().getApplicationContext();
            for (int taskId : appTaskIds) {
                MirrorLogger.debug3(TAG, "moveAppToDisplay: find & move task(" + taskId + ")from " + fromDisplay + " to " + toDisplay);
                // The task is moved to toDisplay before moveTaskToFront, so the front request acts
                // on it at its new location.
                SystemUtils.moveRootTaskToDisplayCompat(taskId, toDisplay, false);
                SystemUtils.moveTaskToFront(context, taskId);
                if (callback != null) {
                    callback.accept(packageName, taskId, toDisplay);
                }
            }
        }
        return result;
    }

    public static void moveTaskToBackOnDisplay(int taskId, int displayId) {
        MirrorLogger.debug3(TAG, "moveTaskToBackOnDisplay: " + displayId);
        // When the direct root-task move is supported, the task goes to the bottom of displayId.
        // Otherwise the checked variant is used with 0 as its third argument.
        if (SystemUtils.isMoveRootTaskToDisplaySupported()) {
            SystemUtils.moveRootTaskToDisplayToBottom(taskId, displayId);
        } else {
            SystemUtils.moveRootTaskToDisplayChecked(taskId, displayId, 0);
        }
    }

    public static void sendPendingIntentCompat(PendingIntent intent, Bundle options)
            throws PendingIntent.CanceledException {
        MirrorLogger.debug3(TAG, "sendPendingIntentCompat: " + intent + " " + options);
        // PendingIntent.send(Bundle) exists only from API 34. Older releases use the
        // seven-argument overload with no context, code 0, no fill-in intent, callback, handler or
        // permission, and still pass the options.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.send(options);
        } else {
            intent.send(null, 0, null, null, null, null, options);
        }
    }

    /**
     * Unlike getUiModeName, this keeps UNDEFINED distinct. Any other masked value is printed in
     * decimal: 0x30, both mask bits set, gives "48".
     */
    public static String getUiModeString(int uiMode) {
        int nightMode = uiMode & Configuration.UI_MODE_NIGHT_MASK;
        switch(nightMode) {
            case Configuration.UI_MODE_NIGHT_UNDEFINED:
                return "UI_MODE_NIGHT_UNDEFINED";
            case Configuration.UI_MODE_NIGHT_NO:
                return "UI_MODE_NIGHT_NO";
            case Configuration.UI_MODE_NIGHT_YES:
                return "UI_MODE_NIGHT_YES";
            default:
                return Integer.toString(nightMode);
        }
    }
}
