/*
 * Builds app catalog entries and icons by combining an app metadata content provider with the
 * local PackageManager. The fetch methods put a package name or app id into a Bundle. fetchAppInfo
 * then calls the provider's "getAppInfo" method on a background task and can swap in the phone or
 * pad sub-bundle. Label and icon come from the installed package when possible, falling back to
 * the provider's "name" and "iconUri". Icons from http(s) URIs go through IconCache, others
 * through the content resolver. Most helpers return null instead of throwing when the context,
 * package or data is missing.
 */
package app.icon;

import appinfo.AppCatalogEntry;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * Holds only static methods; being abstract, it cannot be instantiated directly.
 */
public abstract class AppMetaHelper {
    // Uses the installed app's icon; otherwise loads it from the given http(s) or content URI.
    public static Drawable loadIcon(Context context, String packageName, String iconUri) {
        // The installed app's icon wins even when iconUri is given; a null packageName yields null
        // here and goes straight to the URI branch.
        Drawable drawable = getAppIcon(context, packageName);
        if (drawable == null && iconUri != null) {
            // The "http" prefix also matches "https", so both go through the disk-cached download
            // path; anything else, such as a content URI, is opened through the ContentResolver.
            if (iconUri.startsWith("http")) {
                return IconCache.loadDrawable(context, iconUri);
            } else {
                return loadIconFromUri(context, iconUri);
            }
        } else {
            return drawable;
        }
    }

    /**
     * Calls the provider's "getAppId" method on the common ForkJoin pool, since supplyAsync gets
     * no executor; the future yields 0 when the context is null or the provider returns no Bundle.
     */
    public static Future<Integer> fetchAppId(final Context context, final String packageName) {
        return CompletableFuture.supplyAsync(() -> {
            Bundle args = new Bundle();
            args.putString("androidPackageName", packageName);
            Bundle result = callProvider(context, "getAppId", args);
            if (result == null) {
                return 0;
            }
            // Bundle.getInt returns 0 when the key is absent, so 0 also covers a reply without
            // "appId".
            return result.getInt("appId");
        });
    }

    /**
     * Resolves the label through getApplicationInfo; a package that is not installed is logged and
     * gives null.
     */
    public static String getAppLabel(Context context, String packageName) {
        PackageManager packageManager = getPackageManager(context);
        if (packageManager != null && packageName != null) {
            try {
                CharSequence applicationLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
                // Only a plain String label is returned; any other CharSequence, such as a styled
                // one, gives null, which fetchAppInfo treats like a missing label.
                if (applicationLabel instanceof String) {
                    return (String) applicationLabel;
                }
                return null;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Same null rules as getAppLabel: a null context, a null package or an unknown package all
     * give null.
     */
    public static Drawable getAppIcon(Context context, String packageName) {
        PackageManager packageManager = getPackageManager(context);
        if (packageManager != null && packageName != null) {
            try {
                return packageManager.getApplicationIcon(packageName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Decodes the whole stream into one bitmap; any failure to open or decode is logged and gives
     * null, and the descriptor is closed in finally either way.
     */
    public static Drawable loadIconFromUri(Context context, String uri) {
        AssetFileDescriptor assetFileDescriptor = null;
        BitmapDrawable bitmapDrawable = null;
        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(uri), "r");
            Bitmap bitmap = BitmapFactory.decodeStream(assetFileDescriptor.createInputStream());
            if (bitmap != null) {
                bitmapDrawable = new BitmapDrawable(context.getResources(), bitmap);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (assetFileDescriptor != null) {
                try {
                    assetFileDescriptor.close();
                } catch (IOException e2) {
                    e2.printStackTrace();
                }
            }
        }
        return bitmapDrawable;
    }

    /**
     * Null-safe accessor so the lookups above can accept a null context.
     */
    public static PackageManager getPackageManager(Context context) {
        if (context == null) {
            return null;
        }
        return context.getPackageManager();
    }

    /**
     * Device type 0 keeps the provider's base entry.
     */
    public static Future<AppCatalogEntry> fetchAppInfoById(Context context, int appId) {
        return fetchAppInfoByIdType(context, appId, 0);
    }

    /**
     * deviceType: 0 base entry, 1 phone, 2 pad.
     */
    public static Future<AppCatalogEntry> fetchAppInfoByIdType(final Context context, int appId, final int deviceType) {
        final Bundle args = new Bundle();
        args.putInt("appId", appId);
        return fetchAppInfo(context, args, deviceType);
    }

    /**
     * Shared by the id and package lookups; the Bundle goes to the provider unchanged, carrying
     * either "appId" or "androidPackageName".
     */
    public static Future<AppCatalogEntry> fetchAppInfo(final Context context, final Bundle bundle, final int deviceType) {
        return CompletableFuture.supplyAsync(() -> {
            Bundle parseResult = callProvider(context, "getAppInfo", bundle);
            // Device type 1 reads the phone metadata, 2 the pad metadata, 0 keeps the base entry.
            if (deviceType != 0) {
                Bundle extMeta;
                if (deviceType == 1) {
                    extMeta = parseResult != null ? parseResult.getBundle("extMetaPhone") : null;
                } else if (deviceType == 2) {
                    extMeta = parseResult != null ? parseResult.getBundle("extMetaPad") : null;
                } else {
                    // Thrown inside the async task, so the returned future completes exceptionally
                    // and get() throws an ExecutionException.
                    throw new RuntimeException("device type error");
                }
                // Missing device-specific metadata falls back to the base entry instead of
                // failing.
                if (extMeta != null) {
                    parseResult = extMeta;
                }
            }
            // A package name from the request wins; id lookups carry none, so they take it from
            // the provider reply.
            String packageName = bundle.getString("androidPackageName");
            if (parseResult != null) {
                if (TextUtils.isEmpty(packageName)) {
                    packageName = parseResult.getString("androidPackageName");
                }
                // The label comes from the installed app first, then from the provider's "name";
                // both may be null.
                String appLabel = getAppLabel(context, packageName);
                if (TextUtils.isEmpty(appLabel)) {
                    appLabel = parseResult.getString("name");
                }
                String iconUri = parseResult.getString("iconUri");
                // "supportHandoff" defaults to true when the provider omits it, so a reply with
                // appId 42 and no such key gives an entry with handoff enabled.
                return new AppCatalogEntry(parseResult.getInt("appId"), appLabel, packageName, parseResult.getString("winPackageName"), iconUri, loadIcon(context, packageName, iconUri), parseResult.getBoolean("supportHandoff", true));
            } else if (!TextUtils.isEmpty(packageName)) {
                return new AppCatalogEntry(0, getAppLabel(context, packageName), packageName, null, null, loadIcon(context, packageName, null), false);
            } else {
                // With neither a provider reply nor a package name, the future yields null.
                return null;
            }
        });
    }

    public static Future<AppCatalogEntry> fetchAppInfoByPackage(Context context, String packageName) {
        return fetchAppInfoByPackageType(context, packageName, 0);
    }

    /**
     * Same as the id variant, keyed by "androidPackageName".
     */
    public static Future<AppCatalogEntry> fetchAppInfoByPackageType(final Context context, String packageName, final int deviceType) {
        final Bundle args = new Bundle();
        args.putString("androidPackageName", packageName);
        return fetchAppInfo(context, args, deviceType);
    }

    /**
     * Invokes the named method on the provider URI via ContentResolver.call with the Bundle as
     * extras; a null context gives null, so every caller here checks for a null reply.
     */
    public static Bundle callProvider(Context context, String method, Bundle bundle) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().call(Uri.parse("content://com.xiaomi.dist.provider.app_meta"), method, null, bundle);
    }
}
