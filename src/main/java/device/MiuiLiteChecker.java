/*
 * Computes once whether the device counts as lite or middle tier by OR-ing three DeviceUtils
 * checks. The answer is cached in a static Boolean, where null means not yet computed.
 */
package device;

import miuix.device.DeviceUtils;

public abstract class MiuiLiteChecker {

    public static Boolean cachedResult = null;

    public static boolean isMiuiLite() {
        if (cachedResult == null) {
            cachedResult = DeviceUtils.isMiuiLiteV2() || DeviceUtils.isLiteV1StockPlus() || DeviceUtils.isMiuiMiddle();
        }
        return cachedResult;
    }
}
