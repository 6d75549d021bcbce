/*
 * Holds process-wide transport and feature settings in static fields, which init fills from
 * SharedPreferences with defaults from code. The getters just read those fields, so before init
 * they return Java's zero and false. Defaults for the two HEVC flags depend on whether
 * Build.DEVICE is in fixed sets, and the float window default comes from DeviceUtils2.
 * setMaxChunkSize writes both the field and the stored preference, so a later init reads back the
 * same value.
 */
package settings;

import android.os.Build;

import com.xiaomi.mirror.Mirror;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import app.mirror.util.DeviceUtils2;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

public abstract class CapabilityChecker {

    public static long heartbeatPeriod;

    public static int httpMaxInitialLineLength;

    public static int httpMaxHeaderSize;

    public static boolean routecastEnabled;

    public static int httpMaxChunkSize;

    public static boolean sslEnabled;

    public static int listenThreadCount;

    public static int httpThreadCount;

    public static int messageThreadCount;

    public static boolean hevcEnabled;

    public static boolean hevcEnabledAlt;

    public static boolean remoteResolverEnabled;

    public static boolean supportAllAppSubScreen;

    /**
     * Sets the default thread counts: 8 cores give 8 listen threads and 16 HTTP threads.
     */
    public static final int PROCESSOR_COUNT = Runtime.getRuntime().availableProcessors();

    public static final int DEFAULT_LISTEN_THREAD_COUNT = PROCESSOR_COUNT;

    public static final int DEFAULT_HTTP_THREAD_COUNT = DEFAULT_LISTEN_THREAD_COUNT * 2;

    /**
     * Starts false and is overwritten by init, whose default is DEFAULT_FLOAT_WINDOW.
     */
    public static boolean floatWindowEnabled = false;

    public static final Set<String> HEVC_DEVICES = new HashSet(Arrays.asList("thor", "zeus", "cupid", "star", "mars", "venus", "socrates", "zizhan", "psyche", "odin", "alioth", "haydn", "cmi", "umi", "lmi", "cas", "thyme", "apollo", "enuma", "elish", "nabu", "yunluo", "mayfly", "unicorn", "nuwa", "fuxi", "redwood", "mondrian", "ishtar", "yuechu", "marble", "liuqin", "pipa", "yudi", "zircon", "garnet", "houji", "shennong", "manet", "vermeer", "duchamp", "aurora", "sheng", "ruyi", "rothko", "chenfeng", "goku", "uke", "dada", "haotian", "muyu", "zorn", "miro", "rodin", "dijun", "jinghu", "xuanyuan", "onyx", "luming", "violin", "turner"));

    /**
     * Evaluated once at class load against the fixed device set above; it serves only as the
     * default for hevcEnabled in init.
     */
    public static final boolean IS_HEVC_DEVICE = HEVC_DEVICES.contains(Build.DEVICE);

    public static final Set<String> HEVC_ALT_DEVICES = new HashSet(Arrays.asList("ishtar", "nuwa", "fuxi", "socrates", "babylon", "liuqin", "pipa", "yudi", "houji", "shennong", "duchamp", "manet", "vermeer", "aurora", "sheng", "ruyi"));

    public static final boolean IS_HEVC_ALT_DEVICE = HEVC_ALT_DEVICES.contains(Build.DEVICE);

    /**
     * The float window defaults to on only when DeviceUtils2.isAlwaysSupported returns false.
     */
    public static final boolean DEFAULT_FLOAT_WINDOW = !DeviceUtils2.isAlwaysSupported();

    /**
     * Fixed 10000 ms; unlike the other values it is not read from preferences.
     */
    public static long getDefaultTimeout() {
        return 10000L;
    }

    public static long getHeartbeatPeriod() {
        return heartbeatPeriod;
    }

    public static int getMaxChunkSize() {
        return httpMaxChunkSize;
    }

    public static int getHeaderSize() {
        return httpMaxHeaderSize;
    }

    public static int getInitialLineLength() {
        return httpMaxInitialLineLength;
    }

    public static int getHttpThreadCount() {
        return httpThreadCount;
    }

    public static int getListenThreadCount() {
        return listenThreadCount;
    }

    public static int getMessageThreadCount() {
        return messageThreadCount;
    }

    public static boolean isHevcEnabled() {
        return hevcEnabled;
    }

    public static boolean isHevcEnabledAlt() {
        return hevcEnabledAlt;
    }

    public static boolean isRemoteResolverEnabled() {
        return remoteResolverEnabled;
    }

    public static boolean isRoutecastEnabled() {
        return routecastEnabled;
    }

    public static boolean isSslEnabled() {
        return sslEnabled;
    }

    /**
     * Constant false, whatever the preferences hold.
     */
    public static boolean isDisabledFeature() {
        return false;
    }

    public static boolean isSupportAllAppSubScreen() {
        return supportAllAppSubScreen;
    }

    /**
     * Must run before the getters are used. Each value is read with the fallback shown, for
     * example 262144 bytes for the chunk size and 3000 ms for the heartbeat.
     */
    public static void init() {
        Mirror app = Mirror.getApp();
        httpMaxInitialLineLength = SharedPreferencesUtils.getHttpMaxInitialLineLength(app, 4096);
        httpMaxHeaderSize = SharedPreferencesUtils.getHttpMaxHeaderSize(app, 8192);
        httpMaxChunkSize = SharedPreferencesUtils.getHttpMaxChunkSize(app, 262144);
        heartbeatPeriod = SharedPreferencesUtils.getHeartbeatPeriod(app, 3000L);
        sslEnabled = SharedPreferencesUtils.getSSLEnabled(app, true);
        listenThreadCount = SharedPreferencesUtils.getListenThreadCount(app, DEFAULT_LISTEN_THREAD_COUNT);
        httpThreadCount = SharedPreferencesUtils.getHttpThreadCount(app, DEFAULT_HTTP_THREAD_COUNT);
        messageThreadCount = SharedPreferencesUtils.getMessageThreadCount(app, 1);
        routecastEnabled = SharedPreferencesUtils.getRoutecastEnabled(app, true);
        remoteResolverEnabled = SharedPreferencesUtils.getRemoteResolverEnabled(app, false);
        hevcEnabled = SharedPreferencesUtils.getHevcEnabled(app, IS_HEVC_DEVICE);
        // Uses the same getHevcEnabled call as hevcEnabled; the two reads differ only in the
        // default passed.
        hevcEnabledAlt = SharedPreferencesUtils.getHevcEnabled(app, IS_HEVC_ALT_DEVICE);
        floatWindowEnabled = SharedPreferencesUtils.isDefaultFloatWindow(app, DEFAULT_FLOAT_WINDOW);
        supportAllAppSubScreen = SharedPreferencesUtils.isSupportAllAppSubScreen(app, false);
    }

    public static void setMaxChunkSize(int chunkSize) {
        // The field is set first, so getMaxChunkSize returns the new size at once, and then it is
        // persisted for the next init.
        httpMaxChunkSize = chunkSize;
        SharedPreferencesUtils.setHttpMaxChunkSize(Mirror.getApp(), chunkSize);
    }

}
