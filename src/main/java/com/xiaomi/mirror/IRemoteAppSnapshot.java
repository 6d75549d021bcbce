/*
 * Binder interface that returns a single snapshot bitmap to a remote caller. Stub checks the
 * interface token, answers descriptor queries and routes code 1 to getBitmap, writing the bitmap
 * into the reply. An implementer extends Stub and supplies only getBitmap.
 */
package com.xiaomi.mirror;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IRemoteAppSnapshot extends IInterface {
    Bitmap getBitmap();

    abstract class ParcelHelper {
        public static void writeParcelable(Parcel dest, Parcelable value, int parcelableFlags) {
            ParcelHelper.writeNullableParcelable(dest, value, parcelableFlags);
        }

        /**
         * Encodes null as a lone 0 int. A non-null value is written as 1 followed by its own
         * writeToParcel output, so the reading side knows whether a bitmap follows.
         */
        public static void writeNullableParcelable(Parcel dest, Parcelable value, int parcelableFlags) {
            if (value != null) {
                dest.writeInt(1);
                value.writeToParcel(dest, parcelableFlags);
            } else {
                dest.writeInt(0);
            }
        }

    }

    String DESCRIPTOR = "com.xiaomi.mirror.IRemoteAppSnapshot";

    abstract class Stub extends Binder implements IRemoteAppSnapshot {
        public Stub() {
            this.attachInterface(this, IRemoteAppSnapshot.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Only user transaction codes, 1 through 0xffffff, are checked against this
            // descriptor. System codes such as INTERFACE_TRANSACTION skip the check.
            if (code >= 1 && code <= 0xffffff) {
                data.enforceInterface(IRemoteAppSnapshot.DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IRemoteAppSnapshot.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: { // getBitmap
                    Bitmap _result = this.getBitmap();
                    reply.writeNoException();
                    // The reply holds the no-exception header and then the flagged bitmap. A null
                    // snapshot arrives as just the 0 flag.
                    ParcelHelper.writeParcelable(reply, _result, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    return true;
                }
                default: {
                    return super.onTransact(code, data, reply, flags);
                }
            }
        }

    }
}
