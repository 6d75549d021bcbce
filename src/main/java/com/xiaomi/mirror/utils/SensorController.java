/*
 * Helpers that check and turn on Bluetooth and wifi before connecting. Bluetooth is enabled
 * directly, and the callback fires when a status receiver reports it on. Wifi is requested through
 * an overlay dialog built on the main thread. That dialog pairs with a broadcast receiver that
 * reports success once wifi, or the second wifi state action, comes on. The singleton's dialog and
 * receiver fields are shared between openWifi calls. Every outcome unregisters the receiver and
 * clears the field, so at most one receiver is registered at a time.
 */
package com.xiaomi.mirror.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.WindowManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.connection.BluetoothStatusReceiver;

import app.common.SlaveWifiUtils;

import miuix.appcompat.app.AlertDialog;
import miuix.os.Build;

public class SensorController {
    public static final String TAG = "SensorController";
    /**
     * Non-null only while a dialog exists. The dismiss listener clears it, and openWifi uses it to
     * avoid stacking a second dialog.
     */
    public AlertDialog mAlertDialog = null;
    /**
     * The wifi receiver currently registered on the service, or null. Any path that finishes a
     * request unregisters it and sets this to null.
     */
    public BroadcastReceiver mWifiReceiver = null;
    public SlaveWifiUtils mSlaveWifiUtils = SlaveWifiUtils.getInstance();

    public interface Callback {
        void onSuccess();

        void onFailure();
    }

    public static SensorController sSensorController;

    /**
     * Creates the shared instance lazily on first use, checking again inside the class lock.
     */
    public static SensorController getInstance() {
        if (null == sSensorController) {
            synchronized (SensorController.class) {
                if (null == sSensorController) {
                    sSensorController = new SensorController();
                }
            }
        }
        return sSensorController;
    }

    public static boolean isBTEnable() {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Logs.e(TAG, "btAdapter is null");
            return false;
        }

        return btAdapter.isEnabled();
    }

    /**
     * Reads the global setting "bluetooth_restricte_state". Only the value 1 counts as true. A
     * missing setting defaults to 0 and gives false.
     */
    public static boolean isBTHalfEnabled(Context context) {
        if (context == null) {
            Logs.e(TAG, "isBTHalfEnabled get context = null");
            return false;
        }
        int state = Settings.Global.getInt(context.getContentResolver(), "bluetooth_restricte_state", 0);
        return state == 1;
    }

    /**
     * enable() only starts turning the adapter on, so success is reported later from the
     * receiver's onOn. The listener removes itself there, which makes onSuccess fire at most once
     * per call. onOff does nothing.
     */
    public static void openBT(Callback callback) {
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        if (btAdapter == null) {
            Logs.e(TAG, "btAdapter is null");
            if (callback != null) {
                callback.onFailure();
            }
            return;
        }

        Logs.d(TAG, "openBT");
        btAdapter.enable();
        BluetoothStatusReceiver bluetoothStatusReceiver = new BluetoothStatusReceiver();
        bluetoothStatusReceiver.register(Mirror.getInstance());
        bluetoothStatusReceiver.addListener(new BluetoothStatusReceiver.StateListener() {
            @Override
            public void onOn() {
                bluetoothStatusReceiver.removeListener(this);
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onOff() {

            }
        });
    }

    public void openWifi(Callback callback) {
        openWifi(callback, Build.IS_INTERNATIONAL_BUILD ?
                R.string.enable_wifi_alert_message : R.string.enable_wifi_alert_message_china);
    }

    /**
     * Dialogs must be built on the main thread, so calls from other threads re-post themselves
     * there with the same arguments. If a dialog is already showing, the new call returns without
     * using its callback.
     */
    public void openWifi(Callback callback, int resId) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            Mirror.runOnMainThread(() -> openWifi(callback, resId));
            return;
        }

        if (mAlertDialog != null && mAlertDialog.isShowing()) {
            return;
        }

        Logs.d(TAG, "openWifi dialog");
        mAlertDialog = new AlertDialog.Builder(Mirror.getInstance(), R.style.AppTheme_Dialog_Miui)
                .setTitle(Build.IS_INTERNATIONAL_BUILD ?
                        R.string.enable_wifi_alert_title : R.string.enable_wifi_alert_title_china)
                .setMessage(resId)
                .setPositiveButton(R.string.enable_wifi_alert_ok, (dialog, which) -> {
                    Logs.d(TAG, "turn on wifi");
                    WifiManager wifiManager = Mirror.getInstance().getWifiManager();
                    if (!wifiManager.setWifiEnabled(true)) {
                        Logs.e(TAG, "enable wifi failed");
                        if (mWifiReceiver != null) {
                            Mirror.getService().unregisterReceiver(mWifiReceiver);
                            mWifiReceiver = null;
                        }
                        if (callback != null) {
                            callback.onFailure();
                        }
                    }
                })
                .setNegativeButton(R.string.enable_wifi_alert_cancel, (dialog, which) -> {
                    Logs.d(TAG, "openWifi cancel dialog");
                    if (mWifiReceiver != null) {
                        Mirror.getService().unregisterReceiver(mWifiReceiver);
                        mWifiReceiver = null;
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                })
                .setOnCancelListener(dialog -> {
                    Logs.d(TAG, "openWifi onCancel dialog");
                    if (mWifiReceiver != null) {
                        Mirror.getService().unregisterReceiver(mWifiReceiver);
                        mWifiReceiver = null;
                    }
                    if (callback != null) {
                        callback.onFailure();
                    }
                })
                .setOnDismissListener(dialog -> mAlertDialog = null)
                .create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        mAlertDialog.show();

        // Any receiver left from an earlier request is unregistered before being replaced, so its
        // callback cannot fire for this request.
        if (mWifiReceiver != null) {
            Mirror.getService().unregisterReceiver(mWifiReceiver);
            mWifiReceiver = null;
        }
        mWifiReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // WIFI_STATE_CHANGED_ACTION is sticky, so registering delivers the current state
                // right away. Skipping that first delivery means only changes after registration
                // count.
                if (isInitialStickyBroadcast()) {
                    return;
                }

                // Drops events that were already queued when the receiver was unregistered or replaced.
                if (mWifiReceiver != this) {
                    return;
                }

                String action = intent.getAction();
                Logs.d(TAG, "onReceive " + intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1));
                if (TextUtils.equals(action, WifiManager.WIFI_STATE_CHANGED_ACTION)) {
                    if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == WifiManager.WIFI_STATE_ENABLED) {
                        // A primary wifi enable counts as success only while the global setting
                        // wifi_slave_on reads 0, which is also its default when absent. Otherwise
                        // success waits for the second action's broadcast.
                        if (Settings.Global.getInt(Mirror.getInstance().getContentResolver(), "wifi_slave_on", 0) == 0) {
                            if (mWifiReceiver != null) {
                                Mirror.getService().unregisterReceiver(mWifiReceiver);
                                mWifiReceiver = null;
                            }
                            if (callback != null) {
                                callback.onSuccess();
                            }
                        }
                    }
                } else {
                    // 17: slave wifi enabled state
                    if (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, -1) == 17) {
                        if (mWifiReceiver != null) {
                            Mirror.getService().unregisterReceiver(mWifiReceiver);
                            mWifiReceiver = null;
                        }
                        if (callback != null) {
                            callback.onSuccess();
                        }
                    }
                }
            }
        };

        // The receiver is registered on the service context. Every cleanup path unregisters it
        // from that same object, which Android requires.
        IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
        filter.addAction("android.net.wifi.WIFI_SLAVE_STATE_CHANGED");
        Mirror.getService().registerReceiver(mWifiReceiver, filter);
    }
}
