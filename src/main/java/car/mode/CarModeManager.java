/*
 * Tracks whether car mode is connected and a 0/1/2 state for three kinds of mirrored screen: main,
 * sub and pin. Whenever any of these four values changes, all four are broadcast together in one
 * permission-protected intent. updateForDevice turns a local-only display into a state through
 * resolveScreenState and routes it to the matching setter. Each setter drops repeated values, so a
 * broadcast goes out only on a real change. The shared instance is created lazily with
 * double-checked locking on the volatile field.
 */
package car.mode;

import android.content.Intent;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;
import app.report.CarReportUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import mirror.display.MirrorDisplay;

public class CarModeManager {

    public static final String TAG = "CarModeManager";

    public static volatile CarModeManager instance;

    public static final String KEY_CAR_MODE_CONNECT = "connect";
    public static final String KEY_CAR_MODE_MAIN = "main_screen";
    public static final String KEY_CAR_MODE_SUB = "sub_screen";
    public static final String KEY_CAR_MODE_PIN = "pin_screen";

    public volatile boolean connected = false;

    public volatile int mainScreen = 0;
    public volatile int subScreen = 0;
    public volatile int pinScreen = 0;

    public static CarModeManager getInstance() {
        if (instance == null) {
            synchronized (CarModeManager.class) {
                if (instance == null) {
                    instance = new CarModeManager();
                }
            }
        }
        return instance;
    }

    public void broadcastState() {
        // Below OS version code 2 nothing is broadcast, though the setters still update the
        // fields.
        if (SystemUtils.getOsVersionCode() < 2) {
            return;
        }

        MirrorLogger.info3(TAG, "broadcast " + this);

        Intent intent = new Intent("com.xiaomi.mirror.CAR_MODE_CHANGED");
        intent.putExtra(KEY_CAR_MODE_CONNECT, connected);
        intent.putExtra(KEY_CAR_MODE_MAIN, mainScreen);
        intent.putExtra(KEY_CAR_MODE_SUB, subScreen);
        intent.putExtra(KEY_CAR_MODE_PIN, pinScreen);

        // Only receivers holding the named permission get the intent.
        Mirror.getApp().sendBroadcast(intent, "com.xiaomi.mirror.permission.CAR_MODE_CHANGED");
    }

    /**
     * Returns 0 when the display is neither ready nor opened. Returns 1 when it is up but hidden
     * or its encoder is not ready, and 2 when it is visible and encoding. Example: opened, not
     * hidden, encoder not ready gives 1.
     */
    public int resolveScreenState(MirrorDisplay display) {
        if (display.isReady() || display.isOpened()) {
            if (!display.getConfig().isHidden() && display.isEncodeReady()) {
                return 2;
            }
            return 1;
        } else {
            return 0;
        }
    }

    public void setConnected(boolean isConnected) {
        MirrorLogger.info3(TAG, "onConnected " + isConnected);
        // A repeated value returns early, so no duplicate broadcast is sent; the three screen
        // setters below follow the same rule.
        if (connected == isConnected) {
            return;
        }
        connected = isConnected;
        broadcastState();
    }

    public void updateForDevice(MirrorDisplay display, Boolean showCursor) {
        if (display.isLocalOnly()) {
            int state = resolveScreenState(display);

            // Screen fields change only on non-pad devices. A mirror config goes to the main slot,
            // activity mode 9 to the pin slot, and everything else to the sub slot.
            if (DeviceUtils2.isNotPad()) {
                if (display.getConfig().isMirror()) {
                    setMainScreen(state);
                } else if (display.getConfig().getActivityMode() == 9) {
                    setPinScreen(state);
                } else {
                    setSubScreen(state);
                }
            }

            // The change report needs a cursor flag and a display that is up, on pads as well. A
            // null flag or state 0 skips it.
            if (showCursor == null || state == 0) {
                return;
            }

            CarReportUtils.reportMirrorChange(display.getConfig(), showCursor.booleanValue(), display.getDeviceKey());
        }
    }

    public void setMainScreen(int state) {
        MirrorLogger.info3(TAG, "onMainScreen " + state);
        if (mainScreen == state) {
            return;
        }
        mainScreen = state;
        broadcastState();
    }

    public void setPinScreen(int state) {
        MirrorLogger.info3(TAG, "onPinScreen " + state);
        if (pinScreen == state) {
            return;
        }
        pinScreen = state;
        broadcastState();
    }

    public void setSubScreen(int state) {
        MirrorLogger.info3(TAG, "onSubScreen " + state);
        if (subScreen == state) {
            return;
        }
        subScreen = state;
        broadcastState();
    }

    @Override
    public String toString() {
        return "CarModeManager{" +
                "mIsConnected=" + connected +
                ", mMainScreen=" + mainScreen +
                ", mSubScreen=" + subScreen +
                ", mPinScreen=" + pinScreen +
                '}';
    }
}
