/*
 * Client side of a one-way callback that reports one int temperature. Stub.asInterface returns the
 * local implementation or a Proxy around the binder, and Proxy sends the value under transaction
 * code 1.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface TemperatureCallback extends IInterface {
    void onTemperatureChanged(int temperature) throws RemoteException;

    public static abstract class Stub extends Binder implements TemperatureCallback {
        public static TemperatureCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.ITemperatureCallback");
            if (iin == null || !(iin instanceof TemperatureCallback)) {
                // Proxy is used for any binder with no local object of this type, including one in
                // another process.
                return new Proxy(obj);
            }
            return (TemperatureCallback) iin;
        }

        public static class Proxy implements TemperatureCallback {
            public IBinder remote;

            public Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void onTemperatureChanged(int temperature) throws RemoteException {
                Parcel data = Parcel.obtain();
                try {
                    data.writeInterfaceToken("com.xiaomi.mirror.ITemperatureCallback");
                    data.writeInt(temperature);
                    // One-way: the value is passed as given with no range check, and the caller
                    // does not wait for it to be handled.
                    this.remote.transact(1, data, null, IBinder.FLAG_ONEWAY);
                } finally {
                    data.recycle();
                }
            }
        }
    }
}
