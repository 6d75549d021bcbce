/*
 * Grants URI permissions to other packages and users through the mirror manager. Static helpers
 * resolve a package's uid for the user encoded in a URI authority and issue read-write or prefix
 * grants. The instance methods push a prefix grant on the remote provider URI to a fixed list of
 * packages, either all at once or when a package intent names one of them.
 */
package app.subscreen;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import app.mirror.util.SystemUtils;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;

import miui.os.UserHandle;
import miui.securityspace.XSpaceUserHandle;

public class PermissionHelper {
    /**
     * Only these packages receive the remote provider grant, both in grantToAllPackages and in
     * onPackageIntent.
     */
    public static final ArrayList grantablePackages = new ArrayList();
    public static final Uri REMOTE_PROVIDER_URI = new Uri.Builder().scheme("content").authority("com.xiaomi.mirror.remoteprovider").build();

    static {
        grantablePackages.add("com.tencent.mobileqq");
        grantablePackages.add("com.tencent.mm");
    }

    public static int getPackageUid(String pkgname, int user, Context context) {
        PackageManager pm = context.getPackageManager();

        int uid;
        try {
            // The user-scoped uid lookup is reached by reflection with flags 0; any failure,
            // including a missing method or an unknown package, yields -1.
            Method getPackageUidAsUser = pm.getClass().getMethod("getPackageUidAsUser", String.class, int.class, int.class);
            uid = (Integer) getPackageUidAsUser.invoke(pm, pkgname, 0, user);
            return uid;
        } catch (Exception e) {
            MirrorLogger.debug2("PermissionHelper", "getUidFromPackageAndUser failed. ", e);
            uid = -1;
            return uid;
        }
    }

    public static int getPackageUidForUri(String pkgname, Uri uri) {
        // The user defaults to the caller's own when the URI has no user prefix; a prefix that
        // fails to parse gives -1, and the lookup is skipped.
        int user = getUserIdFromUri(uri, UserHandle.myUserId());
        return user != -1 ? getPackageUid(pkgname, user, Mirror.getApp().getApplicationContext()) : -1;
    }

    public static int getUserIdFromUri(Uri uri, int defaultValue) {
        String auth = uri == null ? null : uri.getAuthority();
        if (auth != null) {
            // An authority of the form "userId@authority" carries the user id before the '@'
            int end = auth.lastIndexOf(64);
            if (end != -1) {
                String userIdString = auth.substring(0, end);

                try {
                    // E.g. "10@media" gives user 10, while "x@media" fails to parse and returns -1
                    // rather than the default.
                    return Integer.parseInt(userIdString);
                } catch (NumberFormatException e) {
                    MirrorLogger.warn2("PermissionHelper", "Error parsing userId.", e);
                    return -1;
                }
            }
        }

        return defaultValue;
    }

    public static void grantUriPermission(Uri uri, String pkg) {
        int uid = getPackageUidForUri(pkg, uri);
        MirrorLogger.debug3("PermissionHelper", "getUidFromUriAndPackage:" + uid);
        // A -1 from the URI route, whether from an unparsable user or a failed reflective lookup,
        // falls back to the package's uid from SystemUtils.
        if (uid == -1) {
            uid = SystemUtils.getPackageUid(Mirror.getApp().getPackageManager(), pkg);
        }

        // A null uri or package skips the grant, though the uid lookup above has already run.
        if (uri != null && pkg != null) {
            ArrayList<Uri> uris = new ArrayList(1);
            uris.add(uri);
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(uris, uid, Mirror.getApp().getPackageName(), SystemUtils.getCurrentUserId(), 3);
        }

    }

    public static void grantReadWriteUriPermission(Uri uri, String pkg, int toUserId) {
        if (uri != null && pkg != null) {
            ArrayList<Uri> uris = new ArrayList(1);
            uris.add(uri);
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(uris, android.os.Process.myUid(), pkg, toUserId, 3);
        }

    }

    public static void grantPrefixUriPermission(Uri uri, String pkg, int toUserId) {
        if (uri != null && pkg != null) {
            ArrayList<Uri> uris = new ArrayList(1);
            uris.add(uri);
            // Same call as the read-write grant, but with mode 129 in place of 3.
            Mirror.getApp().getMirrorManager().grantUriPermissionsToPackage(uris, android.os.Process.myUid(), pkg, toUserId, 129);
        }

    }

    public void grantToAllPackages() {
        Iterator iterator = grantablePackages.iterator();

        while (iterator.hasNext()) {
            String pkg = (String) iterator.next();
            this.grantToPackage(pkg, UserHandle.myUserId());
            // The package also gets a grant as user 999 when isAppInXSpace reports it there.
            if (XSpaceUserHandle.isAppInXSpace(Mirror.getApp(), pkg)) {
                this.grantToPackage(pkg, 999);
            }
        }

    }

    public final void grantToPackage(String pkg, int userId) {
        MirrorLogger.debug3("PermissionHelper", "grant permission to " + pkg + "/u" + userId);
        grantPrefixUriPermission(REMOTE_PROVIDER_URI, pkg, userId);
    }

    public void onPackageIntent(Intent intent) {
        Uri uri = intent.getData();
        String packages = uri == null ? null : uri.getSchemeSpecificPart();
        // The package name is the data URI's scheme-specific part, and the grant goes to the user
        // derived from the intent's UID extra, which defaults to -1 when absent.
        if (!TextUtils.isEmpty(packages) && grantablePackages.contains(packages)) {
            this.grantToPackage(packages, SystemUtils.getUserIdFromUid(intent.getIntExtra("android.intent.extra.UID", -1)));
        }

    }
}
