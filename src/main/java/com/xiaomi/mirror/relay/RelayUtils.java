/*
 * Converts relay Bundles into BrowserRelayData, AppIntentRelayData and FileRelayData, and resolves
 * a file to a content URI. Defaults fill in absent keys. parseFileBundle tries up to three URI
 * sources in order: the real URI, the relay URI, and a MediaStore lookup of the download path. It
 * then derives the owning package from the chosen URI's provider authority.
 */
package com.xiaomi.mirror.relay;

import relaydata.AppIntentRelayData;
import relaydata.BrowserRelayData;
import relaydata.FileRelayData;

import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;

import com.xiaomi.mirror.MirrorLog;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.Mirror;

import app.mirror.util.DeviceUtils2;
import app.mirror.util.ReflectionUtils;

public abstract class RelayUtils {

    public static Uri getFilesContentUri(String path) {
        // Calls MediaStore.Files.getContentUriForPath through reflection. The method returns
        // whatever ReflectionUtils yields, which callers treat as possibly null.
        Uri uri = (Uri) ReflectionUtils.invokeStaticMethodWithClass(MediaStore.Files.class, Uri.class, "getContentUriForPath",
                new Class[] { String.class }, new Object[] { path });

        return uri;
    }

    public static Uri getMediaUriForFile(Context context, String filePath) {
        Uri uri = null;

        // Scanning runs asynchronously, so the query below may not yet see a file that was just
        // written.
        MediaScannerConnection.scanFile(context, new String[] { filePath }, null, null);

        Uri mediaUri = getFilesContentUri(filePath);

        if (mediaUri == null) {
            return null;
        }

        // Including pending items lets rows still being written match. Ordering by _ID descending
        // means that when several rows share the same path, the newest one is chosen.
        Cursor cursor = context.getContentResolver().query(MediaStore.setIncludePending(mediaUri), null,
                MediaStore.Files.FileColumns.DATA + " = ?", new String[] { filePath }, MediaStore.Files.FileColumns._ID + " desc");
        if (cursor == null) {
            return null;
        }
        if (cursor.moveToFirst()) {
            uri = ContentUris.withAppendedId(mediaUri, cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
        }
        cursor.close();

        return uri;
    }

    public static BrowserRelayData parseBrowserBundle(Bundle data) {
        BrowserRelayData param = new BrowserRelayData();
        param.url = data.getString("relay_browser_url");
        // An absent URL type reads as -1 and an absent pid as 0.
        param.urlType = data.getInt("relay_browser_url_type", -1);
        param.cookie = data.getString("relay_browser_cookie");
        param.targetPkgs = data.getStringArrayList("relay_browser_package_list");

        param.packageName = data.getString("relay_package_name");
        param.pid = data.getInt("relay_app_pid", 0);
        return param;
    }

    public static AppIntentRelayData parseIntentBundle(Bundle data) {
        AppIntentRelayData param = new AppIntentRelayData();
        param.targetPkgs = data.getStringArrayList("relay_intent_package_list");
        param.description = data.getString("relay_intent_description_string");
        Object uri = data.getParcelable("relay_intent_uri");
        // A non-Uri parcelable under this key is ignored, and uri stays unset.
        if (uri instanceof Uri) {
            param.uri = (Uri) uri;
        }
        param.packageName = data.getString("relay_package_name");
        param.pid = data.getInt("relay_app_pid", 0);
        // The signature is computed from the package name the Bundle supplies.
        param.signature = DeviceUtils2.getAppSignatureHash(Mirror.getApp(), param.packageName);
        return param;
    }

    public static FileRelayData parseFileBundle(Bundle data) {
        FileRelayData param = new FileRelayData();
        Parcelable realFileUri = data.getParcelable("relay_file_real_uri");
        Parcelable relayFileUri = data.getParcelable("relay_file_uri");

        //ContentProvider的文件携带Real Uri
        if ((realFileUri instanceof Uri) && "content".equals(((Uri) realFileUri).getScheme())) {
            param.fileUri = (Uri) realFileUri;
            // A real URI pointing at this app's own remote provider under /remote is discarded,
            // which makes the later sources supply the URI instead.
            if (param.fileUri.getAuthority().equals("com.xiaomi.mirror.remoteprovider")
                    && param.fileUri.getPath().startsWith("/remote")) {
                param.fileUri = null;
            }
        }

        //携带通过MediaStore转换的Uri
        if (param.fileUri == null && relayFileUri instanceof Uri) {
            Uri uri = (Uri) relayFileUri;
            if ("content".equals(uri.getScheme())) {
                param.fileUri = (Uri) relayFileUri;
            }
        }

        param.downloadPath = data.getString("relay_file_path");
        // The MediaStore lookup runs only when neither supplied URI was usable.
        if (param.fileUri == null && param.downloadPath != null) {
            param.fileUri = getMediaUriForFile(Mirror.getApp(), param.downloadPath);
        }

        if (param.fileUri != null) {
            PackageManager pm = Mirror.getApp().getPackageManager();
            // The package that owns the URI's provider becomes the target. An unresolvable
            // authority only logs a warning, and targetPkg stays unset.
            ProviderInfo info = pm.resolveContentProvider(param.fileUri.getAuthority(), 0);
            if (info != null) {
                param.targetPkg = info.packageName;
            } else {
                MirrorLogger.warn3("RelayUtils", "parseBundleToOffice resolveContentProvider warning, " + param.fileUri);
            }
        }

        param.progressType = data.getInt("relay_file_progress_type", 0);
        // 进度类型为3时，进度以字符串携带
        if (3 == param.progressType) {
            param.progressString = data.getString("relay_file_progress", "");
        } else {
            param.progressInt = data.getInt("relay_file_progress", 0);
        }
        param.officeType = data.getInt("relay_file_type", 0);

        param.packageName = data.getString("relay_package_name");
        param.pid = data.getInt("relay_app_pid", 0);
        return param;
    }
}
