/*
 * Sizes and opens app screens requested by a connected device, and later resizes those screens.
 * handleRequestAppScreen adjusts the requested width, height and density to what the peer supports
 * and checks screen permission. It then goes through openAppScreenMirror, which either focuses a
 * display that already shows the package or calls sendScreenSize. sendScreenSize and
 * applyScreenSizeMessage both use getAppScreenSize to turn a request into width, height and
 * density for its window type. getAppScreenSize's preset matching reads the static screenConfigs
 * table. Every member is static, so that table is the only shared state.
 */
package mirror.display;

import app.permission.PermissionUtils;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.R;
import com.xiaomi.mirror.message.RequestAppScreenMessage;
import com.xiaomi.mirror.message.ScreenConfigurationChangedMessage;
import com.xiaomi.mirror.relay.RelayAppLocalHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import app.mirror.util.FusionUtils;
import app.mirror.util.DeviceUtils2;

import app.message3.DeviceStatusGenerator;

import app.permission.ScreenPermissionRequestController;

import app.support.AppSupportUtils;

public abstract class RequestAppScreenHelper {
    public static String logTag = "RequestAppScreenHelper";
    /**
     * Presets keyed by name, filled once by the static block and only read afterwards. Because it
     * is a HashMap, iteration order is unspecified, and that order decides which preset survives
     * when two have the same aspect-ratio distance in getAppScreenSize.
     */
    public static final Map<String, MiuiVersion> screenConfigs = new HashMap();
    
    /**
     * Used by the permission callback in handleRequestAppScreen; it forwards every argument
     * unchanged to openAppScreenMirror.
     */
    public static void openAppScreen(String requestAddress, int displayPort, String packageName, int windowType, int screenWidth, int screenHeight, int origiDensityDpi, int originalDensityPad, int activityMode) {
        openAppScreenMirror(requestAddress, displayPort, packageName, windowType, screenWidth, screenHeight, origiDensityDpi, originalDensityPad, activityMode);
    }
    
    /**
     * Returns {width, height, densityDpi} for the window type. Type 0 uses the local display, type
     * 2 scales the requested window and type 1 picks a preset. Any other type, or type 1 with no
     * preset found, gets {0, 0, 0}. Negative sizes are clamped to zero first.
     */
    public static int[] getAppScreenSize(int windowType, int w, int h, int densityDpi, int densityPad, String packageName, int activityMode) {
        MirrorLogger.debug3(logTag, "getAppScreenSize windowType:" + windowType + ",screenWidth:" + w + ",screenHeight:" + h + ",density:" + densityDpi + ",densityPad:" + densityPad + ",packageName:" + packageName);
        h = h < 0 ? 0 : h;
        w = w < 0 ? 0 : w;
        int[] result;
        if (windowType == 0) {
            DisplayMetrics realMetrics = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics();
            int realW;
            int realH;
            // In desktop mode fixed dimensions replace the real display size, but the density
            // still comes from the real metrics.
            if (DeviceStatusGenerator.hasDesktopMode()) {
                realW = 1224;
                realH = 2912;
            } else {
                realW = realMetrics.widthPixels;
                realH = realMetrics.heightPixels;
            }
            
            MirrorLogger.debug3(logTag, "getAppScreenSize WINDOW_TYPE_PHONE_FULL_SCREEN windowType:" + windowType + ",screenWidth:" + w + ",screenHeight:" + h + ",density:" + densityDpi + ",width:" + realW + ",h:" + realH);
            result = new int[]{realW, realH, realMetrics.densityDpi};
            return result;
        } else {
            int sameRatioCount;
            // Density choice: one device group takes densityPad, apps that aren't built in take
            // the system density, and built-in apps keep the requested density. A non-positive
            // result then falls back to the system density.
            if (windowType == 2) {
                if (DeviceUtils2.isFlouriteOrAmethyst()) {
                    densityDpi = densityPad;
                } else if (!AppSupportUtils.isBuiltinApp(packageName)) {
                    densityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
                }
                
                if (densityDpi <= 0) {
                    MirrorLogger.warn3(logTag, "getAppScreenSize: densityDpi <= 0, reset to system density dpi");
                    densityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
                }
                
                MirrorLogger.debug3(logTag, "densityDpi = " + densityDpi);
                float ratio = 1.0F;
                // Only activityMode 5 with two different positive densities scales the size.
                // Example: densityDpi 440 over densityPad 320 gives 1.375, which is at least 1.2,
                // so 1000x600 becomes 1375x825. A ratio of 1.5 would be capped at 1.4, and 1.1
                // leaves the size alone.
                if (densityDpi != densityPad && densityDpi > 0 && densityPad > 0 && activityMode == 5) {
                    ratio = (float)densityDpi / (float)densityPad;
                    if ((double)ratio >= 1.2) {
                        ratio = Math.min(1.4F, ratio);
                        MirrorLogger.info3(logTag, "ratio = " + ratio);
                        h = (int)((float)h * ratio);
                        w = (int)((float)w * ratio);
                    }
                }
                
                // Odd dimensions are rounded up to even here, so 1375x825 above ends as 1376x826;
                // the other paths in this class round down instead.
                if (w % 2 == 1) {
                    ++w;
                }
                
                if (h % 2 == 1) {
                    ++h;
                }
                
                MirrorLogger.debug3(logTag, "getAppScreenSize WINDOW_TYPE_WINDOW:" + windowType + ",screenWidth:" + w + ",screenHeight:" + h + ",density:" + densityDpi);
                result = new int[]{w, h, densityDpi};
                return result;
            } else if (windowType == 1) {
                // A zero request skips matching and uses the "N81A" preset, which the static block
                // must keep registered. The returned density is the preset's for built-in apps and
                // the system's otherwise, while the adjustment call receives the requested
                // densityDpi.
                if (w == 0 && h == 0) {
                    MiuiVersion mv = screenConfigs.get("N81A");
                    MirrorLogger.debug3(logTag, "getAppScreenSize w and h is 0!,return " + mv);
                    int density;
                    if (AppSupportUtils.isBuiltinApp(packageName)) {
                        density = mv.density;
                    } else {
                        density = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
                    }
                    
                    int[] adjustWidthAndHeight = DeviceUtils2.adjustScreenSizeDefault(densityDpi, (int)mv.width, (int)mv.height, 1, packageName);
                    result = new int[]{adjustWidthAndHeight[0], adjustWidthAndHeight[1], density};
                    return result;
                } else {
                    // Pick the presets with the nearest aspect ratio, then the one with the nearest area.
                    float aspectRatio = (float)w / (float)h;
                    // Keys are the absolute aspect-ratio distances, sorted ascending. Presets at
                    // the same distance share a key, so the later put replaces the earlier one.
                    TreeMap map = new TreeMap();
                    TreeMap sMap;
                    Set configKeys = screenConfigs.keySet();
                    Iterator it = configKeys.iterator();
                    
                    while(it.hasNext()) {
                        String key = (String)it.next();
                        MiuiVersion mv = screenConfigs.get(key);
                        map.put(Math.abs(aspectRatio - mv.aspectRatio), screenConfigs.get(key));
                    }
                    
                    // Counts the leading run of keys equal to the smallest distance, walking the
                    // keys in ascending order and stopping at the first different one.
                    sameRatioCount = 0;
                    Float ratioKey = null;
                    Set keySets = map.keySet();
                    Iterator ratioIterator = keySets.iterator();
                    
                    while(ratioIterator.hasNext()) {
                        Float key = (Float)ratioIterator.next();
                        if (ratioKey == null) {
                            ratioKey = key;
                            ++sameRatioCount;
                        } else {
                            if (ratioKey.floatValue() != key) {
                                break;
                            }
                            
                            ++sameRatioCount;
                        }
                    }
                    
                    // The second pass keys the candidates by the absolute difference between the
                    // requested pixel count and the preset's width times height, so the first
                    // sorted key is the closest area.
                    sMap = new TreeMap();
                    Object[] objects = map.keySet().toArray();
                    
                    for(int i = 0; i < sameRatioCount; ++i) {
                        MiuiVersion mv = (MiuiVersion)map.get(objects[i]);
                        sMap.put(Math.abs(h * w - mv.width * mv.height), map.get(objects[i]));
                    }
                    
                    Set decideKeySets = sMap.keySet();
                    Iterator dti = decideKeySets.iterator();
                    
                    // When screenConfigs is empty there is no key, and the method falls through to
                    // {0, 0, 0}.
                    if (dti.hasNext()) {
                        Object decideKey = dti.next();
                        MiuiVersion mv = (MiuiVersion)sMap.get(decideKey);
                        if (mv != null) {
                            int density;
                            if (AppSupportUtils.isBuiltinApp(packageName)) {
                                density = mv.density;
                            } else {
                                density = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
                            }

                            MirrorLogger.debug3(logTag, "getAppScreenSize WINDOW_TYPE_PARALLEL_SCREEN:" + windowType + ",screenWidth:" + w + ",screenHeight:" + h + ",densityDpi:" + densityDpi + ",w:" + mv.width + ",h:" + mv.height);
                            // The preset's own width and height are returned, not the requested
                            // ones, so a 1600x1000 request gets the dimensions of whichever preset
                            // matched.
                            result = new int[]{(int)mv.width, (int)mv.height, density};
                            return result;
                        }
                    }
                }
            }
            
            // Reached for window types other than 0, 1 and 2, and when type 1 finds no preset.
            return new int[]{0, 0, 0};
        }
    }

    /**
     * Works out the size to send and hands it to the relay helper. Input-capable peers keep their
     * requested size rounded down to even (1081x2401 becomes 1080x2400) with the requested
     * density. Other peers go through getAppScreenSize.
     */
    public static void sendScreenSize(int windowType, String address, String packageName, int screenWidth, int screenHeight, int originalDensityDpi, int originalDensityPad, int displayPort, int activityMode) {
        int[] size;
        if (FusionUtils.isSupportInput(address)) {
            if (screenWidth % 2 == 1) {
                screenWidth--;
            }

            if (screenHeight % 2 == 1) {
                screenHeight--;
            }

            size = new int[]{screenWidth, screenHeight, originalDensityDpi};
        } else {
            size = getAppScreenSize(windowType, screenWidth, screenHeight, originalDensityDpi, originalDensityPad, packageName, activityMode);
        }

        // Mirror-capable peers opening a messaging app always get a landscape size: if width is
        // less than height the two are swapped, so 1080x2400 becomes 2400x1080.
        if (FusionUtils.isSupportMirror(address)) {
            boolean isMessageApp = AppSupportUtils.isMessagingApp(packageName);
            if (isMessageApp) {
                int tempWidth = size[0];
                int tempHeight = size[1];
                if (tempWidth < tempHeight) {
                    size[0] = tempHeight;
                    size[1] = tempWidth;
                    MirrorLogger.info3(logTag, "swap screen width and height");
                }
            }
        }

        // When the relay helper reports it is sending a package for this address, screenWidth,
        // screenHeight and originalDensityDpi are passed on and the computed size is not used. The
        // input branch above may already have made those values even.
        if (RelayAppLocalHelper.getInstance().isSendingPackage(address)) {
            RelayAppLocalHelper.getInstance().openAppMirrorByWorld(address, packageName, screenWidth, screenHeight, originalDensityDpi, windowType, activityMode, 0);
        } else {
            RelayAppLocalHelper.getInstance().openAppScreen(address, packageName, size[0], size[1], size[2], windowType, displayPort, activityMode);
        }

    }

    /**
     * Opens the package's screen unless it is already shown. For a mirror-capable peer and a
     * non-empty package, each display is scanned. The first non-null one in state 1 or 2 whose
     * source id equals the package ends the scan and gets a focus message over P2P instead of a
     * new screen. If the scan finds none, or the package is empty, or the peer isn't
     * mirror-capable, sendScreenSize runs.
     */
    public static void openAppScreenMirror(String deviceId, int displayPort, String pkg, int screenType, int w, int h, int densityDpi, int densityPad, int activityMode) {
        if (!TextUtils.isEmpty(pkg) && FusionUtils.isSupportMirror(deviceId)) {
            Map mMap = DisplayManagerImpl.getInstance().getDisplayMap();
            Iterator it = mMap.values().iterator();

            MirrorDisplay displayInfo;
            do {
                if (!it.hasNext()) {
                    sendScreenSize(screenType, deviceId, pkg, w, h, densityDpi, densityPad, displayPort, activityMode);
                    return;
                }

                displayInfo = (MirrorDisplay)it.next();
            } while(displayInfo == null || displayInfo.getState2() != 1 && displayInfo.getState2() != 2 || !pkg.equals(displayInfo.getSourceId()));

            // The package is already shown on a display: just bring it to focus.
            ScreenConfigurationChangedMessage onFocusMSg = ScreenConfigurationChangedMessage.generateOnFocusMsg(displayInfo.screenId);
            FusionUtils.sendMessageByP2p(onFocusMSg, deviceId);
            MirrorLogger.debug3(logTag, "openAppScreenMirrorWithCheckScreenPermission: break, target package has open");
        } else {
            sendScreenSize(screenType, deviceId, pkg, w, h, densityDpi, densityPad, displayPort, activityMode);
        }

    }

    /**
     * Handles an incoming app-screen request. It reads size and density from the message, adjusts
     * them to the peer's capability, then either asks for screen permission or opens the screen at
     * once. A non-positive requested density is replaced by the system density.
     */
    public static void handleRequestAppScreen(final RequestAppScreenMessage requestAppScreenMessage, final String deviceId, final int displayPort) {
        Context context = Mirror.getApp();
        String appName = context.getString(R.string.request_app_screen_helper_text);
        final String pkg = requestAppScreenMessage.packageName;
        int packageMode = PermissionUtils.getPermissionState(deviceId);
        MirrorLogger.info3(logTag, "check screen permission " + packageMode);
        final int screenType = requestAppScreenMessage.windowType;
        int activityMode = requestAppScreenMessage.activityMode;
        // originalWidth holds the message's screenHeight and originalHeight its screenWidth. Each
        // branch below therefore assigns w from originalHeight and h from originalWidth, so w and
        // h end up in the message's own orientation.
        int originalWidth = requestAppScreenMessage.screenHeight;
        int originalHeight = requestAppScreenMessage.screenWidth;
        int originalDensityDpi = requestAppScreenMessage.screenDensity;
        int originalDensityPad = requestAppScreenMessage.screenDensityPad;
        if (originalDensityDpi <= 0) {
            originalDensityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
        }

        int w;
        int h;
        if (FusionUtils.isSupportInput(deviceId)) {
            originalHeight = originalHeight % 2 == 1 ? originalHeight - 1 : originalHeight;
            originalWidth = originalWidth % 2 == 1 ? originalWidth - 1 : originalWidth;
            w = originalHeight;
            h = originalWidth;
        } else if (FusionUtils.isPeerAuthorized(deviceId)) {
            if (!DeviceUtils2.isSpecialCpu()) {
                DisplayMetrics metrics = Mirror.getApp().getResources().getDisplayMetrics();
                int maxWidth = metrics.widthPixels;
                int maxHeight = metrics.heightPixels;
                int minWH = Math.min(maxWidth, maxHeight);
                int maxWH = Math.max(maxWidth, maxHeight);
                if (minWH < originalHeight || maxWH < originalWidth) {
                    float scale = Math.min((float)minWH * 1.0F / (float)originalHeight, (float)maxWH * 1.0F / (float)originalWidth);
                    originalHeight = (int)((float)originalHeight * scale);
                    originalWidth = (int)((float)originalWidth * scale);
                }
            }

            originalHeight = originalHeight % 2 == 1 ? originalHeight - 1 : originalHeight;
            originalWidth = originalWidth % 2 == 1 ? originalWidth - 1 : originalWidth;
            w = originalHeight;
            h = originalWidth;
        } else if (!TextUtils.isEmpty(pkg)) {
            int[] adjustWidthAndHeightDefault = DeviceUtils2.adjustScreenSizeDefault(originalDensityDpi, originalHeight, originalWidth, requestAppScreenMessage.activityMode, pkg);
            w = adjustWidthAndHeightDefault[0];
            h = adjustWidthAndHeightDefault[1];
        } else {
            w = originalHeight;
            h = originalWidth;
        }

        // Permission is requested only on non-demo devices whose peer state isn't granted; demo
        // devices and granted peers go straight to openAppScreenMirror.
        if (PermissionUtils.isNotDemoDevice() && !PermissionUtils.isPermissionGranted(packageMode)) {
            MirrorLogger.info3(logTag, "pc,ready to start CheckPermissionActivity:" + deviceId);
            // The anonymous callback can capture only effectively final locals. w, h and
            // originalDensityDpi are reassigned above, so they are copied into finals first.
            final int finalWidth = w;
            final int finalHeight = h;
            final int finalDensityDpi = originalDensityDpi;
            // On success the captured values go through openAppScreen, which still skips packages
            // already on a display. Cancelling does nothing, and failure tells the relay helper
            // the send has terminated.
            ScreenPermissionRequestController.getInstance().requestPermission(deviceId, appName, new ScreenPermissionRequestController.RequestCallback() {
                @Override
                public void onSuccess(int mirrorType) {
                    RequestAppScreenHelper.openAppScreen(deviceId, displayPort, pkg, screenType, finalWidth, finalHeight, finalDensityDpi, originalDensityPad, activityMode);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onFailed(int mirrorType) {
                    RelayAppLocalHelper.getInstance().onSendAppTerminated(deviceId);
                }
            });
        } else {
            openAppScreenMirror(deviceId, displayPort, pkg, screenType, w, h, originalDensityDpi, originalDensityPad, activityMode);
        }

    }

    /**
     * Resizes an existing display to match a size-change request. The density falls back to the
     * system density when it is non-positive. Input-capable peers keep their requested size;
     * others go through getAppScreenSize, whose density then replaces the requested one.
     */
    public static void applyScreenSizeMessage(RequestAppScreenMessage message, String deviceId) {
        int screenType = message.windowType;
        int originalHeight = message.screenHeight;
        int originalWidth = message.screenWidth;
        int activityMode = message.activityMode;
        int originalDensityDpi = message.screenDensity;
        int originalDensityPad = message.screenDensityPad;
        int[] size = new int[3];
        // Input-capable peers get only the density fallback, and size takes the requested values.
        if (FusionUtils.isSupportInput(deviceId)) {
            if (originalDensityDpi <= 0) {
                originalDensityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
            }
            size = new int[]{originalWidth, originalHeight, originalDensityDpi};
        } else {
            if (originalDensityDpi <= 0) {
                originalDensityDpi = DisplayManagerImpl.getInstance().getDisplayConfigHelper().getDisplayMetrics().densityDpi;
            }

            size = getAppScreenSize(screenType, originalWidth, originalHeight, originalDensityDpi, originalDensityPad, message.packageName, activityMode);
            originalDensityDpi = size[2];
        }

        int width;
        int height;
        // Mirror-capable peers are checked first, so they take this branch even when they also
        // support input.
        if (FusionUtils.isSupportMirror(deviceId)) {
            if (message.windowType == 1) {
                // 610dp converted to pixels at the target density.
                height = (int)((float)originalDensityDpi * 1.0F / 160.0F * 610.0F);
                // Width keeps the computed aspect ratio at that height. Example: density 320 gives
                // height 320/160*610 = 1220, and a 2560x1600 size gives ratio 1.6, so width is
                // 1952. Odd results are then rounded down to even.
                float ratio = (float)size[0] * 1.0F / (float)size[1];
                width = (int)((float)height * ratio);
            } else {
                width = size[0];
                height = size[1];
            }

            if (width % 2 == 1) {
                width--;
            }

            if (height % 2 == 1) {
                height--;
            }

            MirrorLogger.debug3(logTag, "device is pc,use minDp sizescreenWidth " + width + "screenHeight" + height);
        } else if (FusionUtils.isSupportInput(deviceId)) {
            // Here size is ignored, and the message's own width and height are used, rounded down
            // to even.
            width = originalWidth % 2 == 1 ? originalWidth - 1 : originalWidth;
            height = originalHeight % 2 == 1 ? originalHeight - 1 : originalHeight;
        } else {
            // The remaining peers get the device-specific adjustment, which also receives the
            // screen id and package.
            int[] widthAndHeight = DeviceUtils2.adjustScreenSize(originalDensityDpi, size[0], size[1], message.activityMode, message.screenId, message.packageName);
            width = widthAndHeight[0];
            height = widthAndHeight[1];
        }

        DisplayManagerImpl.getInstance().resizeDisplay(message.screenId, width, height, 7, originalDensityDpi, true, screenType, activityMode, true);
    }

    static {
        // Registers the two presets used by getAppScreenSize. Its zero-size path reads the "N81A"
        // entry directly, so that entry must stay present.
        screenConfigs.put("N81A", new MiuiVersion(3048.0F, 2032.0F, 385));
        screenConfigs.put("N83", new MiuiVersion(2560.0F, 1600.0F, 326));
    }
}
