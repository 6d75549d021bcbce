/*
 * Exposes native device queries that return int statuses and deliver results through OutPut
 * holders.
 */
package com.drariro.kit.device;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.drariro.base.utils.OutPut;

import internal.core.base.utils.CleanupRunner;

@Keep
public class DeviceManagerNative {
    public native String getNetworkDeviceId();

    public native int flushDevices();

    public native int getDevice(@NonNull String deviceId, OutPut<RemoteDevice> output);

    public native int getDevices(@NonNull OutPut<RemoteDevice[]> output);

    public native int setDeviceStateChangeListener(@Nullable DeviceStateChangeCallback callback);

    public native void destructor();

    @Override
    public void finalize() throws Throwable {
        super.finalize();
        // Finalization releases native state by running destructor through CleanupRunner, after
        // the superclass finalize.
        CleanupRunner.run(this::destructor);
    }
}
