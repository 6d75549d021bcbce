/*
 * Wraps the platform display and window services. It creates virtual displays and reports the
 * pixel metrics and a coarse portrait or landscape orientation for a display id. The no-argument
 * forms first resolve the window manager's default display and then delegate to the id-based
 * forms, which look the display up through the display service.
 */
package com.xiaomi.mirror.display;

import android.content.Context;
import android.hardware.display.VirtualDisplay;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;

/**
 * 直接使用系统DisplayManager能力的类，对于协议设计中，与端语义绑定的操作，均应从这里调用系统接口。
 */
public class SystemDisplayManager {
    public static final String TAG = "SystemDisplayManager";
    public android.hardware.display.DisplayManager mDm;
    public WindowManager mWm;

    public SystemDisplayManager(Context context) {
        mDm = (android.hardware.display.DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        mWm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * The callback runs on the main handler, and its overrides only call super, so pause, resume
     * and stop are not acted on here. This class keeps no reference to the VirtualDisplay it
     * returns, so the caller holds it.
     */
    public VirtualDisplay createVirtualDisplay(String name, int width, int height, int displayDpi,
                                               Surface surface, int flags) {
        return mDm.createVirtualDisplay(name, width, height, displayDpi, surface, flags, new VirtualDisplay.Callback() {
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
        },Mirror.getInstance().getMainHandler());
    }


    /**
     * The window manager's default display id is resolved and passed to the id-based overload.
     */
    public DisplayMetrics getSystemDisplayMetrics() {
        Display system = mWm.getDefaultDisplay();
        return getSystemDisplayMetrics(system.getDisplayId());
    }

    public int getSystemDisplayOrientation() {
        Display system = mWm.getDefaultDisplay();
        return getSystemDisplayOrientation(system.getDisplayId());
    }

    /**
     * An unknown id logs a warning and returns a new, unfilled DisplayMetrics instead of null, so
     * its fields should not be read as a real size.
     */
    public DisplayMetrics getSystemDisplayMetrics(int displayId) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = mDm.getDisplay(displayId);
        if (display == null) {
            Logs.w(TAG, "getSystemDisplayMetrics,display is null,displayId=" + displayId);
        } else {
            display.getRealMetrics(metrics);
        }

        return metrics;
    }

    /**
     * The result depends on rotation, not on the panel's shape. ROTATION_0 and ROTATION_180 give
     * portrait, and ROTATION_90 and ROTATION_270 give landscape. An unknown id or any other
     * rotation value gives ORIENTATION_UNDEFINED.
     */
    public int getSystemDisplayOrientation(int displayId) {
        int orientation = DisplayConfig.ORIENTATION_UNDEFINED;
        Display display = mDm.getDisplay(displayId);
        if (display == null) {
            return orientation;
        }

        switch (display.getRotation()) {
            case Surface.ROTATION_0:
            case Surface.ROTATION_180:
                orientation = DisplayConfig.ORIENTATION_PORTRAIT;
                break;
            case Surface.ROTATION_90:
            case Surface.ROTATION_270:
                orientation = DisplayConfig.ORIENTATION_LANDSCAPE;
                break;
            default:
                break;
        }
        return orientation;
    }
}
