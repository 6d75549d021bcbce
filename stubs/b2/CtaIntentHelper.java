// Stand-in for the OS vendor's consent (CTA) SDK intent helper (b2.CtaIntentHelper): the runtime
// permissions the consent covers are the dangerous permissions the app requests, with the
// framework's descriptions; the consent uri names the app's package.
package b2;

import android.app.ActivityThread;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CtaIntentHelper {
    public static String[] getRuntimePermissions() {
        Context context = ActivityThread.currentApplication();
        return context == null ? new String[0] : dangerousPermissions(context).toArray(new String[0]);
    }

    public static String[] getRuntimePermissionDescriptions(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> descriptions = new ArrayList<>();
        for (String permission : dangerousPermissions(context)) {
            try {
                CharSequence text = pm.getPermissionInfo(permission, 0).loadDescription(pm);
                descriptions.add(text == null ? permission : text.toString());
            } catch (PackageManager.NameNotFoundException e) {
                descriptions.add(permission);
            }
        }
        return descriptions.toArray(new String[0]);
    }

    public static Uri getCtaUri(Context context) {
        return Uri.fromParts("package", context.getPackageName(), null);
    }

    private static List<String> dangerousPermissions(Context context) {
        PackageManager pm = context.getPackageManager();
        List<String> permissions = new ArrayList<>();
        try {
            PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    try {
                        PermissionInfo permissionInfo = pm.getPermissionInfo(permission, 0);
                        if (permissionInfo.getProtection() == PermissionInfo.PROTECTION_DANGEROUS) {
                            permissions.add(permission);
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // a permission the framework doesn't define is no runtime permission
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // no package info: no permissions to declare
        }
        return permissions;
    }
}
