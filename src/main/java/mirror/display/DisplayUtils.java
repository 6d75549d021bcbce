/*
 * Provides display helpers that count screens actively encoding, retarget the main mirror screen
 * to a new size with cast-mode settings, and scale corner radii down by a cast-mode ratio.
 */
package mirror.display;

import app.cast.CastModeParams;

import android.util.DisplayMetrics;
import android.view.Display;

import com.xiaomi.mirror.MirrorLogger;

public abstract class DisplayUtils {

    private static final String TAG = "DisplayUtils";

    /**
     * Counts screens whose getState2 is 1 or 2. Background-mode screens and those whose encoder is
     * not ready are skipped.
     */
    public static int countActiveScreens() {
        int count = 0;
        for (MirrorDisplay screen : DisplayManagerImpl.getInstance().getDisplayMap().values()) {
            if (screen.getState2() == 1 || screen.getState2() == 2) {
                if (screen.getConfig().isBackgroundMode()) {
                    continue;
                }
                if (screen.isEncodeReady()) {
                    count++;
                }
            }
        }
        return count;
    }

    public static void updateMainScreen(MirrorDisplay mirror, int w, int h, CastModeParams params, boolean useServerRadius) {
        MirrorLogger.info3(TAG, "FromPower main screen to " + w + " x " + h);
        SystemDisplayHelper helper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics dm = helper.getDisplayMetrics(mirror.getState());
        int width;
        int height;
        // A -1 in either dimension means the default display's size is used. Otherwise the
        // requested size is turned to match the mirror's current display: 1080 by 2400 on a
        // display measuring 2400 by 1080 becomes width 2400, height 1080.
        if (-1 == w || -1 == h) {
            dm = helper.getDisplayMetrics(Display.DEFAULT_DISPLAY);
            width = dm.widthPixels;
            height = dm.heightPixels;
        } else {
            if (dm.widthPixels > dm.heightPixels) {
                width = h;
                height = w;
            } else {
                width = w;
                height = h;
            }
        }

        DisplayConfig.CornerRadii roundedCornersRadius = DisplayManagerImpl.getInstance().getDisplayConfigHelper()
                .getRoundedCorners(Display.DEFAULT_DISPLAY);
        MirrorLogger.debug3(TAG, "original radius:" + roundedCornersRadius);
        if (params != null) {
            scaleRect(roundedCornersRadius, params.scale);
            MirrorLogger.debug3(TAG, "new radius:" + roundedCornersRadius);
        }

        if (params == null) {
            params = CastModeParams.PERFORMANCE;
        }

        // The new radii are stored before the diff, and null params fall back to PERFORMANCE. The
        // three flags then compare the current size, bitrate and fps against what
        // onMirrorConfigChanged is given.
        mirror.setConfig(mirror.getConfig()
                        .toBuilder()
                        .setRoundedCorners(roundedCornersRadius)
                        .build());
        DisplayConfig curConfig = mirror.getConfig();

        boolean sizeChanged = curConfig.getWidth() != width || curConfig.getHeight() != height;
        boolean bitrateChanged = curConfig.getBitrate() != params.bitrate;
        boolean fpsChanged = curConfig.getFps() != params.fps;

        mirror.onMirrorConfigChanged(
                params, width, height,
                sizeChanged, bitrateChanged, fpsChanged, useServerRadius);
    }

    /**
     * Divides each radius by ratio in place, truncating: 90 at ratio 1.5 gives 60, and 100 at 3
     * gives 33. Null radii, or a ratio of 1 or less, only log and change nothing.
     */
    public static void scaleRect(DisplayConfig.CornerRadii radius, float ratio) {
        if (radius == null || ratio <= 1.0f) {
            MirrorLogger.debug3(TAG, "radius:" + radius + ",ratio:" + ratio);
            return;
        }
        radius.right = (int) (radius.right / ratio);
        radius.bottom = (int) (radius.bottom / ratio);
        radius.left = (int) (radius.left / ratio);
        radius.top = (int) (radius.top / ratio);
    }
}
