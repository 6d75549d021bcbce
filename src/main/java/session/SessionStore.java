package session;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The packages whose task was switched from this device's main screen to a sub screen of the
 * peer: recorded when the sub screen is created (ScreenActionProcessor, CastMessageHandler) and
 * dropped when it closes (MirrorDisplay.closeDisplay). Such a package keeps the device's own screen
 * size and full-screen window when it is requested again.
 */
public class SessionStore {
    private static final SessionStore INSTANCE = new SessionStore();

    private final Set<String> packages = ConcurrentHashMap.newKeySet();

    public static SessionStore getInstance() {
        return INSTANCE;
    }

    public void onSubScreenCreated(String packageName) {
        if (packageName != null) {
            packages.add(packageName);
        }
    }

    public void removeSession(String packageName) {
        if (packageName != null) {
            packages.remove(packageName);
        }
    }

    public boolean contains(String packageName) {
        return packageName != null && packages.contains(packageName);
    }

    public boolean isSwitchTaskPackage(String packageName) {
        return contains(packageName);
    }

    public boolean isFullScreenPackage(String packageName) {
        return contains(packageName);
    }

    public boolean usesDeviceSize(String packageName) {
        return contains(packageName);
    }

    public boolean isSupported(String packageName) {
        return contains(packageName);
    }
}
