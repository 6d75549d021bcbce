/*
 * Binds to a recent-files service in the file explorer package and uses it for thumbnails and
 * refreshes, while a RecentFilesListener watches that package's file provider. Once the binder
 * connects, a callback is registered, and its onComplete starts the listener. bindService on a
 * binding that still holds a service starts the listener directly. refresh binds again when no
 * service is held, and release stops the listener, resets its first-query flag and unbinds. The
 * singleton is created lazily with double-checked locking on a volatile field.
 */
package app.recent;

import aidl.IRecentCallback;
import aidl.IRecentManagerService;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorLogger;

public class RecentFilesHelper {

    public final RecentFilesListener listener = new RecentFilesListener();

    public volatile static RecentFilesHelper instance;

    /**
     * Result of the last bindService call. It stays true after a disconnect clears service and
     * becomes false only in release.
     */
    public boolean bound;

    /**
     * Null until connected, and null again after a disconnect, a binding death, a null binding or
     * release. Every remote call checks it first.
     */
    public IRecentManagerService service;

    public static RecentFilesHelper getInstance() {
        if (instance == null) {
            synchronized (RecentFilesHelper.class) {
                if (instance == null) {
                    instance = new RecentFilesHelper();
                }
            }
        }

        return instance;
    }

    public final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // asInterface returns null for a null binder, and the null check below then skips
            // callback registration.
            RecentFilesHelper.this.service = IRecentManagerService.Stub.asInterface(service);
            MirrorLogger.debug3("RecentFilesHelper", "onServiceConnected mService:" + RecentFilesHelper.this.service);

            if (RecentFilesHelper.this.service != null) {
                try {
                    RecentFilesHelper.this.service.registerCallback(new IRecentCallback.Stub() {

                        @Override
                        public void onComplete() {
                            MirrorLogger.debug3("RecentFilesHelper", "onServiceConnected -> onComplete");
                            // start returns at once if its thread already exists, so a repeated
                            // onComplete does not start a second listener.
                            listener.start(Mirror.getInstance());
                        }
                    });
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
            MirrorLogger.debug3("RecentFilesHelper", "onServiceDisconnected");
            // After a disconnect the existing binding is reconnected by the system when the service restarts.
        }

        @Override
        public void onBindingDied(ComponentName name) {
            service = null;
            MirrorLogger.debug3("RecentFilesHelper", "onBindingDied");
        }

        @Override
        public void onNullBinding(ComponentName name) {
            service = null;
            MirrorLogger.debug3("RecentFilesHelper", "onNullBinding");
        }
    };


    public void bindService(Context context) {

        // Both conditions must hold. A binding that has lost its service falls through and binds
        // again.
        if (bound && service != null) {
            MirrorLogger.debug3("RecentFilesHelper", "already bind service");
            listener.start(context);
            return;
        }

        Intent intent = new Intent();
        intent.setAction("com.android.fileexplorer.RecentManagerService");
        intent.setPackage("com.android.fileexplorer");
        // BIND_AUTO_CREATE starts the service if it is not running. A false result means no
        // binding was made and connection receives no callbacks.
        bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);

        MirrorLogger.debug3("RecentFilesHelper", "bindService, " + bound);

    }


    /**
     * Returns null when no service is connected or the remote call throws. queryRecentFiles then
     * leaves the file's thumbnail null.
     */
    public Bitmap getThumbnail(String path, int width, int heigth) {
        if (service != null) {
            try {
                return service.getThumbnail(path, width, heigth);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    public void refresh() {
        if (service != null) {
            try {
                service.refresh();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            // Without a service, this call only starts binding; the refresh itself is not sent
            // once the binding connects.
            MirrorLogger.warn3("RecentFilesHelper", "refresh, , mService is null, rebinding...");
            bindService(Mirror.getInstance());
        }


    }

    public void resetListener() {
        listener.resetFirstQuery();
    }

    /**
     * Stops observing first, then resets firstQuery so that the next start skips the old-file
     * check. Unbinding happens only when bound.
     */
    public void release(Context context) {
        listener.stop(context);
        resetListener();
        if (bound) {
            context.unbindService(connection);
            bound = false;
            service = null;
        }
    }

}
