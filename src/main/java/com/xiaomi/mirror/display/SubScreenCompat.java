/*
 * Works out and caches the long side, short side and density of the outer screen, once per
 * process. On fold-screen devices it measures a real display, and on other devices it uses fixed
 * values. The constructor orders the two sizes, so callers get the same result whichever
 * orientation the display was in.
 */
package com.xiaomi.mirror.display;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.core.hardware.display.DisplayManagerCompat;

import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SystemUtils;

/**
 * 负责获取fold外屏的尺寸信息的类，需要考虑到Android T的变化，通过兼容的方式获取
 */
public class SubScreenCompat {
    public static final String DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED = "android.hardware.display.category.ALL_INCLUDING_DISABLED";
    public final int longSize;
    public final int shortSize;
    public final int density;

    public static SubScreenCompat sInstance;
    public static final Object sInstanceLock = new Object();

    /**
     * The two sizes are ordered so that longSize is always at least shortSize, whichever order
     * they arrive in. For example, (1080, 2400) gives a long side of 2400 and a short side of
     * 1080.
     */
    public SubScreenCompat(int size1, int size2, int density) {
        if (size1 >= size2) {
            this.longSize = size1;
            this.shortSize = size2;
        } else {
            this.longSize = size2;
            this.shortSize = size1;
        }
        this.density = density;
    }

    public static SubScreenCompat getInstance(Context context) {
        // The lock makes the first call build the single instance. Only the context from that
        // first call affects the values, and later contexts are ignored.
        synchronized (sInstanceLock) {
            if (sInstance == null) {
                if (DeviceUtils.isFoldScreenDevice()) {
                    Display d = null;
                    // On T the displays are listed with the category string above. On earlier
                    // versions the plain list is used.
                    Display[] displays = SystemUtils.IS_T ? DisplayManagerCompat.getInstance(context).getDisplays(DISPLAY_CATEGORY_ALL_INCLUDING_DISABLED)
                            : DisplayManagerCompat.getInstance(context).getDisplays();
                    // When there are several displays, the one with the largest getWidth wins, and
                    // a tie keeps the earlier one. With one display or none, the default display
                    // is used, so an empty list does not fail here.
                    if (displays.length > 1) {
                        d = displays[0];
                        for (int i =1;i<displays.length;i++) {
                            Display candidate = displays[i];
                            if (candidate.getWidth() > d.getWidth()) {
                                d = candidate;
                            }
                        }
                    } else {
                        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                        d = wm.getDefaultDisplay();
                    }
                    DisplayMetrics metrics = new DisplayMetrics();
                    // Real metrics give pixel sizes for the display's current rotation, and the
                    // constructor then sorts them into long and short.
                    d.getRealMetrics(metrics);
                    sInstance = new SubScreenCompat(metrics.widthPixels,
                            metrics.heightPixels, metrics.densityDpi);
                } else {
                    // On other devices the constructor orders these fixed values into a long side
                    // of 1728 and a short side of 1080, with density 360.
                    sInstance = new SubScreenCompat(1728, 1080, 360);
                }
            }
            return sInstance;
        }
    }
}
