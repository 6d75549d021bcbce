package car;

import com.xiaomi.mirror.MirrorLogger;

import car.cast.EncryptPublicKeyManager;

/**
 * The car session's controller that MainService holds, called by CarAdapter on employ, free and
 * release. The car-side managers it would drive start and stop on their own paths (CarModeManager
 * and CarConnectManager from CarAdapter and LyraManager, CarIslandManager from the main display's
 * state, ThermalStateManager on its first use), and nothing in the tree holds further car listeners
 * or services, so the session steps only mark the session in the log; releaseIo drops the key
 * material the car link opened.
 */
public class CarController {
    private static final String TAG = "CarController";

    public void registerCarListeners() {
        MirrorLogger.debug3(TAG, "registerCarListeners");
    }

    public void unregisterCarListeners() {
        MirrorLogger.debug3(TAG, "unregisterCarListeners");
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
