// Stand-in for the OS vendor window manager's projection binder (com.miui.window.IMiuiEmbeddingWindow).
package com.miui.window;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IMiuiEmbeddingWindow extends IInterface {
    String DESCRIPTOR = "com.miui.window.IMiuiEmbeddingWindow";

    boolean onProjectionConnected(String packageName, IBinder token) throws RemoteException;

    boolean onProjectionDisconnected(String packageName) throws RemoteException;

    int getTopActivityOrientation(int displayId) throws RemoteException;

    abstract class Stub extends Binder implements IMiuiEmbeddingWindow {
        protected Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        public static IMiuiEmbeddingWindow asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // A binder from another process gives null in this stub, unlike the AIDL Stub, which
            // wraps it in a proxy.
            return local instanceof IMiuiEmbeddingWindow ? (IMiuiEmbeddingWindow) local : null;
        }
    }
}
