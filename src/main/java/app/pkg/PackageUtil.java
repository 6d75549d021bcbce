package app.pkg;

import com.xiaomi.mirror.Mirror;

import car.config.CarCloudConfig;

/**
 * The car's app list follows the car session: when a car connects, the stored cloud config of the
 * apps the car may show is loaded.
 */
public final class PackageUtil {
    public static volatile boolean carConnected;

    private PackageUtil() {
    }

    public static void onCarConnected() {
        carConnected = true;
        CarCloudConfig.getInstance().loadConfig(Mirror.getApp());
    }

    public static void onCarDisconnected() {
        carConnected = false;
    }
}
