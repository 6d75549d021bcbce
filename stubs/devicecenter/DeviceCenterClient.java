// Stand-in for the device center's client (devicecenter.DeviceCenterClient): the device center app is
// not here, so its device list is kept in this process, by id.
package devicecenter;

import android.content.ContentResolver;

import com.miui.circulate.device.api.DeviceInfo;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DeviceCenterClient {
    private static final Map<String, DeviceInfo> DEVICES = new ConcurrentHashMap<>();

    public static void addOrUpdateDevice(ContentResolver resolver, DeviceInfo info) {
        DEVICES.put(info.id, info);
    }

    public static void deleteDevice(ContentResolver resolver, String deviceId) {
        DEVICES.remove(deviceId);
    }

    public static Map<String, DeviceInfo> getDevices() {
        return DEVICES;
    }
}
