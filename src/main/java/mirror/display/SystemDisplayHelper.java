/*
 * Wraps DisplayManager and WindowManager to create virtual displays, read rounded-corner radii,
 * real display metrics and rotation, and register display listeners. Virtual displays are made
 * either through the public API, with a callback on the app's main handler, or through a
 * seven-argument overload found by reflection. The reflected Method is cached, and any failure
 * disables that path for the object's lifetime. Corner radii for display 0 on devices where
 * DeviceUtils2.isSpecialDevice() is true come from two cached CornerRadii objects, refreshed
 * whenever the display reports all four corners.
 */
package mirror.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.RoundedCorner;
import android.view.Surface;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.lang.reflect.Method;

import app.mirror.util.DeviceUtils2;

public class SystemDisplayHelper {
    /**
     * Looked up once on the first reflective call and reused afterwards.
     */
    public Method createVirtualDisplayMethod;
    /**
     * Once set, createVirtualDisplayByReflection returns null at once and never retries.
     */
    public boolean reflectionFailed = false;
    public final DisplayManager displayManager;
    public final WindowManager windowManager;
    /**
     * Starts at 134 on every corner and serves as the fallback for display 0 on special devices
     * when the display reports no corners. It is overwritten with real radii when they are
     * reported, so a later fallback returns the last values seen.
     */
    public DisplayConfig.CornerRadii cornerRadii;

    // Used instead of cornerRadii when DeviceUtils2.isTinyScreen() is true
    public DisplayConfig.CornerRadii cornerRadiiAlt;

    public SystemDisplayHelper(Context context) {
        this.displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.cornerRadii = new DisplayConfig.CornerRadii(134, 134, 134, 134);
        this.cornerRadiiAlt = new DisplayConfig.CornerRadii(134, 134, 134, 134);
    }

    /**
     * Callbacks are delivered on the app's main handler; the overrides only forward to the base
     * class.
     */
    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int dpi, Surface surface, int flags) {
        return this.displayManager.createVirtualDisplay(name, width, height, dpi, surface, flags,
                new VirtualDisplay.Callback() {
                    @Override
                    public void onPaused() {
                        super.onPaused();
                    }

                    @Override
                    public void onResumed() {
                        super.onResumed();
                    }

                    @Override
                    public void onStopped() {
                        super.onStopped();
                    }
                }, Mirror.getApp().getMainHandler());
    }

    /**
     * Returns null if an earlier lookup or call failed. A missing method, or any exception from
     * invoke, including one thrown inside the target, sets reflectionFailed so later calls skip
     * the attempt.
     */
    public VirtualDisplay createVirtualDisplayByReflection(String name, int width, int height, int dpi, Surface surface, int flags, String pkg) {
        if (this.reflectionFailed) {
            return null;
        }
        if (this.createVirtualDisplayMethod == null) {
            try {
                this.createVirtualDisplayMethod = DisplayManager.class.getDeclaredMethod("createVirtualDisplay",
                        String.class, Integer.TYPE, Integer.TYPE, Integer.TYPE,
                        Surface.class, Integer.TYPE, String.class);
            } catch (NoSuchMethodException e) {
                MirrorLogger.e("SystemDisplayManager", "createVirtualDisplay failed no method:" + e);
                this.reflectionFailed = true;
                return null;
            }
        }
        try {
            return (VirtualDisplay) this.createVirtualDisplayMethod.invoke(
                    this.displayManager, name, width, height, dpi, surface, flags, pkg);
        } catch (Exception e) {
            this.reflectionFailed = true;
            MirrorLogger.e("SystemDisplayManager", "createVirtualDisplay failed:" + e);
            return null;
        }
    }
    /**
     * Returns null when the display does not exist. Outside the special case it also returns null
     * unless every corner is reported.
     */
    public DisplayConfig.CornerRadii getRoundedCorners(int displayId) {
        DisplayConfig.CornerRadii radii = null;
        Display display = this.displayManager.getDisplay(displayId);
        if (display == null) {
            return radii;
        }
        boolean hasRoundedCorners = false;
        // Only the top-left check can set the flag and each later null clears it, so it ends true
        // only when all four corners are non-null. For example, if top-left is present but
        // bottom-right is null, the flag is false.
        RoundedCorner topLeftRounded = display.getRoundedCorner(RoundedCorner.POSITION_TOP_LEFT);
        if (topLeftRounded != null) {
            hasRoundedCorners = true;
        }
        RoundedCorner topRightRounded = display.getRoundedCorner(RoundedCorner.POSITION_TOP_RIGHT);
        if (topRightRounded == null) {
            hasRoundedCorners = false;
        }
        RoundedCorner bottomLeftRounded = display.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_LEFT);
        if (bottomLeftRounded == null) {
            hasRoundedCorners = false;
        }
        RoundedCorner bottomRightRounded = display.getRoundedCorner(RoundedCorner.POSITION_BOTTOM_RIGHT);
        if (bottomRightRounded == null) {
            hasRoundedCorners = false;
        }
        // For display 0 on a special device, isTinyScreen() picks which cache to use: reported
        // radii refresh it, missing ones fall back to it, and a clone is returned in both cases so
        // callers never hold the cached instance.
        if ((displayId == 0) && DeviceUtils2.isSpecialDevice()) {
            boolean tinyScreen = DeviceUtils2.isTinyScreen();
            if (!hasRoundedCorners) {
                MirrorLogger.warn("SystemDisplayManager", "display getRoundedCorner return null");
                if (tinyScreen) {
                    radii = this.cornerRadiiAlt.clone();
                } else {
                    radii = this.cornerRadii.clone();
                }
            } else if (tinyScreen) {
                this.cornerRadiiAlt.set(topLeftRounded.getRadius(),
                        topRightRounded.getRadius(),
                        bottomLeftRounded.getRadius(),
                        bottomRightRounded.getRadius());
                radii = this.cornerRadiiAlt.clone();
            } else {
                this.cornerRadii.set(topLeftRounded.getRadius(),
                        topRightRounded.getRadius(),
                        bottomLeftRounded.getRadius(),
                        bottomRightRounded.getRadius());
                radii = this.cornerRadii.clone();
            }
        } else if (hasRoundedCorners) {
            radii = new DisplayConfig.CornerRadii(topLeftRounded.getRadius(),
                    topRightRounded.getRadius(),
                    bottomLeftRounded.getRadius(),
                    bottomRightRounded.getRadius());
            MirrorLogger.i("SystemDisplayManager", "original radius: " + radii);
        }
        return radii;
    }

    /**
     * Resolves the default display's id through WindowManager, then reads that display by id.
     */
    public DisplayMetrics getDisplayMetrics() {
        return getDisplayMetrics(this.windowManager.getDefaultDisplay().getDisplayId());
    }

    /**
     * A missing display yields a fresh DisplayMetrics that was never filled, rather than null, so
     * callers must not treat the result as proof that the display exists.
     */
    public DisplayMetrics getDisplayMetrics(int displayId) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = this.displayManager.getDisplay(displayId);
        if (display == null) {
            MirrorLogger.warn("SystemDisplayManager", "getSystemDisplayMetrics,display is null,displayId=" + displayId);
            return metrics;
        }
        display.getRealMetrics(metrics);
        return metrics;
    }


    public int getDefaultRotation() {
        return getRotation(this.windowManager.getDefaultDisplay().getDisplayId());
    }

    /**
     * Display.getRotation returns Surface.ROTATION_0 to ROTATION_270 as 0 to 3. ROTATION_0 and
     * ROTATION_180 map to 1, ROTATION_90 and ROTATION_270 map to 2, and a missing display or any
     * other value gives 0.
     */
    public int getRotation(int displayId) {
        int result = 0;
        Display display = this.displayManager.getDisplay(displayId);
        if (display == null) {
            return result;
        }
        switch (display.getRotation()) {
            default:
                return result;
            case 1:
            case 3:
                return 2;
            case 2:
                return 1;
            case 0:
                return 0x1;
        }
    }

    /**
     * Events arrive on the main handler; unregisterListener must receive this same listener
     * instance to stop them.
     */
    public void registerListener(DisplayManager.DisplayListener listener) {
        this.displayManager.registerDisplayListener(listener,Mirror.getApp().getMainHandler());
    }

    public void unregisterListener(DisplayManager.DisplayListener listener) {
        this.displayManager.unregisterDisplayListener(listener);
    }
}
