/*
 * Wraps a device-center write as a named executor task. It holds a DeviceInfo builder and, when
 * run, builds it and adds or updates that device through the app's content resolver.
 */
package app.mirror.util;

import devicecenter.DeviceCenterClient;

import com.miui.circulate.device.api.DeviceInfo;
import com.xiaomi.mirror.Mirror;

import app.common.ExecutorUtils;

public class AddOrUpdateDeviceTask extends ExecutorUtils.NamedTask {
    public final DeviceInfo.Builder builder;

    public AddOrUpdateDeviceTask(String name, DeviceInfo.Builder builder) {
        super(name);
        this.builder = builder;
    }

    @Override
    public void run() {
        // The builder is built only when the task runs, so changes made to it before execution are
        // included.
        DeviceCenterClient.addOrUpdateDevice(Mirror.getApp().getContentResolver(), builder.build());
    }
}
