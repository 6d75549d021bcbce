/*
 * Holds the app's runtime settings as static state in two layers: fixed DEFAULT_ constants and
 * current s-prefixed fields. reload() fills every current field from SharedPreferencesUtils,
 * passing each default as the fallback, and each setter updates one field and persists it against
 * Mirror.getInstance(). The getters only return the fields, so before reload() or a setter runs
 * they yield Java's zero values (0, false), not the defaults. The three thread counts are set only
 * by reload(), and the cache-delete countdown never leaves its constant.
 */
package com.xiaomi.mirror.settings;

import android.os.Build;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.DeviceUtils;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

public class GlobalConfig {

    /**
     * Read once at class initialization. The Java runtime never reports fewer than one processor,
     * so the thread defaults below are at least 1 and 2.
     */
    public  static final int CORES = Runtime.getRuntime().availableProcessors();

    /**
     * The value is in milliseconds. getDeleteCacheCountDown() returns this constant directly, with
     * no stored override.
     */
    public static final long DEFAULT_DELETE_CACHE_COUNT_DOWN = 10_000L;//10s

    public static final boolean DEFAULT_SSL_ENABLED = true;

    public static final int DEFAULT_HTTP_MAX_INITIAL_LINE_LENGTH = 4096;
    public static final int DEFAULT_HTTP_MAX_HEADER_SIZE = 8192;
    /**
     * 262144 is 256 * 1024. These limits and the heartbeat period are only fallbacks for reload()
     * when no stored value exists.
     */
    public static final int DEFAULT_HTTP_MAX_CHUNK_SIZE = 262144;
    public static final long DEFAULT_HEARTBEAT_PERIOD = 3_000L;

    public static final int DEFAULT_LISTEN_THREAD_COUNT = CORES;
    /**
     * The HTTP default is twice the listen default: on an 8-core device the listen default is 8
     * and the HTTP default is 16.
     */
    public static final int DEFAULT_HTTP_THREAD_COUNT = DEFAULT_LISTEN_THREAD_COUNT * 2;

    public static final int DEFAULT_MESSAGE_THREAD_COUNT = 1;

    //是否打开公共通路
    public static final boolean DEFAULT_ROUTECAST_ENABLED = true;

    /**
     * Computed once at class load by an exact, case-sensitive comparison of Build.DEVICE with the
     * listed device names, so any other device defaults to false. reload() passes this only as the
     * fallback for the stored value.
     */
    public static final boolean DEFAULT_HEVC_ENABLED =
        Build.DEVICE.equals("thor") || Build.DEVICE.equals("zeus") ||
        Build.DEVICE.equals("cupid") || Build.DEVICE.equals("star") ||
        Build.DEVICE.equals("mars") || Build.DEVICE.equals("venus") ||
        Build.DEVICE.equals("socrates") || Build.DEVICE.equals("zizhan") ||
        Build.DEVICE.equals("psyche") || Build.DEVICE.equals("odin") ||
        Build.DEVICE.equals("alioth") || Build.DEVICE.equals("haydn") ||
        Build.DEVICE.equals("cmi") || Build.DEVICE.equals("umi") ||
        Build.DEVICE.equals("lmi") || Build.DEVICE.equals("cas") ||
        Build.DEVICE.equals("thyme") || Build.DEVICE.equals("apollo") ||
        Build.DEVICE.equals("enuma") || Build.DEVICE.equals("elish") ||
        Build.DEVICE.equals("nabu") || Build.DEVICE.equals("yunluo") ||
        Build.DEVICE.equals("mayfly") || Build.DEVICE.equals("unicorn") ||
        Build.DEVICE.equals("nuwa") || Build.DEVICE.equals("fuxi") ||
        Build.DEVICE.equals("redwood") || Build.DEVICE.equals("mondrian") ||
        Build.DEVICE.equals("ishtar") || Build.DEVICE.equals("yuechu") ||
        Build.DEVICE.equals("marble") || Build.DEVICE.equals("liuqin") ||
        Build.DEVICE.equals("pipa") || Build.DEVICE.equals("yudi") ||
        Build.DEVICE.equals("zircon") || Build.DEVICE.equals("garnet") ||
        Build.DEVICE.equals("houji") || Build.DEVICE.equals("shennong");

    /**
     * Uses the same exact-match rule as the HEVC default. The two lists overlap but are not the
     * same, so a device can default to one feature and not the other.
     */
    public static final boolean DEFAULT_P3_ENABLED =
        Build.DEVICE.equals("ishtar") || Build.DEVICE.equals("nuwa") ||
        Build.DEVICE.equals("fuxi") || Build.DEVICE.equals("socrates") ||
        Build.DEVICE.equals("babylon") || Build.DEVICE.equals("liuqin") ||
        Build.DEVICE.equals("pipa") || Build.DEVICE.equals("yudi") ||
        Build.DEVICE.equals("houji") || Build.DEVICE.equals("shennong");

    /**
     * Off when DeviceUtils.isSmartHub() returns true. Like the other defaults, it is evaluated
     * once at class load.
     */
    public static final boolean DEFAULT_FLOAT_WINDOW = !DeviceUtils.isSmartHub();

    public static final boolean DEFAULT_REMOTE_RESOLVER_ENABLED = false;

    public static final boolean DEFAULT_SUPPORT_ALL_APP_SUB_SCREEN = false;

    /**
     * Current values, read by the getters and written by reload() and the setters. They hold false
     * or 0 until one of those runs.
     */
    public static boolean sSupportAllAppSubScreen;
    public static boolean sDefaultFloatWindow;
    public static boolean sRemoteResolverEnabled;
    public static boolean sHevcEnabled;
    public static boolean sP3Enabled;
    public static boolean sRoutecastEnabled;
    public static boolean sSSLEnabled;
    public static int sHttpMaxInitialLineLength;
    public static int sHttpMaxHeaderSize;
    public static int sHttpMaxChunkSize;
    public static long sHeartbeatPeriod;

    /**
     * No setter exists for these three counts; only reload() assigns them.
     */
    public static int sListenThreadCount;
    public static int sHttpThreadCount;

    public static int sMessageThreadCount;

    public static long getDeleteCacheCountDown() {
        return DEFAULT_DELETE_CACHE_COUNT_DOWN;
    }

    public static boolean isSSLEnabled() {
        return sSSLEnabled;
    }

    public static int getHttpMaxInitialLineLength() {
        return sHttpMaxInitialLineLength;
    }

    public static int getHttpMaxHeaderSize() {
        return sHttpMaxHeaderSize;
    }

    public static int getHttpMaxChunkSize() {
        return sHttpMaxChunkSize;
    }

    public static long getHeartbeatPeriod() {
        return sHeartbeatPeriod;
    }

    public static int getListenThreadCount() {
        return sListenThreadCount;
    }

    public static int getMessageThreadCount() {
        return sMessageThreadCount;
    }

    public static int getHttpThreadCount(){
        return sHttpThreadCount;
    }

    public static boolean isRoutecastEnabled() {
        return sRoutecastEnabled;
    }

    public static boolean isHevcEnabled () {
        return sHevcEnabled;
    }

    public static boolean isP3Enabled () {
        return sP3Enabled;
    }

    public static boolean isRemoteResolverEnabled() {
        return sRemoteResolverEnabled;
    }

    public static boolean isDefaultFloatWindow() {
        return sDefaultFloatWindow;
    }

    public static void setRemoteResolverEnabled(boolean enabled) {
        // The field is written before the value is persisted, so getters see the new value at
        // once. Every setter below follows the same two steps.
        sRemoteResolverEnabled = enabled;
        SharedPreferencesUtils.setRemoteResolverEnabled(Mirror.getInstance(), enabled);
    }

    public static void setDefaultFloatWindow(boolean defaultFloatWindowEnabled) {
        sDefaultFloatWindow = defaultFloatWindowEnabled;
        SharedPreferencesUtils.setDefaultFloatWindow(Mirror.getInstance(), defaultFloatWindowEnabled);
    }

    public static void setRoutecastEnabled(boolean routecastEnabled) {
        sRoutecastEnabled = routecastEnabled;
        SharedPreferencesUtils.setRoutecastEnabled(Mirror.getInstance(), routecastEnabled);
    }

    public static void setSSLEnabled(boolean sslEnabled) {
        sSSLEnabled = sslEnabled;
        SharedPreferencesUtils.setSSLEnabled(Mirror.getInstance(), sslEnabled);
    }

    public static void setHttpMaxInitialLineLength(int length) {
        sHttpMaxInitialLineLength = length;
        SharedPreferencesUtils.setHttpMaxInitialLineLength(Mirror.getInstance(), length);
    }

    public static void setHttpMaxHeaderSize(int headerSize) {
        sHttpMaxHeaderSize = headerSize;
        SharedPreferencesUtils.setHttpMaxHeaderSize(Mirror.getInstance(), headerSize);
    }

    public static void setHttpMaxChunkSize(int chunkSize) {
        sHttpMaxChunkSize = chunkSize;
        SharedPreferencesUtils.setHttpMaxChunkSize(Mirror.getInstance(), chunkSize);
    }

    public static void setHeartbeatPeriod(long heartbeatPeriod) {
        sHeartbeatPeriod = heartbeatPeriod;
        SharedPreferencesUtils.setHeartbeatPeriod(Mirror.getInstance(), heartbeatPeriod);
    }

    public static void setHevcEnabled(boolean enabled) {
        sHevcEnabled = enabled;
        SharedPreferencesUtils.setHevcEnabled(Mirror.getInstance(), enabled);
    }

    public static void setP3Enabled(boolean enabled) {
        sP3Enabled = enabled;
        SharedPreferencesUtils.setP3Enabled(Mirror.getInstance(), enabled);
    }

    /**
     * Writes sSupportAllAppSubScreen, which isSupportSubScreenAllApp() reads, even though the
     * words in the names are in a different order.
     */
    public static void setSupportSubScreenAllApp(boolean supportSubScreenAllApp) {
        sSupportAllAppSubScreen = supportSubScreenAllApp;
        SharedPreferencesUtils.setSupportAllAppSubScreen(Mirror.getInstance(), supportSubScreenAllApp);
    }

    public static boolean isSupportSubScreenAllApp() {
        return sSupportAllAppSubScreen;
    }

    /**
     * Assigns all fourteen current fields, each from its stored value or its DEFAULT_ constant. It
     * therefore needs Mirror.getInstance() to be usable, and it must run before the getters'
     * values matter. For example, on a device whose name is not in the HEVC list and with nothing
     * stored, sHevcEnabled becomes false.
     */
    public static void reload() {
        Mirror mirror = Mirror.getInstance();
        sHttpMaxInitialLineLength = SharedPreferencesUtils.getHttpMaxInitialLineLength(mirror,
            DEFAULT_HTTP_MAX_INITIAL_LINE_LENGTH);
        sHttpMaxHeaderSize = SharedPreferencesUtils.getHttpMaxHeaderSize(mirror, DEFAULT_HTTP_MAX_HEADER_SIZE);
        sHttpMaxChunkSize = SharedPreferencesUtils.getHttpMaxChunkSize(mirror, DEFAULT_HTTP_MAX_CHUNK_SIZE);
        sHeartbeatPeriod = SharedPreferencesUtils.getHeartbeatPeriod(mirror, DEFAULT_HEARTBEAT_PERIOD);
        sSSLEnabled = SharedPreferencesUtils.getSSLEnabled(mirror, DEFAULT_SSL_ENABLED);
        sListenThreadCount = SharedPreferencesUtils.getListenThreadCount(mirror, DEFAULT_LISTEN_THREAD_COUNT);
        // Each default is applied on its own. If a listen count of 4 is stored but no HTTP count,
        // the HTTP count still becomes 2 * CORES, not 8.
        sHttpThreadCount = SharedPreferencesUtils.getHttpThreadCount(mirror, DEFAULT_HTTP_THREAD_COUNT);
        sMessageThreadCount = SharedPreferencesUtils.getMessageThreadCount(mirror, DEFAULT_MESSAGE_THREAD_COUNT);
        sRoutecastEnabled = SharedPreferencesUtils.getRoutecastEnabled(mirror, DEFAULT_ROUTECAST_ENABLED);
        sRemoteResolverEnabled = SharedPreferencesUtils.getRemoteResolverEnabled(mirror, DEFAULT_REMOTE_RESOLVER_ENABLED);
        sHevcEnabled = SharedPreferencesUtils.getHevcEnabled(mirror, DEFAULT_HEVC_ENABLED);
        sP3Enabled = SharedPreferencesUtils.getP3Enabled(mirror,DEFAULT_P3_ENABLED);
        sDefaultFloatWindow = SharedPreferencesUtils.isDefaultFloatWindow(mirror, DEFAULT_FLOAT_WINDOW);
        sSupportAllAppSubScreen = SharedPreferencesUtils.isSupportAllAppSubScreen(mirror, DEFAULT_SUPPORT_ALL_APP_SUB_SCREEN);
    }
}
