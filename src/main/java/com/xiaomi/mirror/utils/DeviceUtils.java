/*
 * Static helpers that answer device, display, package and storage questions for the rest of the
 * app, mostly by reading Configuration, system resources, system properties, secure settings and
 * PackageManager. Several lookups reach hidden platform APIs by reflection and fall back to a
 * default value such as 0, false or null when reflection fails. getComponentVersions writes two
 * cached package versions under synComObject, and isComponentSupport and isRealSmartHub read them
 * under the same lock, so support checks report false until that lookup has run. The storage
 * methods share TYPE_PRIVATE, which a static initializer fills, and getTotalMemoryBytes caches its
 * first result in sTotalMemoryByte.
 */
package com.xiaomi.mirror.utils;

import android.accounts.Account;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.usage.StorageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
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
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import app.synergy4.DeviceInfoHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import miui.accounts.ExtraAccountManager;
import miui.util.FeatureParser;

import miuix.core.util.SystemProperties;

public class DeviceUtils {

    public static final String TAG = "DeviceUtils";
    public static boolean isPadDevice() {
        return miui.os.Build.IS_TABLET;
    }

    /**
     * 此方法用于是否支持标准版本平板样式
     * key: ro.miui.ui.version.code
     * value: 12  -- 非标准平板
     *        13 -- 标准平板
     */
    public static boolean isNotPad() {
        return !isPadDevice();
    }

    public static boolean isSupportPad() {
        // An unset property reads as 0, so devices without it count as unsupported; only a version
        // code of 13 or higher returns true.
        return SystemProperties.getInt("ro.miui.ui.version.code", 0) >= 13;
    }

    /**
     * Secure-settings key read by isInvisibleMode, where the value 1 means on and a missing entry
     * counts as 0 (off).
     */
    public static final String KEY_INVISIBLE_MODE_STATE = "key_invisible_mode_state";
    /**
     * Compared by isMIUINotes against the hex MD5 that getMD5Signature produces for the first
     * signing certificate.
     */
    public static final String MIUI_NOTE_SIGNATURE = "701478a1e3b4b7e3978ea6946941f13";


    public static final int OUT_BOUND_APP_WIDTH = 1440;
    public static final int OUT_BOUND_APP_HEIGHT = 832;
    public static final int OUT_BOUND_APP_DENSITY = 160;

    public static final int PAD_SCREEN_WIDTH = 1728;
    public static final int PAD_SCREEN_HEIGHT = 1080;
    public static final int PAD_SCREEN_DENSITY = 360;


    /**
     * Bit tested against the value getMiuiFlags reads from an Intent.
     */
    public static final int FLAG_MIUI_SPLIT_ACTIVITY = 4;


    /**
     * Returns true only when both hold: the screen layout is LARGE or the device is a tablet, and
     * the intent carries FLAG_MIUI_SPLIT_ACTIVITY. For example, flags 0x14 & 4 = 4, which is
     * nonzero, so split mode holds. A null intent is rejected before the Configuration is read.
     */
    public static boolean isStartFromSplitSettings(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }

        boolean isOutScreen = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE || miui.os.Build.IS_TABLET;
        boolean isSplitMode = (getMiuiFlags(intent) & FLAG_MIUI_SPLIT_ACTIVITY) != 0;
        return isOutScreen && isSplitMode;
    }

    /**
     * Reads the flags through ReflectUtil; any failure is printed and 0 is returned, which
     * isStartFromSplitSettings treats as not split.
     */
    public static int getMiuiFlags(Intent intent) {
        int flags = 0;

        try {
            flags = ReflectUtil.callObjectMethod(intent, int.class, "getMiuiFlags", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return flags;
    }


    /**
     * Lets the layout extend under the navigation bar while keeping the bars visible; the STABLE
     * flag keeps the insets fixed as the bars change.
     */
    public static void fitsNavigation(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
    }

    /**
     * Hides both the status bar and the navigation bar. IMMERSIVE_STICKY lets the user swipe the
     * bars back briefly, and they hide again on their own.
     */
    public static void hideNavigation(Activity activity) {
        activity.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }


    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static boolean hasNavBar(Context context) {
        Resources res = context.getResources();
        int id = res.getIdentifier("config_showNavigationBar", "bool", "android");
        if (id != 0) {
            boolean hasNav = res.getBoolean(id);
            String navBarOverride = getNavBarOverride();
            if ("1".equals(navBarOverride)) {
                hasNav = false;
            } else if ("0".equals(navBarOverride)) {
                hasNav = true;
            }
            return hasNav;
        } else { // fallback
            return !ViewConfiguration.get(context).hasPermanentMenuKey();
        }
    }

    /**
     * Reads the hidden android.os.SystemProperties.get by reflection. It returns null below KitKat
     * or when reflection throws, and hasNavBar then keeps the resource value.
     */
    public static String getNavBarOverride() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                Class systemPropertiesClass = Class.forName("android.os.SystemProperties");
                Method getProperty = systemPropertiesClass.getDeclaredMethod("get", String.class);
                getProperty.setAccessible(true);
                return (String) getProperty.invoke(null, "qemu.hw.mainkeys");
            } catch (Exception e) {
                Log.e("", e.getMessage());
            }
        }
        return null;
    }

    public static boolean isInvisibleMode(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(), KEY_INVISIBLE_MODE_STATE, 0) == 1;
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm.isScreenOn();
    }

    /**
     * 判断当前屏幕屏幕状态
     * @return 0 正常竖屏显示，1 反向竖屏显示，2，反向横屏显示，3，正向横屏显示
     */
    public static int getScreenRotateState(Display display) {
        int screenRotateState = 0;
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                screenRotateState = PORTRAIT;
                break;
            case Surface.ROTATION_90:
                screenRotateState = LEFT_LANDSCAPE;
                break;
            case Surface.ROTATION_180:
                screenRotateState = ANTI_PORTRAIT;
                break;
            case Surface.ROTATION_270:
                screenRotateState = RIGHT_LANDSCAPE;
                break;
        }
        return screenRotateState;
    }

    public static boolean isDeviceLandscape(Display display) {
        int screenRotateState = getScreenRotateState(display);
        return (LEFT_LANDSCAPE == screenRotateState || RIGHT_LANDSCAPE == screenRotateState);
    }

    /**
     * 根据屏幕排布，调整可拖动区域的XY坐标
     */
    public static int[] getFixXYForFloatWin(Context context, View view, int currentX, int currentY) {
        int[] xy = new int[2];
        int navigationBarHeight = getNavigationBarHeight(context);

        int screenRotateState = getScreenRotateState(view.getDisplay());

        int x = currentX;
        int y = currentY;

        // Only at ROTATION_270 is x replaced by the navigation bar height, and y is kept. For
        // example, with a 132 px bar and currentX 500, the result is {132, currentY}; every other
        // rotation returns the input unchanged.
        if (RIGHT_LANDSCAPE == screenRotateState) {
            x = navigationBarHeight;
            y = currentY;
        }

        xy[0] = x;
        xy[1] = y;
        return xy;
    }

    /**
     * 获取 虚拟导航栏高度
     *
     * @return px
     */
    public static int getNavigationBarHeight(Context ctx) {
        // Stays 0 when hasNavBar is false or the framework dimen is missing, so callers can add it
        // unconditionally.
        int navigationBarHeight = 0;
        if (hasNavBar(ctx)) {
            Resources resources = ctx.getResources();
            int resourceId = resources.getIdentifier("navigation_bar_height",
                    "dimen", "android");
            //获取NavigationBar的高度
            if (resourceId > 0) {
                navigationBarHeight = resources.getDimensionPixelSize(resourceId);
            }
        }

        return navigationBarHeight;
    }


    /**
     * The 0.5 offset rounds to the nearest value before the int cast truncates. For example, 100
     * px at density 2.75 gives 36.36 + 0.5, which truncates to 36 dp.
     */
    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * Same rounding as px2dip in the other direction: 16 dp at density 2.75 gives 44.0 + 0.5,
     * which truncates to 44 px.
     */
    public static int dip2px(Context context, float dipValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }
    /**
     * 获取状态栏高度
     *
     * @param def 默认值
     * @return px
     */
    public static int getStatusBarHeight(Context context, int def) {
        // def is returned both for a null context and when the framework dimen status_bar_height
        // cannot be found.
        if (context == null) {
            return def;
        }
        int statusBarHeight = def;
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("status_bar_height",
                "dimen", "android");
        //获取status_bar_height资源的ID
        if (resourceId > 0) {
            //根据资源ID获取响应的尺寸值
            statusBarHeight = resources.getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    /**
     * GET_SIGNING_CERTIFICATES and signingInfo need API 28 or later. Only the first signer is
     * hashed, with Utils.md5. The result is null when the package is not installed or has no
     * signers.
     */
    public static String getMD5Signature(Context context,String packageName) {
        Signature[] signatures = new Signature[0];
        try {
            signatures = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners();
        } catch (PackageManager.NameNotFoundException e) {
            Logs.w(TAG, "NameNotFoundException -> " + packageName);
        }
        return (signatures != null && signatures.length > 0) ? Utils.md5(signatures[0].toByteArray()) : null;
    }

    /**
     * Returns 0 for a missing package or any other failure, so 0 cannot be told apart from an app
     * whose versionCode really is 0.
     */
    public static int getPackageVersion(Context context, String packageName) {
        int version = 0;

        try {
            version = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return version;
    }


    /**
     * FLAG_ACTIVITY_NEW_TASK lets the home intent start from a context that is not an Activity. A
     * launch failure is printed rather than thrown.
     */
    public static void backToHome() {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_HOME);
        try {
            Mirror.getInstance().startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns an empty string, not null, when ExtraAccountManager finds no account, so callers can
     * compare the result directly.
     */
    public static String getMiAccountName(Context context){
        Account account = ExtraAccountManager.getXiaomiAccount(context);
        return account != null?account.name : "";
    }

    /**
     * Equal uids match before the context is checked, so a null context fails only for different
     * uids. A checkSignatures result of 0 is PackageManager.SIGNATURE_MATCH, and any other code is
     * logged and treated as a mismatch.
     */
    public static boolean signatureMatch(Context context,int uid0,int uid1){
        if(uid0 == uid1){
            return true;
        }else if(context == null) {
            Logs.w(TAG,"signatureMatch context is null");
            return false;
        }
        int result = context.getPackageManager().checkSignatures(uid0,uid1);
        if(result != 0){
            Logs.w(TAG,"signatureMatch result " + result + ",uid0=" + uid1);
        }
        return result == 0;
    }

    /**
     * Return values of getScreenRotateState; isDeviceLandscape treats only the two LANDSCAPE
     * values as landscape.
     */
    public static final int PORTRAIT = 0;
    public static final int ANTI_PORTRAIT = 1;
    public static final int LEFT_LANDSCAPE = 2;
    public static final int RIGHT_LANDSCAPE = 3;

    public static boolean isOnPcMode(Context context) {
        // Tests the UI_MODE_PC_YES bit of uiMode and ignores the other uiMode bits, such as night
        // mode.
        return (context.getResources().getConfiguration().uiMode & UI_MODE_PC_YES) != 0;
    }

    public static final int UI_MODE_PC_YES = 8192;

    public static final String PKG_DRARIRO = "com.drariro.service";
    public static final String PKG_SYSTEM_UI_PLUGIN = "miui.systemui.plugin";
    /**
     * Minimum version codes that isComponentSupport requires of the two packages named above.
     */
    public static final int SUPPORT_VERSION_DRARIRO = 12050010;
    public static final int SUPPORT_VERSION_SYSTEM_UI = 130014500;
    /**
     * Both stay at -1 until getComponentVersions finds the package, so a missing package keeps the
     * support check false. Writes and the isComponentSupport read both hold synComObject.
     */
    public static int drariroVersion = -1;// milink组件版本
    public static int systemUiPluginVersion = -1;// systemUI组件版本
    public static final Object synComObject = new Object();

    /**
     * Device codenames matched against DeviceInfoHelper.getDeviceCodename by isFoldScreenDevice
     * and isEmbeddedNFCDevice, and filled once in the static block below.
     */
    public static final List<String> DEVICES_FOR_FOLDSCREEN_LIST = new ArrayList<>();
    public static final List<String> NFC_DEVICE_LIST = new ArrayList<>();

    static {
        DEVICES_FOR_FOLDSCREEN_LIST.add("cetus");
        DEVICES_FOR_FOLDSCREEN_LIST.add("zizhan");
        DEVICES_FOR_FOLDSCREEN_LIST.add("babylon");

        NFC_DEVICE_LIST.add("yudi");
    }

    /**
     * @return 仅用来适配MIUI， 查询特定设备的NFC能力
     */
    public static boolean isEmbeddedNFCDevice() {
        // The list holds no null entry, so a null codename gives false.
        return NFC_DEVICE_LIST.contains(DeviceInfoHelper.getDeviceCodename());
    }

    public static boolean isFoldDevice() {
        return miuix.device.DeviceUtils.isFoldDevice();
    }

    public static void getComponentVersions() {
        // Queued through Mirror.execute under the name component-version. Each package lookup is
        // separate, so one missing package does not stop the other from being recorded.
        Mirror.execute("component-version", () -> {

            PackageManager pm = Mirror.getInstance().getPackageManager();

            PackageInfo drariroInfo = null;
            PackageInfo systemUiPluginInfo = null;
            try {
                drariroInfo = pm.getPackageInfo(PKG_DRARIRO, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logs.d(TAG, "", e);
            }
            try {
                systemUiPluginInfo = pm.getPackageInfo(PKG_SYSTEM_UI_PLUGIN, 0);
            } catch (PackageManager.NameNotFoundException e) {
                Logs.d(TAG, "", e);
            }

            // Both versions are written inside one lock, so isComponentSupport never sees one
            // updated and the other not.
            synchronized (synComObject) {
                if (drariroInfo != null) {
                    drariroVersion = drariroInfo.versionCode;
                }

                if (systemUiPluginInfo != null) {
                    systemUiPluginVersion = systemUiPluginInfo.versionCode;
                }
            }
            // This log reads both fields outside the lock, so it reports the values as they stand
            // at that moment.
            Logs.d(TAG, "drariroVersion=" + drariroVersion + ",systemUiPluginVersion=" + systemUiPluginVersion);
        });
    }


    // 是否支持原生hub样式
    public static boolean isRealSmartHub() {
        // isSmartHub always returns true, so the result is decided only by isComponentSupport.
        return isSmartHub() && isComponentSupport();
    }

    /**
     * True if the codename is in DEVICES_FOR_FOLDSCREEN_LIST, or otherwise if the miuix library
     * reports a fold device. TextUtils.equals allows a null codename.
     */
    public static boolean isFoldScreenDevice() {
        boolean deviceMatched = false;
        for (String device : DEVICES_FOR_FOLDSCREEN_LIST) {
            if (TextUtils.equals(device, DeviceInfoHelper.getDeviceCodename())) {
                deviceMatched = true;
                break;
            }
        }
        return deviceMatched || isFoldDevice();
    }

    public static boolean isSmartHub() {
        return true;
    }

    /**
     * Holds the hidden VolumeInfo.TYPE_PRIVATE constant, read once by the static block below. If
     * reflection fails it keeps the default 0, and the volume loops then match volumes whose type
     * is 0.
     */
    public static int TYPE_PRIVATE;

    static {
        try {
            Class<?> cl = Class.forName("android.os.storage.VolumeInfo");
            Field field = cl.getDeclaredField("TYPE_PRIVATE");
            field.setAccessible(true);
            // The field is static, so the object passed to get is ignored.
            TYPE_PRIVATE = (int) field.get(cl);
        } catch (NoSuchFieldException | ClassNotFoundException | IllegalAccessException e) {
            e.printStackTrace();
        }

    }

    /**
     * Cache for getTotalMemoryBytes. The value -1 means it has not been computed yet; once any
     * value is stored, including 0, it is never computed again.
     */
    public static long sTotalMemoryByte = -1;

    /**
     * Walks the volumes that the hidden StorageManager.getVolumes returns and takes the total of
     * each private volume, so the last private volume in the list wins. Only the three reflective
     * exception types are caught; others propagate and leave the cache unset.
     */
    public static long getTotalMemoryBytes(Context context) {
        if (sTotalMemoryByte == -1L) {
            long totalBytes = 0;
            StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
            try {
                Method method = StorageManager.class.getMethod("getVolumes");
                method.setAccessible(true);
                List volinfo = (List) method.invoke(storageManager);
                for (Object volumeInfo : volinfo) {
                    Method getType = volumeInfo.getClass().getMethod("getType");
                    getType.setAccessible(true);
                    Integer voltype = (Integer) getType.invoke(volumeInfo);
                    if (voltype == TYPE_PRIVATE) {
                        StorageStatsManager storageStatsManager = context.getSystemService(StorageStatsManager.class);
                        try {
                            Method getFsUuid = volumeInfo.getClass().getMethod("getFsUuid");
                            getFsUuid.setAccessible(true);
                            String uuid = (String) getFsUuid.invoke(volumeInfo);
                            // getTotalBytes needs a UUID; a null or malformed fsUuid throws, which
                            // sends this volume to the path-based estimate below.
                            totalBytes = storageStatsManager.getTotalBytes(UUID.fromString(uuid));
                        } catch (Exception e) {
                            Method getPath = volumeInfo.getClass().getMethod("getPath");
                            getPath.setAccessible(true);
                            File file = (File) getPath.invoke(volumeInfo);
                            if (file == null) {
                                continue;
                            }
                            long totalSpace = file.getTotalSpace();
                            // Estimates the marketed size in decimal gigabytes. Below 8e9 bytes it
                            // takes whole GB plus one, so 5.3e9 gives 6e9. Otherwise it rounds the
                            // whole-GB count up to a power of two, so 120e9 gives 2^ceil(log2 120)
                            // = 128 and then 128e9. If that estimate is still below totalSpace,
                            // roundStorageSize is used instead.
                            long size = totalSpace < 8000000000L ? totalSpace / 1000000000L + 1L :
                                    (long) Math.pow(2, Math.ceil(Math.log(totalSpace / 1000000000L) / Math.log(2)));
                            size *= 1000000000L;
                            if (size >= totalSpace) {
                                totalBytes = size;
                            } else {
                                totalBytes = roundStorageSize(totalSpace);
                            }
                        }
                    }
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
                e.printStackTrace();
            }
            sTotalMemoryByte = totalBytes;
        }
        return sTotalMemoryByte;
    }

    public static long getAvailableMemorySize(Context context) {
        long availableBytes = 0;
        // StatFs on the data directory is only the starting value. Any private volume found below
        // overwrites availableBytes, using free bytes from StorageStatsManager or, as a fallback,
        // usable space on the volume path.
        if (!FeatureParser.getBoolean("support_emulated_storage", false)
                && !TextUtils.equals("mixed", SystemProperties.get("ro.boot.sdcard.type"))) {
            File path = Environment.getDataDirectory();
            StatFs stat = new StatFs(path.getPath());
            long blockSize = stat.getBlockSizeLong();
            long availableBlocks = stat.getAvailableBlocksLong();
            // For example, 1,000,000 available blocks of 4096 bytes give 4,096,000,000 bytes.
            availableBytes = availableBlocks * blockSize;
        }
        StorageManager storageManager = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
        try {// 通过反射获取存储卷信息
            Method method = StorageManager.class.getMethod("getVolumes");
            method.setAccessible(true);
            List volinfo = (List) method.invoke(storageManager);
            for (Object volumeInfo : volinfo) {
                Method getType = volumeInfo.getClass().getMethod("getType");
                getType.setAccessible(true);
                Integer voltype = (Integer) getType.invoke(volumeInfo);
                if (voltype == TYPE_PRIVATE) {
                    StorageStatsManager storageStatsManager = context.getSystemService(StorageStatsManager.class);
                    try {
                        Method getFsUuid = volumeInfo.getClass().getMethod("getFsUuid");
                        getFsUuid.setAccessible(true);
                        String uuid = (String) getFsUuid.invoke(volumeInfo);
                        availableBytes = storageStatsManager.getFreeBytes(UUID.fromString(uuid));
                    } catch (Exception e) {
                        Method getPath = volumeInfo.getClass().getMethod("getPath");
                        getPath.setAccessible(true);
                        File file = (File) getPath.invoke(volumeInfo);
                        if (file == null) {
                            continue;
                        }
                        // getUsableSpace counts only the bytes this process may write, which can
                        // be less than the raw free space.
                        availableBytes = file.getUsableSpace();
                    }
                }
            }
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
        return availableBytes;
    }

    // 向上取整为 2 的幂（最大 512）乘以 1000 的幂
    public static long roundStorageSize(long size) {
        long k = 1;
        long unit = 1;
        while (true) {
            long rounded = k * unit;
            if (rounded >= size) {
                return rounded;
            }
            k = k << 1;
            if (k > 512) {
                unit = unit * 1000;
                k = 1;
            }
        }
    }

    /**
     * True when the device has no hardware keyboard, or when one is present but hidden.
     */
    public static boolean onEvaluateInputViewShown(){
        Resources resources = Mirror.getInstance().getApplicationContext().getResources();
        Configuration configuration= resources.getConfiguration();
        boolean result = false;
        if (configuration.keyboard == Configuration.KEYBOARD_NOKEYS || configuration.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_YES)
            result = true;
        return result;
    }


    public static boolean isDarkMode() {
        // Masks out the other uiMode bits so that only the night flags are compared.
        return (Mirror.getInstance().getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }

    /**
     * Uses the application's display metrics, which follow the current orientation;
     * getNowRealScreenWidth reads the real metrics of the default display instead.
     */
    public static int getScreenWidth(){
        return Mirror.getInstance().getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(){
        return Mirror.getInstance().getResources().getDisplayMetrics().heightPixels;
    }

    public static boolean isOutScreen(Context context) {
        // Returns true only for the NORMAL screen layout size; SMALL, LARGE and XLARGE all give
        // false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL;
    }

    public static int getNowRealScreenWidth(Context context){
        // getRealMetrics reports the full display size, including areas that system decorations
        // cover.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static int getNowRealScreenHeight(Context context){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay()
                .getRealMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    /**
     * Returns false when the application instance is null or the uid has no packages. Otherwise
     * only the package name below is checked, and the result is whether its certificate MD5 equals
     * MIUI_NOTE_SIGNATURE. A missing signature is null, which never equals the constant.
     */
    public static boolean isMIUINotes(int uid) {
        String[] hotspotPackages = null;
        if(Mirror.getInstance() != null) {
            hotspotPackages = Mirror.getInstance().getPackageManager()
                    .getPackagesForUid(uid);
        } else {
            return false;
        }
        if (hotspotPackages != null) {
            for (String pkg : hotspotPackages) {
                if ("com.miui.notes".equals(pkg)) {
                    String signature =
                            DeviceUtils.getMD5Signature(Mirror.getInstance(), pkg);
                    if (!TextUtils.equals(signature, MIUI_NOTE_SIGNATURE)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static boolean isMiAccountLogin(Context context) {
        return ExtraAccountManager.getXiaomiAccount(context) != null;
    }

    public static boolean isComponentSupport() {
        synchronized (synComObject) {
            // Both versions must reach their minimums; either one left at -1 gives false.
            return drariroVersion >= SUPPORT_VERSION_DRARIRO && systemUiPluginVersion >= SUPPORT_VERSION_SYSTEM_UI;
        }
    }

    public static boolean isAppLocked(String pkg) {
        boolean result = false;
        // The security service is asked only when the secure setting access_control_lock_enabled
        // is 1; otherwise every package reports unlocked.
        boolean isLockScreenOpen = Settings.Secure.getInt(Mirror.getInstance().getContentResolver(), "access_control_lock_enabled", 0) == 1;
        if (isLockScreenOpen) {
            miui.security.SecurityManager smManager = (miui.security.SecurityManager) Mirror.getInstance().getSystemService("security");
            result = smManager.getApplicationAccessControlEnabled(pkg);
        }
        return result;
    }

    /**
     * Calls the hidden ActivityTaskManager service by reflection. It returns false below Android N
     * or when any step throws, including on platforms where the method does not exist.
     */
    public static boolean isInSplitScreenWindowingMode(){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return false;
        }
        boolean result = false;
        try {
            Class<?> activityTaskManagerClass = Class.forName("android.app.ActivityTaskManager");
            Method getServiceMethod = activityTaskManagerClass.getMethod("getService");
            Object activityTaskManager = getServiceMethod.invoke(null);
            Class<?> iActivityTaskManagerClass = activityTaskManager.getClass();
            Method isInSplitScreenWindowingModeMethod = iActivityTaskManagerClass.getMethod("isInSplitScreenWindowingMode");
            result = (boolean) isInSplitScreenWindowingModeMethod.invoke(activityTaskManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void vibrate(View v, boolean success, boolean silent) {
        // On a linear motor, success chooses between two constant feedback ids and silent is
        // ignored. Otherwise the standard VIRTUAL_KEY feedback plays unless silent is set.
        if (SystemUtils.isSupportLinearMotorVibrate()) {
            // MIUI 线性马达的反馈类型
            v.performHapticFeedback(success
                    ? 268435457 : 268435456);
        } else if (!silent) {
            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    }

    /**
     * A virtual HID device (keyboard sharing) needs the kernel's uhid node.
     */
    public static boolean supportsHidDevice() {
        // Checks only that the node exists, not whether this process can open it.
        return new File("/dev/uhid").exists();
    }

    /**
     * Builds that carry the encoder fix set this property; the encoders skip their workaround then.
     */
    public static boolean isFixed() {
        // Reads false when the property is unset.
        return SystemProperties.getBoolean("ro.mirror.encoder_fixed", false);
    }
}
