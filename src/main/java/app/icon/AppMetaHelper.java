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
 * Static helpers that resolve an app's id, label and icon. The locally installed package is
 * preferred, and metadata returned by the app-meta content provider is the fallback.
 */
public abstract class AppMetaHelper {
    // Uses the installed app's icon; otherwise loads it from the given http(s) or content URI.
    public static Drawable loadIcon(Context context, String packageName, String iconUri) {
        // The installed icon wins even when iconUri is given; the URI is consulted only for a
        // package that isn't installed or is null.
        Drawable drawable = getAppIcon(context, packageName);
        if (drawable == null && iconUri != null) {
            // Any URI starting with "http" (http or https) goes through the disk-backed IconCache;
            // other schemes are opened through the content resolver.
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
     * Runs the provider call asynchronously. Resolves to 0 when the context is null or the
     * provider returns no bundle; a bundle without "appId" also yields 0.
     */
    public static Future<Integer> fetchAppId(final Context context, final String str) {
        return CompletableFuture.supplyAsync(() -> {
            Bundle args = new Bundle();
            args.putString("androidPackageName", str);
            Bundle callProvider = callProvider(context, "getAppId", args);
            if (callProvider == null) {
                return 0;
            }
            return callProvider.getInt("appId");
        });
    }

    /**
     * Returns null for a null context or package, for an unknown package, or when the label is a
     * CharSequence other than a plain String.
     */
    public static String getAppLabel(Context context, String str) {
        PackageManager packageManager = getPackageManager(context);
        if (packageManager != null && str != null) {
            try {
                CharSequence applicationLabel = packageManager.getApplicationLabel(packageManager.getApplicationInfo(str, 0));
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

    public static Drawable getAppIcon(Context context, String str) {
        PackageManager packageManager = getPackageManager(context);
        if (packageManager != null && str != null) {
            try {
                return packageManager.getApplicationIcon(str);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Any failure while opening or decoding, including a null descriptor, is caught and ends in
     * null.
     */
    public static Drawable loadIconFromUri(Context context, String str) {
        AssetFileDescriptor assetFileDescriptor = null;
        BitmapDrawable bitmapDrawable = null;
        try {
            assetFileDescriptor = context.getContentResolver().openAssetFileDescriptor(Uri.parse(str), "r");
            Bitmap decodeStream = BitmapFactory.decodeStream(assetFileDescriptor.createInputStream());
            if (decodeStream != null) {
                bitmapDrawable = new BitmapDrawable(context.getResources(), decodeStream);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closing in finally releases the descriptor whether decoding succeeded or threw.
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

    public static PackageManager getPackageManager(Context context) {
        if (context == null) {
            return null;
        }
        return context.getPackageManager();
    }

    public static Future<AppCatalogEntry> fetchAppInfoById(Context context, int i) {
        return fetchAppInfoByIdType(context, i, 0);
    }

    /**
     * i2 is the device type: 0 base entry, 1 phone, 2 pad.
     */
    public static Future<AppCatalogEntry> fetchAppInfoByIdType(final Context context, int i, final int i2) {
        final Bundle args = new Bundle();
        args.putInt("appId", i);
        return fetchAppInfo(context, args, i2);
    }

    /**
     * A device type other than 0, 1 or 2 fails the future with RuntimeException. Resolves to null
     * only when the provider returns nothing and the request carried no package name.
     */
    public static Future<AppCatalogEntry> fetchAppInfo(final Context context, final Bundle bundle, final int i) {
        return CompletableFuture.supplyAsync(() -> {
            Bundle parseResult = callProvider(context, "getAppInfo", bundle);
            // Device type 1 reads the phone metadata, 2 the pad metadata, 0 keeps the base entry.
            if (i != 0) {
                Bundle extMeta;
                if (i == 1) {
                    extMeta = parseResult != null ? parseResult.getBundle("extMetaPhone") : null;
                } else if (i == 2) {
                    extMeta = parseResult != null ? parseResult.getBundle("extMetaPad") : null;
                } else {
                    throw new RuntimeException("device type error");
                }
                // If the device-specific bundle is missing, the base provider result is kept.
                if (extMeta != null) {
                    parseResult = extMeta;
                }
            }
            // The requested package name takes precedence. Id-based requests carry none, so the
            // provider's value is used.
            String string = bundle.getString("androidPackageName");
            if (parseResult != null) {
                if (TextUtils.isEmpty(string)) {
                    string = parseResult.getString("androidPackageName");
                }
                // The installed app's label wins over the provider's "name".
                String appLabel = getAppLabel(context, string);
                if (TextUtils.isEmpty(appLabel)) {
                    appLabel = parseResult.getString("name");
                }
                String string2 = parseResult.getString("iconUri");
                // supportHandoff defaults to true when the provider omits it.
                return new AppCatalogEntry(parseResult.getInt("appId"), appLabel, string, parseResult.getString("winPackageName"), string2, loadIcon(context, string, string2), parseResult.getBoolean("supportHandoff", true));
            } else if (!TextUtils.isEmpty(string)) {
                // Local-only entry without provider data: id 0, no winPackageName, no icon URI,
                // handoff off.
                return new AppCatalogEntry(0, getAppLabel(context, string), string, null, null, loadIcon(context, string, null), false);
            } else {
                return null;
            }
        });
    }

    public static Future<AppCatalogEntry> fetchAppInfoByPackage(Context context, String str) {
        return fetchAppInfoByPackageType(context, str, 0);
    }

    public static Future<AppCatalogEntry> fetchAppInfoByPackageType(final Context context, String str, final int i) {
        final Bundle args = new Bundle();
        args.putString("androidPackageName", str);
        return fetchAppInfo(context, args, i);
    }

    /**
     * Returns null for a null context; otherwise whatever the provider's call returns for the
     * given method name.
     */
    public static Bundle callProvider(Context context, String str, Bundle bundle) {
        if (context == null) {
            return null;
        }
        return context.getContentResolver().call(Uri.parse("content://com.xiaomi.dist.provider.app_meta"), str, null, bundle);
    }
}
