/*
 * Singleton that briefly wakes the screen while the keyguard is locked. The constructor gets the
 * keyguard and power services from a PageCache context and builds one wake lock that brightens the
 * screen and forces a wakeup. turnOnScreen acquires that lock only when the device is locked.
 */
package app.common;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;

import app.context.PageCache;

public class DeviceControlManager {

    private PowerManager.WakeLock wakeLock;

    private KeyguardManager keyguardManager;

    private DeviceControlManager() {
        Context context = PageCache.getInstance().obtainContext(null);
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP, "com.xiaomi.mirror:confirmWake");
    }

    private static abstract class DeviceControlHolder {
        /**
         * Holder idiom: the instance is built the first time getInstance touches this class, so
         * the service lookups wait until first use.
         */
        private static DeviceControlManager instance = new DeviceControlManager();
        public static DeviceControlManager getInstance() {
            return instance;
        }
    }

    public static DeviceControlManager getInstance() {
        return DeviceControlHolder.getInstance();
    }

    public void turnOnScreen() {
        // An unlocked device gets no wake lock. The timed acquire releases itself after 3000 ms.
        if (keyguardManager.isKeyguardLocked()) {
            Logger2.debug("DeviceControlManager", "turnOnScreen");
            //将设备唤醒持续时间设置为3s
            wakeLock.acquire(3000);
        }
    }
}
