/*
 * Reads integer, string and app-to-version map values for the sub-screen app module from a remote
 * cloud configuration store. init must succeed before any getter returns real data; until mIsInit
 * is true, getCloudDataInt returns Integer.MIN_VALUE and the string and map getters return null.
 * getCloudDataMap reads a JSON string through getCloudDataString and converts it with
 * jsonArray2HashMap, which also saves any non-empty result to shared preferences.
 */
package com.xiaomi.mirror.settings.micloud;

import android.content.Context;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;
import com.xiaomi.teg.config.CloudConfig;

import java.util.HashMap;
import java.util.Iterator;

import miui.os.Build;

import org.json.JSONException;
import org.json.JSONObject;

public class MiCloudConfig {
    public static final String TAG = "MiCloudConfig";

    public static final String MODULE_SUBSCREEN_APP = "subScreenApp";

    public static final String KEY_SUBSCREEN_SUPPORT_APP_LIST = "supportSubscreenApplist";
    public static final String KEY_MIN_SUPPORT_PAD_VERSION_CODE = "minSupportPadVersion";
    public static final String KEY_MIN_SUPPORT_PHONE_VERSION_CODE = "minSupportPhoneVersion";
    /**
     * Set only after every init step succeeds; init checks it to skip repeat setup, and each
     * getter checks it before touching the store.
     */
    public static boolean mIsInit = false;

    /**
     * Integer.MIN_VALUE marks "no value": it is returned before init or for an empty module or
     * key, and it is also the default passed to the store.
     */
    public static int getCloudDataInt(String module, String key) {
        if (!mIsInit || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return Integer.MIN_VALUE;
        }
        return CloudConfig.getInt(module, key, Integer.MIN_VALUE);
    }

    /**
     * Returns null before init or for empty arguments; after init, a missing key reads as an empty
     * string and so gives an empty map.
     */
    public static HashMap<String, Long> getCloudDataMap(String module, String key) {
        if (!mIsInit || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return null;
        }
        String jsonString = getCloudDataString(module, key);
        Logs.d(TAG, "getCloudDataMap is empty = " + TextUtils.isEmpty(jsonString));
        return jsonArray2HashMap(jsonString);
    }

    public static String getCloudDataString(String module, String key) {
        if (!mIsInit || TextUtils.isEmpty(module) || TextUtils.isEmpty(key)) {
            return null;
        }
        return CloudConfig.getString(module, key, "");
    }

    public static HashMap<String, Long> getSupportSubScreenApp() {
        return getCloudDataMap(MODULE_SUBSCREEN_APP, KEY_SUBSCREEN_SUPPORT_APP_LIST);
    }

    public static int getMinSupportPadVersion() {
        return getCloudDataInt(MODULE_SUBSCREEN_APP, KEY_MIN_SUPPORT_PAD_VERSION_CODE);
    }

    public static int getMinSupportPhoneVersion() {
        int minSupportPhoneVersion = getCloudDataInt(MODULE_SUBSCREEN_APP, KEY_MIN_SUPPORT_PHONE_VERSION_CODE);
        Logs.d(TAG, "minSupportPhoneVersion = " + minSupportPhoneVersion);
        return minSupportPhoneVersion;
    }

    /**
     * Returns at once after a successful init; if any step throws, the error is logged, mIsInit
     * stays false, and a later call runs every step again.
     */
    public static void init(Context context) {

        if (mIsInit) {
            return;
        }

        try {
            CloudConfig.init(context);
            CloudConfig.setNetworkAccessEnabled(true);
            CloudConfig.setIsInternationalVersion(Build.IS_INTERNATIONAL_BUILD);
            registerObserver(MiCloudUtils::updateSupportApplist);
            mIsInit = true;
        } catch (Exception exception) {
            Logs.e(TAG, "CloudConfig init fail", exception);
        }
    }

    public static void registerObserver(CloudConfig.ConfigObserver observer) {
        CloudConfig.registerObserver(observer);
    }

    /**
     * Expects a JSON object that maps keys to numbers, so {"pkg":12} gives pkg mapped to 12; null
     * or empty text gives an empty map, never null.
     */
    public static HashMap<String, Long> jsonArray2HashMap(String jsonString) {
        HashMap<String, Long> appVersions = new HashMap<>();
        try {
            if (!TextUtils.isEmpty(jsonString)) {
                JSONObject jsonObject = new JSONObject(jsonString);
                Iterator<String> iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    // getLong throws on a value that is not a number, which ends the loop; the
                    // entries read so far are returned and nothing is saved.
                    appVersions.put(key, jsonObject.getLong(key));
                }
                // Only a non-empty parse is persisted, as the raw JSON text, so an empty object
                // leaves the stored app list unchanged.
                if (appVersions.size() != 0) {
                    SharedPreferencesUtils.setSubScreenSupportAppData(Mirror.getInstance(), jsonString);
                }
            }
        } catch (JSONException exception) {
            Logs.e(TAG, "jsonArray2HashMap exception", exception);
        }
        return appVersions;
    }
}
