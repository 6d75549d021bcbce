/*
 * Finds the remote device shared through LyraManager's share-PC business and compares its name
 * with a product name. A missing manager, wrapper or device gives null rather than an exception.
 */
package app.ui;

import com.xiaomi.mirror.RemoteDevice;

import app.lyra3.LyraManager;
import app.message3.SharePcBusinessWrapper;

public abstract class CurrentDeviceUtil {

    public static String getCurrentDeviceName() {
        RemoteDevice device = getCurrentDevice();
        return device != null ? device.getName() : null;
    }

    public static RemoteDevice getCurrentDevice() {
        LyraManager lyraManager = LyraManager.getInstance();
        if (lyraManager != null) {
            SharePcBusinessWrapper businessWrapper = lyraManager.getSharePcBusiness();
            if (businessWrapper != null) {
                return businessWrapper.getShareDevice();
            }
        }
        return null;
    }

    public static boolean isCurrentDevice(String productName) {
        String currentDeviceName = getCurrentDeviceName();
        // productName must be non-null. With no shared device, the current name is null and this
        // returns false.
        return productName.equals(currentDeviceName);
    }

    public static boolean isMacDevice() {
        return isCurrentDevice("Mac");
    }
}
