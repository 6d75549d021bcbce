/*
 * Keeps app settings in two app-private SharedPreferences files and offers static, typed getters
 * and setters for them. Every accessor goes through getSharedPreferences or getSettingsPreference.
 * Each of these opens its file on first use and caches one instance per file under a class-level
 * lock. Reads return a fallback default for absent keys, and writes go through edit().apply().
 * Most keys live in the SP_NAME file; only the handoff accessors and getPreferenceBoolean use the
 * SP_PREFERENCE_NAME file. A few keys are built per device by appending a device id to a fixed
 * prefix.
 */
package com.xiaomi.mirror.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.xiaomi.mirror.Mirror;

public class SharedPreferencesUtils {

    public static final String SP_NAME = "Mirror";
    /**
     * Second file, used only by the handoff accessors and getPreferenceBoolean. A key written here
     * is not visible through getBoolean and the other generic helpers, even if it has the same
     * name.
     */
    public static final String SP_PREFERENCE_NAME = "com.xiaomi.mirror_preferences";

    /**
     * First-boot markers read by isCTAAgreed. An absent value counts as still first boot, because
     * the read defaults to true. The value under SP_KEY_FIRST_BOOT_WORLD_2 replaces
     * SP_KEY_FIRST_BOOT when DeviceUtils.isSmartHub() is true.
     */
    public static final String SP_KEY_FIRST_BOOT = "first_boot";
    public static final String SP_KEY_FIRST_BOOT_WORLD_2 = "smarthub";
    public static final String SP_KEY_CTA_AGREED = "cta_agreed";
    public static final String SP_KEY_HAS_CONNECTED_PAD = "connected_to_pad";
    public static final String SP_KEY_CONNECT_HISTORY = "connect_history";
    public static final String SP_KEY_FIRST_SCALE = "is_first_scale";

    public static final String SP_KEY_DEFAULT_FLOAT_WINDOW = "default_float_window";

    public static final String SP_KEY_LAST_SOFTAP_NOTIFICATION_TIME = "last_show_softap_notification_time";

    public static final String SP_KEY_DEVICE_HISTORY = "device_history";
    public static final String SP_KEY_DND_MODE_AUTO = "dnd_mode_auto";
    public static final String SP_KEY_SSL_ENABLED = "ssl_enabled";
    public static final String SP_KEY_P3_ENABLED = "p3_enabled";
    public static final String SP_KEY_HEVC_ENABLED = "hevc_enabled";
    public static final String SP_KEY_SCREEN_OFF_AUTO = "screen_project_in_screening";
    public static final String SP_KEY_ROUTECAST_ENABLED = "routecast_enabled";
    public static final String SP_KEY_REMOTE_RESOLVER_ENABLED = "remote_resolver_enabled";
    public static final String SP_KEY_HEARTBEAT_PERIOD = "heartbeat_period";
    public static final String SP_KEY_HTTP_MAX_INITIAL_LINE_LENGTH = "http_max_initial_line_length";
    public static final String SP_KEY_HTTP_MAX_HEADER_SIZE = "http_max_header_size";
    public static final String SP_KEY_HTTP_MAX_CHUNK_SIZE = "http_max_chunk_size";
    public static final String SP_KEY_HTTP_THREAD_COUNT = "http_thread_count";
    public static final String SP_KEY_MESSAGE_THREAD_COUNT = "message_thread_count";
    public static final String SP_KEY_LISTEN_THREAD_COUNT = "listen_thread_count";

    public static final String SP_KEY_SETTINGS_HELP = "settings_help";

    public static final String SP_KEY_PAD_HANDOFF_ENABLED = "pref_key_handoff";
    public static final String SP_KEY_PC_HANDOFF_ENABLED = "pref_pc_key_handoff";

    public static final String SP_KEY_SUPPORT_ALL_APP_SUB_SCREEN = "support_all_app_sub_screen";
    public static final String SP_KEY_SUB_SCREEN_SUPPORT_APP_LIST = "sub_screen_support_app_list";

    /**
     * Cached instances, null until the first call to the matching getter. They are public, so
     * other code can read them before they are set.
     */
    public static SharedPreferences sSp;
    public static SharedPreferences sPreferenceSp;

    /**
     * Opens the SP_PREFERENCE_NAME file on the first call and returns that same instance
     * afterwards. The context only matters for that first open, yet a null context still throws on
     * every call.
     */
    public static SharedPreferences getSettingsPreference(Context context) {
        if (context == null) {
            throw new NullPointerException("null context");
        }
        if (sPreferenceSp == null) {
            // The second null check inside the lock stops two threads that both saw null from each
            // opening and assigning the file; only the first thread to enter assigns it.
            synchronized (SharedPreferencesUtils.class) {
                if (sPreferenceSp == null) {
                    sPreferenceSp = context.getSharedPreferences(SP_PREFERENCE_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sPreferenceSp;
    }

    /**
     * Same lazy, locked open as getSettingsPreference, but for the SP_NAME file that all generic
     * helpers use.
     */
    public static SharedPreferences getSharedPreferences(Context context) {
        if (context == null) {
            throw new NullPointerException("null context");
        }
        if (sSp == null) {
            synchronized (SharedPreferencesUtils.class) {
                if (sSp == null) {
                    sSp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
                }
            }
        }
        return sSp;
    }

    /**
     * The stored key records that the scale guide was done, hence the negation. With the key
     * absent this returns true, and after setIsFirstGuideScale it returns false.
     */
    public static boolean isFirstGuideScale(Context context) {
        return !getBoolean(context, SP_KEY_FIRST_SCALE, false);
    }

    public static void setIsFirstGuideScale(Context context) {
        putBoolean(context, SP_KEY_FIRST_SCALE, true);
    }

    /**
     * Agreement holds if the explicit flag is true, or if the first-boot marker for this device
     * kind was stored as false. With neither key written, the marker defaults to true, which
     * negates to false, and the flag defaults to false, so the result is false. Example: on a
     * smart hub with smarthub=false stored and cta_agreed absent, the result is true.
     */
    public static boolean isCTAAgreed(Context context) {
        boolean hasAgreeCTA = getBoolean(context, SP_KEY_CTA_AGREED, false);
        if (DeviceUtils.isSmartHub()) {
            return !getBoolean(context, SP_KEY_FIRST_BOOT_WORLD_2, true) || hasAgreeCTA;
        }
        return !getBoolean(context, SP_KEY_FIRST_BOOT, true) || hasAgreeCTA;
    }

    public static void setCTAAgree(Context context, boolean isAgree) {
        putBoolean(context, SP_KEY_CTA_AGREED, isAgree);
    }

    public static boolean hasConnectedToPad(Context context) {
        return getBoolean(context, SP_KEY_HAS_CONNECTED_PAD, false);
    }

    public static void setHasConnectedToPad(Context context, boolean connected) {
        putBoolean(context, SP_KEY_HAS_CONNECTED_PAD, connected);
    }

    /**
     * The device last connected for the desktop (MirrorDesktopHelper records it); null when none.
     */
    public static String getLastConnectDeviceRecord(Context context) {
        // Uses a literal key rather than an SP_KEY_ constant. Passing null to the setter makes
        // putString remove the key, so getString then falls back to the null default.
        return getString(context, "last_connect_device", null);
    }

    public static void setLastConnectDeviceRecord(Context context, String deviceId) {
        putString(context, "last_connect_device", deviceId);
    }

    /**
     * The cloud config (MiCloudConfig) reads the staging server while this is set.
     */
    public static boolean isCloudStagingEnv(boolean defaultValue) {
        // Reads through Mirror.getApp() instead of a caller's context, so it needs no context
        // argument. defaultValue applies only while the key has never been written.
        return getBoolean(Mirror.getApp(), "cloud_staging_env", defaultValue);
    }

    public static void setCloudStagingEnv(boolean staging) {
        putBoolean(Mirror.getApp(), "cloud_staging_env", staging);
    }

    /**
     * The sub-screen app list that MiCloudConfig last fetched (AppSupportUtils reads it).
     */
    public static String getSubScreenAppList(Context context) {
        return getString(context, "sub_screen_app_list", null);
    }

    public static void setSubScreenAppList(Context context, String list) {
        putString(context, "sub_screen_app_list", list);
    }

    /**
     * The audio sync strategy type that AudioSyncManager applies again after a restart; phone (2) until one is chosen.
     */
    public static int getAudioSyncedStrategy(Context context) {
        return getInt(context, "audio_synced_strategy", 2);
    }

    public static void setAudioSyncedStrategy(Context context, int type) {
        putInt(context, "audio_synced_strategy", type);
    }

    /**
     * The trust guide (TrustGuideDialog) is shown once per device and counted per device.
     */
    public static boolean isFirstCrossLock(Context context, String deviceId) {
        // The key embeds the device id, so each device keeps its own flag. A null id makes the key
        // the prefix plus the text null, which all null callers share.
        return getBoolean(context, "first_cross_lock_" + deviceId, true);
    }

    /**
     * Only ever writes false, so once called, isFirstCrossLock stays false for that id.
     */
    public static void setFirstCrossLock(Context context, String deviceId) {
        putBoolean(context, "first_cross_lock_" + deviceId, false);
    }

    /**
     * Stored per device under the prefix plus the id; an absent count reads as 0.
     */
    public static int getCrossLockPhone2PhoneCount(Context context, String deviceId) {
        return getInt(context, "cross_lock_p2p_count_" + deviceId, 0);
    }

    public static void setCrossLockPhone2PhoneCount(Context context, String deviceId, int count) {
        putInt(context, "cross_lock_p2p_count_" + deviceId, count);
    }

    /**
     * Reads the stored count and writes back one more. Example: a stored 1 becomes 2, and from
     * then on hasExceededCrossLockCount returns true.
     */
    public static void incrementCrossLockPhone2PhoneCount(Context context, String deviceId) {
        setCrossLockPhone2PhoneCount(context, deviceId, getCrossLockPhone2PhoneCount(context, deviceId) + 1);
    }

    public static void decrementCrossLockPhone2PhoneCount(Context context, String deviceId) {
        // Math.max clamps at zero, so decrementing an absent or zero count stores 0 rather than
        // -1.
        setCrossLockPhone2PhoneCount(context, deviceId, Math.max(0, getCrossLockPhone2PhoneCount(context, deviceId) - 1));
    }

    /**
     * The guide is offered at most twice per device (TrustGuideDialog), so past that count the
     * sink goes to the auth view instead.
     */
    public static boolean hasExceededCrossLockCount(Context context, String deviceId) {
        // Example: counts 0 and 1 return false, and 2 or more return true.
        return getCrossLockPhone2PhoneCount(context, deviceId) > 1;
    }

    /**
     * The car app rules that CarCloudConfig last fetched.
     */
    public static String getCarAppData(Context context) {
        return getString(context, "car_app_data", null);
    }

    public static void setCarAppData(Context context, String data) {
        putString(context, "car_app_data", data);
    }

    /**
     * Whether the car upgrade hint may still be shown (until the user opts out).
     */
    public static boolean isHintUpgradeCar(Context context) {
        // Defaults to true, so the hint shows until setHintUpgradeCar(false) has been stored.
        return getBoolean(context, "hint_upgrade_car", true);
    }

    public static void setHintUpgradeCar(Context context, boolean hint) {
        putBoolean(context, "hint_upgrade_car", hint);
    }

    public static String getConnectHistory(Context context) {
        return getString(context, SP_KEY_CONNECT_HISTORY, null);
    }

    public static void setConnectHistory(Context context, String info) {
        putString(context, SP_KEY_CONNECT_HISTORY, info);
    }

    public static String getDeviceHistory(Context context) {
        return getString(context, SP_KEY_DEVICE_HISTORY, null);
    }

    public static void setDeviceHistory(Context context, String info) {
        putString(context, SP_KEY_DEVICE_HISTORY, info);
    }

    public static boolean isDndModeAuto(Context context) {
        // Calls getSharedPreferences directly instead of getBoolean, but it reads the same file
        // with the same default, so the result matches getBoolean.
        return getSharedPreferences(context).getBoolean(SP_KEY_DND_MODE_AUTO, false);
    }

    public static void setDndModeAuto(Context context, boolean isDndAuto) {
        putBoolean(context, SP_KEY_DND_MODE_AUTO, isDndAuto);
    }

    public static void setDefaultFloatWindow(Context context, boolean on) {
        putBoolean(context, SP_KEY_DEFAULT_FLOAT_WINDOW, on);
    }

    /**
     * The caller supplies the fallback, which applies only until a setter has stored a value.
     */
    public static boolean isDefaultFloatWindow(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_DEFAULT_FLOAT_WINDOW, defaultValue);
    }

    public static void setListenThreadCount(Context context, int threadCount) {
        putInt(context, SP_KEY_LISTEN_THREAD_COUNT, threadCount);
    }

    /**
     * Returns defaultValue until setListenThreadCount has run. No range is checked, so zero or
     * negative counts come back exactly as stored.
     */
    public static int getListenThreadCount(Context context, int defaultValue) {
        return getInt(context, SP_KEY_LISTEN_THREAD_COUNT, defaultValue);
    }

    public static void setMessageThreadCount(Context context, int threadCount) {
        putInt(context, SP_KEY_MESSAGE_THREAD_COUNT, threadCount);
    }

    public static int getMessageThreadCount(Context context, int defaultValue) {
        return getInt(context, SP_KEY_MESSAGE_THREAD_COUNT, defaultValue);
    }

    public static void setHttpThreadCount(Context context, int threadCount) {
        putInt(context, SP_KEY_HTTP_THREAD_COUNT, threadCount);
    }

    public static int getHttpThreadCount(Context context, int defaultValue) {
        return getInt(context, SP_KEY_HTTP_THREAD_COUNT, defaultValue);
    }

    public static void setHttpMaxChunkSize(Context context, int size) {
        putInt(context, SP_KEY_HTTP_MAX_CHUNK_SIZE, size);
    }

    /**
     * Like the thread counts, these HTTP limits are stored as given, with no bounds check, and
     * fall back to the caller's default while absent.
     */
    public static int getHttpMaxChunkSize(Context context, int defaultValue) {
        return getInt(context, SP_KEY_HTTP_MAX_CHUNK_SIZE, defaultValue);
    }

    public static void setHttpMaxHeaderSize(Context context, int size) {
        putInt(context, SP_KEY_HTTP_MAX_HEADER_SIZE, size);
    }

    public static int getHttpMaxHeaderSize(Context context, int defaultValue) {
        return getInt(context, SP_KEY_HTTP_MAX_HEADER_SIZE, defaultValue);
    }

    public static void setHttpMaxInitialLineLength(Context context, int length) {
        putInt(context, SP_KEY_HTTP_MAX_INITIAL_LINE_LENGTH, length);
    }

    public static int getHttpMaxInitialLineLength(Context context, int defaultValue) {
        return getInt(context, SP_KEY_HTTP_MAX_INITIAL_LINE_LENGTH, defaultValue);
    }

    public static void setSettingsHelpTips(Context context, String tips) {
        putString(context, SP_KEY_SETTINGS_HELP, tips);
    }

    public static String getSettingsHelpTips(Context context) {
        return getString(context, SP_KEY_SETTINGS_HELP, null);
    }

    public static void setLastSoftApNotificationTime(Context context, long time) {
        putLong(context, SP_KEY_LAST_SOFTAP_NOTIFICATION_TIME, time);
    }

    public static long getLastSoftApNotificationTime(Context context) {
        // Returns 0 when no time has been recorded, so a check against it sees a notification that
        // has never been shown as very old.
        return getLong(context, SP_KEY_LAST_SOFTAP_NOTIFICATION_TIME, 0);
    }

    public static void setSSLEnabled(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_SSL_ENABLED, enabled);
    }

    public static boolean getSSLEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_SSL_ENABLED, defaultValue);
    }

    public static void setP3Enabled(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_P3_ENABLED, enabled);
    }

    public static boolean getP3Enabled(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_P3_ENABLED, defaultValue);
    }

    public static void setHevcEnabled(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_HEVC_ENABLED, enabled);
    }

    public static boolean getHevcEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_HEVC_ENABLED, defaultValue);
    }

    public static void setRoutecastEnabled(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_ROUTECAST_ENABLED, enabled);
    }

    public static boolean getRoutecastEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_ROUTECAST_ENABLED, defaultValue);
    }

    public static void setRemoteResolverEnabled(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_REMOTE_RESOLVER_ENABLED, enabled);
    }

    public static boolean getRemoteResolverEnabled(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_REMOTE_RESOLVER_ENABLED, defaultValue);
    }

    public static void setHeartbeatPeriod(Context context, long period) {
        putLong(context, SP_KEY_HEARTBEAT_PERIOD, period);
    }

    /**
     * Stored as a long. If an int was ever written under this key, the read throws
     * ClassCastException.
     */
    public static long getHeartbeatPeriod(Context context, long defaultValue) {
        return getLong(context, SP_KEY_HEARTBEAT_PERIOD, defaultValue);
    }

    public static boolean isPadHandOffEnabled(Context context) {
        // Reads the SP_PREFERENCE_NAME file, not the main one, and treats an absent key as
        // enabled.
        return getSettingsPreference(context).getBoolean(SP_KEY_PAD_HANDOFF_ENABLED, true);
    }

    public static void setPadHandOffEnabled(Context context, boolean enable) {
            // Writes through getSettingsPreference directly, because putBoolean would target the
            // SP_NAME file and isPadHandOffEnabled would never see the value.
            getSettingsPreference(context).edit().putBoolean(SP_KEY_PAD_HANDOFF_ENABLED, enable).apply();
    }

    public static boolean isPcHandOffEnabled(Context context) {
        return getSettingsPreference(context).getBoolean(SP_KEY_PC_HANDOFF_ENABLED, true);
    }

    public static void setPcHandOffEnabled(Context context, boolean enable) {
            getSettingsPreference(context).edit().putBoolean(SP_KEY_PC_HANDOFF_ENABLED, enable).apply();
    }

    public static boolean isSupportAllAppSubScreen(Context context, boolean defaultValue) {
        return getBoolean(context, SP_KEY_SUPPORT_ALL_APP_SUB_SCREEN, defaultValue);
    }

    public static void setSupportAllAppSubScreen(Context context, boolean enabled) {
        putBoolean(context, SP_KEY_SUPPORT_ALL_APP_SUB_SCREEN, enabled);
    }

    public static String getSubScreenSupportAppData(Context context) {
        return getString(context, SP_KEY_SUB_SCREEN_SUPPORT_APP_LIST, null);
    }

    public static void setSubScreenSupportAppData(Context context, String data) {
        putString(context, SP_KEY_SUB_SCREEN_SUPPORT_APP_LIST, data);
    }

    public static boolean isScreenOffAuto(Context context) {
        // Defaults to true, so the behaviour is on until the user switches it off.
        return getBoolean(context, SP_KEY_SCREEN_OFF_AUTO, true);
    }

    public static void setScreenOffAuto(Context context, boolean isScreenOffAuto) {
        putBoolean(context, SP_KEY_SCREEN_OFF_AUTO, isScreenOffAuto);
    }

    /**
     * The generic readers and writers all use the SP_NAME file. Reading a key as a type other than
     * the one it was stored as throws ClassCastException.
     */
    public static int getInt(Context context, String keyWord, int defaultValue) {
        return getSharedPreferences(context).getInt(keyWord, defaultValue);
    }

    public static long getLong(Context context, String keyWord, long defaultValue) {
        return getSharedPreferences(context).getLong(keyWord, defaultValue);
    }

    /**
     * The only generic reader for the SP_PREFERENCE_NAME file. The same key can hold different
     * values here and through getBoolean.
     */
    public static boolean getPreferenceBoolean(Context context, String keyWord, boolean defaultValue) {
        return getSettingsPreference(context).getBoolean(keyWord, defaultValue);
    }

    public static boolean getBoolean(Context context, String keyWord, boolean defaultValue) {
        return getSharedPreferences(context).getBoolean(keyWord, defaultValue);
    }

    public static String getString(Context context, String keyWord, String defaultValue) {
        return getSharedPreferences(context).getString(keyWord, defaultValue);
    }

    /**
     * apply() updates the in-memory map at once and writes to disk in the background. A later read
     * in this process sees the new value without waiting for the disk write.
     */
    public static void putBoolean(Context context, String keyWord, boolean value) {
        getSharedPreferences(context).edit().putBoolean(keyWord, value).apply();
    }

    public static void putString(Context context, String keyWord, String value) {
        getSharedPreferences(context).edit().putString(keyWord, value).apply();
    }

    public static void putInt(Context context, String keyWord, int value) {
        getSharedPreferences(context).edit().putInt(keyWord, value).apply();
    }

    public static void putLong(Context context, String keyWord, long value) {
        getSharedPreferences(context).edit().putLong(keyWord, value).apply();
    }
}
