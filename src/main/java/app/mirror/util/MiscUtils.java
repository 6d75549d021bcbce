/*
 * Thin forwards to Utils, IconCache and HexUtils for process names and digests, plus big-endian
 * reads from a byte array, masking of values for logs, a main-thread check and launcher-activity
 * lookups.
 */
package app.mirror.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import com.xiaomi.mirror.utils.Utils;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import app.icon.IconCache;
import util.PrivacyMasker;

/**
 * Small helpers under the names their callers use. A process name is "package~suffix", where the
 * suffix is a pid or a user id (see Utils.mergePkgAndPid).
 */
public final class MiscUtils {
    /**
     * Six colon-separated pairs of hex digits in either case, such as "AA:bb:01:23:45:67";
     * addresses written with dashes are not matched.
     */
    private static final Pattern MAC = Pattern.compile("([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}");

    private MiscUtils() {
    }

    public static String stripTildeSuffix(String processName) {
        return Utils.splitPkg(processName);
    }

    public static String parsePackageName(String processName) {
        return Utils.splitPkg(processName);
    }

    public static int parseTildeInt(String processName) {
        return Utils.splitPid(processName);
    }

    public static int parseUserId(String processName) {
        return Utils.splitPid(processName);
    }

    public static String joinWithTilde(Object first, Object second) {
        return first + Utils.PACKAGE_SEPARATOR + second;
    }

    public static String buildProcessName(String pkg, int userId) {
        return Utils.mergePkgAndPid(pkg, userId);
    }

    public static String md5Hex(String str) {
        return IconCache.md5Hex(str);
    }

    public static String digestHex(byte[] bytes) {
        return Utils.md5(bytes);
    }

    public static String toHex(byte[] bytes) {
        return HexUtils.toHexString(bytes);
    }

    /** Big-endian int at offset, as the share socket writes it. */
    public static int readInt(byte[] bytes, int offset) {
        // Each byte is masked with 0xff before shifting, because Java bytes are signed and 0x80
        // would otherwise spread ones into the higher bits; bytes {0, 0, 1, 2} give 258.
        return ((bytes[offset] & 0xff) << 24) | ((bytes[offset + 1] & 0xff) << 16)
                | ((bytes[offset + 2] & 0xff) << 8) | (bytes[offset + 3] & 0xff);
    }

    public static float readFloat(byte[] bytes, int offset) {
        // Reinterprets the same four bytes as an IEEE 754 float, so bytes {0x3f, 0x80, 0, 0} read
        // as 1.0.
        return Float.intBitsToFloat(readInt(bytes, offset));
    }

    public static String maskLastTwo(String value) {
        // Null and strings of up to two characters come back unchanged; "AB12" becomes "AB**".
        if (value == null || value.length() <= 2) {
            return value;
        }
        return value.substring(0, value.length() - 2) + "**";
    }

    /** The text of the object with each MAC address in it masked, for logs. */
    public static String maskBtMac(Object obj) {
        String text = String.valueOf(obj);
        Matcher m = MAC.matcher(text);
        StringBuffer sb = new StringBuffer();
        // appendReplacement copies the text before each match and then the masked address;
        // appendTail adds whatever follows the last match.
        while (m.find()) {
            m.appendReplacement(sb, PrivacyMasker.maskMacAddress(m.group()));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    public static boolean isMainThread() {
        // True only when the caller runs on the thread of the main looper.
        return Looper.getMainLooper().isCurrentThread();
    }

    public static ComponentName getMainActivity(Context context, String pkg) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(pkg);
        // getLaunchIntentForPackage gives null for a package with no launcher entry or one that is
        // not installed, and so does this method.
        return intent == null ? null : intent.getComponent();
    }

    public static ComponentName findLauncherComponent(Context context, String pkg) {
        return getMainActivity(context, pkg);
    }

    /** A ROM that hands the connection service to the display-mode (drariro) package. */
    public static boolean isDisplayModeRom() {
        // Any version code above zero that DeviceUtils2 reports counts, and the check runs again
        // on each call.
        return DeviceUtils2.getVersionCode(com.xiaomi.mirror.Mirror.getApp(), "com.drariro.service") > 0;
    }
}
