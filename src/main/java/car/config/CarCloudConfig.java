/*
 * Holds the car sub-screen app policy as package-name lists and a map, plus a switch between
 * whitelist and blacklist mode, and answers support queries from them. The constructor installs
 * built-in defaults and then adds fixed special and restricted apps. loadConfig passes the locally
 * saved JSON to parseConfig, and reloadConfig passes the cloud copy; parseConfig swaps the list
 * contents, saves the raw text and refreshes app icons. Empty cloud data instead blanks the saved
 * copy and restores defaults. Both loaders do nothing when DeviceUtils2.isNotPad returns false,
 * and the queries read the lists live, so their answers change right after each parse.
 */
package car.config;

import raldatro.RelayAppLocalHelperForCar;

import app.json.GsonParser;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.car.micloud.CarInfo;
import com.xiaomi.mirror.ThirdAppManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import app.support.AppSupportUtils;
import app.support.MiCloudConfig;
import settings.CapabilityChecker;

public class CarCloudConfig {

    private static final String TAG = "CarCloudConfig";

    // key is package name
    public final Map<String, Long> extraSubScreenApps = new ConcurrentHashMap<>();
    /**
     * Every collection is final and is only cleared and refilled in place, so references returned
     * by the getters keep seeing the latest loaded contents.
     */
    public final List<String> excludeSubScreenList = new CopyOnWriteArrayList<>();
    public final List<String> excludePinList = new CopyOnWriteArrayList<>();
    public final List<String> excludeFullScreenList = new ArrayList<>();
    /**
     * restrictedApps and specialApps are filled only by the constructor; neither parseConfig nor
     * resetDefaults touches them.
     */
    public final List<String> restrictedApps = new ArrayList<>();
    public final List<String> specialApps = new ArrayList<>();
    public final List<String> navigationChannelList = new CopyOnWriteArrayList<>();
    public final List<String> excludeRelaunchList = new ArrayList<>();
    /**
     * When true, an app must be in the configured support list or be accepted against
     * extraSubScreenApps; when false, every app not in excludeSubScreenList is allowed.
     */
    public boolean whiteListMode = true;

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a partly
     * constructed object.
     */
    public static volatile CarCloudConfig instance = null;

    public CarCloudConfig() {
        resetDefaults();

        // 飞书
        specialApps.add("com.ss.android.lark");
        specialApps.add("com.ss.android.lark.kami");
        specialApps.add("com.ss.android.lark.saxmsa667");

        // 腾讯会议
        specialApps.add("com.tencent.wemeet.app");

        // 钉钉
        specialApps.add("com.alibaba.android.rimet");

        // 微信
        specialApps.add("com.tencent.mm");

        restrictedApps.add("com.miui.weather2");
        restrictedApps.add("com.android.calendar");
    }

    /**
     * The outer null check skips locking once the instance exists; the inner one stops two threads
     * that both saw null from each building an instance.
     */
    public static CarCloudConfig getInstance() {
        if (instance == null) {
            synchronized (CarCloudConfig.class) {
                if (instance == null) {
                    instance = new CarCloudConfig();
                }
            }
        }
        return instance;
    }

    public List<String> getExcludeRelaunchList() {
        return excludeRelaunchList;
    }

    public List<String> getNavigationChannelList() {
        return navigationChannelList;
    }

    /**
     * Parses the text last saved by parseConfig; if nothing was saved, parseConfig returns early
     * and the constructor defaults stay in place.
     */
    public void loadConfig(Context context) {
        if (!DeviceUtils2.isNotPad()) return;
        MirrorLogger.info3(TAG, "loadConfig");
        String rawData = SharedPreferencesUtils.getCarAppData(context);
        parseConfig(rawData);
    }

    public void reloadConfig() {
        if (!DeviceUtils2.isNotPad()) return;

        String data = MiCloudConfig.getSubScreenString("car");
        // Empty cloud data means there are no car rules, so the saved copy is blanked too;
        // otherwise a later loadConfig would bring the old rules back.
        if (TextUtils.isEmpty(data)) {
            MirrorLogger.debug3(TAG, "config data is empty, so reset.");
            SharedPreferencesUtils.setCarAppData(Mirror.getApp(), "");
            resetDefaults();
        } else {
            parseConfig(data);
        }
    }

    /**
     * The checks run in order: the all-app capability allows everything, restricted apps are
     * refused on special devices, and then the mode decides. For example, in whitelist mode a
     * package in excludeSubScreenList gets false, whichever support check accepted it.
     */
    public boolean isSupportCarSubScreen(String packageName) {
        if (CapabilityChecker.isSupportAllAppSubScreen()) {
            MirrorLogger.warn3(TAG, "isSupportCarSubScreen: all app support");
            return true;
        }
        if (DeviceUtils2.isSpecialDevice() && restrictedApps.contains(packageName)) {
            return false;
        }
        if (whiteListMode) {// 白名单模式
            if (AppSupportUtils.isSupportedByConfig(packageName)) {
                return !excludeSubScreenList.contains(packageName);
            }
            // 非白名单内，查询额外下发列表
            if (AppSupportUtils.isAppSupportedInMap(extraSubScreenApps, packageName)) {
                return !excludeSubScreenList.contains(packageName);
            } else {
                // 非白名单不支持
                return false;
            }
        } else {// 黑名单模式
            MirrorLogger.warn3(TAG, "isSupportCarSubScreen: black list mode");
            return !excludeSubScreenList.contains(packageName);
        }
    }

    /**
     * 确定 App 是否支持固定到副屏.
     *
     * @param packageName App 包名
     * @return true(支持) 或 false(不支持)
     */
    public boolean isPinSupported(String packageName) {
        // Exclusion from the sub-screen therefore also blocks pinning, whatever excludePinList
        // holds.
        return isSupportCarSubScreen(packageName) && !excludePinList.contains(packageName);
    }

    /**
     * 确定 App 是否全屏.
     *
     * @param packageName App 包名
     * @return true(支持) 或 false(不支持)
     */
    public boolean isFullScreenSupported(String packageName) {
        // Ignores whiteListMode and sub-screen support, so any package absent from
        // excludeFullScreenList returns true, including an unknown one.
        return !excludeFullScreenList.contains(packageName);
    }

    public boolean isSpecialApp(String packageName) {
        return specialApps.contains(packageName);
    }

    /**
     * Follows the same mode split as isSupportCarSubScreen but skips the restricted-app check, and
     * uses isInSupportList and a direct key lookup in extraSubScreenApps as its membership tests.
     */
    public boolean needAppIcon(String packageName) {
        if (CapabilityChecker.isSupportAllAppSubScreen()) {
            MirrorLogger.warn3(TAG, "needAppIcon: all app support");
            return true;
        }
        if (whiteListMode) {// 白名单模式
            if (!AppSupportUtils.isInSupportList(packageName)
                    && !extraSubScreenApps.containsKey(packageName)) {
                return false;
            }
            return !excludeSubScreenList.contains(packageName);
        } else {// 黑名单模式
            MirrorLogger.warn3(TAG, "needAppIcon: black list mode");
            return !excludeSubScreenList.contains(packageName);
        }
    }

    public static void logList(List<String> list, String listName) {
    }

    /**
     * Clearing comes first, so a null source list from the parsed config leaves the target empty
     * rather than keeping old entries.
     */
    public static void replaceList(List<String> list, List<String> sourceList, String name) {
        list.clear();
        if (sourceList != null) {
            list.addAll(sourceList);
        }
        logList(sourceList, name);
    }

    /**
     * Any exception in the try block is printed and skips the save at its end, so the text is
     * stored only when parsing and all the updates ran through.
     */
    public final void parseConfig(String rawData) {
        if (TextUtils.isEmpty(rawData)) {
            MirrorLogger.debug3(TAG, "config data is empty");
            return;
        }
        try {
            CarInfo carInfo = new GsonParser().fromJson(rawData, CarInfo.class);
            if (carInfo != null) {
                // whiteListMode and each list below take the parsed values wholesale; nothing from
                // the previous config is merged in.
                whiteListMode = carInfo.whiteListMode;
                // 额外白名单
                extraSubScreenApps.clear();
                extraSubScreenApps.putAll(carInfo.extraSubScreenAppList);
                replaceList(excludeSubScreenList, carInfo.excludeSubScreenList, "excludeSubScreenList");
                replaceList(excludePinList, carInfo.excludePinList, "excludePinList");
                replaceList(excludeRelaunchList, carInfo.excludeRelaunchList, "excludeRelaunchList");
                replaceList(navigationChannelList, carInfo.navigationChannelList, "navigationChannelList");
                replaceList(excludeFullScreenList, carInfo.excludeFullScreenList, "excludeFullScreenList");
                // 刷新副屏 app 列表
                if (ThirdAppManager.getInstance().hasCache()) {
                    ThirdAppManager.getInstance().postUpdateIcon();
                }
                RelayAppLocalHelperForCar.getInstance().resetHideIconState();
            }
            // Also reached when fromJson returns null, in which case the text is saved without any
            // list changing.
            SharedPreferencesUtils.setCarAppData(Mirror.getApp(), rawData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the built-in lists. excludeFullScreenList is cleared before its default BaiduMap
     * entry is added.
     */
    public final void resetDefaults() {
        // Each collection this method owns is cleared before its defaults are added, so repeated
        // calls give the same contents. excludeSubScreenList and excludePinList end up empty, so
        // nothing is excluded.
        MirrorLogger.info3(TAG, "reset");
        whiteListMode = true;
        extraSubScreenApps.clear();
        extraSubScreenApps.put("com.ss.android.lark.saxmsa667", 0L);
        extraSubScreenApps.put("com.ss.android.lark.kami", 0L);
        extraSubScreenApps.put("com.ss.android.lark", 0L);
        extraSubScreenApps.put("com.alibaba.android.rimet", 0L);
        extraSubScreenApps.put("com.tencent.wemeet.app", 0L);
        extraSubScreenApps.put("com.baidu.BaiduMap", 0L);
        // Car app support list
        extraSubScreenApps.put("com.xingin.xhs", 0L);
        extraSubScreenApps.put("com.sina.weibo", 0L);
        extraSubScreenApps.put("com.apple.android.music", 0L);
        extraSubScreenApps.put("com.google.android.youtube", 0L);
        extraSubScreenApps.put("com.android.chrome", 0L);
        extraSubScreenApps.put("com.apple.android.music.classical", 0L);
        extraSubScreenApps.put("com.yahoo.mobile.client.android.finance", 0L);
        extraSubScreenApps.put("com.android.calendar", 0L);
        extraSubScreenApps.put("com.spotify.music", 0L);
        extraSubScreenApps.put("com.luna.music", 0L);
        extraSubScreenApps.put("com.miui.weather2", 0L);
        extraSubScreenApps.put("com.king.candycrushsaga", 0L);
        extraSubScreenApps.put("com.quark.browser", 0L);
        extraSubScreenApps.put("com.netflix.mediaclient", 0L);
        // 特斯拉app
        extraSubScreenApps.put("com.teslamotors.tesla", 0L);
        extraSubScreenApps.put("com.chehejia.oc.m01", 0L);
        extraSubScreenApps.put("cn.com.weilaihui3", 0L);
        extraSubScreenApps.put("app.huawei.auto", 0L);
        // 小鹏汽车
        extraSubScreenApps.put("com.xiaopeng.mycarinfo", 0L);

        extraSubScreenApps.put("com.aligames.sgzzlb.mi", 0L);
        extraSubScreenApps.put("com.xueqiu.android", 0L);
        extraSubScreenApps.put("cn.futu.trader", 0L);
        extraSubScreenApps.put("com.tigerbrokers.stock", 0L);
        excludeFullScreenList.clear();
        excludeFullScreenList.add("com.baidu.BaiduMap");

        navigationChannelList.clear();
        navigationChannelList.add("com.baidu.BaiduMap");
        navigationChannelList.add("com.autonavi.minimap");
        navigationChannelList.add("com.tencent.map");

        excludeRelaunchList.clear();
        excludeRelaunchList.add("com.tencent.qqlive");

        excludeSubScreenList.clear();
        excludePinList.clear();
    }
}
