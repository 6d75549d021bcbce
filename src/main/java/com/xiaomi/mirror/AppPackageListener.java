/*
 * Watches package install, change and removal broadcasts and keeps the app's package-dependent
 * state in step with them. startListening registers one PackageChangeReceiver and calls the
 * permission helper's grantToAllPackages. stopListening unregisters the receiver and releases
 * ThirdAppManager. The hasListened flag keeps repeated starts or stops from doing this work twice.
 * The receiver hands added and changed packages to the shared PermissionHelper, and updates
 * ThirdAppManager's launcher list and RecentAppsManager by package name. Two static helpers answer
 * whether a package is installed and whether its version code reaches a minimum.
 */
package com.xiaomi.mirror;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.recent.RecentAppsManager;
import app.subscreen.PermissionHelper;

public class AppPackageListener {
    private static final String TAG = "AppPackageListener";
    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * reference to a half-built instance.
     */
    public static volatile AppPackageListener sInstance = null;

    /**
     * Set by startListening and cleared by stopListening, so registration and grantToAllPackages
     * run once for each start/stop cycle.
     */
    public boolean hasListened = false;
    public PackageChangeReceiver packageReceiver = null;

    public final PermissionHelper helper = new PermissionHelper();

    /**
     * Returns false for a null or empty name without querying PackageManager. A
     * NameNotFoundException also maps to false.
     */
    public static boolean isPackageInstalled(Context context, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return false;
        }

        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            return packageInfo != null;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Any failure, including an unknown package, yields false, so a missing package counts as too
     * old. For example, an installed code of 1200 passes a minimum of 1100 but fails a minimum of
     * 1300.
     */
    public static boolean isPackageVersionAtLeast(String packageName, long versionCode) {
        Context context = Mirror.getApp();
        final PackageManager packageManager = context.getPackageManager();
        long code;

        try {
            final PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            code = packageInfo.getLongVersionCode();
            MirrorLogger.debug3(TAG, packageName + " version code = " + code);
        } catch (Exception e) {
            MirrorLogger.error3(TAG, "get " + packageName + " package info error:" + e);
            return false;
        }
        return code >= versionCode;
    }

    /**
     * The first null check skips locking once the instance exists. The second one, inside the
     * lock, stops two racing threads from each creating an instance.
     */
    public static AppPackageListener getInstance() {
        if (null == sInstance) {
            synchronized (AppPackageListener.class) {
                if (null == sInstance) {
                    sInstance = new AppPackageListener();
                }
            }
        }
        return sInstance;
    }

    /**
     * Does nothing while a receiver is already held. The "package" data scheme is required because
     * package broadcasts carry a package: URI, and a filter without a scheme would not match them.
     */
    public final void registerPackageReceiver(Context ctx) {
        if (packageReceiver == null) {
            packageReceiver = new PackageChangeReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_PACKAGE_ADDED);
            filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            filter.addDataScheme("package");
            ctx.registerReceiver(packageReceiver, filter);
        }
    }

    public void startListening() {
        if (!hasListened) {
            hasListened = true;
            registerPackageReceiver(Mirror.getApp());
            // The receiver is registered before the grant pass, so a package that arrives during
            // the pass still reaches the helper through a broadcast.
            helper.grantToAllPackages();
        }
    }

    public void stopListening() {
        MirrorLogger.info3(TAG, "stopListener mHasListened = " + hasListened);
        if (hasListened) {
            hasListened = false;
            unregisterPackageReceiver(Mirror.getApp());
            ThirdAppManager.getInstance().release();
        }
    }

    /**
     * Exceptions from unregistering are logged rather than thrown. The field is cleared only after
     * a successful unregister.
     */
    public final void unregisterPackageReceiver(Context ctx) {
        try {
            if (packageReceiver != null) {
                ctx.unregisterReceiver(packageReceiver);
                packageReceiver = null;
            }
        } catch (Exception e) {
            MirrorLogger.warn2(TAG, "unregisterPackageListener", e);
        }
    }

    /**
     * An inner class, so it can reach the outer listener's helper through AppPackageListener.this.
     */
    public class PackageChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            String packageName = null;
            if (intent.getData() != null) {
                // For a URI such as package:com.example this yields com.example. The name stays
                // null when the intent has no data.
                packageName = intent.getData().getSchemeSpecificPart();
            }
            MirrorLogger.debug3(TAG, "onReceive action = " + action + " packageName = " + packageName);
            // A changed package only goes to the helper. An added one also goes into the launcher
            // list. A removed one is dropped from the launcher list and the recent apps, and the
            // helper is not told.
            if (Intent.ACTION_PACKAGE_CHANGED.equals(action)) {
                AppPackageListener.getHelper(AppPackageListener.this).onPackageIntent(intent);
            } else if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
                AppPackageListener.getHelper(AppPackageListener.this).onPackageIntent(intent);
                ThirdAppManager.getInstance().addLauncherAppInfo(packageName);
            } else if (Intent.ACTION_PACKAGE_REMOVED.equals(action)) {
                ThirdAppManager.getInstance().removeLauncherAppInfo(packageName);
                RecentAppsManager.getInstance().removeApp(packageName);
            }
        }
    }

    /**
     * Static accessor that the inner receiver uses to reach the helper field.
     */
    public static PermissionHelper getHelper(AppPackageListener apl) {
        return apl.helper;
    }
}
