/*
 * A lazily created singleton that shows overlay alert dialogs for screen-flow failures and
 * settings prompts, keeping each kind in its own field. handleFailure maps a failure code to one
 * error dialog and posts it to the main thread, while the one-hop methods move to the main thread
 * themselves. The error dialogs use refreshDialog so that one already on screen is re-shown rather
 * than duplicated. dismissDialogs cancels and rebuilds each showing error dialog. Login goes
 * through AccountManager with AccountLoginCallback, and the Wi-Fi/Bluetooth dialog turns on Wi-Fi
 * and asks BluetoothController to open Bluetooth.
 */
package app.mirror.notice;

import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;

import miuix.appcompat.app.AlertDialog;

import app.message3.LyraUtils;
import app.mirror.util.BluetoothController;
import app.mirror.util.BuildSelector;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.NotificationUtils;

public class ScreenFlowUi {
    /**
     * Each field holds the latest dialog of its kind. A non-null value is not proof it is showing,
     * so callers check isShowing.
     */
    private AlertDialog loginDialog;
    private AlertDialog wifiBlueDialog;
    private AlertDialog networkErrorDialog;

    private AlertDialog oneHopShareDialog;
    private AlertDialog oneHopMirrorDialog;

    private AlertDialog oneHopRemoteDialog;

    private AlertDialog deviceErrorDialog;
    private AlertDialog connectErrorDialog;
    private AlertDialog reasonDialog;

    /**
     * Lets handleFailure be called from any thread while the dialogs are built on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Remembered so dismissDialogs can rebuild the reason dialog with the same device name.
     */
    private String lastDeviceName;

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built instance.
     */
    private static volatile ScreenFlowUi instance;

    public static ScreenFlowUi getInstance() {
        if (instance == null) {
            synchronized (ScreenFlowUi.class) {
                if (instance == null) {
                    instance = new ScreenFlowUi();
                }
            }
        }
        return instance;
    }

    /**
     * Reads a per-device Secure setting whose key is a prefix joined with deviceId, e.g.
     * "pref_key_remote_mirror_switch_abc" for "abc". An unset key defaults to 1 and counts as
     * enabled, and any other value disables. A null deviceId throws from concat.
     */
    public boolean isRemoteDesktopEnabled(String deviceId, boolean isTransferFile) {
        ContentResolver contentResolver = Mirror.getApp().getContentResolver();
        if (isTransferFile) {
            return Settings.Secure.getInt(contentResolver, "pref_key_remote_pc_mirror_switch_".concat(deviceId), 1) == 1;
        } else {
            return Settings.Secure.getInt(contentResolver, "pref_key_remote_mirror_switch_".concat(deviceId), 1) == 1;
        }
    }

    /**
     * Returns true only for a dialog on screen, after dismissing and showing it again to re-add
     * its window. Callers return on true instead of building a second copy.
     */
    public final boolean refreshDialog(AlertDialog dialog) {
        if (dialog == null || !dialog.isShowing()) return false;
        dialog.dismiss();
        dialog.show();
        return true;
    }

    public void showLoginDialog() {
        if (refreshDialog(loginDialog)) return;
        loginDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_dialog_login_dialog_title)
                .setNegativeButton(R.string.res_setting_app_about_cancel_button_text, (dialog, which) -> loginDialog.dismiss())
                .setMessage(R.string.res_dialog_login_dialog_content)
                .setPositiveButton(R.string.res_dialog_login_dialog_btn, (dialog, which) -> AccountManager.get(Mirror.getApp())
                        .addAccount("com.xiaomi", "passportapi",null,null,null,
                                new AccountLoginCallback(this),null))
                .create();
        loginDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        loginDialog.show();
    }

    public void showWifiBlueDialog() {
        if (refreshDialog(wifiBlueDialog)) return;
        MirrorLogger.debug3("ScreenFlowUi", "openWifiAndBlue dialog");
        // Title and message are each picked by BuildSelector.selectByBuild from a pair of strings.
        wifiBlueDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(BuildSelector.selectByBuild(R.string.res_dialog_turn_on_wifi_on_title_and_bluetooth_off, R.string.res_dialog_turn_on_wifi_on_title_and_bluetooth_on))
                .setMessage(BuildSelector.selectByBuild(R.string.res_dialog_turn_on_wifi_on_content_and_bluetooth_off, R.string.res_dialog_turn_on_wifi_on_content_and_bluetooth_on))
                .setNegativeButton(R.string.res_setting_app_about_cancel_button_text, (dialog, which) -> wifiBlueDialog.dismiss())
                .setPositiveButton(R.string.res_dialog_turn_on_wifi_on_btn_go, (dialog, which) -> {
                    // Wi-Fi is switched on first, then Bluetooth. The callback passed takes no
                    // action on either outcome.
                    Mirror.getApp().getWifiManager().setWifiEnabled(true);
                    BluetoothController.openBluetooth(new WifiEnableCallback(this));
                })
                .create();
        wifiBlueDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        wifiBlueDialog.show();
    }

    public void showNetworkErrorDialog() {
        if (refreshDialog(networkErrorDialog)) return;

        networkErrorDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_dialog_network_error_title)
                .setMessage(BuildSelector.selectByBuild(R.string.res_dialog_network_error_content, R.string.res_dialog_network_error_content_air))
                .setPositiveButton(R.string.res_accessibility_global_confirm, null)
                .create();
        networkErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        networkErrorDialog.show();
    }

    public void showDeviceErrorDialog() {
        if (refreshDialog(deviceErrorDialog)) return;

        deviceErrorDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_dialog_max_connection_error_title)
                .setMessage(BuildSelector.selectByBuild(R.string.res_dialog_max_connection_error_content, R.string.res_dialog_max_connection_error_content_air))
                .setPositiveButton(R.string.res_accessibility_global_confirm, null)
                .create();
        deviceErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        deviceErrorDialog.show();
    }

    public void showConnectErrorDialog() {
        if (refreshDialog(connectErrorDialog)) return;
        connectErrorDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_dialog_login_dialog_title)
                .setMessage(R.string.res_dialog_connection_error_content2)
                .setPositiveButton(R.string.res_accessibility_global_confirm, null)
                .create();
        connectErrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        connectErrorDialog.show();
    }

    public void showOneHopShareDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(this::showOneHopShareDialog);
            return;
        }
        // Unlike the error dialogs, one already showing is left as is rather than refreshed.
        if (oneHopShareDialog != null && oneHopShareDialog.isShowing()) return;

        MirrorLogger.debug3("ScreenFlowUi", "openOneHopShareToSettingDialog");
        oneHopShareDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_setting_one_hop_share_title1)
                .setMessage(R.string.res_setting_one_hop_share_subtitle)
                .setNegativeButton(R.string.res_setting_app_about_cancel_button_text2, (dialog, which) -> oneHopShareDialog.dismiss())
                .setPositiveButton(R.string.res_setting_one_hop_share_confirm_btn_text, (dialog, which) -> {
                    LyraUtils.openMirrorSettings();
                })
                .create();
        oneHopShareDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        oneHopShareDialog.show();
    }

    public void showMirrorSwitchDialog() {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(this::showMirrorSwitchDialog);
            return;
        }
        if (oneHopMirrorDialog != null && oneHopMirrorDialog.isShowing()) return;

        MirrorLogger.debug3("ScreenFlowUi", "openOneHopMirrorToSettingDialog");
        NotificationUtils.collapseStatusBar(Mirror.getApp());

        oneHopMirrorDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(R.string.res_setting_one_hop_mirror_title1)
                .setMessage(R.string.res_setting_one_hop_mirror_subtitle)
                .setNegativeButton(R.string.res_setting_app_about_cancel_button_text2, (dialog, which) -> oneHopMirrorDialog.dismiss())
                .setPositiveButton(R.string.res_setting_one_hop_share_confirm_btn_text, (dialog, which) -> {
                    LyraUtils.openShareLauncherSetting();
                })
                .create();
        oneHopMirrorDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        oneHopMirrorDialog.show();
    }

    public void showRemoteSwitchDialog(boolean isPc, int failReason) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // failReason is only carried through this repost and does not affect the dialog.
            Mirror.runOnMainThread(() -> showRemoteSwitchDialog(isPc, failReason));
            return;
        }
        if (oneHopRemoteDialog != null && oneHopRemoteDialog.isShowing()) return;

        MirrorLogger.debug3("ScreenFlowUi", "show remote oneHop mirror to settings dialog");
        int title = isPc ? R.string.res_one_hop_remote_pc_close_title : R.string.res_one_hop_remote_phone_close_title;
        int message = isPc ? R.string.res_one_hop_remote_pc_close_content : R.string.res_one_hop_remote_phone_close_content;

        oneHopRemoteDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.res_setting_app_about_cancel_button_text3, (dialog, which) -> {
                    oneHopRemoteDialog.dismiss();
                })
                .create();
        oneHopRemoteDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        oneHopRemoteDialog.show();
    }

    public void handleFailure(int reason, int state) {
        MirrorLogger.error3("ScreenFlowUi", "fail reason = " + reason);
        // Codes outside these cases show nothing. For the first group, state 3 chooses the
        // device-error dialog and any other state the network-error one. For example, reason 1000
        // with state 3 shows the device-error dialog, and with state 0 the network-error dialog.
        switch (reason) {
            case -135:
            case 1000:
            case 1010:
                if (state == 3) {
                    mainHandler.post(this::showDeviceErrorDialog);
                } else {
                    mainHandler.post(this::showNetworkErrorDialog);
                }
                break;
            case 1005:
                mainHandler.post(this::showConnectErrorDialog);
                break;
            case 1004:
                mainHandler.post(this::showLoginDialog);
                break;
            case 1002:
            case 1003:
                mainHandler.post(this::showWifiBlueDialog);
                break;
        }
    }

    public void showReasonDialog(String deviceName) {
        Mirror.runOnMainThread(() -> {
            if (refreshDialog(reasonDialog)) return;
            // Updated only when a new dialog is built, so a refresh keeps the earlier name.
            lastDeviceName = deviceName;
            boolean isNotPad = DeviceUtils2.isNotPad();
            int titleRes = isNotPad ? R.string.res_dialog_decline_request_title : R.string.res_dialog_decline_request_title_air;
            String message;
            // On non-pad devices the message includes the device's display name; otherwise a fixed
            // message is used.
            if (isNotPad) {
                message = Mirror.getApp().getString(R.string.res_dialog_decline_request_content, app.message3.LyraUtils.getDeviceDisplayName(deviceName));
            } else {
                message = Mirror.getApp().getString(R.string.res_dialog_decline_request_content_air);
            }
            reasonDialog = new AlertDialog.Builder(Mirror.getApp(), R.style.alert_dialog_theme)
                    .setTitle(titleRes)
                    .setMessage(message)
                    .setPositiveButton(R.string.res_tips_got_it, null)
                    .create();
            reasonDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
            reasonDialog.show();
        });
    }


    /**
     * Covers the six error dialogs, not the one-hop ones. Each showing dialog is cancelled and
     * rebuilt by its show method, which no longer finds it showing and so builds a new one. The
     * reason dialog is rebuilt later through runOnMainThread, and the rest are rebuilt on the
     * calling thread.
     */
    public void dismissDialogs() {
        if (wifiBlueDialog != null && wifiBlueDialog.isShowing()) {
            wifiBlueDialog.cancel();
            wifiBlueDialog = null;
            showWifiBlueDialog();
        }
        if (connectErrorDialog != null && connectErrorDialog.isShowing()) {
            connectErrorDialog.cancel();
            connectErrorDialog = null;
            showConnectErrorDialog();
        }

        if (reasonDialog != null && reasonDialog.isShowing()) {
            reasonDialog.cancel();
            reasonDialog = null;
            showReasonDialog(lastDeviceName);
        }
        if (loginDialog != null && loginDialog.isShowing()) {
            loginDialog.cancel();
            loginDialog = null;
            showLoginDialog();
        }
        if (networkErrorDialog != null && networkErrorDialog.isShowing()) {
            networkErrorDialog.cancel();
            networkErrorDialog = null;
            showNetworkErrorDialog();
        }
        if (deviceErrorDialog != null && deviceErrorDialog.isShowing()) {
            deviceErrorDialog.cancel();
            deviceErrorDialog = null;
            showDeviceErrorDialog();
        }
    }
}
