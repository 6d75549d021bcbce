package com.xiaomi.mirrorcontrol.utils;

import java.util.List;

/**
 * Registered with MirrorControlTemperature: the engine reads the device temperature through it and
 * hands back the limits (a List of MirrorControlLimits) that the temperature calls for.
 */
public interface MirrorControlTemperatureCallback {
    void notifyMirrorControlLimit(List infoList);

    double getDeviceTemperature();
}
