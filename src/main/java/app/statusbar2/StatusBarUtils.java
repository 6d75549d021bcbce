/*
 * Shows connection-state toasts for a device through StatusBarHelper and schedules a delayed
 * permission tip on the main thread. getDeviceType sorts a device into one of three kinds using
 * FusionUtils checks. setState picks icon, text, color and duration from that kind and the mode,
 * and the handler's delayed message later calls setState with mode -1.
 */
package app.statusbar2;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.cast.IslandUtils;

import app.mirror.util.FusionUtils;

public abstract class StatusBarUtils {

    /**
     * Bound to the main looper, so the delayed message always runs setState on the main thread;
     * only messages with what 1 are handled, and their obj is the device id.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                String deviceId = (String) msg.obj;
                if (!TextUtils.isEmpty(deviceId)) {
                    setState(deviceId, -1);
                    MirrorLogger.debug3("StatusBarUtils", "showDelayToast success.");
                } else {
                    MirrorLogger.error3("StatusBarUtils", "deviceId is null. return!!");
                }
            }
        }
    };

    /**
     * Checks run in order, so a device that passes more than one gets the first match; -1 means
     * none applies, and setState then does nothing.
     */
    public static int getDeviceType(String deviceId) {
        if (FusionUtils.isSupportRemote(deviceId)) {
            return 2;
        } else if (FusionUtils.isDirectDevice(deviceId)) {
            return 4;
        } else if (FusionUtils.isSupportMirror(deviceId)) {
            return 3;
        } else {
            return -1;
        }
    }

    /**
     * The permission tip: a delayed toast. Only one is ever pending, because each call cancels the previous one and fires
     * after 10 s (10 * 1000 ms).
     */
    public static void showPermissionTip(String deviceId) {
        handler.removeMessages(1);
        handler.sendMessageDelayed(handler.obtainMessage(1, deviceId), 10 * 1000);
    }

    // mode: -1/0/3
    public static void setState(String deviceId, int mode) {
        // Removing message 1 first means any state change cancels a pending permission tip, even
        // when island support then stops the toast.
        handler.removeMessages(1);
        if (IslandUtils.isIslandSupported()) {
            return;
        }
        int deviceType = StatusBarUtils.getDeviceType(deviceId);
        if (deviceType == -1) {
            return;
        }
        String resourceName = "";
        int textColor = Mirror.getApp().getColor(R.color.status_bar_utils_text_color_2);
        // Defaults are the secondary text color and 2 seconds; mode 3 raises the duration to 10
        // seconds.
        long time = 2 * 1000;
        String text = "";
        switch (deviceType) {
            case 1:
                resourceName = Mirror.getApp().getResources()
                        .getResourceName(R.drawable.status_bar_utils_icon_4);
                break;
            case 2:
                resourceName = Mirror.getApp().getResources()
                        .getResourceName(R.drawable.status_bar_utils_icon_2);
                break;
            case 3:
                resourceName = Mirror.getApp().getResources()
                        .getResourceName(R.drawable.status_bar_utils_icon_3);
                break;
            case 4:
                resourceName = Mirror.getApp().getResources()
                        .getResourceName(R.drawable.status_bar_utils_icon);
                break;
        }

        // A mode other than -1, 0 or 3 leaves the text empty, so showToast rejects it and nothing
        // is shown.
        switch (mode) {
            case -1:
                text = Mirror.getApp().getString(R.string.status_bar_utils_text_2);
                textColor = Mirror.getApp().getColor(R.color.status_bar_utils_text_color);
                break;
            case 0:
                text = Mirror.getApp().getString(R.string.status_bar_utils_text_3);
                textColor = Mirror.getApp().getColor(R.color.status_bar_utils_text_color_2);
                break;
            case 2:
                break;
            case 3:
                time = 10 * 1000;
                text = Mirror.getApp().getString(R.string.status_bar_utils_text);
                textColor = Mirror.getApp().getColor(R.color.status_bar_utils_text_color_2);
                break;
        }
        StatusBarHelper.getInstance().showToast(text, textColor, time, resourceName);
    }
}
