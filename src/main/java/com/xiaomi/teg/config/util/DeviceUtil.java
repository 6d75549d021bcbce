/*
 * Collects device, locale, ROM and network facts, reading hidden platform and vendor values
 * through reflection so the code still runs where those classes are absent. The static initializer
 * looks up the SystemProperties getter, a vendor Build class and a vendor settings method once.
 * Each lookup that fails is ignored and leaves its field null, and the readers that use those
 * fields check for null and fall back to a default. The instance id, OAID and vendor check are
 * cached in static fields after their first successful computation. getInstanceId reads and writes
 * through Prefs, so Prefs.init must already have run.
 */
package com.xiaomi.teg.config.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.xiaomi.teg.config.GlobalHolder;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;
import java.util.UUID;

public class DeviceUtil {
    private static final String EMPTY_STRING = "";
    private static final int MEID_LENGTH = 14;

    private static String sOAID;
    /**
     * Reflective handle on SystemProperties.get(String); when the lookup failed it stays null and
     * getProp returns null for every key.
     */
    private static Method sGetProp;
    private static Method sMiuiUEPMethod;
    private static Class sMiuiBuild;
    /**
     * Boxed so that null can mean "not yet computed"; isMiui fills it on its first call.
     */
    private static Boolean sIsMiui;

    static {
        // Each lookup has its own try, so one missing class does not stop the later lookups from
        // being attempted.
        try {
            Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            sGetProp = systemProperties.getMethod("get", String.class);
        } catch (Exception e) {
            // ignore
        }

        try {
            sMiuiBuild = Class.forName("miui.os.Build");
        } catch (Exception e) {
            // ignore
        }

        try {
            Class<?> secureClass = Class.forName("android.provider.MiuiSettings$Secure");
            sMiuiUEPMethod = secureClass.getDeclaredMethod("isUserExperienceProgramEnable", ContentResolver.class);
            sMiuiUEPMethod.setAccessible(true);
        } catch (Exception e) {
            // ignore
        }
    }

    private static String sInstanceId;

    public static String getInstanceId() {
        if (!TextUtils.isEmpty(sInstanceId)) {
            return sInstanceId;
        }

        // The persisted id is tried before a new one is generated; if Prefs.init has not run, this
        // call throws NullPointerException on the unset preferences field.
        sInstanceId = Prefs.getInstanceId();

        if (TextUtils.isEmpty(sInstanceId)) {
            // The new random UUID is written back, so later launches reuse the same id instead of
            // generating another.
            sInstanceId = UUID.randomUUID().toString();
            Prefs.saveInstanceId(sInstanceId);
        }
        return sInstanceId;
    }

    public static String getLanguage() {
        // Example: an English locale with country US gives "en_US"; a locale with an empty country
        // gives "en_".
        return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry();
    }

    public static String getMIUIVersion() {
        return getProp("ro.miui.ui.version.name");
    }

    /**
     * Checks the vendor flags in the order alpha, development, stable and returns the first that
     * is true; returns "" when the class is absent, a field is missing or none of the flags is
     * set.
     */
    public static String getMiuiRomType() {
        if (sMiuiBuild != null) {
            try {
                Field isAlphaBuildField = sMiuiBuild.getField("IS_ALPHA_BUILD");
                boolean isAlpha = (boolean) isAlphaBuildField.get(null);
                if (isAlpha) {
                    return "alpha";
                }

                Field isDevelopmentVersionField = sMiuiBuild.getField("IS_DEVELOPMENT_VERSION");
                boolean isDev = (boolean) isDevelopmentVersionField.get(null);
                if (isDev) {
                    return "development";
                }

                Field isStableVersionField = sMiuiBuild.getField("IS_STABLE_VERSION");
                boolean isStable = (boolean) isStableVersionField.get(null);
                if (isStable) {
                    return "stable";
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return "";
    }

    public static String getOAID() {
        // An empty result counts like null, so an empty OAID from IdentifierManager is looked up
        // again on the next call.
        if (TextUtils.isEmpty(sOAID)) {
            sOAID = IdentifierManager.getOAID(GlobalHolder.getContext());
        }

        return sOAID;
    }

    @SuppressWarnings("WeakerAccess")
    public static String getOSBuild() {
        return Build.VERSION.INCREMENTAL;
    }

    public static String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getPlatformName() {
        return "android";
    }

    /**
     * Returns null when the reflective getter was not found or the call throws; the failure is
     * logged only when debug logging is enabled.
     */
    private static String getProp(String key) {
        try {
            if (sGetProp != null) {
                return String.valueOf(sGetProp.invoke(null, key));
            }
        } catch (Exception e) {
            Logger.d("getProp failed ex: " + e.getMessage());
        }
        return null;
    }

    public static String getRadio(Context context) {
        // Example: a property value of "46000,00000" yields "46000", because empty entries and
        // entries equal to "00000" are dropped and the rest are rejoined with commas.
        String operator = getProp("gsm.operator.numeric");
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(operator)) {
            for (String item : operator.split(",")) {
                if (!TextUtils.isEmpty(item) && !"00000".equals(item)) {
                    if (builder.length() > 0) {
                        builder.append(",");
                    }
                    builder.append(item);
                }
            }
        }
        operator = builder.toString();
        // TelephonyManager is asked only when the property gave no usable entry; the final null
        // check means the result is never null.
        if (TextUtils.isEmpty(operator)) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operator = telephonyManager.getNetworkOperator();
        }
        return operator != null ? operator : EMPTY_STRING;
    }

    public static String getRegion() {
        // The vendor region property wins; when it is empty the locale country, such as "US", is
        // used instead.
        String region = getProp("ro.miui.region");
        if (TextUtils.isEmpty(region)) {
            region = Locale.getDefault().getCountry();
        }
        return region != null ? region : EMPTY_STRING;
    }

    private static boolean hasPermission(Context context, String permission) {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * A true vendor flag settles the answer; otherwise any region other than "CN" counts as
     * international, so a device without the vendor class whose region is "US", or is empty,
     * returns true.
     */
    public static boolean isInternationalBuild() {
        boolean isInternational = false;
        if (sMiuiBuild != null) {
            try {
                Field isInternationalBuildField = sMiuiBuild.getField("IS_INTERNATIONAL_BUILD");
                isInternational = (boolean) isInternationalBuildField.get(null);
            } catch (Exception e) {
                // ignore
            }
        }

        if (!isInternational) {
            try {
                isInternational = !TextUtils.equals(getRegion(), "CN");
            } catch (Exception e1) {
                // ignore
            }
        }
        return isInternational;
    }

    private static boolean isMEIDFormat(String meid) {
        return meid != null && meid.length() == MEID_LENGTH && !meid.matches("^0*$");
    }

    public static boolean isMiui() {
        if (sIsMiui != null) {
            return sIsMiui;
        }
        // Any non-empty version code marks the device as the vendor ROM; the cached answer is
        // reused for every later call in the process.
        if (!TextUtils.isEmpty(getProp("ro.miui.ui.version.code"))) {
            sIsMiui = true;
        } else {
            sIsMiui = false;
        }
        return sIsMiui;
    }

    private static boolean isMultiSim() {
        if ("dsds".equals(getProp("persist.radio.multisim.config"))) {
            return true;
        }
        String device = Build.DEVICE;
        return "lcsh92_wet_jb9".equals(device) || "lcsh92_wet_tdd".equals(device) || "HM2013022".equals(device) || "HM2013023".equals(device) || "armani".equals(device) || "HM2014011".equals(device) || "HM2014012".equals(device);
    }

    public static boolean isNetworkConnected() {
        Context context = GlobalHolder.getContext();
        // When ACCESS_NETWORK_STATE is not granted (checkPermission returns something other than
        // 0, PERMISSION_GRANTED), the method assumes the network is up and returns true; with no
        // active network it returns false.
        if (context.checkPermission("android.permission.ACCESS_NETWORK_STATE", android.os.Process.myPid(), android.os.Process.myUid()) != 0)
            return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            return info.isConnected();
        }
        return false;
    }

    private static boolean isSupportCDMAForKK() {
        return false;
    }
}
