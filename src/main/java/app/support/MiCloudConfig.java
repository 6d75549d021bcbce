/*
 * Wraps a cloud configuration library. init sets it up once, registers an observer that refreshes
 * the support app list and the car config on each change, and picks staging or normal mode from a
 * system property. The typed getters read values by module and key, and they return sentinel
 * values until init has set the flag. getDataMap parses a JSON object of numbers into a map and
 * caches non-empty results in shared preferences. The subscreen helpers all read the
 * "subScreenApp" module.
 */
package app.support;

import android.content.Context;
import android.text.TextUtils;

import car.config.CarCloudConfig;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.teg.config.CloudConfig;
import com.xiaomi.teg.config.data.RuleManager;
import com.xiaomi.teg.config.util.Logger;
import com.xiaomi.teg.config.util.Prefs;

import java.util.HashMap;
import java.util.Iterator;

import miui.os.Build;

import miuix.core.util.SystemProperties;

import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class MiCloudConfig {
    /**
     * Set to true only once the library setup calls in init have run without throwing. Every
     * getter checks it first, so reads made before init return sentinels.
     */
    public static boolean initialized;

    public static int getMinSupportPhoneVersion() {
        // Integer.MIN_VALUE here means one of three things: not initialized, an empty argument, or
        // no value found, because getInt passes that same value as the default.
        int minSupportPhoneVersion = getInt("subScreenApp", "minSupportPhoneVersion");
        MirrorLogger.debug3("MiCloudConfig", "minSupportPhoneVersion = " + minSupportPhoneVersion);
        return minSupportPhoneVersion;
    }

    public static String getSubScreenString(String key) {
        return getString("subScreenApp", key);
    }

    /**
     * Raw HashMap from string keys to Long values. It is null before init and may be empty when
     * the stored JSON is missing or cannot be parsed.
     */
    public static HashMap getSupportSubscreenAppList() {
        return getDataMap("subScreenApp", "supportSubscreenApplist");
    }

    public static void addConfigObserver(CloudConfig.ConfigObserver configObserver) {
        CloudConfig.registerObserver(configObserver);
    }

    public static void init(Context context) {
        boolean isInternational = Build.IS_INTERNATIONAL_BUILD;
        // International builds skip cloud config entirely, and the initialized flag turns repeated
        // calls into no-ops.
        if (isInternational || initialized) {
            return;
        }
        try {
            CloudConfig.init(context);
            CloudConfig.setNetworkAccessEnabled(!isInternational);
            CloudConfig.setIsInternationalVersion(isInternational);
            // Runs on each config change, refreshing the support app list and reloading the car
            // config.
            addConfigObserver(() -> {
                MirrorLogger.info3("MiCloudConfig", "cloud config changed");
                AppSupportUtils.updateSupportAppList();
                CarCloudConfig.getInstance().reloadConfig();
            });
            boolean isCloudStagingEnv = SharedPreferencesUtils.isCloudStagingEnv(false);
            String stagingUrl = SystemProperties.get("persist.cloudControl.stagingUrl", "");
            // 仅当系统属性指向预发布地址时启用预发布模式
            boolean isStagingMode;
            // Staging mode needs a non-empty property that begins with the expected staging
            // prefix. Otherwise the library's debug logging is switched off.
            if (!TextUtils.isEmpty(stagingUrl) && stagingUrl.startsWith("https://staging.cloudconfig.example")) {
                isStagingMode = true;
            } else {
                isStagingMode = false;
                Logger.setDebugEnable(false);
            }
            MirrorLogger.debug3("MiCloudConfig", "stagingMode: " + isStagingMode);
            CloudConfig.setStagingModeEnabled(isStagingMode);
            initialized = true;
            // Local data is reset when staging mode is on, or when the mode differs from the one
            // saved in preferences. For example, saved true and now false triggers the reset,
            // while saved false and now false skips it. The reset updates the saved flag, sets the
            // local max version to 0, and then deletes and refetches subScreenApp data in the task
            // named "loadStagingData".
            if (isStagingMode || isStagingMode != isCloudStagingEnv) {
                SharedPreferencesUtils.setCloudStagingEnv(isStagingMode);
                Prefs.setLocalMaxVersion(0L);
                Mirror.runNamedTask("loadStagingData", () -> {
                    RuleManager.getInstance().deleteDataByModule("subScreenApp");
                    CloudConfig.updateData();
                });
            }
        } catch (Exception e) {
            // If an exception is thrown before the flag is set, every getter keeps returning
            // sentinel values.
            MirrorLogger.error2("MiCloudConfig", "CloudConfig init fail", e);
        }
    }

    public static int getInt(String module, String key) {
        if (!initialized || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return Integer.MIN_VALUE;
        }
        return CloudConfig.getInt(module, key, Integer.MIN_VALUE);
    }

    public static String getString(String module, String key) {
        if (!initialized || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return null;
        }
        // Once initialized, a missing key yields an empty string rather than null, because "" is
        // passed as the default.
        return CloudConfig.getString(module, key, "");
    }

    public static HashMap getDataMap(String module, String key) {
        if (!initialized || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return null;
        }
        String json = getString(module, key);
        StringBuilder sb = new StringBuilder();
        sb.append("getCloudDataMap ");
        sb.append(key);
        sb.append(" is empty:");
        sb.append(TextUtils.isEmpty(json));
        MirrorLogger.debug3("MiCloudConfig", sb.toString());
        return parseDataMap(json);
    }

    /**
     * Each value is read with getLong, so a non-numeric value throws. The map then keeps only the
     * entries parsed before that point, and the preferences copy is not written.
     */
    public static HashMap parseDataMap(String json) {
        HashMap dataMap = new HashMap();
        try {
            if (!TextUtils.isEmpty(json)) {
                JSONObject jsonObject = new JSONObject(json);
                Iterator<String> it = jsonObject.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    dataMap.put(key, Long.valueOf(jsonObject.getLong(key)));
                }
                if (!dataMap.isEmpty()) {
                    MirrorLogger.info3("MiCloudConfig", "save subscreen support app data to sharedPreferences");
                    // The original JSON string is stored, not the map, so only an object that
                    // parsed fully and is non-empty gets cached.
                    SharedPreferencesUtils.setSubScreenAppList(Mirror.getApp(), json);
                }
            }
        } catch (JSONException e) {
            MirrorLogger.error2("MiCloudConfig", "jsonArray2HashMap exception", e);
        }
        return dataMap;
    }
}
