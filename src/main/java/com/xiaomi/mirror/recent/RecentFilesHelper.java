/*
 * Keeps one process-wide binding to an external recent-files service and connects it to a
 * RecentFilesListener. bindService starts the binding. Once connected, a completion callback is
 * registered, and when it fires the listener starts watching and querying. getThumbnail and
 * refresh call through the bound interface, and refresh or a disconnect triggers a rebind.
 * unBindService stops watching, resets the listener's first-query state and releases the binding.
 */
package com.xiaomi.mirror.recent;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.xiaomi.mirror.Mirror;

import d.b.a.a.RecentManager;
import d.b.a.a.RecentManagerCallback;

public class RecentFilesHelper {

    public static final String TAG = "RecentFilesHelper";

    /**
     * Volatile so that the double-checked locking in getInstance never hands another thread a
     * half-built instance.
     */
    public static volatile RecentFilesHelper mInstance = null;

    public RecentManager mService;
    /**
     * Records whether the system accepted the last bind request, not whether the service is
     * connected; mService holds the live interface.
     */
    public boolean mIsBind = false;
    public final RecentFilesListener mRecentListener = new RecentFilesListener();

    public static final String ACTION_RECENT_MANAGER =
        "com.android.fileexplorer.RecentManagerService";

    public static RecentFilesHelper getInstance() {
        if (mInstance == null) {
            synchronized (RecentFilesHelper.class) {
                if (mInstance == null) {
                    mInstance = new RecentFilesHelper();
                }
            }
        }
        return mInstance;
    }

    public void bindService(Context context) {
        // Binding is skipped only when both hold. After a disconnect, mIsBind stays true but
        // mService is null, so a new bind is requested.
        if (mIsBind && mService != null) {
            Log.d(TAG, "already bind service");
            mRecentListener.startWatching(context);
        } else {
            final Intent intent = new Intent();
            intent.setAction(ACTION_RECENT_MANAGER);
            intent.setPackage("com.android.fileexplorer");
            mIsBind = context.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
            Log.d(TAG, "bindService, " + mIsBind);
        }
    }

    public final ServiceConnection mConnection = new ServiceConnection() {
        @Override public void onServiceConnected(ComponentName name, IBinder service) {
            mService = RecentManager.Stub.asInterface(service);
            Log.d(TAG, "onServiceConnected mService:" + mService);
            if (mService != null) {
                try {
                    // Watching starts from this callback rather than at connection time, so the
                    // listener's first query waits until the service reports completion.
                    mService.registerCallback(new RecentManagerCallback.CompleteListener() {
                        @Override public void onComplete() {
                            Log.d(TAG, "onServiceConnected -> onComplete");
                            mRecentListener.startWatching(Mirror.getInstance());
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override public void onServiceDisconnected(ComponentName name) {
            mService = null;
            Log.d(TAG, "onServiceDisconnected");
            // Rebinds at once with the service context; mService is already null, so bindService
            // takes the binding branch.
            bindService(Mirror.getService());
        }

        @Override public void onBindingDied(ComponentName name) {
            mService = null;
            Log.d(TAG, "onBindingDied");
        }

        @Override public void onNullBinding(ComponentName name) {
            mService = null;
            Log.d(TAG, "onNullBinding");
        }
    };

    public Bitmap getThumbnail(String filePath, int reqWidth, int reqHeight) {
        // Read once into a local so that a disconnect nulling the field between the check and the
        // call cannot throw. Returns null when unbound or when the remote call fails.
        RecentManager service = mService;
        if (service == null) {
            return null;
        }
        try {
            return service.getThumbnail(filePath, reqWidth, reqHeight);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void refresh() {
        RecentManager service = mService;
        if (service != null) {
            try {
                service.refresh();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            Log.w(TAG, "refresh, , mService is null, rebinding...");
            bindService(Mirror.getInstance());
        }
    }

    public void resetRecentFilesState() {
        mRecentListener.reset();
    }

    public void unBindService(Context context) {
        mRecentListener.stopWatching(context);
        resetRecentFilesState();
        // unbindService throws for a connection that is not registered, so it is called only after
        // an accepted bind. The flag is then cleared so that a later bindService binds again.
        if (mIsBind) {
            context.unbindService(mConnection);
            mIsBind = false;
        }
    }
}
