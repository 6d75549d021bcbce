// Stand-in for the framework's holder of the current virtual HID device (com.android.commands.hid.HidManager).
package com.android.commands.hid;

public class HidManager {
    private static final HidManager INSTANCE = new HidManager();
    private volatile Device device;

    public static HidManager getInstance() {
        return INSTANCE;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }
}
