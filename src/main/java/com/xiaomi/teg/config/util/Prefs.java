/*
 * Stores the library's settings in a private SharedPreferences file: instance id, last update
 * time, highest local version, network access flag, update interval and international flag.
 * Prefs.init must run before any method that reads or writes the preferences, since each
 * dereferences the static field that init sets. The staging flag lives only in memory and resets
 * each process. Writes use apply, so they reach disk asynchronously, while reads in this process
 * see the new value at once.
 */
package com.xiaomi.teg.config.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.teg.config.GlobalHolder;

public class Prefs {
    /**
     * 24 * 60 minutes, one day, returned when no interval has been stored.
     */
    private static final int DEFAULT_UPDATE_INTERVAL = 24 * 60;

    private static final String PREF_NAME = "teg_config_pref";

    private static final String PREF_INSTANCE_ID = "pref_in_d";
    private static final String PREF_LAST_UPDATE_TIME = "pref_last_update_time";
    private static final String PREF_LOCAL_MAX_VERSION = "pref_local_max_version";
    private static final String PREF_NETWORK_ACCESS_ENABLED = "pref_network_access_enabled";
    private static final String PREF_UPDATE_INTERVAL = "pref_update_interval";
    private static final String PREF_IS_INTERNATIONAL_VERSION = "pref_is_international_version";
    private static SharedPreferences sSharedPreferences;
    private static boolean sIsStagingModeEnabled = false;

    public static String getInstanceId() {
        return sSharedPreferences.getString(PREF_INSTANCE_ID, null);
    }

    public static long getLastUpdateTime() {
        // Returns 0 when no update time has been stored.
        return sSharedPreferences.getLong(PREF_LAST_UPDATE_TIME, 0);
    }

    public static long getLocalMaxVersion() {
        return sSharedPreferences.getLong(PREF_LOCAL_MAX_VERSION, 0);
    }

    public static int getUpdateIntervalInMinutes() {
        return sSharedPreferences.getInt(PREF_UPDATE_INTERVAL, DEFAULT_UPDATE_INTERVAL);
    }

    public static void init() {
        sSharedPreferences = GlobalHolder.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public static boolean isInternationalVersion() {
        return sSharedPreferences.getBoolean(PREF_IS_INTERNATIONAL_VERSION, false);
    }

    public static boolean isNetworkAccessEnabled() {
        // Defaults to true, so network access stays on until it is explicitly disabled.
        return sSharedPreferences.getBoolean(PREF_NETWORK_ACCESS_ENABLED, true);
    }

    public static boolean isStagingModeEnabled() {
        return sIsStagingModeEnabled;
    }

    public static void saveInstanceId(String instanceId) {
        sSharedPreferences.edit().putString(PREF_INSTANCE_ID, instanceId).apply();
    }

    public static void setIsInternationalVersion(boolean isInternationalVersion) {
        sSharedPreferences.edit().putBoolean(PREF_IS_INTERNATIONAL_VERSION, isInternationalVersion).apply();
    }

    public static void setLastUpdateTime(long lastUpdateTime) {
        sSharedPreferences.edit().putLong(PREF_LAST_UPDATE_TIME, lastUpdateTime).apply();
    }

    public static void setLocalMaxVersion(long localMaxVersion) {
        sSharedPreferences.edit().putLong(PREF_LOCAL_MAX_VERSION, localMaxVersion).apply();
    }

    public static void setNetworkAccessEnabled(boolean enabled) {
        sSharedPreferences.edit().putBoolean(PREF_NETWORK_ACCESS_ENABLED, enabled).apply();
    }

    public static void setStagingModeEnabled(boolean stagingModeEnabled) {
        sIsStagingModeEnabled = stagingModeEnabled;
    }

    public static void setUpdateIntervalInMinutes(int minutes) {
        sSharedPreferences.edit().putInt(PREF_UPDATE_INTERVAL, minutes).apply();
    }
}
