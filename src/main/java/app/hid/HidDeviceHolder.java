/*
 * Lazily creates one process-wide holder for a Device; callers store the device with setDevice and
 * read it back directly or as its handler.
 */
package app.hid;

import com.android.commands.hid.Device;

public class HidDeviceHolder {
    public Device device;
    public static HidDeviceHolder instance;

    public static HidDeviceHolder getInstance() {
        if (instance == null) {
            instance = new HidDeviceHolder();
        }
        return instance;
    }

    public Device getDevice() {
        return device;
    }

    /**
     * Returns null while no Device has been set, so callers must check before using the handler.
     */
    public Device.DeviceHandler getDeviceHandler() {
        if (device != null) {
            return device.getHidDeviceHandler();
        }
        return null;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
