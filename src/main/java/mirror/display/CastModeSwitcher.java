package mirror.display;

import app.cast.CastModeParams;

import com.xiaomi.mirror.MirrorLogger;

/**
 * Applies a cast-mode preset to a display: its encode size (a side of -1 or 0 keeps the current
 * one), then its frame rate and bitrate limit.
 */
public final class CastModeSwitcher {
    private static final String TAG = "CastModeSwitcher";

    private CastModeSwitcher() {
    }

    public static void switchCastMode(MirrorDisplay display, int castMode, int option, CastModeParams params,
            boolean animate) {
        MirrorLogger.info3(TAG, "switchCastMode screen " + display.getScreenId() + " mode " + castMode
                + " option " + option + " " + params + " animate " + animate);
        DisplayConfig config = display.getConfig();
        int width = params.width > 0 ? params.width : config.getWidth();
        int height = params.height > 0 ? params.height : config.getHeight();
        DisplayManagerImpl.getInstance().resizeDisplayWithOptions(display.getScreenId(), width, height,
                config.getDensity(), params.fps, false, config.getOrientation(), config.getActivityMode(), false);
        display.updateCastModeLimit(params.fps, params.bitrate);
    }
}
