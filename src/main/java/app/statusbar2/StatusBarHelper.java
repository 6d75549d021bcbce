/*
 * Keeps the status-bar connection indicator and status-bar toasts in step with connected devices,
 * passing both to the app.statusbar.StatusBarHelper held in notifier. updateIcon works out a
 * device's type and icon resource name, from FusionUtils when LyraManager is initialized and
 * otherwise from the matching terminal, then sends a DeviceType carrying show or hide. showToast
 * builds StatusBarParams for a text-and-icon toast and also announces the prompt through
 * accessibility. The shown state and last-car flag live in fields that updateIcon reads and
 * changes under its lock.
 */
package app.statusbar2;

import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import app.mirror.util.FusionUtils;
import app.statusbar.DeviceType;
import app.statusbar.StatusBarParams;

import android.content.Context;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.core.content.ContextCompat;

import car.CarIslandManager;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.RemoteDevice;
import com.xiaomi.mirror.cast.IslandUtils;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

public class StatusBarHelper {

    public volatile static StatusBarHelper instance = null;

    public StatusBarHelper() {
        notifier = new app.statusbar.StatusBarHelper(Mirror.getApp());

    }

    /**
     * Double-checked locking: the volatile field lets the unlocked first check see a fully built
     * instance, and the locked second check stops two threads from both creating one.
     */
    public static StatusBarHelper getInstance() {
        if (instance == null) {
            synchronized (StatusBarHelper.class) {
                if (instance == null) {
                    instance = new StatusBarHelper();
                }
            }
        }
        return instance;
    }

    public app.statusbar.StatusBarHelper notifier;
    /**
     * Boxed flags read and written by updateIcon. lastDeviceCar remembers that the last device
     * resolved by terminal name was a car, so its later hide can still be sent after the terminal
     * is gone.
     */
    public Boolean isShowing = false;
    public Boolean lastDeviceCar = false;

    public String currentDeviceId = "";
    public String getCurrentDeviceId() {
        return currentDeviceId;
    }
    // 状态栏连接状态显示
    public synchronized void updateIcon(String deviceId, boolean isNeedShowing) {
        MirrorLogger.debug3("StatusBarHelper", "set icon, is need showing: " + isNeedShowing + ", deviceId: " + deviceId);

        // Island support suppresses the indicator and is checked before the id; pad-car ids also
        // need CarIslandManager support to be suppressed.
        if (LyraUtils.isAndroidPadCarById(deviceId)) {
            if (IslandUtils.isIslandSupported() && CarIslandManager.getInstance().isSupported()) {
                MirrorLogger.warn3("StatusBarHelper", "car, support island, don't show status");
                return;
            }
        } else {
            if (IslandUtils.isIslandSupported()) {
                MirrorLogger.warn3("StatusBarHelper", "support island, don't show status");
                return;
            }
        }
        if (TextUtils.isEmpty(deviceId)) {
            MirrorLogger.warn3("StatusBarHelper", "device id is empty");
            return;
        }
        // Only a repeated show is dropped; a hide always passes. Example: updateIcon("A", true)
        // then updateIcon("B", true) keeps currentDeviceId at "A".
        if (isNeedShowing && isShowing) {
            MirrorLogger.warn3("StatusBarHelper", "already show");
            return;
        }
        // The shown state and current id change here, before the device is resolved, so they stay
        // changed even if a later step returns early.
        isShowing = isNeedShowing;
        if (isNeedShowing) {
            currentDeviceId = deviceId;
        } else {
            currentDeviceId = "";
        }

        int deviceType = 0;
        String appResourceName = "unknown";
        LyraManager lyraManager = LyraManager.getInstance();

        // 获取设备类型
        TrustedDeviceInfo deviceInfo = null;
        // FusionUtils is consulted only once LyraManager exists and is initialized; otherwise the
        // terminal registry below is the only source.
        if (lyraManager != null) {
            if (lyraManager.isInitialized()) {
                deviceInfo = FusionUtils.getDeviceInfo(deviceId);
            }
        }
        if (deviceInfo == null) {
            RemoteDevice remoteDevice = ConnectionManagerImpl.getInstance().findTerminalById(deviceId);

            boolean deviceNotFound = false;
            if (remoteDevice == null) {
                // A hide for a vanished terminal still goes out as a car (type 5) when the last
                // resolved device was a car, and the flag is then cleared; any other missing
                // terminal ends the call.
                if (lastDeviceCar && !isNeedShowing) {
                    MirrorLogger.debug3("StatusBarHelper", "last device is car, skip");
                    appResourceName = "car";
                    deviceNotFound = true;
                    lastDeviceCar = false;
                    deviceType = 5;
                } else {
                    MirrorLogger.warn3("StatusBarHelper", "can’t found device");
                    return;
                }
            }

            if (!deviceNotFound) {
                // Names not listed keep type 0 and the resource name "unknown".
                switch (remoteDevice.getName()) {
                    case "AndroidPhone":
                        deviceType = 1;
                        appResourceName = "phone";
                        break;
                    case "AndroidPad":
                        deviceType = 2;
                        appResourceName = "pad";
                        break;
                    case "AndroidPadCar":
                        deviceType = 5;
                        appResourceName = "car";
                        lastDeviceCar = true;
                        break;
                    case "IPhone":
                        deviceType = 1;
                        appResourceName = "phone";
                        break;
                    case "Mac":
                    case "Windows":
                    case "CommonPc":
                        deviceType = 4;
                        appResourceName = "pc";
                        break;
                    default:
                }
            }
        } else {
            // Codes not listed keep type 0 and "unknown"; this branch never sets lastDeviceCar.
            switch (deviceInfo.g()) {
                case 1:
                case 11:
                    appResourceName = "phone";
                    deviceType = 1;
                    break;
                case 2:
                    appResourceName = "pad";
                    deviceType = 2;
                    break;
                case 8:
                    appResourceName = "car";
                    deviceType = 5;
                    break;
                case 4:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 21:
                    appResourceName = "pc";
                    deviceType = 4;
                    break;
                default:
            }
        }
        // For example, a phone gives "open_mirrorphone"; the status sent is 1 to show and 0 to
        // hide.
        String resIdStr = "open_mirror" + appResourceName;
        DeviceType Msg = new DeviceType(deviceId, "", deviceType, DeviceType.nameOf(deviceType), isNeedShowing ? 1 : 0, resIdStr);

        this.notifier.updateConnectionStatus(Msg);
    }

    // Toast显示
    public void showToast(String prompt, int textColor, long duration, String iconResName) {
        // Both checks treat null and empty alike; the icon name is checked first.
        if (TextUtils.isEmpty(iconResName)) {
            MirrorLogger.error3("StatusBarHelper", "iconResName is null. return!");
            return;
        }
        if (TextUtils.isEmpty(prompt)) {
            MirrorLogger.error3("StatusBarHelper", "prompt is null. return!");
            return;
        }

        // 调用状态栏接口展示Toast
        MirrorLogger.debug3("StatusBarHelper", "showToast:" + prompt);
        // The icon name is looked up as a png drawable in this app's package, with the prompt as
        // left text in the given color.
        StatusBarParams sbp = new StatusBarParams.Builder()
                .setRightIcon(new StatusBarParams.IconParams(iconResName, 0, "png",
                        Mirror.getApp().getPackageName(), "drawable"))
                .setLeftText(new StatusBarParams.TextParams(prompt, textColor))
                .build();

        this.notifier.showToast("text_bitmap", sbp, duration);

        announceAccessibility(Mirror.getApp(), prompt);
    }

    public static void announceAccessibility(Context context, String text) {
        AccessibilityManager accessibilityManager = ContextCompat.getSystemService(context, AccessibilityManager.class);
        // Without an enabled accessibility manager, only an info log is written and nothing is
        // announced.
        if (accessibilityManager != null && accessibilityManager.isEnabled()) {
            AccessibilityEvent event = AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
            event.setContentDescription(text);
            event.setPackageName(context.getPackageName());
            event.setClassName(StatusBarHelper.class.getName());
            accessibilityManager.sendAccessibilityEvent(event);
            return;
        }
        MirrorLogger.info3("StatusBarHelper", "Accessibility is null or disabled");
    }
}
