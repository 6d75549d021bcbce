/*
 * Reads the Wi-Fi access point state by calling WifiManager's getWifiApState through reflection,
 * and derives the disabled and enabled checks from it.
 */
package app.common;

import android.content.Context;
import android.net.wifi.WifiManager;

public abstract class NetworkUtils {
  private static final String TAG = "BaseNetworkUtils";

  /**
   * get static result of wifi ap state
   *
   * @return {@link android.net.wifi.WifiManager#WIFI_AP_STATE_DISABLED} ~
   *     {@link android.net.wifi.WifiManager#WIFI_AP_STATE_FAILED}, or if failed,
   *     {@link android.net.wifi.WifiManager#WIFI_AP_STATE_FAILED}
   */
  public static int getWifiApState(Context context) {
    int state = WifiManager.WIFI_AP_STATE_FAILED;
    WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
    try {
      // Any reflection failure, such as a missing or inaccessible method, is logged and leaves
      // state at WIFI_AP_STATE_FAILED, so both helpers then return false.
      state = (int) WifiManager.class.getDeclaredMethod("getWifiApState").invoke(wm);
    } catch (Exception e) {
      Logger2.error(TAG, "get wifi ap state failed: " + e.toString());
    }
    return state;
  }

  public static boolean isWifiApDisabled(Context context) {
    return getWifiApState(context) == WifiManager.WIFI_AP_STATE_DISABLED;
  }

  public static boolean isWifiApEnabled(Context context) {
    return getWifiApState(context) == WifiManager.WIFI_AP_STATE_ENABLED;
  }
}
