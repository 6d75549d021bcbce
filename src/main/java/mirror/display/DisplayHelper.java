/*
 * Gathers static presets that fill a DisplayConfig.Builder for each way a display is created:
 * mirroring the car screen, mirroring this device's main display, a local screen sized from
 * physical metrics, a default, a fallback, a caller-sized display and a bare base. The presets
 * read size and density from DisplayManagerImpl's helpers or ScreenMetrics. On the paths that look
 * up cast mode by package, they also apply its frame rate and bitrate. Each returns the builder
 * unbuilt so callers can set more fields first. The remaining methods answer task questions: which
 * root tasks count as present on a display, which package a task belongs to, and whether a package
 * runs on any display other than the default.
 */
package mirror.display;

import app.cast.CastModeParams;
import app.cast.CastModeUtils;
import app.message3.DeviceStatusGenerator;
import app.mirror.util.DeviceUtils2;
import app.mirror.util.FusionUtils;
import app.mirror.util.SystemUtils;
import app.synergy4.MirrorGate;

import car.CarConnectManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.Display;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public abstract class DisplayHelper {

    private static final String TAG = "DisplayHelper";

    /**
     * The container keeps the resolved size, while width and height take the subscreen size inside
     * it. from records the source display id. fps and bitrate stay 60 and -1 unless the app's
     * cast mode supplies them, and only on a non-pad device in desktop mode.
     */
    public static DisplayConfig.Builder buildCarMirrorConfig(int requestedWidth, int requestedHeight, int displayId, String targetId,
            boolean isHorizontal, boolean allowLetterbox, String appPacckage, boolean useDesktopMode, int theme) {
        // 2 is landscape and 1 portrait, the values Builder.setOrientation accepts.
        int orientation = isHorizontal ? 2 : 1;
        CarScreenInfo tool = DisplayManagerImpl.getInstance().getScreenStateHelper();
        // The resolved size becomes the container size. The subscreen size fitted inside it
        // becomes the display's width and height.
        Size size = tool.resolveSize(requestedWidth, requestedHeight, displayId);
        Size subscreenSize = tool.getSubscreenSize(size.getWidth(), size.getHeight(), isHorizontal, allowLetterbox, targetId, displayId);
        int width = subscreenSize.getWidth();
        int height = subscreenSize.getHeight();
        int density = tool.getLocalDensity();
        MirrorLogger.debug3(TAG, "buildCarMirrorDisplayConfig orientation:" + orientation + " width:" + width + " height:" + height + " density:" + density);
        int fps = 60;
        int bitrate = -1;
        if (DeviceUtils2.isNotPad() && (useDesktopMode || MirrorGate.supportsDesktopDisplay(appPacckage))) {
            // Cast mode can resolve to null params, in which case fps 60 and bitrate -1 stay.
            CastModeParams params = CastModeUtils.resolveParams(CarConnectManager.getInstance().getCastModeByPackage(appPacckage));
            if (params != null) {
                fps = params.fps;
                bitrate = params.bitrate;
            }
        }
        // Starting from buildBaseConfig means audio is off and app-icon updates are on. fullScreen
        // takes allowLetterbox directly, and width and height are rounded to multiples of 4 only
        // when the builder is built.
        DisplayConfig.Builder builder = buildBaseConfig()
                .setWidth(width)
                .setHeight(height)
                .setDensity(density)
                .setFps(fps)
                .setBitrate(bitrate)
                .setOrientation(orientation)
                .setFullScreen(allowLetterbox)
                .setContainerWidth(size.getWidth())
                .setContainerHeight(size.getHeight())
                .setTheme(theme)
                .setFrom(displayId);
        return builder;
    }

    /**
     * Sizes a mirror of the default display at that display's own metrics. The exception is a
     * direct device that is not a pad and is in, or supports, desktop mode: it uses the size,
     * frame rate and bitrate of the running or top app's cast mode. Real width and height record
     * the default display metrics only when those cast-mode params were applied.
     */
    public static DisplayConfig.Builder buildMirrorConfig(String id, boolean useDesktopMode) {
        MirrorLogger.debug3(TAG, "buildMirrorDisplayConfig:" + id);
        SystemDisplayHelper helper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics metrics = helper.getDisplayMetrics();
        int rotation = helper.getDefaultRotation();
        boolean isSupportHidden = FusionUtils.isSupportDisplay(id);
        boolean isDirectDevice = FusionUtils.isDirectDevice(id);
        DisplayConfig.CornerRadii roundedCornersRadius = DisplayManagerImpl.getInstance()
                .getDisplayConfigHelper().getRoundedCorners(Display.DEFAULT_DISPLAY);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        int fps = 60;
        int bitrate = -1;
        CastModeParams params;
        boolean isSupportAdjustScreen;

        if (isDirectDevice && DeviceUtils2.isNotPad() && (useDesktopMode || MirrorGate.supportsDesktopDisplay(id))) {
            // The running app's package is preferred. The top app's package is used when that one
            // is null or empty.
            String pkg = RelayAppLocalHelper.getInstance().getRunAppPkg();
            if (TextUtils.isEmpty(pkg)) {
                pkg = RelayAppLocalHelper.getInstance().getTopAppPackage();
            }
            params = CastModeUtils.resolveParams(CarConnectManager.getInstance().getCastModeByPackage(pkg));
            if (params != null) {
                width = params.width;
                height = params.height;
                // Shrinks the corner radii in place by the cast-mode scale. scaleRect leaves them
                // as they are when the scale is 1 or less.
                DisplayUtils.scaleRect(roundedCornersRadius, params.scale);
                fps = params.fps;
                bitrate = params.bitrate;
                // At default rotation 2 the longer side becomes the width, so params of 1080 by
                // 2400 become 2400 by 1080. Other rotations keep the params' order.
                if (rotation == 2) {
                    int min = Math.min(width, height);
                    width = Math.max(width, height);
                    height = min;
                }
                // Adjusting the display is offered here only when cast-mode params were found.
                // Outside this branch it is offered to direct devices that are pads.
                isSupportAdjustScreen = true;
            } else {
                isSupportAdjustScreen = false;
            }
            MirrorLogger.debug3(TAG, "radius:" + roundedCornersRadius);
        } else {
            params = null;
            isSupportAdjustScreen = isDirectDevice && DeviceUtils2.isPad();
        }

        // Only non-direct sizes are rounded at this step. The DisplayConfig constructor rounds
        // every width and height again when the builder is built.
        if (!isDirectDevice) {
            // round width and height down to non-negative multiples of 4
            width = width & 0x7ffffffc;
            height = height & 0x7ffffffc;
        }

        // Orientation re-reads the default rotation, and setOrientation throws if it falls outside
        // 0 to 2. Audio is off for direct devices, full screen follows isAdjustDisplaySupported,
        // and mirror is set to true.
        DisplayConfig.Builder builder = new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setRealWidth(params != null ? metrics.widthPixels : 0)
                .setRealHeight(params != null ? metrics.heightPixels : 0)
                .setDensity(metrics.densityDpi)
                .setOrientation(helper.getDefaultRotation())
                .setFps(fps)
                .setBitrate(bitrate)
                .setHasAudio(!FusionUtils.isDirectDevice(id))
                .setOutScreen(DeviceUtils2.isTinyScreen())
                .setFullScreen(isAdjustDisplaySupported())
                .setMirror(true)
                .setHidden(isSupportHidden)
                .setRoundedCorners(roundedCornersRadius)
                .setSupportAdjustDisplay(isSupportAdjustScreen);
        return builder;
    }

    /**
     * Sizes a local display from the physical screen's sides. Horizontal gives longer by shorter
     * at orientation 2; otherwise it gives shorter by longer at 1. For example, sides 1080 and
     * 2400 give 2400 by 1080 when horizontal. Audio and app-icon updates are on.
     */
    public static DisplayConfig.Builder buildLocalConfig(boolean horizontal) {
        final ScreenMetrics scmPhy = ScreenMetrics.getScreenMetrics(Mirror.getApp());
        int width;
        int height;
        int rotation;
        if (horizontal) {
            width = scmPhy.longerSide;
            height = scmPhy.shorterSide;
            rotation = 2;
        } else {
            width = scmPhy.shorterSide;
            height = scmPhy.longerSide;
            rotation = 1;
        }
        int densityDpi = scmPhy.densityDpi;
        DisplayConfig.Builder builder = new DisplayConfig.Builder()
            .setWidth(width)
            .setHeight(height)
            .setDensity(densityDpi)
            .setOrientation(rotation)
            .setFps(60)
            .setOutScreen(DeviceUtils2.isTinyScreen())
            .setHasAudio(true)
            .setUpdateAppIcon(true);
        return builder;
    }

    /**
     * Starts from the default display's metrics and rotation. Because && binds tighter than ||,
     * the size is swapped and the orientation forced to 1 when useOpposite is set, or when
     * horizontal is requested while the rotation is already 2. For example, 2400 by 1080 at
     * rotation 2 with horizontal becomes 1080 by 2400 at 1.
     */
    public static DisplayConfig.Builder buildDefaultConfig(String id, boolean horizontal, boolean useOpposite) {
        SystemDisplayHelper helper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics defaultMetrics = helper.getDisplayMetrics();
        int rotation = helper.getDefaultRotation();
        int width = defaultMetrics.widthPixels;
        int height = defaultMetrics.heightPixels;
        if (horizontal && rotation == 2 || useOpposite) {
            int temp = width;
            width = height;
            height = temp;
            rotation = 1;
        }
        int densityDpi = defaultMetrics.densityDpi;

        // In desktop mode the fixed 1224 by 2912 size replaces the metrics after any swap, while
        // the orientation chosen above stays.
        if (DeviceStatusGenerator.hasDesktopMode()) {
            height = 2912;
            width = 1224;
        }

        // Audio is off for direct devices, and app-icon updates follow whether the peer supports
        // the display.
        boolean isSupportHidden = FusionUtils.isSupportDisplay(id);
        boolean isDirectDevice = FusionUtils.isDirectDevice(id);

        DisplayConfig.Builder builder = new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setDensity(densityDpi)
                .setFps(60)
                .setOrientation(rotation)
                .setOutScreen(DeviceUtils2.isTinyScreen())
                .setHasAudio(!isDirectDevice)
                .setUpdateAppIcon(isSupportHidden)
                ;
        return builder;
    }

    /**
     * Uses the default display's metrics and rotation unchanged, with no swap and no cast mode.
     * Audio is on here, and app-icon updates follow display support.
     */
    public static DisplayConfig.Builder buildFallbackConfig(String id) {
        SystemDisplayHelper helper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        DisplayMetrics defaultMetrics = helper.getDisplayMetrics();
        int rotation = helper.getDefaultRotation();
        int width = defaultMetrics.widthPixels;
        int height = defaultMetrics.heightPixels;
        int densityDpi = defaultMetrics.densityDpi;
        boolean supportDisplay = FusionUtils.isSupportDisplay(id);

        DisplayConfig.Builder builder =
            new DisplayConfig.Builder()
             .setWidth(width)
            .setHeight(height)
            .setDensity(densityDpi)
            .setOrientation(rotation)
            .setFps(60)
            .setOutScreen(DeviceUtils2.isTinyScreen())
            .setHasAudio(true)
            .setUpdateAppIcon(supportDisplay);
        return builder;
    }

    /**
     * Takes the caller's size and density as given. It applies buildDefaultConfig's orientation
     * rule, forcing 1 when useOpposite is set or when horizontal meets rotation 2, but it does not
     * swap width and height. A negative size or density makes the builder throw.
     */
    public static DisplayConfig.Builder buildSizedConfig(String id, boolean horizontal, boolean useOpposite,
                                                                      int width, int height, int density, int activityMode) {
        SystemDisplayHelper helper = DisplayManagerImpl.getInstance().getDisplayConfigHelper();
        int rotation = helper.getDefaultRotation();
        if (horizontal && rotation == 2 || useOpposite) {
            rotation = 1;
        }
        boolean isSupportHidden = FusionUtils.isSupportDisplay(id);
        DisplayConfig.Builder builder =
            new DisplayConfig.Builder()
                .setWidth(width)
                .setHeight(height)
                .setDensity(density)
                .setFps(60)
                .setOutScreen(DeviceUtils2.isTinyScreen())
                .setHasAudio(!FusionUtils.isDirectDevice(id))
                .setActivityMode(activityMode)
                .setOrientation(rotation)
                .setUpdateAppIcon(isSupportHidden);
        return builder;
    }

    /**
     * The minimal preset under buildCarMirrorConfig: audio off, app-icon updates on, outScreen
     * from the tiny-screen check, and every other field at the no-arg Builder defaults.
     */
    public static DisplayConfig.Builder buildBaseConfig() {
        DisplayConfig.Builder builder =
                new DisplayConfig.Builder()
                        .setOutScreen(DeviceUtils2.isTinyScreen())
                        .setHasAudio(false)
                        .setUpdateAppIcon(true);
        return builder;
    }

    /**
     * True when SystemUtils.getForceFsgNavBar or DeviceUtils2.isNightMode returns true.
     * buildMirrorConfig uses the result as its fullScreen flag.
     */
    public static boolean isAdjustDisplaySupported() {
        return SystemUtils.getForceFsgNavBar(Mirror.getApp().getContentResolver())
                || DeviceUtils2.isNightMode(Mirror.getApp());
    }

    /**
     * Keeps root tasks that have more than one child task, have a top activity, or are visible. A
     * null childTaskIds counts as having no children. isExistInDisplay checks packages against
     * this list.
     */
    public static List<RootTaskInfo> getDisplayItems(int displayId) {
        return SystemUtils.getAllRootTasksOnDisplay(displayId)
                .stream()
                .filter(item -> (item.childTaskIds != null && item.childTaskIds.length > 1) || item.topActivity != null || item.visible)
                .collect(Collectors.toList());
    }

    /**
     * Returns the package of the task's top activity, else of its base activity.
     *
     * @param task RootTaskInfo
     * @return String package name, or an empty string if neither is known
     */
    /**
     * A task that goes back to the main display no longer belongs to a virtual display.
     */
    public static void onTaskMovedToMain(RootTaskInfo task) {
        DisplayManagerImpl.getInstance().removeTaskDisplayMapping(task.taskId);
    }

    public static String getPackageName(RootTaskInfo task) {
        String pkg = "";
        if (task.topActivity != null) {
            pkg = task.topActivity.getPackageName();
        } else if (task.baseActivity != null) {
            pkg = task.baseActivity.getPackageName();
        } else {
            MirrorLogger.error3(TAG, "can not get packageName.");
        }
        return pkg;
    }

    public static int getUidForPackage(String pkg) {
        return SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(), pkg);
    }

    public static boolean isExistInSubScreen(String pkg) {
        if (TextUtils.isEmpty(pkg))
            return false;
        // Skips the default display and the -1 id. The remaining displays are then checked one by
        // one, and anyMatch stops at the first one holding a task of the package.
        boolean exist = DisplayManagerImpl.getInstance()
            .getDisplayIds()
            .stream()
            .filter(new Predicate<Integer>() {
                @Override
                public boolean test(Integer integer) {
                    return integer != Display.DEFAULT_DISPLAY && integer != -1;
                }
            })
            .anyMatch(new Predicate<Integer>() {
                private boolean matchPkg(Integer displayId) {
                    return isExistInDisplay(pkg, displayId);
                }

                @Override
                public boolean test(Integer integer) {
                    return matchPkg(integer);
                }
            });
        MirrorLogger.info3(TAG, "isExistInSubScreen :" + exist);
        return exist;
    }

    public static boolean isExistInDisplay(String pkg, int displayId) {
        if (TextUtils.isEmpty(pkg))
            return false;
        // A one-element array lets the anonymous Consumer set the result, since a captured local
        // must be effectively final. forEach has no early exit, so every listed task is checked
        // even after a match.
        boolean[] exist = {false};
        DisplayHelper.getDisplayItems(displayId)
                .forEach(new Consumer<RootTaskInfo>() {
                    @Override
                    public void accept(RootTaskInfo rootTaskInfo) {
                        if (SystemUtils.isTaskOfPackage(rootTaskInfo, pkg)) {
                            exist[0] = true;
                        }
                    }
                });
        return exist[0];
    }
}
