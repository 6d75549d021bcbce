/*
 * Resolves a Uri's display name, size, MIME type and input stream through the application's
 * content resolver. The application context is found lazily and then cached: first the appContext
 * field, then reflection on ActivityThread.currentApplication, then
 * AppGlobals.getInitialApplication. The other helpers call getApplication whenever they need a
 * resolver.
 */
package util;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.xiaomi.continuity.netbus.utils.Log;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

public abstract class UriUtils {
    /**
     * Cache for getApplication; a non-null value set here is returned without any reflection.
     */
    public static Context appContext = null;

    public static Context getApplication() {
        Application curApplication;
        if (appContext != null) {
            return appContext;
        }
        Application initialApplication = null;
        try {
            Class<?> clazz = Class.forName("android.app.ActivityThread");
            Method method = clazz.getDeclaredMethod("currentApplication", new Class[0]);
            method.setAccessible(true);
            // Invoking the static method with a null receiver returns the current application; any
            // failure leaves curApplication null and falls through to AppGlobals.
            curApplication = (Application) method.invoke(null, new Object[0]);
        } catch (Exception e) {
            Log.e("UriUtils", "getCurApplication reflect ActivityThread exception : " + e.getMessage());
            curApplication = null;
        }
        if (curApplication != null) {
            appContext = curApplication;
            Log.i("UriUtils", "application from ActivityThread");
            return curApplication;
        }
        try {
            Class<?> appGlobalsClass = Class.forName("android.app.AppGlobals");
            Method getInitialApplication = appGlobalsClass.getDeclaredMethod("getInitialApplication", new Class[0]);
            getInitialApplication.setAccessible(true);
            initialApplication = (Application) getInitialApplication.invoke(null, new Object[0]);
        } catch (Exception e2) {
            Log.e("UriUtils", "getCurApplication reflect AppGlobals exception : " + e2.getMessage());
        }
        // Stored even when null, so a later call repeats both lookups, and the log line is written
        // whether or not a context was found.
        appContext = initialApplication;
        Log.i("UriUtils", "application from AppGlobals");
        return initialApplication;
    }

    public static InputStream openInputStream(Context context, Uri fileUri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(fileUri);
    }

    public static String getFileName(Uri fileUri) {
        String name = "";
        // Only content URIs are queried for DISPLAY_NAME. getColumnIndexOrThrow throws if the
        // column is absent, and the finally block still closes the cursor.
        if ("content".equals(fileUri.getScheme())) {
            String[] projection = {MediaStore.MediaColumns.DISPLAY_NAME};
            Cursor cursor = null;
            try {
                cursor = getApplication().getContentResolver().query(fileUri, projection, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // When the query gave no name, or the URI is not a content URI, this falls back to the
        // last path segment, which may be null.
        if (TextUtils.isEmpty(name)) {
            name = fileUri.getLastPathSegment();
        }
        Log.i("UriUtils", "parseFileNameByUri:scheme = " + fileUri.getScheme() + " ,result = " + name);
        return name;
    }

    public static long getFileSize(Uri fileUri) {
        Context context = getApplication();
        try {
            ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(fileUri, "r");
            if (pfd != null) {
                // Closes the descriptor on both success and failure; an error from closing is
                // attached to the first error as suppressed.
                try {
                    long statSize = pfd.getStatSize();
                    pfd.close();
                    return statSize;
                } catch (Throwable th) {
                    try {
                        pfd.close();
                    } catch (Throwable th2) {
                        th.addSuppressed(th2);
                    }
                    throw th;
                }
            } else {
                if (pfd != null) {
                    pfd.close();
                }
                // -1 marks an unknown size, both here and when opening the descriptor fails with
                // an IOException.
                return -1;
            }
        } catch (IOException e) {
            Log.i("UriUtils", "parseFileSizeByUri size failed " + e);
            return -1;
        }
    }

    public static String getMimeType(Uri fileUri) {
        String mimeType = "";
        if ("content".equals(fileUri.getScheme())) {
            mimeType = getApplication().getContentResolver().getType(fileUri);
        } else {
            String typeExt = fileUri.getLastPathSegment();
            if (!TextUtils.isEmpty(typeExt)) {
                // The extension is whatever follows the last dot of the last segment, so
                // "a.tar.gz" gives "gz", while "README" has only one part and leaves mimeType
                // empty.
                String[] parts = typeExt.split("\\.");
                if (parts.length >= 2 && !TextUtils.isEmpty(parts[parts.length - 1])) {
                    mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(parts[parts.length - 1]);
                }
            }
        }
        Log.i("UriUtils", "parseMimeTypeByUri:scheme = " + fileUri.getScheme() + " ,mimeType = " + mimeType);
        // Both getType and getMimeTypeFromExtension can return null, and this maps that to an
        // empty string.
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = "";
        }
        return mimeType;
    }

    public static InputStream openStream(Uri fileUri) throws FileNotFoundException {
        return openInputStream(getApplication(), fileUri);
    }
}
