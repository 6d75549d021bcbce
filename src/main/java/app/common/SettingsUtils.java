/*
 * Reads and writes integer and string values in Settings.Secure, mostly through a context taken
 * from PageCache. Each switch query supplies its own default for an unset key and decides on its
 * own what a missing context means.
 */
package app.common;

import android.content.Context;
import android.provider.Settings;

import app.context.PageCache;

/**
 * 设置工具类
 */
public abstract class SettingsUtils {

  /**
   * 是否勾选连接智能互联开关
   *
   * @return true 勾选 | false 未勾选
   */
  public static boolean isConnectCarEnabled() {
    Context context = PageCache.getInstance().obtainContext(null);
    // A missing context counts as enabled, and so does an unset key because the default is 1. Only
    // a stored value other than 1 gives false.
    return context == null
        || getSecureInt(context,
            "pref_key_connectivity_connect_car_state", 1) == 1;
  }

  /**
   * 是否勾选launcher share开关
   *
   * @return true 勾选 | false 未勾选 | null 未设置
   */
  public static Boolean getLauncherShareSwitch() {
    Context context = PageCache.getInstance().obtainContext(null);
    if (context != null) {
      int result = getSecureInt(context,
              "pref_key_share_launcher_switch", -1);
      // Tri-state result: an unset key (-1) gives null, 1 gives true and any other stored value
      // gives false. With no context the result is false.
      return result == -1 ? null : result == 1;
    } else {
      return false;
    }
  }

  /**
   * 是否勾选mirror开关
   *
   * @return true 勾选 | false 未勾选
   */
  public static boolean isMirrorEnabled() {
    Context context = PageCache.getInstance().obtainContext(null);
    return context == null
        || getSecureInt(context,
            "pref_key_mirror_switch", 1) == 1;
  }

  /**
   * 获取整型类型的系统属性
   *
   * @param key Secure属性 key
   * @param defaultValue 获取不到时的默认值
   * @return key对应的值或默认值
   */
  public static int getSecureInt(Context context, String key, int defaultValue) {
    return Settings.Secure.getInt(context.getContentResolver(), key, defaultValue);
  }

  /**
   * 获取字符串类型的系统属性
   *
   * @param key Secure属性 key
   * @return key对应的值或NULL
   */
  public static String getSecureString(Context context, String key) {
    return Settings.Secure.getString(context.getContentResolver(), key);
  }

  /**
   * 是否勾选隐私政策
   *
   * @return true 勾选 | false 未勾选
   */
  public static boolean isInterconnectionPrivacyAccepted(Context context) {
    // Uses the application context of the given one. An unset key counts as accepted because the
    // default is 1.
    return getSecureInt(context.getApplicationContext(),
            "settings_key_interconnection_privacy_state", 1) == 1;
  }

  public static boolean isConnectivityServiceEnabled() {
    Context context = PageCache.getInstance().obtainContext(null);
    // Here both a missing context and an unset key (default 0) give false.
    return context != null && getSecureInt(context,
        "pref_key_connectivity_service_state", 0) == 1;
  }

  /**
   * 写入整型类型的Secure属性
   */
  public static void putSecureInt(Context context, String key, int value) {
    Settings.Secure.putInt(context.getContentResolver(), key, value);
  }

  public static void putSecureLong(Context context, String key, Long value) {
    Settings.Secure.putLong(context.getContentResolver(), key, value);
  }
}
