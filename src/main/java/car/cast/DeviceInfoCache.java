/*
 * Keeps one process-wide cache of trusted device info keyed by device id, backed by a
 * ConcurrentHashMap so several threads can read and write it. getDeviceInfo fills the cache on
 * demand from TrustedDeviceManager, while CarCastServer reads the map directly.
 */
package car.cast;

import networking.TrustedDeviceManager;

import com.xiaomi.continuity.networking.TrustedDeviceInfo;
import com.xiaomi.mirror.Mirror;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceInfoCache {

    public final Map<String, TrustedDeviceInfo> deviceInfoMap;

    /**
     * The nested holder is initialized on the first getInstance call, and class initialization
     * runs only once, so only one instance is created.
     */
    public abstract static class SingletonHolder {
        public static final DeviceInfoCache INSTANCE = new DeviceInfoCache();

        public static DeviceInfoCache getInstance() {
            return SingletonHolder.INSTANCE;
        }
    }

    public static DeviceInfoCache getInstance() {
        return SingletonHolder.getInstance();
    }

    public DeviceInfoCache() {
        deviceInfoMap = new ConcurrentHashMap<>();
    }


    public Map<String, TrustedDeviceInfo> getDeviceInfoMap() {
        return deviceInfoMap;
    }

    /**
     * ConcurrentHashMap rejects nulls, so id and deviceInfo must both be non-null.
     */
    public void putDeviceInfo(String id, TrustedDeviceInfo deviceInfo) {
        deviceInfoMap.put(id, deviceInfo);
    }

    public TrustedDeviceInfo getDeviceInfo(String id) {
        TrustedDeviceInfo deviceInfo = deviceInfoMap.get(id);
        // On a miss TrustedDeviceManager is asked; a null answer is not cached, so a later call
        // asks again.
        if (deviceInfo == null) {
            deviceInfo = TrustedDeviceManager.getInstance(Mirror.getApp())
                    .getTrustedDevice(id);
            if (deviceInfo != null) {
                putDeviceInfo(id, deviceInfo);
            }
        }
        return deviceInfo;
    }

}
