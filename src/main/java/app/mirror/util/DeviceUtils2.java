/*
 * Static helpers that answer questions about the running device: its model codename, tablet or
 * phone form, screen and navigation geometry, storage size, system settings, installed packages
 * and accounts. Model checks compare Build.DEVICE or the helper codename with fixed strings and
 * with the static lists filled at class load. The two storage methods share privateVolumeType,
 * which the static block reads by reflection, and both walk the hidden StorageManager volume list;
 * the total is cached in totalStorage. adjustScreenSize combines isSpecialCpu, the mirror display
 * rotation and getDisplayRotation to pick an even-sized mirror surface.
 */
package app.mirror.util;

import android.accounts.Account;
import android.app.Activity;
import android.app.ActivityTaskManager;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.ViewConfiguration;
import android.view.Window;
import android.view.WindowManager;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.RemoteDevice;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import app.support.AppSupportUtils;
import app.synergy4.DeviceInfoHelper;
import app.lyra3.LyraManager;
import mirror.display.DisplayManagerImpl;
import encoder.CpuInfoProvider;

import miui.accounts.ExtraAccountManager;
import miui.util.FeatureParser;

import miuix.core.util.SystemProperties;
import miuix.device.DeviceUtils;
import miuix.os.DeviceHelper;

public abstract class DeviceUtils2 {
    public static final List specialDevices = new ArrayList();
    /**
     * Codenames checked by isFoldOrSpecialDevice before it falls back to the library fold check.
     */
    public static final List foldDevices = new ArrayList();
    /**
     * Only devices listed here get the cutout layout in enableNotchMode.
     */
    public static List cutoutDevices = new ArrayList();
    /**
     * -1 marks the total as not yet computed; once getTotalStorage stores a value, including 0
     * after a failure, that value is returned from then on.
     */
    public static long totalStorage = -1;
    /**
     * Volume type code for private internal storage, copied from the VolumeInfo constant; it stays
     * 0 if the reflection in the static block fails.
     */
    public static int privateVolumeType;

    static {
        cutoutDevices.add("jinghu");
        // VolumeInfo is not in the public SDK, so its constant is read reflectively; failures are
        // only printed, the field stays 0 and class loading continues.
        try {
            Class clazz = Class.forName("android.os.storage.VolumeInfo");
            Field field = clazz.getDeclaredField("TYPE_PRIVATE");
            field.setAccessible(true);
            // TYPE_PRIVATE is static, so the object passed to get is ignored.
            privateVolumeType = ((Integer) field.get(clazz)).intValue();
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException ex) {
            ex.printStackTrace();
        }
        foldDevices.add("cetus");
        foldDevices.add("zizhan");
        foldDevices.add("babylon");
        foldDevices.add("goku");
        specialDevices.add("yudi");
    }

    public static boolean isSpecialDevice() {
        return isRuyiDevice() || isBixiDevice();
    }

    public static void setImeMode(boolean isImeMode) {
        // Writes 1 or 0 into a secure setting; on non-tablets nothing is written and any earlier
        // value stays in place.
        if (!isPad()) {
            return;
        }
        MirrorLogger.debug3("DeviceUtils", "set ime_mode " + (isImeMode ? 1 : 0));
        Settings.Secure.putInt(Mirror.getApp().getContentResolver(), "synergy_miui_pad_ime_mode", isImeMode ? 1 : 0);
    }

    public static int getStatusBarHeight(Context context, int entryHeight) {
        // entryHeight is the fallback, returned unchanged when context is null or the platform
        // dimension resource is not found (id 0).
        int statusBarHeight = entryHeight;
        if (context != null) {
            int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    public static boolean isBixiDevice() {
        return TextUtils.equals(Build.DEVICE, "bixi");
    }

    public static long getTotalStorage(Context context) {
        // Computed on the first call only; later calls return the cached value whatever context
        // they pass.
        if (totalStorage == -1) {
            StorageManager mStorageManager = (StorageManager) context.getSystemService("storage");
            long totalSpace = 0;
            try {
                // getVolumes is not public API, so it is looked up and invoked reflectively; if it
                // cannot be found the total stays 0 and that 0 is cached.
                Method method = StorageManager.class.getMethod("getVolumes", new Class[0]);
                method.setAccessible(true);
                List volumes = (List) method.invoke(mStorageManager, new Object[0]);
                Iterator it = volumes.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object volume = it.next();
                    // getType and the other VolumeInfo accessors are looked up on the runtime
                    // class of each volume object.
                    Method getType = volume.getClass().getMethod("getType", new Class[0]);
                    getType.setAccessible(true);
                    int type = ((Integer) getType.invoke(volume, new Object[0])).intValue();
                    // Only private volumes count, and each one found overwrites totalSpace, so
                    // with several the last one wins.
                    if (type == privateVolumeType) {
                        StorageStatsManager storageStatsManager = context.getSystemService(StorageStatsManager.class);
                        try {
                            Method getFsUuid = volume.getClass().getMethod("getFsUuid", new Class[0]);
                            getFsUuid.setAccessible(true);
                            String uuidStr = (String) getFsUuid.invoke(volume, new Object[0]);
                            // A null UUID string makes fromString throw, which lands in the catch
                            // below and falls back to the volume's path.
                            UUID uuid = UUID.fromString(uuidStr);
                            totalSpace = storageStatsManager.getTotalBytes(uuid);
                        } catch (Exception e) {
                            try {
                                // Fallback: size the filesystem at the volume path and round it up
                                // to a whole-GB or power-of-two-GB figure.
                                Method getPath = volume.getClass().getMethod("getPath", new Class[0]);
                                getPath.setAccessible(true);
                                File file = (File) getPath.invoke(volume, new Object[0]);
                                // A null path leaves totalSpace at its earlier value.
                                if (file != null) {
                                    long phySize = file.getTotalSpace();
                                    long roundSpace;
                                    // Round up to a whole number of GB, or to a power of two GB from 8 GB upwards
                                    if (phySize >= 8000000000L) {
                                        // phySize / 1000000000 is integer division:
                                        // 250,000,000,000 bytes gives 250, log2 is about 7.97,
                                        // ceil gives 8, and 2^8 yields 256 GB.
                                        long roundSize = (long) Math.pow(2.0d, Math.ceil(Math.log(phySize / 1000000000) / Math.log(2.0d)));
                                        roundSpace = roundSize * 1000000000;
                                    } else {
                                        // Below 8 GB, 5,300,000,000 bytes gives 1e9 + 5.3e9 -
                                        // 0.3e9 = 6,000,000,000.
                                        roundSpace = (1000000000 + phySize) - (phySize % 1000000000);
                                    }
                                    // When the power of two lands below the real size, as
                                    // 8,500,000,000 bytes truncating to 8 gives 8 GB,
                                    // roundUpStorageSize is used instead and yields
                                    // 16,000,000,000.
                                    totalSpace = roundSpace >= phySize ? roundSpace : roundUpStorageSize(phySize);
                                }
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                                ex.printStackTrace();
                                // A failure on the path lookup ends the whole scan, keeping
                                // whatever total was found so far.
                                break;
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex2) {
                ex2.printStackTrace();
            }
            totalStorage = totalSpace;
        }
        return totalStorage;
    }

    public static boolean hasNavigationBar(Context context) {
        Resources resources = context.getResources();
        // Looks the framework flag up by name; id 0 means the resource does not exist.
        int id = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            boolean hasNav = resources.getBoolean(id);
            // The qemu.hw.mainkeys property overrides the framework flag: "1" reports no bar, "0"
            // reports a bar, and anything else, including null, keeps the flag.
            String navOverride = getMainKeysProperty();
            if ("1".equals(navOverride)) {
                return false;
            }
            if ("0".equals(navOverride)) {
                return true;
            }
            return hasNav;
        }
        // Without the resource, a bar is assumed unless the device reports a permanent menu key;
        // XOR with true is a negation.
        return true ^ ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static boolean isFlouriteOrAmethyst() {
        return isFlouriteDevice() || isAmethystDevice();
    }

    public static boolean isNotesApp(int uid) {
        // Without an application object no package lookup is possible, so the answer is false.
        if (Mirror.getApp() == null) {
            return false;
        }
        // A shared uid can map to several packages; any one with the notes package name and the
        // expected signing hash is enough.
        String[] packages = Mirror.getApp().getPackageManager().getPackagesForUid(uid);
        if (packages != null && packages.length != 0) {
            for (String packageName : packages) {
                if ("com.miui.notes".equals(packageName) && TextUtils.equals(getAppSignatureHash(Mirror.getApp(), packageName), "701478a1e3b4b7e3978ea6946941f13")) {
                    return true;
                }
            }
        }
        return false;
    }

    public static int getScreenHeight() {
        return Mirror.getApp().getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Returns {width, height} for the mirror surface. A 0 by 0 source comes back unchanged;
     * otherwise one of three rules below applies, and then each odd dimension drops by 1, so 1627
     * becomes 1626.
     */
    public static int[] adjustScreenSize(int density, int srcWidth, int srcHeight, int dstCompatibility, int screenId, String packageName) {
        int adjustedWidth = srcWidth;
        int adjustedHeight = srcHeight;
        if (srcWidth == 0 && srcHeight == 0) {
            MirrorLogger.debug3("DeviceUtils", "device is pc return origin size");
            return new int[]{srcWidth, srcHeight};
        }
        // 610 dp in pixels: density 320 gives 320 / 160 * 610 = 1220.
        int minHeight = (int) (((density * 1.0f) / 160.0f) * 610.0f);
        MirrorLogger.debug3("DeviceUtils", "density" + density + ",minHeight" + minHeight + ",screenWidth" + adjustedWidth + ",screenHeight" + adjustedHeight + ",activityMode" + dstCompatibility);
        // On CPUs not flagged special, a source larger than this device's own display in either
        // axis is replaced by the display size, narrow side as width and long side as height.
        if (!isSpecialCpu()) {
            // Using min and max makes the check independent of how the device is held: a 1080 by
            // 2400 display replaces a 1200-wide source with 1080 by 2400.
            int minServerSize = Math.min(Mirror.getApp().getResources().getDisplayMetrics().widthPixels, Mirror.getApp().getResources().getDisplayMetrics().heightPixels);
            int maxServerSize = Math.max(Mirror.getApp().getResources().getDisplayMetrics().widthPixels, Mirror.getApp().getResources().getDisplayMetrics().heightPixels);
            if (minServerSize < srcWidth || maxServerSize < srcHeight) {
                adjustedWidth = Math.min(Mirror.getApp().getResources().getDisplayMetrics().widthPixels, Mirror.getApp().getResources().getDisplayMetrics().heightPixels);
                adjustedHeight = Math.max(Mirror.getApp().getResources().getDisplayMetrics().widthPixels, Mirror.getApp().getResources().getDisplayMetrics().heightPixels);
            }
        } else if (srcHeight < minHeight && dstCompatibility == 1) {
            adjustedHeight = minHeight;
            adjustedWidth = (int) (minHeight * ((srcWidth * 1.0f) / srcHeight));
        } else if (dstCompatibility != 1) {
            // screenId is passed through to the display manager; adjustScreenSizeDefault passes
            // -1.
            int mirrorRotation = WindowProjectionUtil.getDisplayRotation(DisplayManagerImpl.getInstance().getDisplayIdByScreen(screenId));
            int currentRotation = getDisplayRotation(packageName, mirrorRotation);
            float hw_rate = (srcWidth * 1.0f) / srcHeight;
            int rotationSDPEnum = hw_rate >= 1.0f ? 0 : 1;
            MirrorLogger.debug3("DeviceUtils", "scale:" + hw_rate + ",displayRotation:" + currentRotation + ",padViewRotation:" + rotationSDPEnum);
            if (currentRotation != rotationSDPEnum) {
                // Orientation 0 against a tall source swaps width and height.
                if (currentRotation == 0) {
                    adjustedHeight = srcWidth;
                    adjustedWidth = srcHeight;
                } else if (currentRotation == 1) {
                    adjustedWidth = (int) (srcHeight / hw_rate);
                }
            }
        }
        if (adjustedWidth % 2 == 1) {
            adjustedWidth--;
        }
        if (adjustedHeight % 2 == 1) {
            adjustedHeight--;
        }
        MirrorLogger.debug3("DeviceUtils", "endHeight :" + adjustedHeight + ",endWidth" + adjustedWidth);
        return new int[]{adjustedWidth, adjustedHeight};
    }

    public static int getDisplayRotation(String packageName, int rotation) {
        // Game apps always get 0; other apps get 0 only for the four listed rotation values and 1
        // for everything else.
        return (AppSupportUtils.isGameApp(packageName) || rotation == 0 || rotation == 6 || rotation == 8 || rotation == 11) ? 0 : 1;
    }

    public static boolean isJinghuDevice() {
        return TextUtils.equals(Build.DEVICE, "jinghu");
    }

    public static boolean isRuanDevice() {
        return TextUtils.equals(Build.DEVICE, "ruan");
    }

    public static boolean isLiuqinDevice() {
        return TextUtils.equals(Build.DEVICE, "liuqin");
    }

    public static boolean isTurnerDevice() {
        return TextUtils.equals(Build.DEVICE, "turner");
    }

    public static boolean isSpecialCpu() {
        // True for CPU info codes 1, 6 or 9, or on the rothko and corot models whatever the code;
        // the values are logged on every call.
        int cpuInfo = CpuInfoProvider.getCpuInfo(Mirror.getApp().getApplicationContext());
        boolean isN12OrM12 = false;
        if (isRothkoDevice() || isCorotDevice()) {
            isN12OrM12 = true;
        }
        MirrorLogger.debug3("DeviceUtils", "cpuInfo: " + cpuInfo + ",isN12OrM12: " + isN12OrM12);
        return cpuInfo == 1 || cpuInfo == 6 || cpuInfo == 9 || isN12OrM12;
    }

    public static boolean isYudiDevice() {
        return TextUtils.equals(Build.DEVICE, "yudi");
    }

    public static boolean isPipaDevice() {
        return TextUtils.equals(Build.DEVICE, "pipa");
    }

    public static boolean isRuyiDevice() {
        return TextUtils.equals(Build.DEVICE, "ruyi");
    }

    public static int getDensityDpi(Activity activity) {
        return activity.getResources().getDisplayMetrics().densityDpi;
    }

    public static boolean isAppAccessControlled(String packageName) {
        // The per-app check runs only when the global access-control lock setting is 1; otherwise
        // every package reports false.
        if (Settings.Secure.getInt(Mirror.getApp().getContentResolver(), "access_control_lock_enabled", 0) == 1) {
            return ((miui.security.SecurityManager) Mirror.getApp().getSystemService("security")).getApplicationAccessControlEnabled(packageName);
        }
        return false;
    }

    public static boolean isPad() {
        return isTablet();
    }

    public static boolean isSupportedPad() {
        // From OS version code 3 every device except dizi and ruan qualifies; below that only the
        // listed models do.
        if (SystemUtils.getOsVersionCode() >= 3) {
            return (isDiziDevice() || isRuanDevice()) ? false : true;
        }
        return isYudiDevice() || isLiuqinDevice() || isPipaDevice() || isShengDevice() || isJinghuDevice() || isMuyuDevice() || isUkeDevice() || isViolinDevice() || isTurnerDevice();
    }

    public static long getMiConnectVersionCode() {
        String MI_CONNECT_PACKAGE = "com.xiaomi.mi_connect_service";
        try {
            // Any failure, including the package being absent, yields 0.
            return Mirror.getApp().getPackageManager().getPackageInfo(MI_CONNECT_PACKAGE, 0).getLongVersionCode();
        } catch (Exception e) {
            return 0L;
        }
    }

    public static boolean isHardKeyboard() {
        Configuration cfg = Mirror.getApp().getApplicationContext().getResources().getConfiguration();
        // In Configuration, keyboard 1 is KEYBOARD_NOKEYS and hardKeyboardHidden 2 is
        // HARDKEYBOARDHIDDEN_YES, so a keyboard must exist and not be hidden.
        return cfg.keyboard != 1 && cfg.hardKeyboardHidden != 2;
    }

    public static boolean isNotPad() {
        return !isPad();
    }

    public static boolean isTablet() {
        // Reads the miui.os.Build flag rather than screen metrics; isFreeformLaunch also considers
        // the screen size class.
        return miui.os.Build.IS_TABLET;
    }

    public static int getScreenWidth() {
        return Mirror.getApp().getResources().getDisplayMetrics().widthPixels;
    }

    public static int[] adjustScreenSizeDefault(int density, int screenWidth, int screenHeight, int activityMode, String packageName) {
        // -1 as screenId only matters in the branch that asks the display manager for the mirror
        // display.
        return adjustScreenSize(density, screenWidth, screenHeight, activityMode, -1, packageName);
    }

    public static boolean isLandscapeRotation(Display display) {
        // getRotationIndex maps 90 degrees to 2 and 270 to 3, so these two are the landscape
        // rotations.
        int index = getRotationIndex(display);
        return 2 == index || 3 == index;
    }

    public static boolean isYupeiDevice() {
        return TextUtils.equals(Build.DEVICE, "yupei");
    }

    public static boolean isInSplitScreen() {
        try {
            // ActivityTaskManager.getService is reached by reflection; any reflective failure or a
            // null service is reported as not in split screen.
            Method activityTaskManager = ActivityTaskManager.class.getMethod("getService", new Class[0]);
            Object iATM = activityTaskManager.invoke(null, new Object[0]);
            Method method = iATM.getClass().getMethod("isInSplitScreenWindowingMode", new Class[0]);
            Object result = method.invoke(iATM, new Object[0]);
            return ((Boolean) result).booleanValue();
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean isScreenOn(Context context) {
        return isScreenInteractive((PowerManager) context.getSystemService("power"));
    }

    public static String getMainKeysProperty() {
        try {
            // SystemProperties is reached by reflection; null is returned on any failure, which
            // hasNavigationBar treats as no override.
            Class<?> spClz = Class.forName("android.os.SystemProperties");
            Method method = spClz.getDeclaredMethod("get", String.class);
            method.setAccessible(true);
            return (String) method.invoke(null, "qemu.hw.mainkeys");
        } catch (Exception e) {
            Log.e("", e.getMessage());
            return null;
        }
    }

    public static void enableNotchMode(Activity activity) {
        // Devices outside cutoutDevices are left untouched.
        if (!cutoutDevices.contains(Build.DEVICE)) {
            return;
        }
        if (activity == null) {
            MirrorLogger.info3("DeviceUtils", "activity is null");
            return;
        }
        // requireNonNull turns a missing window or missing attributes into an NPE that the catch
        // below prints, leaving the window unchanged.
        try {
            Window window = activity.getWindow();
            Objects.requireNonNull(window, "activity.getWindow() == null");
            WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
            Objects.requireNonNull(attrs, "attributes is null");
            // Lets content draw into the cutout area in every orientation.
            attrs.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS;
            activity.getWindow().setAttributes(attrs);
            // The raw value replaces every system UI visibility flag previously set on the decor
            // view rather than adding to them.
            activity.getWindow().getDecorView().setSystemUiVisibility(9232);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    public static int getRotationIndex(Display display) {
        // Remaps Surface rotations to 90 as 2, 180 as 1, 270 as 3, and 0 or anything else as 0, so
        // the index is not the rotation value itself.
        int rotation = display.getRotation();
        if (rotation != 1) {
            if (rotation != 2) {
                if (rotation == 3) {
                    return 3;
                }
                return 0;
            }
            return 1;
        }
        return 2;
    }

    public static boolean isScreenInteractive(PowerManager powerManager) {
        // A missing PowerManager counts as screen off.
        if (powerManager == null) {
            return false;
        }
        boolean isScreenOn = powerManager.isInteractive();
        MirrorLogger.error3("DeviceUtils", "isScreenOn : powerManager.isInteractive :" + isScreenOn);
        return isScreenOn;
    }

    public static int getNavigationBarHeight(Context context) {
        // Returns 0 when hasNavigationBar reports no bar or the dimension resource is missing.
        if (hasNavigationBar(context)) {
            int resourceId = context.getResources().getIdentifier("navigation_bar_height", "dimen", "android");
            if (resourceId > 0) {
                return context.getResources().getDimensionPixelSize(resourceId);
            }
        }
        return 0;
    }

    public static boolean isFeatureSupported() {
        // Always true; isSupported near the end of the class is initialised from it.
        return true;
    }

    public static int getScreenHeightReal(Context context) {
        // getRealMetrics fills in the full display size including system decorations, unlike
        // getScreenHeight, which reads the app's resource metrics.
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.heightPixels;
    }

    public static int getScreenWidthReal(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService("window")).getDefaultDisplay().getRealMetrics(metrics);
        return metrics.widthPixels;
    }

    public static boolean isMiuiUiVersionAtLeast13() {
        // A missing property reads as 0, so builds without it count as below 13.
        return SystemProperties.getInt("ro.miui.ui.version.code", 0) >= 13;
    }

    public static boolean isInvisibleModeOn(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), "key_invisible_mode_state", 0) == 1;
    }

    /**
     * Candidates are a power of two from 1 to 512 times a power of 1000; the first not below
     * minSize is returned, and zero or negative input returns 1 at once.
     */
    public static long roundUpStorageSize(long minSize) {
        long storageInterval = 1;
        long storageSize = 1;
        while (true) {
            long curSize = storageInterval * storageSize;
            if (curSize < minSize) {
                storageInterval <<= 1;
                // Past 512 the multiplier resets to 1 and the unit grows a thousandfold, so for
                // 8,500,000,000 the candidates run 1e9, 2e9, 4e9, 8e9 and stop at 16e9.
                if (storageInterval > 512) {
                    storageInterval = 1;
                    storageSize *= 1000;
                }
            } else {
                return curSize;
            }
        }
    }

    public static boolean isTinyScreen() {
        // Type codes come from DeviceHelper: 4 defers to its tiny-screen check, 3 and 5 count any
        // non-wide screen as tiny, and other types are never tiny.
        int mDeviceType = DeviceHelper.detectType(Mirror.getMainService());
        if (mDeviceType == 4) {
            return DeviceHelper.isTinyScreen(Mirror.getMainService());
        }
        if (mDeviceType == 3 || mDeviceType == 5) {
            return !DeviceHelper.isWideScreen(Mirror.getMainService());
        }
        return false;
    }

    public static boolean isSurfaceSizeUpdateEnabled() {
        // From SDK 35 the feature is taken as present without reflection.
        if (SystemUtils.sdkAtLeast35) {
            return true;
        }
        try {
            // Earlier releases expose it as a static boolean on a class found by name; if the
            // class or field is absent, the answer is false.
            Class<?> deviceClass = Class.forName("android.os.DeviceIntegrationUtils");
            return ((Boolean) ReflectionUtils.getStaticFieldValueTyped(deviceClass, "ENABLE_UPDATE_SURFACE_SIZE", Boolean.TYPE)).booleanValue();
        } catch (Exception e) {
            MirrorLogger.error2("DeviceUtils", "get fix tag error", e);
            return false;
        }
    }

    public static boolean isCorotDevice() {
        return TextUtils.equals(Build.DEVICE, "corot");
    }

    public static boolean isUkeDevice() {
        return TextUtils.equals(Build.DEVICE, "uke");
    }

    public static boolean isRothkoDevice() {
        return TextUtils.equals(Build.DEVICE, "rothko");
    }

    public static boolean isMuyuDevice() {
        return TextUtils.equals(Build.DEVICE, "muyu");
    }

    public static boolean isViolinDevice() {
        return TextUtils.equals(Build.DEVICE, "violin");
    }

    public static boolean isPianoDevice() {
        return TextUtils.equals(Build.DEVICE, "piano");
    }

    public static boolean isDiziDevice() {
        return TextUtils.equals(Build.DEVICE, "dizi");
    }

    public static boolean isYunluoDevice() {
        return TextUtils.equals(Build.DEVICE, "yunluo");
    }

    public static boolean isDarkMode() {
        Configuration config = Mirror.getApp().getApplicationContext().getResources().getConfiguration();
        // 48 is the night-mode mask of uiMode and 32 its night-yes value in Configuration.
        int mode = config.uiMode & 48;
        return mode == 32;
    }

    /**
     * Takes the highest rate over all supported modes and truncates it, so 119.88 Hz gives 119; an
     * empty mode list gives 0.
     */
    public static int getMaxRefreshRate() {
        Display.Mode[] supportedModes = Mirror.getApp().getWindowManager().getDefaultDisplay().getSupportedModes();
        float maxRefreshRate = 0.0f;
        for (Display.Mode r : supportedModes) {
            maxRefreshRate = Math.max(maxRefreshRate, r.getRefreshRate());
            MirrorLogger.debug3("DeviceUtils", "getSupportedModes: " + r.toString());
        }
        return (int) maxRefreshRate;
    }

    public static String getXiaomiAccountName(Context context) {
        // Returns an empty string, not null, when no account is found.
        Account accountInfo = ExtraAccountManager.getXiaomiAccount(context);
        if (accountInfo != null) {
            return accountInfo.name;
        }
        return "";
    }

    public static boolean hasXiaomiAccount(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context) != null;
    }

    public static String getCurrentSessionName() {
        // Null unless the manager exists, reports a connection and has a connected device.
        LyraManager mgr = LyraManager.getInstance();
        if (mgr != null && mgr.isConnected()) {
            RemoteDevice device = mgr.getConnectedDevice();
            if (device != null) {
                return device.getName();
            }
        }
        return null;
    }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before the int cast rounds to nearest: density 2.75 and 10 dp give 27.5 + 0.5
        // = 28 pixels.
        return (int) ((context.getResources().getDisplayMetrics().density * dp) + 0.5f);
    }

    public static void hideSystemUi(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(5894);
    }

    public static void setLayoutHideNavigation(Activity activity) {
        // As in hideSystemUi, the whole flag set is replaced, not merged.
        activity.getWindow().getDecorView().setSystemUiVisibility(768);
    }

    public static boolean isFreeformLaunch(Context context, Intent intent) {
        boolean isFreeformEnabled;
        boolean paddingSafe;
        if (intent == null) {
            return false;
        }
        // The size class sits in screenLayout's low four bits, and 3 is the large class in
        // Configuration.
        boolean isTablet = (context.getResources().getConfiguration().screenLayout & 15) == 3;
        boolean miuiFreeformEnabled = miui.os.Build.IS_TABLET;
        if (!isTablet && !miuiFreeformEnabled) {
            isFreeformEnabled = false;
        } else {
            isFreeformEnabled = true;
        }
        // A reflection failure yields 0 flags, so freeform is then reported false.
        int miuiFlags = getMiuiFlags(intent);
        // A tablet-class screen or build flag and bit 4 of the intent's flags are both required.
        boolean isDesignatedFreeform = (miuiFlags & 4) != 0;
        if (isFreeformEnabled && isDesignatedFreeform) {
            paddingSafe = true;
        } else {
            paddingSafe = false;
        }
        return paddingSafe;
    }

    public static int getMiuiFlags(Intent intent) {
        try {
            // getMiuiFlags is called reflectively; any failure gives 0, meaning no flags.
            return ((Integer) ReflectionUtils.invokeMethod(intent, Integer.TYPE, "getMiuiFlags", null)).intValue();
        } catch (Exception e) {
            return 0;
        }
    }

    public static void goHome() {
        Intent homeIntent = new Intent("android.intent.action.MAIN");
        // An application context has no task of its own, so starting an activity from it needs
        // NEW_TASK; launch failures are ignored.
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        homeIntent.addCategory("android.intent.category.HOME");
        try {
            Mirror.getApp().startActivity(homeIntent);
        } catch (Exception e) {
        }
    }

    public static boolean isSignatureMatch(Context ctx, int currentUid, int otherUid) {
        // Identical uids match without asking the package manager; a null context gives false.
        if (currentUid == otherUid) {
            return true;
        }
        if (ctx == null) {
            MirrorLogger.warn3("DeviceUtils", "signatureMatch context is null");
            return false;
        }
        int result = ctx.getPackageManager().checkSignatures(currentUid, otherUid);
        // Mismatches are logged with the platform result code before false is returned.
        if (result != PackageManager.SIGNATURE_MATCH) {
            MirrorLogger.warn3("DeviceUtils", "signatureMatch result " + result + ",uid0=" + otherUid);
        }
        return result == PackageManager.SIGNATURE_MATCH;
    }

    public static boolean isAmethystDevice() {
        return TextUtils.equals(Build.DEVICE, "amethyst");
    }

    public static boolean isFlouriteDevice() {
        return TextUtils.equals(Build.DEVICE, "flourite");
    }

    public static boolean isShengDevice() {
        return Build.DEVICE.equals("sheng");
    }

    public static boolean isFoldOrSpecialDevice() {
        // Checks the codename list first, then the library's own fold detection, so either one is
        // enough.
        for (String dev : (List<String>) foldDevices) {
            if (TextUtils.equals(dev, DeviceInfoHelper.getDeviceCodename())) {
                return true;
            }
        }
        return isFoldDevice();
    }

    public static boolean isFoldDevice() {
        return DeviceUtils.isFoldDevice();
    }

    public static int getMirrorAppInterfaceVersion() {
        try {
            // Reads a static int from MirrorManager; -1 signals that it could not be read.
            return ((Integer) ReflectionUtils.getStaticFieldValueTyped(MirrorManager.class, "ROM_MIRROR_APP_INTERFACE_VERSION", Integer.TYPE)).intValue();
        } catch (Exception e) {
            MirrorLogger.error2("DeviceUtils", "get MirrorManager version", e);
            return -1;
        }
    }

    public static int getPaperMode(Context context) {
        // An absent setting reads as 0.
        return Settings.System.getInt(context.getContentResolver(), "screen_paper_mode_enabled", 0);
    }

    public static void setPaperModeEnabled(Context context, int status) {
        // status is written as given, with no range check.
        Settings.System.putInt(context.getContentResolver(), "screen_paper_mode_enabled", status);
    }

    public static void setPhoneCarP2pOnly(Context context, int status) {
        // A new Throwable is logged so that the caller's stack trace appears with each change.
        MirrorLogger.info2("DeviceUtils", "setPhoneCarP2POnlyMode value = " + status, new Throwable());
        Settings.Secure.putInt(context.getContentResolver(), "miui_phone_car_p2p_enable", status);
    }

    public static int getVersionCode(Context context, String packageName) {
        try {
            // versionCode is the int form; 0 when the package is missing or the lookup fails.
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean isNightMode(Context context) {
        int currentNightMode = context.getResources().getConfiguration().uiMode & 8192;
        return currentNightMode != 0;
    }

    public static String getAppSignatureHash(Context context, String packageName) {
        // Starts as an empty array so that a missing package falls through to the null return
        // below.
        Signature[] signatures = new Signature[0];
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
            SigningInfo signingInfo = packageInfo.signingInfo;
            signatures = signingInfo.getApkContentsSigners();
        } catch (PackageManager.NameNotFoundException e) {
            MirrorLogger.warn3("DeviceUtils", "NameNotFoundException -> " + packageName);
        }
        if (signatures == null || signatures.length <= 0) {
            return null;
        }
        // Only the first signer is hashed; MiscUtils.digestHex turns its encoded bytes into the
        // hex string that isNotesApp compares.
        byte[] dig = signatures[0].toByteArray();
        return MiscUtils.digestHex(dig);
    }

    public static long getAvailableStorage(Context context) {
        long freeStorage = 0;
        // The data-partition StatFs reading is the starting value only when storage is neither
        // emulated nor a mixed sdcard; otherwise the value starts at 0.
        if (!FeatureParser.getBoolean("support_emulated_storage", false) && !TextUtils.equals("mixed", SystemProperties.get("ro.boot.sdcard.type"))) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            freeStorage = availableBlocks * blockSize;
        }
        StorageManager mStorageManager = (StorageManager) context.getSystemService("storage");
        try {
            Method method = StorageManager.class.getMethod("getVolumes", new Class[0]);
            method.setAccessible(true);
            try {
                List volumes = (List) method.invoke(mStorageManager, new Object[0]);
                Iterator it = volumes.iterator();
                while (true) {
                    if (!it.hasNext()) {
                        break;
                    }
                    Object volume = it.next();
                    Method getType = volume.getClass().getMethod("getType", new Class[0]);
                    getType.setAccessible(true);
                    int type = ((Integer) getType.invoke(volume, new Object[0])).intValue();
                    // Any private volume found replaces that starting value, and the last such
                    // volume wins.
                    if (type == privateVolumeType) {
                        StorageStatsManager storageStatsManager = context.getSystemService(StorageStatsManager.class);
                        try {
                            Method getFsUuid = volume.getClass().getMethod("getFsUuid", new Class[0]);
                            getFsUuid.setAccessible(true);
                            String uuidStr = (String) getFsUuid.invoke(volume, new Object[0]);
                            UUID uuid = UUID.fromString(uuidStr);
                            // Free bytes by UUID; a null or malformed UUID throws and falls back
                            // to the volume path below.
                            freeStorage = storageStatsManager.getFreeBytes(uuid);
                        } catch (Exception e) {
                            try {
                                Method getPath = volume.getClass().getMethod("getPath", new Class[0]);
                                getPath.setAccessible(true);
                                File file = (File) getPath.invoke(volume, new Object[0]);
                                // A volume that is not mounted has no path and is skipped, as in
                                // getTotalStorage.
                                if (file != null) {
                                    long fSize = file.getUsableSpace();
                                    // getUsableSpace counts the bytes available to this VM on that
                                    // filesystem.
                                    freeStorage = fSize;
                                }
                            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ex) {
                                ex.printStackTrace();
                                // A failure here ends the scan, keeping the value found so far.
                                break;
                            }
                        }
                    }
                }
            } catch (IllegalAccessException | InvocationTargetException ex2) {
                ex2.printStackTrace();
            }
        } catch (NoSuchMethodException ex3) {
            // If getVolumes cannot be found, the StatFs value or 0 is returned.
            ex3.printStackTrace();
        }
        return freeStorage;
    }

    /**
     * Initialised during class loading, after the static block above; isFeatureSupported always
     * returns true, so this is always true.
     */
    public static final boolean isSupported = isFeatureSupported();

    /** Tablets support every mode without asking, as the callers' branches show. */
    public static boolean alwaysSupported() {
        return isPad();
    }

    public static boolean isAlwaysSupported() {
        return alwaysSupported();
    }

    public static boolean isPhone() {
        return !isPad();
    }

    public static boolean isLiteDevice() {
        return device.MiuiLiteChecker.isMiuiLite();
    }

    public static boolean isLiteVersion() {
        return isLiteDevice();
    }

    public static boolean isSmartHub() {
        return com.xiaomi.mirror.utils.DeviceUtils.isSmartHub();
    }

    public static boolean isPcMode(Context context) {
        return com.xiaomi.mirror.utils.DeviceUtils.isOnPcMode(context);
    }

    public static boolean isNfcUnsupported() {
        return !com.xiaomi.mirror.utils.DeviceUtils.isEmbeddedNFCDevice();
    }

    /** International builds keep relay and discovery off. */
    public static boolean isRestrictedDevice() {
        return miui.os.Build.IS_INTERNATIONAL_BUILD;
    }

    public static boolean isDiscoveryRestricted() {
        // Same answer as isRestrictedDevice.
        return isRestrictedDevice();
    }

    public static boolean isCarDesktopSupported() {
        return SystemUtils.carPhoneConnectDisplaySupported;
    }

    public static String getAccountId(Context context) {
        // Same empty-string rule as getXiaomiAccountName.
        return getXiaomiAccountName(context);
    }

    public static boolean isLandscape(Display display) {
        // Compares the Surface constants directly instead of going through getRotationIndex, but
        // like isLandscapeRotation it accepts only 90 and 270 degrees.
        int rotation = display.getRotation();
        return rotation == android.view.Surface.ROTATION_90 || rotation == android.view.Surface.ROTATION_270;
    }
}
