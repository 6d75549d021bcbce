/*
 * Classifies the device as one of the string constants below and caches the answer for the
 * process. uiMode first checks UiModeManager's mode type, then falls back to system properties
 * read by reflection on android.os.SystemProperties and to a package-manager feature check. Every
 * is* helper compares that result with one constant.
 */
package com.xiaomi.dist.utils;

import android.app.UiModeManager;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Objects;

/**
 * Keep stops code shrinking from removing or renaming the class.
 */
@Keep
public final class UIModeUtils {
  private static final String SYSTEM_PROPERTIES = "android.os.SystemProperties";

  private static final String TAG = "UIModeUtils";

  public static final String UI_MODE_TYPE_UNKNOWN = "unknown";

  public static final String UI_MODE_TYPE_PHONE = "phone";

  public static final String UI_MODE_TYPE_TABLET = "tablet";

  public static final String UI_MODE_TYPE_DESK = "desk";

  public static final String UI_MODE_TYPE_TELEVISION = "tv";

  public static final String UI_MODE_TYPE_WATCH = "watch";

  public static final String UI_MODE_TYPE_CAR = "car";

  public static final String UI_MODE_TYPE_GLASSES = "glasses";

  public static final String UI_MODE_TYPE_SOUND = "sound";

  public static final String UI_MODE_TYPE_NORMAL = "normal";

  /**
   * Filled by uiMode; once non-empty, every later call returns it without consulting the Context,
   * and nothing resets it.
   */
  private static String sUiModeType = null;

  private UIModeUtils() {}

  public static boolean isPhone(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_PHONE);
  }

  public static boolean isTablet(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_TABLET);
  }

  public static boolean isDesk(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_DESK);
  }

  public static boolean isWatch(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_WATCH);
  }

  public static boolean isCar(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_CAR);
  }

  public static boolean isGlasses(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_GLASSES);
  }

  public static boolean isSound(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_SOUND);
  }

  public static boolean isTV(@NonNull Context context) {
    return is(context, UI_MODE_TYPE_TELEVISION);
  }

  /**
   * Throws NullPointerException on a null context or deviceType; passing "unknown" returns true
   * when detection failed.
   */
  public static boolean is(@NonNull Context context, @NonNull String deviceType) {
    Objects.requireNonNull(context);
    Objects.requireNonNull(deviceType);
    return deviceType.equals(uiMode(context));
  }

  @NonNull
  public static String uiMode(@NonNull Context context) {
    Objects.requireNonNull(context);
    if (!TextUtils.isEmpty(sUiModeType))
      return sUiModeType;
    // "uimode" is the value of Context.UI_MODE_SERVICE; with no manager the answer "unknown" is
    // cached for good.
    UiModeManager uiModeManager = (UiModeManager)context.getSystemService("uimode");
    if (uiModeManager == null) {
      sUiModeType = "unknown";
      return "unknown";
    }
    // 4, 2 and 6 are the platform's television, desk and watch mode types; any other type, such as
    // normal or car, falls through to the property checks.
    switch (uiModeManager.getCurrentModeType()) {
      case 4:
        sUiModeType = "tv";
        return "tv";
      case 2:
        sUiModeType = "desk";
        return "desk";
      case 6:
        sUiModeType = "watch";
        return "watch";
    }
    // Tests run in order, so a device matching several gets the first. If none match, the cache
    // stays null and "unknown" is returned, so detection reruns on the next call.
    if (isMiPhone()) {
      sUiModeType = "phone";
    } else if (isTablet()) {
      sUiModeType = "tablet";
    } else if (isMiAutomotive(context)) {
      sUiModeType = "car";
    } else if (isMiGlasses(context)) {
      sUiModeType = "glasses";
    }
    return sUiModeType != null ? sUiModeType : UI_MODE_TYPE_UNKNOWN;
  }

  private static boolean isMiPhone() {
    // True when the UI version code property is non-empty and the build characteristics do not
    // mark a tablet.
    return (!TextUtils.isEmpty(getSystemProperty("ro.miui.ui.version.code", "")) && !isTablet());
  }

  private static boolean isMiAutomotive(@NonNull Context context) {
    return context.getPackageManager().hasSystemFeature("android.hardware.type.automotive");
  }

  private static boolean isMiGlasses(@NonNull Context context) {
    String buildCharacteristics = getSystemProperty("ro.build.characteristics", "");
    return !(buildCharacteristics == null || !buildCharacteristics.contains("glasses"));
  }

  private static boolean isTablet() {
    String buildCharacteristics = getSystemProperty("ro.build.characteristics", "");
    return (buildCharacteristics != null && buildCharacteristics.contains("tablet"));
  }

  /**
   * Returns defValue when the reflective call throws; the read is serialized on the class monitor.
   */
  private static synchronized String getSystemProperty(String prop, String defValue) {
    return (String)callMethod("get", new Class[] { String.class }, defValue, new Object[] { prop });
  }

  /**
   * Any exception, including a missing class or method or one thrown by the invoked method, is
   * logged and replaced with invalidReturn.
   */
  private static Object callMethod(String methodStr, Class[] paramsTypes, Object invalidReturn, Object... params) {
    Object result;
    try {
      result = callStaticObjectMethod(Class.forName(SYSTEM_PROPERTIES), methodStr, paramsTypes, params);
    } catch (Exception e) {
      Log.e("UIModeUtils", "callMethod exception: " + e.getMessage());
      result = invalidReturn;
    }
    return result;
  }

  /**
   * Null paramsTypes selects the no-argument method and ignores params; setAccessible allows
   * calling non-public members.
   */
  private static Object callStaticObjectMethod(Class<?> clz, String methodName, Class[] paramsTypes, Object... params) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
    if (paramsTypes == null) {
      Method method = clz.getDeclaredMethod(methodName, new Class[0]);
      method.setAccessible(true);
      return method.invoke(null, new Object[0]);
    }
    Method method = clz.getDeclaredMethod(methodName, paramsTypes);
    method.setAccessible(true);
    return method.invoke(null, params);
  }
}
