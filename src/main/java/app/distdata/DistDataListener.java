/*
 * Receives one-way notifications from a remote data service over Binder. Stub decodes transaction
 * 1 into a service id, a result code and an optional Bundle, then hands them to onNotify, which
 * subclasses implement. Interface-descriptor queries are answered with the same descriptor string
 * that each call is checked against.
 */
package app.distdata;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface DistDataListener extends IInterface {
    void onNotify(String serviceId, int resultCode, Bundle bundle);

    abstract class Stub extends Binder implements DistDataListener{
        public Stub(){
            // attachInterface lets an in-process caller get this object back for the descriptor
            // instead of a proxy.
            this.attachInterface(this, "com.xiaomi.dist.data.kit.IDistributeDataListener");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                case 1: {
                    data.enforceInterface("com.xiaomi.dist.data.kit.IDistributeDataListener");
                    String serviceId = data.readString();
                    int resultCode = data.readInt();
                    // A leading int acts as a presence flag: nonzero means a parcelled Bundle
                    // follows, and zero means null. The reads must stay in the sender's write
                    // order, or later fields are misread.
                    Bundle resultData;
                    if ((data.readInt() != 0)) {
                        resultData = Bundle.CREATOR.createFromParcel(data);
                    } else {
                        resultData = null;
                    }
                    this.onNotify(serviceId, resultCode, resultData);
                    return true;
                }
                // Interface descriptor query
                case IBinder.INTERFACE_TRANSACTION: {
                    reply.writeString("com.xiaomi.dist.data.kit.IDistributeDataListener");
                    return true;
                }
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }
    }
}
