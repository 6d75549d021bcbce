package com.xiaomi.mirror;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * This device's screen lock as the peers see it: a lock command from a peer turns the screen off,
 * which brings up the keyguard; the lock state is the keyguard's.
 */
public class ScreenLockController {
    public static final String TAG = "ScreenLockController";
    public final PowerManager powerManager;
    public final KeyguardManager keyguardManager;

    public ScreenLockController(Context context) {
        powerManager = context.getSystemService(PowerManager.class);
        keyguardManager = context.getSystemService(KeyguardManager.class);
    }

    public void lockScreen() {
        MirrorLogger.info3(TAG, "lockScreen");
        powerManager.goToSleep(SystemClock.uptimeMillis());
    }

    public boolean isScreenLocked() {
        return keyguardManager.isKeyguardLocked();
    }

    public boolean isLocked() {
        return isScreenLocked();
    }

    /**
     * Locking turns the screen off; an unlock wakes the screen, and the keyguard goes once the
     * user (or a trusted device) unlocks it.
     */
    public void setLocked(boolean locked) {
        if (locked) {
            lockScreen();
        } else {
            powerManager.wakeUp(SystemClock.uptimeMillis(), PowerManager.WAKE_REASON_APPLICATION, TAG);
        }
    }

    /**
     * An unlock from a trusted device waits while the keyguard is still up.
     */
    public boolean isKeyguardPending() {
        return isScreenLocked();
    }
}
