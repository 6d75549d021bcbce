/*
 * Binder interface that serves one bitmap, the icon, to remote callers. Stub maps transaction code
 * 1 to getIcon and writes the result into the reply, so an implementer only has to extend Stub and
 * supply getIcon.
 */
package com.xiaomi.mirror;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAppIcon extends IInterface {
    Bitmap getIcon();

    abstract class ParcelHelper {
        public static void writeParcelable(Parcel dest, Parcelable value, int parcelableFlags) {
            ParcelHelper.writeNullableParcelable(dest, value, parcelableFlags);
        }

        /**
         * Writes a nullable Parcelable as an int flag followed by the object's data: 1 then the
         * object, or 0 alone for null. The reader checks the flag before it unparcels anything.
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

    String DESCRIPTOR = "com.xiaomi.mirror.IAppIcon";

    abstract class Stub extends Binder implements IAppIcon {
        public Stub() {
            this.attachInterface(this, IAppIcon.DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            // Codes 1 through 0xffffff are user transactions and must carry this descriptor in
            // their header. enforceInterface makes the transaction fail when the descriptor does
            // not match.
            if (code >= 1 && code <= 0xffffff) {
                data.enforceInterface(IAppIcon.DESCRIPTOR);
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(IAppIcon.DESCRIPTOR);
                return true;
            }
            switch (code) {
                case 1: { // getIcon
                    Bitmap _result = this.getIcon();
                    reply.writeNoException();
                    // PARCELABLE_WRITE_RETURN_VALUE marks the bitmap as a return value. A null
                    // icon goes out as a single 0 flag.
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
