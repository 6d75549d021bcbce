/*
 * Helpers for the cross-terminal screen permission: they query and notify a content provider, map
 * its integer states to groups and messages, and show or dismiss a guide dialog.
 * getPermissionState fetches a device's state, showPermissionGuideDialog turns states 4 and 5 into
 * an overlay alert, and syncPermissionState forwards the raw state to the remote device as a
 * ScreenPermissionMessage. The static dialog field is shared by the guide dialog, dismissDialog
 * and the settings button listener.
 */
package app.permission;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.activity.PermissionDataInfo;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.ScreenPermissionMessage;
import com.xiaomi.mirror.permission.CheckPermissionActivity;

import miuix.appcompat.app.AlertDialog;
import miuix.core.util.SystemProperties;

import app.mirror.util.FusionUtils;
import app.mirror.util.NotificationUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

public abstract class PermissionUtils {
    /**
     * Current guide dialog, or null when none was created, after dismissal, or after the settings
     * button was clicked.
     */
    public static AlertDialog dialog;

    public static AlertDialog setDialog(AlertDialog dialog) {
        PermissionUtils.dialog = dialog;
        return dialog;
    }

    public static boolean hasPermission(String permission, String pkg) {
        return Mirror.getApp().getPackageManager().checkPermission(permission, pkg)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Returns true once a dialog has been scheduled on the main thread, not once it is shown, and
     * false when the state needs no guide or no model name or message is found.
     */
    public static boolean showPermissionGuideDialog(String deviceId) {
        int result = getPermissionState(deviceId);
        MirrorLogger.info3("PermissionUtils", "check screen permission guide dialog, current permission: " + result);
        if (!needsPermissionGuide(result)) {
            MirrorLogger.debug3("PermissionUtils", "permission check :" + result + ", no need permission guide dialog！");
            return false;
        }
        // The display name from LyraUtils is used only when LyraManager is initialized; if it is
        // empty, the connected terminal's model is used instead.
        String modelName = null;
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isInitialized()) {
            modelName = LyraUtils.getDeviceDisplayName(deviceId);
        }
        if (TextUtils.isEmpty(modelName)) {
            RemoteDevice terminal = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);
            if (terminal != null) {
                modelName = terminal.getModel();
            }
        }
        if (TextUtils.isEmpty(modelName)) {
            return false;
        }
        String dialogMessage = getPermissionMessage(result, modelName);
        if (TextUtils.isEmpty(dialogMessage)) {
            return false;
        }
        Mirror.runOnMainThread(() -> {
            // Dismisses a dialog that is still showing before the reference is replaced, so an
            // older guide dialog does not stay on screen.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                dialog = null;
            }
            dialog = new AlertDialog.Builder(Mirror.getApp(), R.style.MiuiModeNoSpaceAlertDialogTheme)
                    .setTitle(R.string.screen_permission_title)
                    .setMessage(dialogMessage)
                    .setCancelable(false)
                    .setPositiveButton(R.string.go_settings, new PermissionSettingsClickListener())
                    .setNegativeButton(R.string.cancel, null)
                    .create();
            // If the dialog has no window, it stays in the field but is never shown.
            Window window = PermissionUtils.dialog.getWindow();
            if (window == null) {
                return;
            }
            // The overlay window type lets a dialog built from the application context appear
            // above other apps.
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            NotificationUtils.collapseStatusBar(Mirror.getApp());
            dialog.show();
        });
        return true;
    }

    public static void dismissDialog() {
        Mirror.runOnMainThread(() -> {
            if (PermissionUtils.dialog != null && PermissionUtils.dialog.isShowing()) {
                PermissionUtils.dialog.dismiss();
                PermissionUtils.dialog = null;
            }
        });
    }

    /**
     * Calls the provider's check_permission method with the terminal id and permission name, and
     * reads the state from the action key.
     */
    public static int getPermissionState(String deviceId) {
        Bundle extras = new Bundle();
        extras.putString("terminalId", deviceId);
        extras.putString("permissionName", "com.miui.permission.SCREEN");
        // Falls back to 3 when the provider gives no answer
        int result = 3;
        try {
            Bundle callResult = Mirror.getApp().getContentResolver().call(
                    Uri.parse("content://com.miui.permissions.acrossterminal"),
                    "check_permission",
                    null,
                    extras);
            if (callResult != null) {
                // getInt returns 0 when the key is missing, and isPermissionGranted counts 0 as
                // granted.
                result = callResult.getInt("action");
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static Intent createPermissionIntent(PermissionDataInfo data) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getApp(), CheckPermissionActivity.class);
        intent.putExtra("extra_key_data", data);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * Example: state 4 with model name M gives the denied text formatted with M, while state 0
     * gives an empty string.
     */
    public static String getPermissionMessage(int permissionState, String deviceModel) {
        switch (permissionState) {
            case 1:
            case 4:
            case 5:
                return Mirror.getApp().getString(R.string.screen_permission_denied, deviceModel);
            default:
                return "";
        }
    }

    /**
     * Implicit intent, so startActivity throws ActivityNotFoundException when no activity handles
     * the action.
     */
    public static Intent createPermissionEditorIntent() {
        Intent intent = new Intent();
        intent.setAction("miui.intent.action.EDITOR_DEVICE_PERMISSIONS");
        intent.putExtra("device_permission", "com.miui.permission.SCREEN");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    /**
     * The groups overlap in one place: 0 and 2 are granted, 1 and 3 are denied, 4 and 5 need the
     * guide, and 1 is denied yet still has a guide message.
     */
    public static boolean isPermissionGranted(int permissionState) {
        return permissionState == 0
                || permissionState == 2;
    }

    public static boolean isPermissionDenied(int permissionState) {
        return permissionState == 3
                || permissionState == 1;
    }

    public static boolean needsPermissionGuide(int permissionState) {
        return permissionState == 4
                || permissionState == 5;
    }

    /**
     * A missing property reads as empty, so the device counts as not a demo device.
     */
    public static boolean isNotDemoDevice() {
        return !SystemProperties.get("ro.product.mod_device", "")
                .contains("_demo");
    }

    /**
     * The platform supports privacy notification when its cross-terminal permission provider exists.
     */
    public static boolean isPrivacyNotifySupported() {
        return Mirror.getApp().getPackageManager().resolveContentProvider("com.miui.permissions.acrossterminal", 0) != null;
    }

    /**
     * Tells the provider whether screen privacy is active for a device; this app is identified by
     * package name and uid, and the device by an attribution tag made from its id.
     */
    public static void sendPrivacyState(String deviceId, boolean isPrivate) {
        MirrorLogger.debug3("screen_privacy", "screen privacy active = " + isPrivate);
        Binder remoteIntentToken = new Binder();
        Bundle bundle = new Bundle();
        bundle.putString(Intent.EXTRA_PACKAGE_NAME, Mirror.getApp().getPackageName());
        bundle.putInt(Intent.EXTRA_UID, Process.myUid());
        bundle.putString("permissionName", "com.miui.permission.SCREEN");
        bundle.putBoolean("action", isPrivate);
        bundle.putString(Intent.EXTRA_ATTRIBUTION_TAGS, "@miui:device:" + deviceId);
        // A new Binder is created as the remote intent token on every call.
        bundle.putBinder("android.intent.extra.remote_intent_token", remoteIntentToken);
        try {
            Mirror.getApp().getContentResolver().call(
                    Uri.parse("content://com.miui.permissions.acrossterminal"),
                    "notify_terminal_privacy",
                    null,
                    bundle);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the local state unchanged to the device, including the fallback 3 when the provider
     * gives no answer.
     */
    public static void syncPermissionState(final String deviceId) {
        int permissionState = getPermissionState(deviceId);
        sendPermissionMessage(deviceId, permissionState);
    }

    public static void sendPermissionMessage(String deviceId, int permissionState) {
        ScreenPermissionMessage result = new ScreenPermissionMessage();
        result.permissionState = permissionState;
        result.deviceId = deviceId;
        FusionUtils.sendMessage(result, deviceId);
    }
}
