package com.xiaomi.mirror.settings.helper;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.xiaomi.mirror.R;

import miui.os.Build;

import miuix.appcompat.app.AlertDialog;

public class ScannerHelper {
    public static final String PACKAGE_NAME_BARCODE = "com.xiaomi.scanner";
    public static final String XIAOMI_MARKET_PKG_NAME_DEFAULT = "com.xiaomi.market";
    public static final String NEW_ACTION_SCAN_BARCODE = "miui.intent.action.scanbarcode";
    /**
     * Set once in the static block; empty when the build is not MIUI.
     */
    public static String XIAOMI_MARKET_PKG_NAME;

    static {
        if (Build.IS_MIUI) {
            XIAOMI_MARKET_PKG_NAME = (Build.IS_INTERNATIONAL_BUILD) ? "com.xiaomi.mipicks"
                    : XIAOMI_MARKET_PKG_NAME_DEFAULT;
        } else {
            XIAOMI_MARKET_PKG_NAME = "";
        }
    }

    public static void goToMarketApp(Context context, String packageName) {
        Uri uri = Uri.parse("market://details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            // Failures to start, such as no activity handling the link, are printed and otherwise
            // ignored.
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void goToMarketBrowser(Context context, String packageName) {
        // Fallback used when the store app is missing or disabled; it opens the same package's
        // page in a browser.
        Uri uri = Uri.parse("http://app.xiaomi.com/details?id=" + packageName);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isActivityResolved(Context context, String action) {
        Intent intent = new Intent(action);
        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, which is what
        // startActivity with an implicit intent can reach.
        return pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null;
    }

    public static boolean isBarcodeScannerInstalled(Context context) {
        return isActivityResolved(context, NEW_ACTION_SCAN_BARCODE);
    }

    public static boolean isMiMarketExists(Context context) {
        // An empty store name means this build has no store package to look for.
        if (TextUtils.isEmpty(XIAOMI_MARKET_PKG_NAME)) {
            return false;
        }
        try {
            final PackageManager pm = context.getPackageManager();
            // Throws IllegalArgumentException for a package that is not installed; the catch turns
            // that into false.
            int state = pm.getApplicationEnabledSetting(XIAOMI_MARKET_PKG_NAME);
            // DEFAULT counts as enabled as well as ENABLED. Every disabled state gives false.
            return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                    || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
        } catch (Exception e) {
            return false;
        }
    }

    public static void goToMiMarket(Context context, String packageName) {
        if (isMiMarketExists(context)) {
            goToMarketApp(context, packageName);
        } else {
            goToMarketBrowser(context, packageName);
        }
    }

    public static void startBarcodeScanner(final Context context) {
        // The application context is used only for the resolve check; the start and the dialog use
        // the caller's context.
        if (isBarcodeScannerInstalled(context.getApplicationContext())) {
            Intent intent = new Intent(NEW_ACTION_SCAN_BARCODE);
            // FLAG_ACTIVITY_NEW_TASK lets the scanner start even when the caller's context is not
            // an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else {
            // The dialog is built on the given context, so that context must be able to host a
            // dialog, such as an activity.
            new AlertDialog.Builder(context)
                    .setTitle(R.string.scanner_uninstalled_title)
                    .setMessage(R.string.scanner_uninstalled_text)
                    .setPositiveButton(R.string.ok, (dialog, which) -> {
                        // OK opens the scanner package's store page, in the store app or in a
                        // browser.
                        goToMiMarket(context, PACKAGE_NAME_BARCODE);
                    })
                    .setNegativeButton(R.string.cancel, null)
                    .create()
                    .show();
        }
    }
}
