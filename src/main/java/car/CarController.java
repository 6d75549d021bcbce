package car;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import car.cast.EncryptPublicKeyManager;

/**
 * The car session's controller that MainService holds, called by CarAdapter on employ, free and
 * release. The car-side managers it would drive start and stop on their own paths (CarModeManager
 * and CarConnectManager from CarAdapter and LyraManager, CarIslandManager from the main display's
 * state, ThermalStateManager on its first use). Its listener step registers the device status
 * manager's temperature listener (this phone's temperature goes to the car) and the free step
 * unregisters it; nothing in the tree holds car services, so those steps only mark the session in
 * the log. releaseIo drops the key material the car link opened.
 */
public class CarController {
    private static final String TAG = "CarController";

    /**
     * Set while the temperature listener is registered: a car employed again (over a second link)
     * adds it only once, so the one free removes it.
     */
    public boolean listenersRegistered;

    public synchronized void registerCarListeners() {
        MirrorLogger.debug3(TAG, "registerCarListeners");
        if (!listenersRegistered) {
            listenersRegistered = true;
            Mirror.getMainService().getDeviceStatusManager().registerVolumeListener();
        }
    }

    public synchronized void unregisterCarListeners() {
        MirrorLogger.debug3(TAG, "unregisterCarListeners");
        listenersRegistered = false;
        Mirror.getMainService().getDeviceStatusManager().unregisterVolumeListener();
    }

    public void startCarServices() {
        MirrorLogger.debug3(TAG, "startCarServices");
    }

    public void stopCarServices() {
        MirrorLogger.debug3(TAG, "stopCarServices");
    }

    public void releaseIo() {
        MirrorLogger.debug3(TAG, "releaseIo");
        EncryptPublicKeyManager.getInstance().release();
    }
}
