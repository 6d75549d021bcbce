/*
 * Turns a cast mode into concrete encoder sizes for the current display. resolveParams picks a
 * CastModeParams constant by mode and by the form factor from getScreenType, or the pad preset on
 * pads, then fills any auto side so the encoded frame keeps the display's aspect ratio, writing
 * size and scale into the shared constant. getDisplaySize asks CarConnectManager for the mode,
 * calls resolveParams and turns the portrait-ordered result into a CastConfig that matches the
 * display's orientation. PRESET_SIZES keeps each constant's declared sides because the constant's
 * own fields are overwritten.
 */
package app.cast;

import android.util.DisplayMetrics;
import android.util.Size;

import java.util.concurrent.ConcurrentHashMap;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import miuix.os.DeviceHelper;

import app.mirror.util.DeviceUtils2;

import mirror.display.DisplayManagerImpl;

import car.CarConnectManager;

public abstract class CastModeUtils {

    /**
     * Declared width and height of each auto constant, recorded on first use; a -1 entry stays -1
     * and marks the side to derive.
     */
    private static final ConcurrentHashMap<CastModeParams, Size> PRESET_SIZES = new ConcurrentHashMap<>();

    /**
     * Scales the display's reduced aspect ratio by a whole multiple chosen from the wanted height,
     * never below the 640x480 floor. Both sides must be positive. Example: 1080x2400 reduces by
     * gcd 120 to 9x20, doubled to 18x40 because 9 is odd; the floor gives max(36, 12) = 36, 1800 /
     * 40 gives 45, so the result is 810x1800.
     */
    public static Size computeSizeByHeight(int width, int height, int expectedHeight) {
        int gcd = gcd(width, height);
        width /= gcd;
        height /= gcd;

        // Doubling the reduced pair makes both sides even, so every multiple below is even too.
        if (width % 2 != 0 || height % 2 != 0) {
            width *= 2;
            height *= 2;
        }

        // smallest multiplier reaching at least 640x480
        int minW = (width + 639) / width;
        int minH = (height + 479) / height;
        int minMultiplier = Math.max(minW, minH);
        // Integer division rounds down, so the height never exceeds the wanted one unless the
        // floor forces a larger multiple.
        int k = expectedHeight / height;
        k = Math.max(k, minMultiplier);
        return new Size(k * width, k * height);
    }

    /**
     * Same as computeSizeByHeight but the multiple comes from the wanted width. Example: 1080x2400
     * gives the unit 18x40; 862 / 18 = 47, above the floor of 36, so the result is 846x1880, below
     * the wanted 862 because only whole units fit.
     */
    public static Size computeSizeByWidth(int width, int height, int expectedWidth) {
        int gcd = gcd(width, height);
        width /= gcd;
        height /= gcd;

        if (width % 2 != 0 || height % 2 != 0) {
            width *= 2;
            height *= 2;
        }

        // smallest multiplier reaching at least 640x480
        int minW = (width + 639) / width;
        int minH = (height + 479) / height;
        int minMultiplier = Math.max(minW, minH);
        int k = expectedWidth / width;
        k = Math.max(k, minMultiplier);
        return new Size(k * width, k * height);

    }

    /**
     * Euclid's algorithm by recursion; gcd(a, 0) is a, so gcd(1080, 2400) steps through (2400,
     * 1080), (1080, 240), (240, 120), (120, 0) to 120.
     */
    public static int gcd(int a, int b) {
        return (b == 0) ? a : gcd(b, a % b);
    }

    /**
     * Returns null only for a null mode. On pads the mode is ignored and getPadParams decides.
     * Otherwise a mode not matched below takes the Performance rows, and a screen type not matched
     * takes the unsuffixed constant of that mode.
     */
    public static CastModeParams resolveParams(CastMode castMode) {
        if (castMode == null) return null;
        if (DeviceUtils2.isPad()) return getPadParams();
        ScreenType screenType = getScreenType();
        MirrorLogger.info3("CastModeUtils", "screenType=" + screenType);
        CastModeParams params;
        switch (castMode) {
            case Balance:
                switch (screenType) {
                    case FoldOut:
                        params = CastModeParams.BALANCE_FOLD_OUT;
                        break;
                    case FoldIn:
                        params = CastModeParams.BALANCE_FOLD_IN;
                        break;
                    case FilpOut:
                        params = CastModeParams.BALANCE_FLIP_OUT;
                        break;
                    case FilpIn:
                        params = CastModeParams.BALANCE_FLIP_IN;
                        break;
                    case Normal:
                    default:
                        params = CastModeParams.BALANCE;
                        break;
                }
                break;
            case Saving:
                switch (screenType) {
                    case FoldOut:
                        params = CastModeParams.SAVING_FOLD_OUT;
                        break;
                    case FoldIn:
                        params = CastModeParams.SAVING_FOLD_IN;
                        break;
                    case FilpOut:
                        params = CastModeParams.SAVING_FLIP_OUT;
                        break;
                    case FilpIn:
                        params = CastModeParams.SAVING_FLIP_IN;
                        break;
                    case Normal:
                    default:
                        params = CastModeParams.SAVING;
                        break;
                }
                break;
            case Performance:
            default:
                switch (screenType) {
                    case FoldOut:
                        params = CastModeParams.PERFORMANCE_FOLD_OUT;
                        break;
                    case FoldIn:
                        params = CastModeParams.PERFORMANCE_FOLD_IN;
                        break;
                    case FilpOut:
                        params = CastModeParams.PERFORMANCE_FLIP_OUT;
                        break;
                    case FilpIn:
                        params = CastModeParams.PERFORMANCE_FLIP_IN;
                        break;
                    case Normal:
                    default:
                        params = CastModeParams.PERFORMANCE;
                        break;
                }
                break;
        }
        // A constant with both sides fixed is returned untouched; the rest continue with their
        // declared sides taken from PRESET_SIZES, not from the fields, which earlier calls may
        // have overwritten.
        if (!params.autoWidth && !params.autoHeight) return params;
        // putIfAbsent keeps the first record, made while the fields still hold the declared
        // values; later calls leave the map as is.
        PRESET_SIZES.putIfAbsent(params, new Size(params.width, params.height));
        Size preset = PRESET_SIZES.get(params);
        MirrorLogger.info3("CastModeUtils", "before CastModeParams: " + params);
        DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics();

        // Short side as width and long side as height whatever the orientation, so results are
        // always portrait-ordered.
        int width = Math.min(displayMetrics.widthPixels, displayMetrics.heightPixels);
        int height = Math.max(displayMetrics.widthPixels, displayMetrics.heightPixels);
        MirrorLogger.info3("CastModeUtils", "width=" + width + ",height=" + height);

        // scale is the display's long side over the encoded long side, e.g. 2400 / 1800 = 1.33.
        // The result is written into the shared enum constant; the declared sides are kept aside
        // so every call starts from them.
        if (params.autoWidth) {
            Size size = computeSizeByHeight(width, height, preset.getHeight());
            params.scale = height * 1.0f / size.getHeight();
            // Both fields of the shared constant are overwritten, so every holder of it sees the
            // derived size until the next call.
            params.width = size.getWidth();
            params.height = size.getHeight();
        }

        if (params.autoHeight) {
            // Here scale uses the short sides instead: 1080 / 846 gives about 1.28 for the
            // 1080x2400 example.
            Size size = computeSizeByWidth(width, height, preset.getWidth());
            params.scale = width * 1.0f / size.getWidth();
            params.width = size.getWidth();
            params.height = size.getHeight();
        }
        MirrorLogger.info3("CastModeUtils", "put castMode:" + castMode + ",screenType:" + screenType + "," + params);
        return params;
    }

    /**
     * Always returns the PERFORMANCE constant, mutated in place, with scale set to the display's
     * long side over the encoded long side. The
     * long side is capped at 1488 and placed in height whatever the orientation. The short side is
     * scaled by the same ratio, truncated, then rounded up to even. Example: 1080x1920 gives 1488
     * and 837, so 838x1488.
     */
    public static CastModeParams getPadParams() {
        CastModeParams params = CastModeParams.PERFORMANCE;
        DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics();
        int realWidth = displayMetrics.widthPixels;
        int realHeight = displayMetrics.heightPixels;
        MirrorLogger.info3("CastModeUtils", "pad before : w =" + realWidth + " , h=" + realHeight);
        int encodeWidth = 0;
        int encodeHeight = 0;
        // Example with a display under the cap: 800x1280 keeps 1280 as the long side, 800 as the
        // short side, and scale 1.0.
        if (realWidth > realHeight) {
            double ratio = (double) realHeight / realWidth;
            encodeHeight = Math.min(1488, realWidth);
            encodeWidth = (int) (encodeHeight * ratio);
        } else {
            double ratio = (double) realWidth / realHeight;
            encodeHeight = Math.min(1488, realHeight);
            encodeWidth = (int) (encodeHeight * ratio);
        }
        encodeWidth = ((encodeWidth & 1) == 1) ? encodeWidth + 1 : encodeWidth;
        params.width = encodeWidth;
        params.height = encodeHeight;
        params.scale = Math.max(realWidth, realHeight) * 1.0f / encodeHeight;
        MirrorLogger.info3("CastModeUtils", "return pad params w = " + encodeWidth + " , h = " + encodeHeight);
        return params;
    }

    /**
     * Returns the encoded size first, then the display's size, its density and scale. When cast
     * modes are unsupported or no params resolve, the display's own size goes first, zeros fill
     * the two following arguments and scale is 1.0.
     */
    public static CastConfig getDisplaySize(boolean supportCastMode, int displayId, String packageName) {
        DisplayMetrics displayMetrics = DisplayManagerImpl.getInstance()
                .getDisplayConfigHelper().getDisplayMetrics(displayId);
        if (supportCastMode) {
            int screenId = DisplayManagerImpl.getInstance()
                    .getScreenIdByDisplay(displayId);
            // A display not mapped to a screen is treated as screen 0.
            if (-1 == screenId) screenId = 0;
            // The mode depends on the screen, the package and whether that screen counts as
            // interactive at the current time.
            CastMode castMode = CarConnectManager.getInstance()
                    .resolveCastMode(screenId, packageName,
                            CarConnectManager.getInstance()
                                    .isInteractive(screenId, System.currentTimeMillis()));
            CastModeParams params = CastModeUtils.resolveParams(castMode);
            MirrorLogger.debug3("CastModeUtils", "getDisplaySizeWithDensity:" + params);
            if (params != null) {
                boolean isLand = displayMetrics.widthPixels > displayMetrics.heightPixels;
                MirrorLogger.debug3("CastModeUtils", "getDisplaySizeWithDensity isLand:" + isLand);
                // Params are portrait-ordered, so a landscape display gets width and height
                // swapped; scale is unaffected.
                if (isLand) {
                    return new CastConfig(
                            params.height,
                            params.width,
                            displayMetrics.widthPixels,
                            displayMetrics.heightPixels,
                            displayMetrics.densityDpi,
                            params.scale
                    );
                }
                return new CastConfig(
                        params.width,
                        params.height,
                        displayMetrics.widthPixels,
                        displayMetrics.heightPixels,
                        displayMetrics.densityDpi,
                        params.scale
                );
            }
        } else {
            MirrorLogger.info3("CastModeUtils", "getDisplaySizeWithDensity not support");
        }
        return new CastConfig(
                displayMetrics.widthPixels,
                displayMetrics.heightPixels,
                0,
                0,
                displayMetrics.densityDpi,
                1.0F);
    }

    public static ScreenType getScreenType() {
        int mActiveDeviceType =
                DeviceHelper.detectType(Mirror.getMainService());
        // type 4 maps to flip screens, types 3 and 5 to fold screens
        if (mActiveDeviceType == 4) {
            if (DeviceHelper.isTinyScreen(Mirror.getMainService())) {
                return ScreenType.FilpOut;
            } else {
                return ScreenType.FilpIn;
            }
        }
        if (mActiveDeviceType != 3 && mActiveDeviceType != 5) {
            return ScreenType.Normal;
        }
        // Fold devices report FoldIn when the screen is wide, else FoldOut.
        if (DeviceHelper.isWideScreen(Mirror.getMainService())) {
            return ScreenType.FoldIn;
        } else {
            return ScreenType.FoldOut;
        }
    }
}
