/*
 * Refreshes CapabilityManager for a package when a package-added broadcast names it. For example,
 * data "package:com.example.app" gives the scheme-specific part "com.example.app". A null intent
 * returns at once. Other actions, missing data and empty names are logged and then ignored.
 */
package receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.xiaomi.mirror.MirrorLogger;

import app.synergy4.CapabilityManager;

public class PackageReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String packageName = null;
        if (intent.getData() != null) {
            packageName = intent.getData().getSchemeSpecificPart();
        }
        MirrorLogger.debug3("PackageReceiver", "onReceive action = "
                + action + " packageName = " + packageName);
        if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
            if (!TextUtils.isEmpty(packageName)) {
                CapabilityManager.getInstance().refresh(packageName);
            }
        }
    }
}
