package keyguard;

/**
 * Holds the keyguard state that DeviceStatusManager reports on each change.
 */
public class KeyguardStateNotifier {
    private static final KeyguardStateNotifier INSTANCE = new KeyguardStateNotifier();
    private volatile boolean keyguardLocked;

    public static KeyguardStateNotifier getInstance() {
        return INSTANCE;
    }

    public void onKeyguardChanged(boolean locked) {
        keyguardLocked = locked;
    }

    public boolean isKeyguardLocked() {
        return keyguardLocked;
    }
}
