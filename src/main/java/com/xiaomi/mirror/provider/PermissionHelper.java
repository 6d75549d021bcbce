/*
 * Grants URI permissions through the mirror manager in two directions. Grants from this app's uid
 * let other packages read or write its URIs. grantPermissionToMirror lets this app use a URI owned
 * by a named package. A fixed BADASSES list gets prefix read access to the remote provider root,
 * both in bulk and when a listed package's status changes.
 */
package com.xiaomi.mirror.provider;

import android.content.Intent;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import com.xiaomi.mirror.Logs;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.utils.SystemUtils;

import java.util.ArrayList;

import miui.os.UserHandle;
import miui.securityspace.XSpaceUserHandle;

public class PermissionHelper {
    public static final String TAG = "PermissionHelper";
    public static final ArrayList<String> BADASSES = new ArrayList<>();
    public static final Uri URI = new Uri.Builder().scheme("content").authority("com.xiaomi.mirror.remoteprovider").build();

    static {
        BADASSES.add("com.tencent.mobileqq");
        BADASSES.add("com.tencent.mm");
    }

    public PermissionHelper() {

    }

    public static void grantReadPermissionToPackage(Uri uri, String packageName, int userId) {
        // A null URI or package returns silently with nothing granted.
        if (uri == null || packageName == null) return;
        ArrayList<Uri> uris = new ArrayList<>(1);
        uris.add(uri);

        Mirror.getInstance().getMirrorManager()
                .grantUriPermissionsToPackage(uris, Process.myUid(), packageName, userId,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
    }

    public static void grantPermissionToPackage(Uri uri, String packageName, int userId) {
        if (uri == null || packageName == null) return;
        ArrayList<Uri> uris = new ArrayList<>(1);
        uris.add(uri);

        // Read and write are granted on this exact URI only, with no prefix flag.
        Mirror.getInstance().getMirrorManager()
                .grantUriPermissionsToPackage(uris, Process.myUid(), packageName, userId,
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static void grantPermissionToMirror(Uri uri, String pkgName) {
        if (uri == null || pkgName == null) return;
        ArrayList<Uri> uris = new ArrayList<>(1);
        uris.add(uri);
        // The source uid is the named package's uid and the target is this app in the current
        // user, the reverse of the two methods above.
        Mirror.getInstance().getMirrorManager()
                .grantUriPermissionsToPackage(uris, SystemUtils.getAppUid(Mirror.getInstance().getPackageManager(), pkgName),
                        Mirror.getInstance().getPackageName(), SystemUtils.myUserId(),
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    /**
     * This instance overload always grants prefix read access on the remote provider root URI.
     */
    private void grantReadPermissionToPackage(String packageName, int userHandle) {
        Logs.d(TAG, "grant permission to " + packageName + "/u" + userHandle);
        grantReadPermissionToPackage(URI, packageName, userHandle);
    }

    public void grantPermissionToBadasses() {
        // Each listed package is granted in the current user, and granted again in the XSpace user
        // only if it is installed there.
        for (String pkg : BADASSES) {
            grantReadPermissionToPackage(pkg, UserHandle.myUserId());
            // 999 is the XSpace user id
            if (XSpaceUserHandle.isAppInXSpace(Mirror.getInstance(), pkg))
                grantReadPermissionToPackage(pkg, 999);
        }
    }

    public void onPackageStatusChange(Intent intent) {
        Uri data = intent.getData();
        // For a package: URI such as "package:com.example", the scheme-specific part is
        // "com.example".
        String pkg = (data == null) ? null : data.getSchemeSpecificPart();
        if (!TextUtils.isEmpty(pkg)) {
            if (BADASSES.contains(pkg)) {
                int uid = intent.getIntExtra(Intent.EXTRA_UID, -1);
                // The target user is derived from the broadcast's uid extra, which defaults to -1
                // when absent.
                int userHandle = SystemUtils.getUserId(uid);
                grantReadPermissionToPackage(pkg, userHandle);
            }
        }
    }
}
