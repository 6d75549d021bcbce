/*
 * Binder plumbing for the delegate. Stub.asInterface gives the local object when the binder lives
 * in this process, and a Proxy otherwise. The Proxy packs each call into a one-way parcel, and the
 * Stub's onTransact unpacks it into the abstract methods. Codes 1 and 2 carry one int, while code
 * 3 carries a presence flag followed by the parcelled info.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The system UI shell's mirror delegate (ShellMirrorManager binds it, or MainService hands the
 * framework's): it is told when the GarviZo app opens or closes and when a device's working info
 * changes. Transactions 1 open, 2 close, 3 working info; all one-way.
 */
public interface IShellMirrorDelegate extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.IShellMirrorDelegate";

    void notifyOpenGarviZoApp(int type) throws RemoteException;

    void notifyCloseGarviZoApp(int type) throws RemoteException;

    void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo info) throws RemoteException;

    abstract class Stub extends Binder implements IShellMirrorDelegate {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IShellMirrorDelegate asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            // queryLocalInterface finds the Stub when caller and implementation share a process,
            // so those calls skip parcelling altogether.
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IShellMirrorDelegate) {
                return (IShellMirrorDelegate) local;
            }
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes other than 1..3 and the interface query fall to Binder's default onTransact,
            // which returns false for codes it does not know.
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            if (code == 1) {
                notifyOpenGarviZoApp(data.readInt());
            } else if (code == 2) {
                notifyCloseGarviZoApp(data.readInt());
            } else {
                // A leading 0 means a null info; any other value means the info follows, matching
                // the flag the Proxy's transact writes.
                notifyRemoteDeviceWorkingInfoChanged(data.readInt() != 0
                        ? RemoteDeviceWorkingInfo.CREATOR.createFromParcel(data) : null);
            }
            // No reply is written, because the Proxy sends every code with FLAG_ONEWAY and passes
            // no reply parcel.
            return true;
        }

        public static class Proxy implements IShellMirrorDelegate {
            public final IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /**
             * All three calls share this method: for code 3 it writes the presence flag and the
             * info and ignores value, and for codes 1 and 2 it writes value and ignores info.
             */
            public final void transact(int code, int value, RemoteDeviceWorkingInfo info) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    if (code == 3) {
                        data.writeInt(info != null ? 1 : 0);
                        if (info != null) {
                            info.writeToParcel(data, 0);
                        }
                    } else {
                        data.writeInt(value);
                    }
                    // With FLAG_ONEWAY, transact returns without waiting for the shell to run the
                    // method, so a slow shell does not block the caller, and exceptions thrown on
                    // the remote side are not reported back.
                    remote.transact(code, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    // The parcel is recycled in finally, so it returns to the pool even when
                    // transact throws.
                    data.recycle();
                }
            }

            @Override
            public void notifyOpenGarviZoApp(int type) throws RemoteException {
                transact(1, type, null);
            }

            @Override
            public void notifyCloseGarviZoApp(int type) throws RemoteException {
                transact(2, type, null);
            }

            @Override
            public void notifyRemoteDeviceWorkingInfoChanged(RemoteDeviceWorkingInfo info) throws RemoteException {
                // The 0 passed here is never written, because transact writes only the info for
                // code 3.
                transact(3, 0, info);
            }
        }
    }
}
