/*
 * Static helpers for handing a document to an external office app. putWpsExtras adds two fixed
 * extras to an outgoing Intent. isWpsSupported returns true only when the package named in the
 * call is installed with versionCode 510 or higher; a missing package is logged and gives false.
 */
package com.xiaomi.mirror.relay;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

public abstract class WpsSupportUtil {

    private static final String TAG = "WpsSupportUtil";

    public static void putWpsExtras(Intent intent) {
        intent.putExtra("wpsPackageName", "com.xiaomi.mirror");
        intent.putExtra("wpsIsPreview", 1);
    }

    public static boolean isWpsSupported(Context context) {
        boolean isSupported = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo("cn.wps.moffice_eng", 0);
            if (packageInfo != null) {
                isSupported = packageInfo.versionCode >= 510;
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "isWPSSupport error: " + e.getMessage());
        }
        return isSupported;
    }
}
