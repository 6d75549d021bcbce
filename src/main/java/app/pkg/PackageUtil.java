package app.pkg;

import com.xiaomi.mirror.Mirror;

import car.config.CarCloudConfig;

/**
 * The car's app list follows the car session: when a car connects, the stored cloud config of the
 * apps the car may show is loaded. The car's connected state itself is kept by CarAdapter and
 * CarModeManager.
 */
public final class PackageUtil {

    private PackageUtil() {
    }

    public static void onCarConnected() {
        CarCloudConfig.getInstance().loadConfig(Mirror.getApp());
    }

    /** The loaded list stays for the next car; nothing in the tree unloads it. */
    public static void onCarDisconnected() {
    }
}
