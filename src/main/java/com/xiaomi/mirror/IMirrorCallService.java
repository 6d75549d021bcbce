package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IMirrorCallService extends IInterface {
    String DESCRIPTOR = "com.xiaomi.mirror.IMirrorCallService";

    public static abstract class Stub extends Binder implements IMirrorCallService {
        public static final int TRANSACTION_basicTypes = 1;

        public static class Proxy implements IMirrorCallService {
            public IBinder mRemote;

            public IBinder asBinder() {
                return this.mRemote;
            }

            /**
             * Write order must match the reads in onTransact: int, long, boolean as int, float,
             * double, String.
             */
            public void basicTypes(int i, long j, boolean z, float f, double d, String str) throws RemoteException {
                Parcel obtain = Parcel.obtain();
                Parcel obtain2 = Parcel.obtain();
                try {
                    obtain.writeInterfaceToken(Stub.DESCRIPTOR);
                    obtain.writeInt(i);
                    obtain.writeLong(j);
                    obtain.writeInt(z ? 1 : 0);
                    obtain.writeFloat(f);
                    obtain.writeDouble(d);
                    obtain.writeString(str);
                    // Synchronous call. readException rethrows an exception written by the remote
                    // side; both parcels are recycled even then.
                    this.mRemote.transact(1, obtain, obtain2, 0);
                    obtain2.readException();
                } finally {
                    obtain2.recycle();
                    obtain.recycle();
                }
            }

            public Proxy(IBinder iBinder) {
                this.mRemote = iBinder;
            }

            public String getInterfaceDescriptor() {
                return Stub.DESCRIPTOR;
            }
        }

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public IBinder asBinder() {
            return this;
        }

        /**
         * Returns the local object when in-process, otherwise a Proxy. Null stays null.
         */
        public static IMirrorCallService asInterface(IBinder iBinder) {
            if (iBinder == null) {
                return null;
            }
            IInterface queryLocalInterface = iBinder.queryLocalInterface(DESCRIPTOR);
            if (queryLocalInterface == null || !(queryLocalInterface instanceof IMirrorCallService)) {
                return new Proxy(iBinder);
            }
            return (IMirrorCallService) queryLocalInterface;
        }

        public boolean onTransact(int i, Parcel parcel, Parcel parcel2, int i2) throws RemoteException {
            // Only user codes 1..16777215 (FIRST..LAST_CALL_TRANSACTION) are checked against
            // DESCRIPTOR.
            if (i >= 1 && i <= 16777215) {
                parcel.enforceInterface(DESCRIPTOR);
            }
            // 1598968902 is IBinder.INTERFACE_TRANSACTION, outside the checked range; it answers
            // with the descriptor.
            if (i == 1598968902) {
                parcel2.writeString(DESCRIPTOR);
                return true;
            } else if (i != 1) {
                return super.onTransact(i, parcel, parcel2, i2);
            } else {
                // Java evaluates arguments left to right, so these reads follow the Proxy's write
                // order. A nonzero int becomes true.
                basicTypes(parcel.readInt(), parcel.readLong(), parcel.readInt() != 0, parcel.readFloat(), parcel.readDouble(), parcel.readString());
                parcel2.writeNoException();
                return true;
            }
        }
    }

    /**
     * No-op implementation whose asBinder returns null.
     */
    public static class Default implements IMirrorCallService {
        public IBinder asBinder() {
            return null;
        }

        public void basicTypes(int i, long j, boolean z, float f, double d, String str) {
        }
    }

    void basicTypes(int i, long j, boolean z, float f, double d, String str) throws RemoteException;
}
