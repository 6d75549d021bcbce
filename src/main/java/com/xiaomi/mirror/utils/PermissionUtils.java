/*
 * Declares this app's custom permission names and checks through the package manager whether a
 * given package holds one. checkPermission returns true only on PERMISSION_GRANTED, so any other
 * result counts as not granted.
 */
package com.xiaomi.mirror.utils;

import android.content.pm.PackageManager;

import com.xiaomi.mirror.Mirror;

public class PermissionUtils {

    public static final String MIRROR_DEVICE_CHANGED = "com.xiaomi.mirror.permission.MIRROR_DEVICE_CHANGED";

    public static final String MIRROR_CUSTOM_STATE = "com.xiaomi.mirror.permission.MIRROR_CUSTOM_STATE";

    public static final String CONTROL_DOWNLOAD_DIALOG = "com.xiaomi.mirror.permission.CONTROL_DOWNLOAD_DIALOG";

    public static final String RECEIVE_REMOTE_BROADCAST = "com.xiaomi.mirror.permission.RECEIVE_REMOTE_BROADCAST";

    public static final String SEND_REMOTE_BROADCAST = "com.xiaomi.mirror.permission.SEND_REMOTE_BROADCAST";

    public static final String REMOTE_RESOLVER = "com.xiaomi.mirror.permission.REMOTE_RESOLVER";

    /**
     * Asks the package manager by name and package and compares the result to PERMISSION_GRANTED.
     */
    public static boolean checkPermission(String permission, String packageName) {
        return Mirror.getInstance().getPackageManager().checkPermission(permission, packageName) ==
                PackageManager.PERMISSION_GRANTED;
    }
}
