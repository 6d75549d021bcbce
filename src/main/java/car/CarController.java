package car;

import com.xiaomi.mirror.MirrorLogger;

import car.cast.EncryptPublicKeyManager;

/**
 * The car session's controller that MainService holds. The car-side listeners and managers
 * (thermal, cast mode, island, car mode) run on their own, so it keeps the session state, and
 * releaseIo drops the key material the car link opened.
 */
public class CarController {
    private static final String TAG = "CarController";

    public volatile boolean listenersRegistered;
    public volatile boolean servicesStarted;

    public void registerCarListeners() {
        MirrorLogger.debug3(TAG, "registerCarListeners");
        listenersRegistered = true;
    }

    public void unregisterCarListeners() {
        MirrorLogger.debug3(TAG, "unregisterCarListeners");
        listenersRegistered = false;
    }

    public void startCarServices() {
        MirrorLogger.debug3(TAG, "startCarServices");
        servicesStarted = true;
    }

    public void stopCarServices() {
        MirrorLogger.debug3(TAG, "stopCarServices");
        servicesStarted = false;
    }

    public void releaseIo() {
        MirrorLogger.debug3(TAG, "releaseIo");
        EncryptPublicKeyManager.getInstance().release();
    }
}
