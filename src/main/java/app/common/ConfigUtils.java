/*
 * Reads a configuration property at a given level from the TrustedDeviceManager of the application
 * context. It returns null when the context, key or manager is missing.
 */
package app.common;

import android.content.Context;
import android.text.TextUtils;

import networking.TrustedDeviceManager;

public abstract class ConfigUtils {

  public static String getConfigValue(Context context, String key, int level) {
    if (null == context || TextUtils.isEmpty(key)) {
      return null;
    }
    TrustedDeviceManager manager = TrustedDeviceManager.getInstance(context.getApplicationContext());
    if (null == manager) {
      return null;
    }
    return manager.getProperty(key, level);
  }
}
