/*
 * Gives callers one shared object that forwards content-provider style operations to a single
 * provider authority: call, delete, insert, update, getType, openFile, query, and a list of
 * available remotes. Most operations pack their arguments, including the remote's id, into a
 * Bundle and pass through doCall, which invokes ContentProviderClient.call with the operation
 * name. query instead calls ContentProviderClient.query on the remote's own Uri. Every use of the
 * shared client happens under mLock, and getClientLocked acquires the client on first use and
 * schedules its release on the main looper after 30 seconds without use. mContext is set by the
 * first getInstance call, and getClientLocked dereferences it.
 */
package com.xiaomi.mirror.remoteresolver;

import android.annotation.SuppressLint;
import android.content.ContentProviderClient;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class RemoteResolver {
    /**
     * Operation names sent as the method of ContentProviderClient.call; the reply Bundle stores
     * each result under the same name, so delete reads its count from the key "delete".
     */
    public static final String METHOD_OPEN_FILE = "openFile";
    public static final String METHOD_CALL = "call";
    public static final String METHOD_UPDATE = "update";
    public static final String METHOD_INSERT = "insert";
    public static final String METHOD_DELETE = "delete";
    public static final String METHOD_GET_AVAILABLE_REMOTE = "getAvailableRemote";
    public static final String METHOD_GET_TYPE = "getType";

    /**
     * Keys of the argument Bundle built by the public methods; the receiving provider reads the
     * values back under these names.
     */
    public static final String EXTRA_DEVICE_ID = "deviceId";
    public static final String EXTRA_EXTRAS = "extras";
    public static final String EXTRA_ARG = "arg";
    public static final String EXTRA_METHOD = "method";
    public static final String EXTRA_URI = "uri";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_VALUES = "values";
    public static final String EXTRA_PROJECTION = "projection";
    public static final String EXTRA_QUERY_ARGS = "queryArgs";

    /**
     * Handler bound to the main looper, so mReleaseRunnable runs on the main thread whichever
     * thread last used the client.
     */
    public final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Guards mClient: it is held around every acquire-and-use of the client, and releaseClient
     * takes it with tryLock, so the client is never closed during a call.
     */
    public final ReentrantLock mLock = new ReentrantLock();
    /**
     * Client for AUTHORITY_REMOTE_RESOLVER, acquired on first use; it is null until then and again
     * after an idle release.
     */
    public ContentProviderClient mClient;
    public final Runnable mReleaseRunnable = new Runnable() {
        @Override
        public void run() {
            releaseClient();
        }
    };

    public static final String AUTHORITY_REMOTE_RESOLVER = "com.xiaomi.mirror.remoteresolver";

    public Context mContext;

    /**
     * Stores the application context only when none is set yet, so the static singleton keeps no
     * reference to a short-lived context passed in; later calls with a different context keep the
     * first one.
     */
    public static RemoteResolver getInstance(Context context) {
        if (Holder.INSTANCE.mContext == null) {
            Holder.INSTANCE.initialize(context.getApplicationContext());
        }
        return Holder.INSTANCE;
    }

    private void initialize(Context appContext) {
        mContext = appContext;
    }

    @Nullable
    public Bundle call(@NonNull RemoteInfo remoteInfo, @NonNull String authority, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putString(EXTRA_METHOD, method);
        args.putString(EXTRA_ARG, arg);
        args.putParcelable(EXTRA_EXTRAS, extras);

        // The caller's authority travels as the arg string of the outer call, while the provider
        // method name and its own arg go inside the Bundle.
        return doCall(METHOD_CALL, authority, args);
    }

    public int delete(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri, @Nullable Bundle extras) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putParcelable(EXTRA_URI, uri);
        args.putParcelable(EXTRA_EXTRAS, extras);

        // A null result, from a missing provider or a RemoteException swallowed in doCall, counts
        // as zero rows deleted.
        Bundle result = doCall(METHOD_DELETE, null, args);

        return result == null ? 0 : result.getInt(METHOD_DELETE, 0);
    }

    @NonNull
    public List<RemoteInfo> getAvailableRemote() {
        Bundle result = doCall(METHOD_GET_AVAILABLE_REMOTE, null, null);
        if (result == null) {
            return new ArrayList<>();
        }

        // The list holds RemoteInfo parcelables, and unparcelling them from the Bundle needs this
        // app's class loader; a null result gives an empty list rather than null.
        result.setClassLoader(RemoteInfo.class.getClassLoader());
        return result.getParcelableArrayList(METHOD_GET_AVAILABLE_REMOTE);
    }

    @Nullable
    public String getType(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putParcelable(EXTRA_URI, uri);

        Bundle result = doCall(METHOD_GET_TYPE, null, args);

        return result == null ? null : result.getString(METHOD_GET_TYPE);
    }

    @Nullable
    public Uri insert(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri, @Nullable ContentValues values, @Nullable Bundle extras) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putParcelable(EXTRA_URI, uri);
        args.putParcelable(EXTRA_VALUES, values);
        args.putParcelable(EXTRA_EXTRAS, extras);

        Bundle result = doCall(METHOD_INSERT, null, args);

        return result == null ? null : (Uri) result.getParcelable(METHOD_INSERT);
    }

    @Nullable
    public ParcelFileDescriptor openFile(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putParcelable(EXTRA_URI, uri);
        args.putString(EXTRA_MODE, mode);

        Bundle result = doCall(METHOD_OPEN_FILE, null, args);

        // There are three outcomes: no reply gives null, a reply carrying the descriptor returns
        // it, and a reply without that key means the remote could not open the file, reported as
        // FileNotFoundException.
        if (result == null) {
            return null;
        } else if (result.containsKey(METHOD_OPEN_FILE)) {
            return (ParcelFileDescriptor) result.getParcelable(METHOD_OPEN_FILE);
        } else {
            throw new FileNotFoundException();
        }
    }

    @Nullable
    public Cursor query(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri, @Nullable String[] projection, @Nullable Bundle queryArgs) {
        Bundle args = new Bundle();
        // The remote is addressed through remoteInfo.getUri() as the query target, and the
        // caller's Uri, projection and query arguments travel inside the Bundle passed as
        // queryArgs; the projection slot of query itself is null.
        args.putParcelable(EXTRA_URI, uri);
        args.putStringArray(EXTRA_PROJECTION, projection);
        args.putBundle(EXTRA_QUERY_ARGS, queryArgs);
        mLock.lock();
        try {
            ContentProviderClient client = getClientLocked();
            return client == null ? null : client.query(remoteInfo.getUri(), null, args, null);
        } catch (RemoteException e) {
            return null;
        } finally {
            mLock.unlock();
        }
    }

    public int update(@NonNull RemoteInfo remoteInfo, @NonNull Uri uri, @Nullable ContentValues values, @Nullable Bundle extras) {
        Bundle args = new Bundle();
        args.putString(EXTRA_DEVICE_ID, remoteInfo.getRemoteId());
        args.putParcelable(EXTRA_URI, uri);
        args.putParcelable(EXTRA_VALUES, values);
        args.putParcelable(EXTRA_EXTRAS, extras);

        Bundle result = doCall(METHOD_UPDATE, null, args);

        return result == null ? 0 : result.getInt(METHOD_UPDATE, 0);
    }

    @SuppressLint("StaticFieldLeak")
    public static class Holder {
        /**
         * Holder-class idiom: INSTANCE is created when Holder is first used, and the JVM's class
         * initialization makes that happen once.
         */
        public static final RemoteResolver INSTANCE = new RemoteResolver();
    }

    private RemoteResolver() {
    }

    /**
     * Returns null when the provider is not available or the remote call throws RemoteException,
     * and callers turn that into their empty default.
     */
    private Bundle doCall(String method, @Nullable String arg, @Nullable Bundle extras) {
        Bundle result = null;
        mLock.lock();
        try {
            ContentProviderClient client = getClientLocked();
            result = client == null ? null : client.call(method, arg, extras);
        } catch (RemoteException e) {
        } finally {
            mLock.unlock();
        }
        return result;
    }

    /**
     * Must be called with mLock held. Each use pushes the release back, so a use at 0s followed by
     * another at 20s closes the client at about 50s.
     */
    private ContentProviderClient getClientLocked() {
        if (mClient == null) {
            mClient = mContext.getContentResolver().acquireContentProviderClient(AUTHORITY_REMOTE_RESOLVER);
        }

        // the client is released after 30s without use
        mHandler.removeCallbacks(mReleaseRunnable);
        mHandler.postDelayed(mReleaseRunnable, 30000);

        return mClient;
    }

    private void releaseClient() {
        // Runs on the main thread, so it only tries the lock. If a call is in progress, it retries
        // 1 second later instead of blocking the main looper until the call ends.
        if (mLock.tryLock()) {
            if (mClient != null) {
                mClient.close();
            }
            mClient = null;
            mLock.unlock();
        } else {
            mHandler.removeCallbacks(mReleaseRunnable);
            mHandler.postDelayed(mReleaseRunnable, 1000);
        }
    }
}
