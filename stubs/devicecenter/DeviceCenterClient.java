// Stand-in for the device center's client (devicecenter.DeviceCenterClient): the device center app is
// not here, so nothing keeps or shows the devices the app adds and deletes.
package devicecenter;

import android.content.ContentResolver;

import com.miui.circulate.device.api.DeviceInfo;

public class DeviceCenterClient {
    public static void addOrUpdateDevice(ContentResolver resolver, DeviceInfo info) {
    }

    public static void deleteDevice(ContentResolver resolver, String deviceId) {
    }
}
