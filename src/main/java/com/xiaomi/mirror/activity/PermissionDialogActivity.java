/*
 * Shows a blocking retry notice about a remote device's permission state, launched through
 * createIntent with a device id and a state code. onCreate resolves a display name, first from
 * Lyra when it is available and otherwise from the connection manager's model name. It then builds
 * the notice and retry texts, finishing silently if the id, name or notice text is empty. The
 * dialog is an overlay on the application context, and its only button closes it and finishes the
 * activity.
 */
package com.xiaomi.mirror.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.RemoteDevice;

import java.lang.ref.WeakReference;

import miuix.appcompat.app.AlertDialog;
import miuix.appcompat.app.AppCompatActivity;

import app.mirror.util.FusionUtils;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;

public class PermissionDialogActivity extends AppCompatActivity {
    public final String tag = "PermissionDialogActivity";
    public AlertDialog dialog;
    public String deviceId;

    /**
     * 生成 intent 的方法
     *
     * @param deviceId              需要连接的目标设备id
     * @param currentPermissionCode 当前的权限码
     */
    public static Intent createIntent(String deviceId, int currentPermissionCode) {
        Intent intent = new Intent();
        intent.setClass(Mirror.getApp(), PermissionDialogActivity.class);
        intent.putExtra("extra_key_device_id", deviceId);
        intent.putExtra("extra_key_cur_permission_state", currentPermissionCode);
        // FLAG_ACTIVITY_NEW_TASK allows the intent to be started from a context that is not an
        // activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        MirrorLogger.debug3(tag, "PermissionDialogActivity start!!!");
        deviceId = getIntent().getStringExtra("extra_key_device_id");
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.debug3(tag, "deviceId empty, finish!!!");
            finish();
            return;
        }
        String deviceDisplayName = "";
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null && lyraManager.isAvailable()) {
            deviceDisplayName = LyraUtils.getDeviceDisplayName(deviceId);
        }

        // The connection manager is consulted only when Lyra gave no name. An unknown device
        // leaves the name empty, and the activity finishes.
        if (TextUtils.isEmpty(deviceDisplayName)) {
            ConnectionManagerImpl connect = ConnectionManagerImpl.getInstance();
            if (connect != null) {
                RemoteDevice device = connect.findTerminalById(deviceId);
                if (device != null) {
                    deviceDisplayName = device.getModel();
                }
            }
        }
        if (TextUtils.isEmpty(deviceDisplayName)) {
            MirrorLogger.debug3(tag, "deviceDisplayName empty, finish!!!");
            finish();
            return;
        }
        // A missing state extra arrives as -1 and goes to buildNoticeText unchanged.
        int currentPermissionState = getIntent().getIntExtra("extra_key_cur_permission_state", -1);
        String warningText = FusionUtils.buildNoticeText(currentPermissionState,
                deviceDisplayName, this, deviceId);
        if (TextUtils.isEmpty(warningText)) {
            MirrorLogger.debug3(tag, "warningText empty, finish!!!");
            finish();
            return;
        }
        String retryText = FusionUtils.getRetryText(deviceDisplayName, this, deviceId);
        // The dialog is built on the application context rather than the activity, so its window
        // type is set to TYPE_APPLICATION_OVERLAY before show. setCancelable(false) leaves the
        // positive button as the only way to close it.
        dialog = new AlertDialog.Builder(this.getApplicationContext(), R.style.Theme_AppCompat_Light_Dialog_Alert_Custom)
                .setTitle(retryText)
                .setMessage(warningText)
                .setCancelable(false)
                .setPositiveButton(R.string.roam_permission_retry_confirm, new PositiveClickListener(this))
                .create();

        Window window = dialog.getWindow();
        if (window != null) {
            // Posted to the decor view, so the cutout mode is applied after the current layout
            // pass and lets the window draw into display cutout areas.
            window.getDecorView().post(() -> {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
                window.setAttributes(lp);
            });
            window.setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        }

        dialog.show();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog is not tied to the activity window, so it is dismissed explicitly when the
        // activity is destroyed.
        if (null != dialog && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    public static class PositiveClickListener implements DialogInterface.OnClickListener {
        /**
         * Held weakly so the listener does not keep a destroyed activity alive. A cleared
         * reference just skips finish.
         */
        public WeakReference activityRef;

        public PositiveClickListener(AppCompatActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            dialog.dismiss();
            AppCompatActivity activity = ((AppCompatActivity) activityRef.get());
            if (activity != null) {
                activity.finish();
            }
        }
    }
}
