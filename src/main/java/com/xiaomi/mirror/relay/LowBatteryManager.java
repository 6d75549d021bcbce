/*
 * Sends battery state to connected PC and local-network terminals, and handles a peer's request to
 * turn on power-save mode. Two flags connect the flows. lowBatteryNotified records that a
 * low-battery notice went out, so a later switch to power-save can send a clearing message.
 * powerSaveRequested marks a pending peer request, which is answered either by
 * onPowerSaveModeChanged or by a 10-second timeout on the main-thread handler. Whichever answers
 * first sends the response through sendEnableResponse, which clears the flag.
 */
package com.xiaomi.mirror.relay;

import app.report.MiReportUtils;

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

import java.util.HashMap;
import java.util.Map;

import app.common.ReportUtils;
import app.mirror.util.DeviceUtils2;

public class LowBatteryManager {

    public boolean lowBatteryNotified;   // 已向对端发送低电量通知
    public boolean powerSaveRequested;   // 收到对端开启省电模式请求，等待开启结果

    public Handler handler = new Handler(Looper.getMainLooper());

    public abstract static class InstanceHolder {
        /**
         * Created when InstanceHolder is first loaded, which happens on the first getInstance
         * call.
         */
        public static LowBatteryManager mInstance = new LowBatteryManager();

        public static LowBatteryManager getInstance() {
            return mInstance;
        }
    }

    public static LowBatteryManager getInstance() {
        return InstanceHolder.getInstance();
    }

    public LowBatteryManager() {

    }

    /**
     * Sends only when the level crosses below 20 while discharging. For example, 21 to 19 sends,
     * but 19 to 18 does not, so the notice goes out once per drop. Pads are skipped, and so is any
     * device where either save mode is already on.
     */
    public void onBatteryChanged(int lastLevel, int currentLevel, boolean dischargeStatus) {
        // 低于20度通知一次

        if (!DeviceUtils2.isPad() && !isPowerSaveModeOpen() && !isSuperSaveModeOpen()) {

            int threshold = 20;
            if (lastLevel >= threshold && currentLevel < threshold
                    && dischargeStatus) {
                sendLowBatteryNotification();
            }
        }

    }

    public void handleSwitchPowerSaveMode(SwitchPowerSaveModeMessage msg) {

        // A message with enablePowerSaveMode false is ignored.
        if (msg.enablePowerSaveMode) {
            if (!LowBatteryManager.isPowerSaveModeOpen()) {
                powerSaveRequested = true;
                // The timeout is posted before the mode switch is requested, so a missing callback
                // still produces a false response after 10 seconds.
                handler.postDelayed(timeoutRunnable, 10 * 1000);
                openPowerSaveMode();
            } else {
                // The mode is already on, so the request succeeds at once and nothing is posted.
                sendEnableResponse(true);
            }
        }
    }

    public void onPowerSaveModeChanged(boolean result) {


        if (result) {
            // Cancels the timeout before replying, so the peer gets exactly one true response. If
            // result is false, nothing is cancelled here, and the timeout later sends false.
            if (powerSaveRequested) {
                handler.removeCallbacks(timeoutRunnable);
                sendEnableResponse(true);

            } else if (lowBatteryNotified) { // 来个清除 低电量状态通知
                LowBatteryStatusMessage msg = new LowBatteryStatusMessage();
                msg.showNotification = false;
                msg.lowBatteryThreshold = 20;
                ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.IS_ADV_PC_TERMINAL.or(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL),
                terminal -> MessageManagerImpl.get().send(msg, terminal, null));

                lowBatteryNotified = false;
            }
        }

        // The result is reported whether or not any message was sent.
        Map<String, String> param = new HashMap<>();
        param.put("open_result", result ? "成功" : "失败");
        ReportUtils.trackWithTip("open", "758.11.3.1.21248",
                param);
    }

    public Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            sendEnableResponse(false);
        }
    };

    public final void sendEnableResponse(boolean isSuccess) {
        Log.d("LowBatteryManager", "sendEnablePowerSaveModeResponseMsg isSuccess: " + isSuccess);
        SwitchPowerSaveModeResponseMessage msg = new SwitchPowerSaveModeResponseMessage();
        msg.result = isSuccess;
        ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.IS_ADV_PC_TERMINAL.or(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL),
                terminal -> MessageManagerImpl.get().send(msg, terminal, null));
        // Clearing the flag here covers both the success path and the timeout path.
        powerSaveRequested = false;
    }

    public void sendLowBatteryNotification() {
        LowBatteryStatusMessage msg = new LowBatteryStatusMessage();
        msg.showNotification = true;
        msg.lowBatteryThreshold = 20;
        ConnectionManagerImpl.getInstance().forEachTerminal(
                ConnectionManagerImpl.IS_ADV_PC_TERMINAL.or(ConnectionManagerImpl.IS_LOCAL_NET_TERMINAL),
                terminal -> MessageManagerImpl.get().send(msg, terminal, null));

        lowBatteryNotified = true;
        MiReportUtils.reportTip("send", "758.11.3.1.21296");
    }

    public static boolean isPowerSaveModeOpen() {
        // A missing setting reads as 0, which means off. Any non-zero value means on.
        return Settings.System.getInt(Mirror.getApp().getContentResolver(), "POWER_SAVE_MODE_OPEN", 0) != 0;
    }

    public static boolean isSuperSaveModeOpen() {
        return Settings.System.getInt(Mirror.getApp().getContentResolver(), "power_supersave_mode_open", 0) != 0;
    }

    public static void openPowerSaveMode() {
        Bundle extras = new Bundle();
        extras.putBoolean("POWER_SAVE_MODE_OPEN", true);
        // Asks a content provider's changePowerMode method to open the mode. The outcome arrives
        // later through onPowerSaveModeChanged, not from this call.
        Mirror.getApp().getContentResolver().call(
                Uri.parse("content://com.miui.powercenter.powersaver"), "changePowerMode", null, extras);
    }

    public void onStop() {
    }

    public void resetState() {
        lowBatteryNotified = false;
        powerSaveRequested = false;
    }


}
