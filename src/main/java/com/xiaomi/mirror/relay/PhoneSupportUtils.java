/*
 * Answers device questions for the mirror relay: whether a wired or Bluetooth headset is
 * connected, whether a UID's package is accepted, and whether the in-call UI can be mirrored. Each
 * check is a stateless query against Android's BluetoothAdapter, AudioManager or PackageManager.
 * The only shared data is the fixed package whitelist filled in the static block.
 */
package com.xiaomi.mirror.relay;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import miuix.os.Build;

public abstract class PhoneSupportUtils {
    /**
     * Package names accepted by isUidSupported when isIncallUi is true, compared against the
     * lower-cased package name.
     */
    public static final List whitelistPackages = new ArrayList();

    static {
        whitelistPackages.add("com.android.incallui");
        whitelistPackages.add("com.miui.home");
        whitelistPackages.add("com.mi.android.globallauncher");
    }

    public static boolean isAnyHeadsetConnected() {
        // The wired check runs first; the Bluetooth A2DP query runs only when no wired headset is
        // found.
        if (isWiredHeadsetOn() || isA2dpConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isA2dpConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected bluetoothAdapter == null");
            return false;
        }
        if (bluetoothAdapter.isEnabled()) {
            // In BluetoothProfile, profile 2 is A2DP and state 2 is STATE_CONNECTED. A disabled
            // adapter returns false without querying.
            int a2dp = bluetoothAdapter.getProfileConnectionState(2);
            MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected a2dp " + a2dp);
            return a2dp == 2;
        }
        MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected false");
        return false;
    }

    public static boolean isAnyBluetoothProfileConnected() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected bluetoothAdapter == null");
            return false;
        }
        if (bluetoothAdapter.isEnabled()) {
            int a2dp = bluetoothAdapter.getProfileConnectionState(2);
            // Profiles 1 and 3 are HEADSET and HEALTH. Any one of the three in STATE_CONNECTED
            // makes the result true.
            int headset = bluetoothAdapter.getProfileConnectionState(1);
            int health = bluetoothAdapter.getProfileConnectionState(3);
            MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected a2dp " + a2dp + " headset " + headset + " health " + health);
            if (a2dp == 2 || headset == 2 || health == 2) {
                return true;
            }
            return false;
        }
        MirrorLogger.debug3("PhoneSupportUtils", "isBluetoothHeadsetConnected false");
        return false;
    }

    /**
     * When isIncallUi is true, only the first package of the UID decides, and it must be in the
     * whitelist after lower-casing. Otherwise every package is scanned for an exact match of the
     * in-call UI package. A UID with no packages returns false.
     */
    public static boolean isUidSupported(int uid, boolean isIncallUi) {
        String[] packageNames = Mirror.getApp().getPackageManager()
                .getPackagesForUid(uid);
        if (packageNames != null) {
            for (String packageName : packageNames) {
                String processName = packageName.toLowerCase(Locale.ROOT);
                if (isIncallUi) {
                    return whitelistPackages.contains(processName);
                } else if (!"com.android.incallui".equals(packageName)) {
                    continue;
                } else {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean isCallUiSupportMirror() {
        // International builds are accepted before the API level is looked at.
        if (Build.IS_INTERNATIONAL_BUILD) {
            MirrorLogger.error3("PhoneSupportUtils", "isCallUiSupportMirrorCall is globalVersion");
            return true;
        }
        // On other builds, API level 31 and below return false.
        if (android.os.Build.VERSION.SDK_INT <= 31) {
            return false;
        }
        try {
            ApplicationInfo app = Mirror.getApp().getPackageManager().getApplicationInfo("com.android.incallui", PackageManager.GET_META_DATA);
            // getInt returns 0 for a missing key, which fails the >= 1 test. A missing package or
            // null metaData throws, and the catch also returns false.
            int mirrorId = app.metaData.getInt("incall_mirror");
            return mirrorId >= 1;
        } catch (Exception e) {
            MirrorLogger.error3("PhoneSupportUtils", "isCallUiSupportMirrorCall err:" + e);
            return false;
        }
    }

    public static boolean isWiredHeadsetOn() {
        return ((AudioManager) Mirror.getApp().getSystemService(Context.AUDIO_SERVICE)).isWiredHeadsetOn();
    }
}
