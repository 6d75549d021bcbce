/*
 * Tells the connected Android terminal when this device's battery crosses the low threshold, and
 * carries out that terminal's requests to turn on power-save mode. checkIfSendLowBatteryMessage
 * sends a low-battery message, skipped on pad devices. handleSwitchPowerSaveModeMessage asks the
 * system to enable power-save mode and arms a ten-second failure timeout. onPowerSaveModeChange,
 * fed from outside, then reports success or withdraws the low-battery notification. The flags
 * mIsNotifyLowBattery and mTriggerEnablePowerSaveMode carry state between these calls on the
 * single shared instance.
 */
package com.xiaomi.mirror.relay;

import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.message.LowBatteryStatusMessage;
import com.xiaomi.mirror.message.MessageManagerImpl;
import com.xiaomi.mirror.message.SwitchPowerSaveModeMessage;
import com.xiaomi.mirror.message.SwitchPowerSaveModeResponseMessage;
import com.xiaomi.mirror.report.MiReportUtils;
import com.xiaomi.mirror.utils.DeviceUtils;

import java.util.HashMap;
import java.util.Map;

public class RelayLowBatteryStatusServer {

    public static final String TAG = "LowBatteryManager";

    /**
     * Ten seconds, in milliseconds, for the mode change to show up before a failure response is
     * sent.
     */
    public static final int ENALE_POWER_SAVE_MODE_TIMEOUT = 10 * 1000;

    public static final String POWER_MODE_URI_PATH = "content://com.miui.powercenter.powersaver";

    /**
     * Bound to the main looper, so the timeout runnable always runs on the main thread.
     */
    public Handler mHandler;

    /**
     * Set after a low-battery message is sent, so a later power-save turn-on knows the terminal
     * must be told to remove its notification.
     */
    public boolean mIsNotifyLowBattery;

    /**
     * True while a request from the terminal is pending; it tells a mode change caused by that
     * request apart from one the user made.
     */
    public boolean mTriggerEnablePowerSaveMode;

    private RelayLowBatteryStatusServer() {
        mHandler = new Handler(Looper.getMainLooper());
    }

    public static class InstanceHolder {
        public static RelayLowBatteryStatusServer sInstance =
                new RelayLowBatteryStatusServer();
    }

    public static RelayLowBatteryStatusServer getInstance() {
        return InstanceHolder.sInstance;
    }

    public void startListener() {

    }

    public void stopListener() {
        mIsNotifyLowBattery = false;
        mTriggerEnablePowerSaveMode = false;
    }

    /**
     * The message is sent only when neither power-save mode is on and the level rises through 20
     * while charging. For example, level 20, lastLevel 19 and charging sends it; level 19, or not
     * charging, does not.
     */
    public void checkIfSendLowBatteryMessage(int level,
                                             int lastLevel,
                                             boolean isCharging) {
        if (DeviceUtils.isPadDevice()) return;

        if (!isPowerSaveModeOpen() && !isSuperPowerSaveModeOpen()
                && level >= 20
                && lastLevel < 20
                && isCharging) {
            sendLowBatteryMessage();
        }
    }

    public void handleSwitchPowerSaveModeMessage(SwitchPowerSaveModeMessage msg) {
        // Requests with enablePowerSaveMode false are ignored.
        if (msg.enablePowerSaveMode) {
            if (!isPowerSaveModeOpen()) {
                // The flag and the timeout are set before the call, so the change callback finds
                // the request pending and can cancel the timeout.
                mTriggerEnablePowerSaveMode = true;
                mHandler.postDelayed(mOpenPowerSaveModeFailedRunnable,
                        ENALE_POWER_SAVE_MODE_TIMEOUT);
                enablePowerSaveMode();
            } else {
                // Already on, so success is answered at once and no timeout is armed.
                sendEnablePowerSaveModeResponseMsg(true);
            }
        }
    }

    public static boolean isPowerSaveModeOpen() {
        // A missing setting defaults to 0 and reads as off.
        return Settings.System.getInt(Mirror.getInstance().getContentResolver(),
                "POWER_SAVE_MODE_OPEN", 0) != 0;
    }

    public static boolean isSuperPowerSaveModeOpen() {
        return Settings.System.getInt(Mirror.getInstance().getContentResolver(),
                "power_supersave_mode_open", 0) != 0;
    }

    /**
     * Asks the power-saver content provider, through its changePowerMode call, to turn the mode
     * on. The outcome isn't returned here; it arrives through onPowerSaveModeChange or the
     * timeout.
     */
    public static void enablePowerSaveMode() {
        Uri uri = Uri.parse(POWER_MODE_URI_PATH);
        Bundle extras = new Bundle();
        extras.putBoolean("POWER_SAVE_MODE_OPEN", true);
        Mirror.getInstance().getContentResolver().call(uri, "changePowerMode", null, extras);
    }

    public void onPowerSaveModeChange(boolean isOpen) {
        if (isOpen) {
            // A change caused by the pending request cancels the timeout before answering, so
            // success and failure cannot both be sent.
            if (mTriggerEnablePowerSaveMode) {
                mHandler.removeCallbacks(mOpenPowerSaveModeFailedRunnable);
                sendEnablePowerSaveModeResponseMsg(true);
            } else {
                // The mode was turned on some other way after a low-battery message, so a
                // showNotification false message makes the client cancel its notification.
                if (mIsNotifyLowBattery) {
                    LowBatteryStatusMessage msg = new LowBatteryStatusMessage();
                    msg.showNotification = false;
                    msg.lowBatteryThreshold = 20;
                    MessageManagerImpl.get().send(msg,
                            ConnectionManagerImpl.get().safeGetAndroidTerminal(),
                            null);
                    mIsNotifyLowBattery = false;
                }
            }
        }

        // The open event is recorded on every call, with the result taken from isOpen.
        Map<String, Object> params = new HashMap<>();
        params.put("open_result", isOpen ? "成功" : "失败");
        MiReportUtils.recordMapParamsEvent("open", "758.11.3.1.21248", params);
    }

    /**
     * Runs only if no open callback cancels it within the timeout, and answers the terminal with a
     * failure.
     */
    public Runnable mOpenPowerSaveModeFailedRunnable = new Runnable() {
        @Override
        public void run() {
            sendEnablePowerSaveModeResponseMsg(false);
        }
    };

    private void sendEnablePowerSaveModeResponseMsg(boolean isSuccess) {
        Log.d(TAG, "sendEnablePowerSaveModeResponseMsg isSuccess: " + isSuccess);
        SwitchPowerSaveModeResponseMessage msg = new SwitchPowerSaveModeResponseMessage();
        msg.result = isSuccess;
        MessageManagerImpl.get().send(msg,
                ConnectionManagerImpl.get().safeGetAndroidTerminal(),
                null);
        // Cleared after either outcome, so later mode changes are not taken as the answer to this
        // request.
        mTriggerEnablePowerSaveMode = false;
    }

    public void sendLowBatteryMessage() {
        LowBatteryStatusMessage msg = new LowBatteryStatusMessage();
        msg.showNotification = true;
        // The same threshold of 20 that checkIfSendLowBatteryMessage tests, and the value the
        // client formats as a percent.
        msg.lowBatteryThreshold = 20;
        MessageManagerImpl.get().send(msg,
                ConnectionManagerImpl.get().safeGetAndroidTerminal(),
                null);
        mIsNotifyLowBattery = true;
        MiReportUtils.recordCountEvent("send", "758.11.3.1.21296");
    }
}
