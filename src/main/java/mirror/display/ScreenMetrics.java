/*
 * Caches one process-wide screen size, stored as a longer and a shorter side plus density so
 * orientation does not matter. The first call, under a lock, decides the values: fold or special
 * devices measure the real metrics of their widest display, and all others get fixed numbers.
 * Every later call returns that cached instance and ignores its context.
 */
package mirror.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.hardware.display.DisplayManagerCompat;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.SystemUtils;

public class ScreenMetrics {
    public static final Object lock = new Object();
    /**
     * Assigned once, inside getScreenMetrics under lock.
     */
    public static ScreenMetrics instance;

    public final int longerSide;
    public final int shorterSide;
    public final int densityDpi;

    /**
     * Sides are normalized by size. For example, 1080x2400 gives longerSide 2400 and shorterSide
     * 1080, and equal sides fill both fields with the same value.
     */
    public ScreenMetrics(int width, int height, int densityDpi) {
        if (width >= height) {
            this.longerSide = width;
            this.shorterSide = height;
        } else {
            this.longerSide = height;
            this.shorterSide = width;
        }
        this.densityDpi = densityDpi;
    }

    public static ScreenMetrics getScreenMetrics(Context context) {
        synchronized (lock) {
            if (instance == null) {
                if (DeviceUtils2.isFoldOrSpecialDevice()) {
                    Display defaultDisplay;
                    Display[] displays;
                    // On SDK 32 and later, the category string includes disabled displays, so an
                    // inactive panel can still be the one measured.
                    if (SystemUtils.sdkAtLeast32) {
                        displays = DisplayManagerCompat.getInstance(context)
                                .getDisplays("android.hardware.display.category.ALL_INCLUDING_DISABLED");
                    } else {
                        displays = DisplayManagerCompat.getInstance(context).getDisplays();
                    }
                    // The widest display by getWidth wins, and a tie keeps the earlier one. With
                    // zero or one display, the WindowManager default display is used instead.
                    if (displays.length > 1) {
                        defaultDisplay = displays[0];
                        for (int i = 1; i < displays.length; ++i) {
                            if (displays[i].getWidth() > defaultDisplay.getWidth()) {
                                defaultDisplay = displays[i];
                            }
                        }
                    } else {
                        defaultDisplay = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    }
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    // getRealMetrics reports the full panel size, without subtracting system
                    // decorations.
                    defaultDisplay.getRealMetrics(displayMetrics);
                    instance = new ScreenMetrics(displayMetrics.widthPixels, displayMetrics.heightPixels, displayMetrics.densityDpi);
                } else {
                    // These devices never query display hardware and always get 1728 by 1080 at
                    // 360 dpi.
                    instance = new ScreenMetrics(1728, 1080, 360);
                }
            }
            return instance;
        }
    }
}
