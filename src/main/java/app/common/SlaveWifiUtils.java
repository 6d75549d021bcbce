/*
 * Controls the slave Wi-Fi through the platform class SlaveWifiManager, reached only by
 * reflection. The lazily created singleton checks device support, looks up the service named by
 * the class's SERVICE_NAME and caches method handles. If any lookup throws, the remaining handles
 * stay null and the support checks decide what runs. closeSlaveWifi turns the interface off only
 * when it is on and records that, so a later resumeSlaveWifi turns it back on once.
 */
package app.common;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.text.TextUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import app.context.PageCache;

public class SlaveWifiUtils {

    private final static String TAG = "SlaveWifiUtils";

    /**
     * Volatile, so the double-checked lock in getInstance publishes a fully built instance.
     */
    private static volatile SlaveWifiUtils instance = null;
    /**
     * 是否为双卡双wifi机型
     */
    private boolean supported;

    private WifiManager wifiManager;
    private Object slaveWifiService = null;
    private Method slaveWifiMethod = null;
    private Method setSlaveEnabledMethod = null;
    private Method connectionInfoMethod = null;
    private Method currentNetworkMethod = null;
    private Method dhcpInfoMethod = null;
    private Method disconnectMethod = null;
    private Method connectApMethod = null;
    private Method connectConfigMethod = null;
    private Method stateMethod = null;
    //局域网连接时是否被关闭过，用于在resume时重开
    private boolean wasClosed = false;

    private SlaveWifiUtils() {
        Context context = PageCache.getInstance().obtainContext(null);
        // With no context the instance keeps supported false and no service, so every enable or
        // disable call is skipped, and that instance stays cached.
        if (null == context) {
            Logger2.error(TAG, "SlaveWifiUtils construct but context is null.");
            return;
        }
        try {
            // If this class is absent, control jumps to the catch before supported is set, so it
            // stays false.
            Class<?> wifiManagerClass = Class.forName("android.net.wifi.SlaveWifiManager");
            //是否设置支持双卡双Wi-Fi
            supported = checkSlaveWifiSupport(context);
            //获取slave wifi的service
            initSlaveService(context, wifiManagerClass);
            //反射获取slave wifi相关方法
            setSlaveEnabledMethod = wifiManagerClass.getDeclaredMethod("setWifiSlaveEnabled",
                    boolean.class);
            connectionInfoMethod = wifiManagerClass.getDeclaredMethod(
                    "getWifiSlaveConnectionInfo");
            currentNetworkMethod = wifiManagerClass.getDeclaredMethod(
                    "getSlaveWifiCurrentNetwork");
            dhcpInfoMethod = wifiManagerClass.getDeclaredMethod("getSlaveDhcpInfo");
            disconnectMethod = wifiManagerClass.getDeclaredMethod("disconnectSlaveWifi");
            // connectToSlaveAp is overloaded; the int and WifiConfiguration parameter types pick
            // which overload each handle binds to.
            connectApMethod = wifiManagerClass.getDeclaredMethod("connectToSlaveAp", int.class);
            connectConfigMethod = wifiManagerClass.getDeclaredMethod("connectToSlaveAp",
                    WifiConfiguration.class);
            stateMethod = wifiManagerClass.getDeclaredMethod("getSlaveWifiState");
        } catch (Exception e) {
            Logger2.error(TAG, "the device don't support dual wifi, return " + e);
        }

    }

    public static SlaveWifiUtils getInstance() {
        if (null == instance) {
            synchronized (SlaveWifiUtils.class) {
                if (instance == null) {
                    instance = new SlaveWifiUtils();
                }
            }
        }
        return instance;
    }

    /**
     * close slave wifi
     */
    public void closeSlaveWifi() {
        // wasClosed is set only when the interface was on, so resume never enables one that was
        // already off. The flag is set even when the reflective call is skipped or fails.
        if (isSlaveWifiEnabled()) {
            Logger2.debug(TAG, "closeSlaveWifi");
            setSlaveWifiEnabled(false);
            wasClosed = true;
        }
    }

    /**
     * resume slave wifi
     */
    public void resumeSlaveWifi() {
        if (wasClosed) {
            Logger2.debug(TAG, "resumeSlaveWifi");
            // The flag is cleared before enabling, so repeated resume calls enable at most once
            // per close.
            wasClosed = false;
            setSlaveWifiEnabled(true);
        }
    }

    public void onSlaveWifiDisabled() {

    }

    public void onSlaveWifiEnabled() {

    }

    private String getServiceName(Class clazz) {
        String name = "";
        try {
            // Reads the public static SERVICE_NAME constant. On any failure it prints the stack
            // trace and keeps the empty-string fallback.
            Field field = clazz.getField("SERVICE_NAME");
            name = (String) field.get(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return name;
    }

    private WifiManager getWifiManager(Context context) {
        if (null == wifiManager) {
            wifiManager = context.getSystemService(
                    android.net.wifi.WifiManager.class);
        }
        return wifiManager;
    }

    private void initSlaveService(Context context, Class clazz) {
        // The service is fetched only after support was confirmed; otherwise slaveWifiService
        // stays null and isAvailable is false.
        if (supported) {
            try {
                slaveWifiService = context.getSystemService(getServiceName(clazz));
            } catch (Exception e) {
                Logger2.error(TAG, "getInstance Exception:" + e);
            }
        }
    }

    private boolean isAvailable() {
        return supported && (null != slaveWifiService);
    }

    /**
     * 获取局域网开关
     */
    public boolean isSlaveWifiEnabled() {
        Context context = PageCache.getInstance().obtainContext(null);
        if (null == context) {
            Logger2.error(TAG, "isSlaveWifiEnabled but context is null.");
            return false;
        }
        try {
            WifiManager manager = getWifiManager(context);
            // Three conditions must all hold: primary Wi-Fi on, the global wifi_slave_on value
            // equal to 1, and the access point disabled. A missing wifi_slave_on key throws
            // SettingNotFoundException, which is read as off.
            return manager.isWifiEnabled()
                    && (Settings.Global.getInt(context.getContentResolver(),
                    "wifi_slave_on") == 1) && NetworkUtils.isWifiApDisabled(context);
        } catch (Settings.SettingNotFoundException ignore) {
            return false;
        }
    }

    /**
     * 设置局域网开关
     */
    private void setSlaveWifiEnabled(boolean enabled) {
        // Returns without doing anything when support is off or the service lookup failed.
        if (!isAvailable()) {
            return;
        }
        Boolean result = false;
        try {
            // result starts as false, so a call that throws is logged as ret=false.
            result = (Boolean) setSlaveEnabledMethod.invoke(slaveWifiService,
                    enabled);
        } catch (Exception e) {
            Logger2.error(TAG, "setWifiSlaveEnabled Exception:" + e);
        }
        Logger2.debug(TAG, "setWifiSlaveEnabled=" + enabled + ",ret=" + result);
    }

    /**
     * 1:true
     * 0:false
     *
     * @return 是否支持
     */
    public boolean checkSlaveWifiSupport(Context context) {
        String mirrorConfig = Settings.System.getString(context.getContentResolver(),
                "cloud_slave_wifi_support");
        // A system setting of exactly "off" turns support off outright. Any other value, including
        // unset, falls through to the framework boolean resource config_slave_wifi_support, and a
        // missing resource gives false.
        if (TextUtils.equals("off", mirrorConfig)) {
            return false;
        } else {
            try {
                return context.getResources().getBoolean(
                        context.getResources().getIdentifier("config_slave_wifi_support", "bool",
                                "android.miui"));
            } catch (Exception e) {
                return false;
            }
        }
    }

}
