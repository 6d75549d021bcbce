/*
 * Serves files held on another connected device through Android's ContentProvider interface, so
 * local apps can read their metadata and open streams to them. query, getType and openFile each
 * hand off to MacDragHelper while AppleCastHelper reports the Mac channel active. Otherwise they
 * require another connected device, admit clipboard-tagged URIs only for listed callers, and turn
 * the URI into a real URL through ResourceManagerImpl. query builds a one-row cursor from the
 * remote entry's metadata and, for trusted callers, fills _data with a local path after a blocking
 * open. openFile returns a descriptor whose close callback releases the resource, and the shared
 * lock serializes the blocking opens in query and openFile.
 */
package com.xiaomi.mirror.provider;

import app.remote.EntryBase;
import app.remote.ResourceManagerImpl;

import settings.LogTags;

import app.share.SharePcController;

import android.content.ClipDescription;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import app.mirror.util.CacheDirUtils;
import app.mirror.util.SystemUtils;

import mirror.relay.AppleCastHelper;
import mirror.relay.MacDragHelper;

public class RemoteProvider extends ContentProvider {
    private static final String TAG = "RemoteProvider";
    private static final String COLUMN_MIME_TYPE = "mime_type";
    private static final String COLUMN_DATA = "_data";
    /**
     * Used only when the caller passes a null projection: DATA_PROJECTION for trusted callers, so
     * they also get a local path, and DEFAULT_PROJECTION for everyone else.
     */
    public static final String[] DEFAULT_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, COLUMN_MIME_TYPE};
    public static final String[] DATA_PROJECTION = {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE, COLUMN_MIME_TYPE, COLUMN_DATA};

    /**
     * relative_path is in neither default projection, so it is returned only when a caller names
     * it explicitly.
     */
    private static final String COLUMN_RELATIVE_PATH = "relative_path";
    /**
     * Passed to SystemUtils.fromFd in openFile together with the close callback that releases the
     * opened resource.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Held around the blocking open-and-wait in query's _data branch and in both openFile remote
     * branches, so at most one such open is in progress per provider instance.
     */
    public final Object lock = new Object();

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Delegates with a null signal, so the behaviour is the same except that the blocking open
        // in the _data branch cannot be cancelled by the caller.
        return this.query(uri, projection, selection, selectionArgs, sortOrder, (CancellationSignal)null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder, CancellationSignal cancellationSignal) {
        MirrorLogger.debug3(TAG, "on query uri=" + uri + "\n" + (projection != null ? " projection=" + Arrays.toString(projection) + "\n" : "") + (selection != null ? " selection=" + selection + " \n" : "") + (selectionArgs != null ? (" selectionArgs=" + Arrays.toString(selectionArgs)) : "") + (sortOrder != null ? " sortOrder=" + sortOrder : "") + (cancellationSignal != null ? (" signal=" + cancellationSignal) : ""));
        // The Mac channel check comes before the connection check, so the Mac path works even when
        // no other device is connected.
        if (AppleCastHelper.isMacChannelActive()) {
            return MacDragHelper.getInstance().queryFileCursor(uri,projection,cancellationSignal);
        }
        if (!isWorking()) {
            MirrorLogger.error3(TAG, "not working");
            return null;
        }
        // Resolved from the calling pid and used only to decide whether scanMediaFile broadcasts.
        // Permission checks below use getCallingPackage instead.
        String packageName = SystemUtils.getProcessPackageName(getContext(), Binder.getCallingPid());
        // A source=clipboard tag limits access to isAllowedClipboardCaller, and the tag is
        // stripped before conversion so it never reaches realUrl.
        if (TextUtils.equals(uri.getQueryParameter("source"), "clipboard")) {
            if (!isAllowedClipboardCaller(getCallingPackage())) {
                MirrorLogger.warn3(TAG, "query refused:" + getCallingPackage());
                return null;
            }
            uri = ResourceManagerImpl.stripSourceParam(uri);
        }
        // Decided once per call; it picks the default projection and whether _data is filled or
        // left null.
        boolean isTrustedCaller = isTrustedCaller(getCallingPackage());
        String realUrl = ResourceManagerImpl.getInstance().toUrlString(uri);
        String host = Uri.parse(realUrl).getHost();
        Terminal hostTerminal = ConnectionManagerImpl.getInstance().resolveTerminal(host);
        Terminal localTerminal = ConnectionManagerImpl.getInstance().getLocalTerminal();
        // When the URL's host resolves to this device and the resource manager reports a
        // non-remote query, the local content answers directly, skipping projection defaults and
        // the remote lookup.
        if (Objects.equals(hostTerminal,localTerminal) && ResourceManagerImpl.getInstance().isNotRemoteQuery(realUrl)){
            return ResourceManagerImpl.getInstance().queryLocalContent(realUrl,projection,selection,selectionArgs,sortOrder,cancellationSignal);
        }
        if (projection == null) {
            if (isTrustedCaller) {
                projection = DATA_PROJECTION;
            } else {
                projection = DEFAULT_PROJECTION;
            }
        }

        // Blocks until the remote metadata lookup ends. A null entry or a null target ends the
        // query with a null cursor.
        EntryBase result = queryFileInfo(realUrl);
        if (result == null || result.getTarget() == null) {
            MirrorLogger.warn3(TAG, "result is error. " + result + ", realUrl:" + realUrl);
            return null;
        }

        String name = result.getTarget().getName();
        // Both arrays are sized to the projection, but i advances only for recognized columns. For
        // {_display_name, foo, _size}, foo is skipped, i ends at 2, and the arrays are trimmed to
        // two entries below.
        String[] cols = new String[projection.length];
        Object[] values = new Object[projection.length];
        int i = 0;

        for(String column : projection) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                cols[i] = OpenableColumns.DISPLAY_NAME;
                values[i++] = name;
            } else if (OpenableColumns.SIZE.equals(column)) {
                cols[i] = OpenableColumns.SIZE;
                values[i++] = (result.getTarget().getSize());
            } else if (COLUMN_MIME_TYPE.equals(column)) {
                cols[i] = COLUMN_MIME_TYPE;
                values[i++] = ( result.getTarget().getMimeType());
            } else if (COLUMN_DATA.equals(column)) {
                cols[i] = COLUMN_DATA;
                String data = null;
                if (isTrustedCaller) {
                    // The lock is held for the whole download wait and the media-scan sleep, so
                    // concurrent trusted queries and openFile calls queue here.
                    synchronized (this.lock) {
                        // fromShare=true on the real URL chooses openResourceByLyra, which yields
                        // a path string. Otherwise openResource yields a descriptor and the path
                        // is computed separately.
                        boolean isShare = TextUtils.equals(Uri.parse(realUrl).getQueryParameter("fromShare"), "true");
                        MirrorLogger.info3("RemoteProvider", "query isShare=" + isShare + ", realUrl=" + realUrl);
                        if (isShare) {
                            // When showFolderConfirmDialog returns true, the query ends with a
                            // null cursor instead of a row.
                            if (SharePcController.getInstance().showFolderConfirmDialog(Mirror.getApp().getApplicationContext())) {
                                MirrorLogger.warn3(TAG, "dragging folds, error!");
                                return null;
                            }
                            ResourceManagerImpl resourceManager = ResourceManagerImpl.getInstance();
                            // The entry's name and size from the metadata lookup are passed along,
                            // and the resource is always opened read-only here.
                            final Future<String> future = resourceManager.openResourceByLyra(realUrl, result.getTarget().getName(), result.getTarget().getSize(), ParcelFileDescriptor.MODE_READ_ONLY);
                            // Cancelling the signal cancels the future with interruption, so
                            // future.get() throws and the query returns null.
                            if (cancellationSignal != null) {
                                cancellationSignal.setOnCancelListener(() -> {
                                    MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "canceled from caller");
                                    future.cancel(true);
                                });
                            }
                            try {
                                data = future.get();
                                scanMediaFile(new File(data), packageName);
                                MirrorLogger.debug3(TAG, "query finish, data:" + data);
                            } catch (Exception e) {
                                // Any failure, including cancellation or a scan error, also
                                // cancels the caller's signal before returning null.
                                if (cancellationSignal != null) {
                                    cancellationSignal.cancel();
                                }

                                MirrorLogger.warn2(TAG, "query, openResource error", e);
                                return null;
                            }
                        } else {
                            FileDescriptor fd = null;
                            // The descriptor is only waited for and then closed; the _data value
                            // comes from CacheDirUtils instead.
                            final Future<FileDescriptor> future = ResourceManagerImpl.getInstance().openResource(realUrl, ParcelFileDescriptor.MODE_READ_ONLY);
                            if (cancellationSignal != null) {
                                cancellationSignal.setOnCancelListener(() -> {
                                    MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "canceled from caller");
                                    future.cancel(true);
                                });
                            }
                            try {
                                fd = future.get();
                                // The path is built from the real URL and the display name, not
                                // from the descriptor.
                                data = CacheDirUtils.getFileForUriWithName(Uri.parse(realUrl), name).getAbsolutePath();
                                scanMediaFile(new File(data), packageName);
                            } catch (Exception e) {
                                if (cancellationSignal != null) {
                                    cancellationSignal.cancel();
                                }

                                MirrorLogger.warn2(TAG, "query, openResource error", e);
                                return null;
                            } finally {
                                // The descriptor is closed on both success and failure, and a
                                // close error is ignored, so it never affects the returned cursor.
                                if (fd != null) {
                                    try {
                                        SystemUtils.closeFd(fd);
                                    } catch (IOException e) {
                                    }
                                }

                            }
                        }
                    }
                }

                values[i++] = (data);
            } else if (COLUMN_RELATIVE_PATH.equals(column)) {
                cols[i] = COLUMN_RELATIVE_PATH;
                values[i++] = result.getTarget().getRelativePath();
            }
        }

        // Trims both arrays to the i recognized columns so the cursor has no null column names.
        cols = copyStringArray(cols, i);
        values = copyObjectArray(values, i);
        // One row holds the values in the same order as cols.
        MatrixCursor cursor = new MatrixCursor(cols, 1);
        cursor.addRow(values);
        for (int j=0; j< values.length;j++) {
            Log.d(TAG, "value "+j+":"+values[j]);
        }
        for (int j=0; j< cols.length;j++) {
            Log.d(TAG, "cols "+j+":"+cols[j]);
        }
        return cursor;
    }

    /**
     * Copies the first length elements. length must be between 0 and src.length, or
     * System.arraycopy throws IndexOutOfBoundsException; 0 gives an empty array.
     */
    public static Object[] copyObjectArray(Object[] src, int length) {
        Object[] result = new Object[length];
        System.arraycopy(src, 0, result, 0, length);
        return result;
    }

    public static String[] copyStringArray(String[] src, int length) {
        String[] result = new String[length];
        System.arraycopy(src, 0, result, 0, length);
        return result;
    }

    // Asks the media scanner to index the file for Tencent callers, then waits briefly.
    public static void scanMediaFile(File file, String packageName) {
        // A null or empty package name skips the scan. The broadcast is limited to the calling
        // package through setPackage, and the 500 ms sleep runs on the caller's thread, inside the
        // lock when called from query.
        if (!TextUtils.isEmpty(packageName) && packageName.contains("com.tencent")) {
            Uri uri = Uri.fromFile(file);
            Intent media = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
            media.setData(uri);
            media.setPackage(packageName);
            Mirror.getApp().sendBroadcast(media);

            try {
                Thread.sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public String getType(Uri uri) {
        // Uses the same gating as query but has no trusted-caller check and no local shortcut, so
        // the type always comes from a remote metadata lookup.
        MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "getType uri=" + uri);
        if (AppleCastHelper.isMacChannelActive()) {
            return MacDragHelper.getInstance().getMimeType(uri);
        }
        if (!isWorking()) {
            MirrorLogger.error3(TAG, "not working");
            return null;
        }
        if (TextUtils.equals(uri.getQueryParameter("source"), "clipboard")) {
            if (!isAllowedClipboardCaller(getCallingPackage())) {
                MirrorLogger.warn3(TAG, "getType refused");
                return null;
            }
            uri = ResourceManagerImpl.stripSourceParam(uri);
        }
        EntryBase result = null;
        String realUrl = ResourceManagerImpl.getInstance().toUrlString(uri);
        try {
            // Uses the same priority argument, 1, as queryFileInfo. Interruption and lookup
            // failure both yield null, and only the failure is logged.
            Future<EntryBase> qr = ResourceManagerImpl.getInstance().queryRemoteResource(realUrl, 1);
            result = qr.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            MirrorLogger.error2(TAG, "query failed", e.getCause());
            return null;
        }
        if (result != null && result.getTarget() != null) {
            MirrorLogger.debug3(TAG, "getType end, type:" + result.getTarget().getMimeType());
            return result.getTarget().getMimeType();
        }
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // The provider is read-only: insert only logs and returns null, and delete and update log
        // and return 0 rows.
        MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "insert uri=" + uri + " values=" + contentValues);
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "delete uri=" + uri + "\n" + (selection != null ? " selection=" + selection + " \n" : "") + (selectionArgs != null ? (" selectionArgs=" + Arrays.toString(selectionArgs)) : ""));
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "update uri=" + uri + "\n" + " values=" + contentValues + "\n" + (selection != null ? " selection=" + selection + " \n" : "") + (selectionArgs != null ? (" selectionArgs=" + Arrays.toString(selectionArgs)) : ""));
        return 0;
    }

    public final boolean isAllowedClipboardCaller(String callingPackage) {
        // A null calling package is admitted along with the three listed packages.
        return callingPackage == null || TextUtils.equals(callingPackage, "com.android.fileexplorer") || TextUtils.equals(callingPackage, "com.miui.notes") || TextUtils.equals(callingPackage, "com.miui.gallery");
    }

    // Callers that may receive a local file path in the _data column.
    public final boolean isTrustedCaller(String callingPackage) {
        // A null package is never trusted. The three listed packages are trusted outright, and any
        // other package is trusted only when checkSignatures reports SIGNATURE_MATCH against this
        // app.
        if (callingPackage == null) {
            return false;
        } else if (!TextUtils.equals(callingPackage, "com.tencent.mm") && !TextUtils.equals(callingPackage, "com.tencent.mobileqq") && !TextUtils.equals(callingPackage, "com.ss.android.ugc.aweme")) {
            PackageManager pm = Mirror.getApp().getPackageManager();
            return pm.checkSignatures(callingPackage, Mirror.getApp().getPackageName()) == PackageManager.SIGNATURE_MATCH;
        } else {
            return true;
        }
    }

    public final boolean isWorking() {
        // When false, query and getType return null and openFile throws FileNotFoundException.
        return ConnectionHelper.getInstance().hasOtherConnectedDevice();
    }

    public final EntryBase queryFileInfo(String realUrl) {
        EntryBase result = null;
        try {
            // An interrupt returns null at once. A failed lookup is logged and falls through with
            // result still null, so both failures give null.
            Future<EntryBase> future = ResourceManagerImpl.getInstance().queryRemoteResource(realUrl, 1);
            result = future.get();
        } catch (InterruptedException e) {
            return null;
        } catch (ExecutionException e) {
            MirrorLogger.error2(TAG, "query failed", e.getCause());
        }
        return result;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        ParcelFileDescriptor pfd = this.openFile(uri, mode, signal);
        // The offset is 0 and the length is -1, AssetFileDescriptor.UNKNOWN_LENGTH, so the asset
        // covers the whole stream; a null descriptor gives a null asset.
        return pfd != null ? new AssetFileDescriptor(pfd, 0L, -1L) : null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
        if ("*/*".equals(mimeTypeFilter)) {
            return this.openAssetFile(uri, "r", signal);
        } else {
            String baseType = this.getType(uri);
            if (baseType != null && ClipDescription.compareMimeTypes(baseType, mimeTypeFilter)) {
                return this.openAssetFile(uri, "r", signal);
            } else {
                throw new FileNotFoundException("Can't open " + uri + " as type " + mimeTypeFilter);
            }
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode, CancellationSignal signal) throws FileNotFoundException {
        MirrorLogger.debug3(TAG, "openFile uri=" + uri + " mode=" + mode);
        if (AppleCastHelper.isMacChannelActive()) {
            return MacDragHelper.getInstance().openParcelFile(uri, mode, signal);
        }
        // URIs containing a /null/ segment are rejected with null before the connection check.
        if (uri.toString().contains("/null/")) {
            MirrorLogger.error3(TAG, "uri is error:" + uri);
            return null;
        }
        // Keep the access bits and the create/truncate/append bits of the requested mode.
        int parsedMode = ParcelFileDescriptor.parseMode(mode);
        // For example, "r" parses to MODE_READ_ONLY (0) and stays 0, while "wa" gives
        // MODE_WRITE_ONLY with CREATE and APPEND all carried over. Other parsed bits are dropped.
        int statsEvents = 0;
        switch(parsedMode & ParcelFileDescriptor.MODE_READ_WRITE) {
            case ParcelFileDescriptor.MODE_READ_ONLY:
                statsEvents = ParcelFileDescriptor.MODE_READ_ONLY;
                break;
            case ParcelFileDescriptor.MODE_WRITE_ONLY:
                statsEvents = ParcelFileDescriptor.MODE_WRITE_ONLY;
                break;
            case ParcelFileDescriptor.MODE_READ_WRITE:
                statsEvents = ParcelFileDescriptor.MODE_READ_WRITE;
        }

        if ((parsedMode & ParcelFileDescriptor.MODE_APPEND) != 0) {
            statsEvents |= ParcelFileDescriptor.MODE_APPEND;
        }

        if ((parsedMode & ParcelFileDescriptor.MODE_TRUNCATE) != 0) {
            statsEvents |= ParcelFileDescriptor.MODE_TRUNCATE;
        }

        if ((parsedMode & ParcelFileDescriptor.MODE_CREATE) != 0) {
            statsEvents |= ParcelFileDescriptor.MODE_CREATE;
        }

        // Parsing comes first, so an invalid mode string fails in parseMode with
        // IllegalArgumentException before this check. Being not working throws here, while query
        // and getType return null in that case.
        if (!this.isWorking()) {
            MirrorLogger.error3(TAG, "not working");
            throw new FileNotFoundException("not working");
        } else {
            // A refused clipboard caller gets null here rather than an exception.
            if (TextUtils.equals(uri.getQueryParameter("source"), "clipboard")) {
                if (!this.isAllowedClipboardCaller(this.getCallingPackage())) {
                    MirrorLogger.warn3(TAG, "openFile refused");
                    return null;
                }
                uri = ResourceManagerImpl.stripSourceParam(uri);
            }
            ResourceManagerImpl resourceManager = ResourceManagerImpl.getInstance();
            String realUrl = resourceManager.toUrlString(uri);
            // Called for this URL before every open, ahead of the local or remote decision.
            resourceManager.cancelDownload(realUrl);
            try {
                // There are three outcomes: a non-local URL is opened remotely, and a local URL
                // with a non-remote query gets a local descriptor. A local URL with a remote query
                // throws IllegalStateException, which is wrapped into FileNotFoundException below.
                if (!resourceManager.isLocalUri(realUrl)) {
                    FileDescriptor fd = null;
                    boolean isShare = TextUtils.equals(Uri.parse(realUrl).getQueryParameter("fromShare"), "true");
                    MirrorLogger.info3(TAG, "openFile isShare=" + isShare + ", realUrl=" + realUrl);
                    // On the share path the requested mode bits go to openResourceByLyra, but the
                    // returned file is then opened read-only whatever mode was asked for.
                    if (isShare) {
                        if (SharePcController.getInstance().showFolderConfirmDialog(Mirror.getApp().getApplicationContext())) {
                            MirrorLogger.warn3(TAG, "dragging folds, error!");
                            return null;
                        }
                        String filePath;
                        synchronized (this.lock) {
                            // Metadata is fetched inside the lock because openResourceByLyra needs
                            // the entry's name and size.
                            EntryBase result = this.queryFileInfo(realUrl);
                            if (result == null || result.getTarget() == null) {
                                MirrorLogger.warn3(TAG, "result is error. " + result + ", realUrl:" + realUrl);
                                return null;
                            }
                            final Future<String> futureShare = resourceManager.openResourceByLyra(realUrl, result.getTarget().getName(), result.getTarget().getSize(), statsEvents);
                            if (signal != null) {
                                signal.setOnCancelListener(() -> {
                                    MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "canceled from caller");
                                    futureShare.cancel(true);
                                });
                            }
                            // Blocks while holding the lock. A cancelled future throws here, and
                            // the catch below turns that into FileNotFoundException.
                            filePath= futureShare.get();
                            MirrorLogger.debug3(TAG, "openFile path:" + filePath);
                        }
                        fd = SystemUtils.openFileDescriptor(new File(filePath), ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        synchronized (this.lock) {
                            // The remote open uses the filtered mode bits and priority 1.
                            final Future<FileDescriptor> future = resourceManager.openResourceWithPriority(realUrl, statsEvents, 1);
                            if (signal != null) {
                                signal.setOnCancelListener(() -> {
                                    MirrorLogger.debug5(LogTags.LogCategory.PROVIDER, TAG, "canceled from caller");
                                    future.cancel(true);
                                });
                            }

                            fd = future.get();
                        }
                    }

                    final String finalRealUrl = realUrl;
                    // statsEvents is reassigned above, so the lambda needs this final copy.
                    final int finalStatsEvents = statsEvents;
                    // The callback logs any exception it receives and calls closeResource with the
                    // same URL and mode bits used for the open. mainHandler is the handler given
                    // for it.
                    ParcelFileDescriptor pfd = SystemUtils.fromFd(fd, this.mainHandler,(e) -> {
                        if (e != null) {
                            MirrorLogger.error2(TAG, "exception on open url=" + finalRealUrl, e);
                        }

                        resourceManager.closeResource(finalRealUrl, finalStatsEvents);
                    });
                    MirrorLogger.debug3(TAG, "result:" + pfd.toString());
                    return pfd;
                } else if (resourceManager.isNotRemoteQuery(realUrl)) {
                    return resourceManager.openLocalParcelFd(realUrl, statsEvents);
                } else {
                    throw new IllegalStateException("cache file name is not exits");
                }
            } catch (Exception e) {
                MirrorLogger.info4(LogTags.LogCategory.PROVIDER, TAG, "open file failed", e);
                if (e instanceof FileNotFoundException) {
                    throw (FileNotFoundException)e;
                } else {
                    FileNotFoundException err = new FileNotFoundException("open file failed");
                    err.initCause(e);
                    throw err;
                }
            }
        }
    }
}
