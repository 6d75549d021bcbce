/*
 * Service-side Binder stub that dispatches five calls: code 1 isSynergyEnabled, 2
 * registerCallback, 3 startSynergy, 4 updateConfig and 5 stopSynergy. Bundles arrive through
 * ParcelHelper, which reads an int presence flag first. The callback binder is wrapped with
 * SynergyCallback.Stub.asInterface. None of the interface methods declares RemoteException.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface SynergyService2 extends IInterface {
    void registerCallback(String name, SynergyCallback callback);

    void startSynergy(Bundle bundle);

    void updateConfig(Bundle bundle);

    boolean isSynergyEnabled();

    void stopSynergy(Bundle bundle);

    public static abstract class Stub extends Binder implements SynergyService2 {
        public Stub() {
            // Lets a same-process queryLocalInterface with this descriptor find this object.
            attachInterface(this, "com.xiaomi.mirror.ISynergyService");
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            boolean enabled;
            // Only call codes are checked against the token; INTERFACE_TRANSACTION lies outside
            // this range and is answered without one.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface("com.xiaomi.mirror.ISynergyService");
            }
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("com.xiaomi.mirror.ISynergyService");
                return true;
            } else if (code != 1) {
                if (code != 2) {
                    if (code != 3) {
                        if (code != 4) {
                            if (code != 5) {
                                return super.onTransact(code, data, reply, flags);
                            }
                            // A Bundle written with flag 0 arrives as null, so stopSynergy, and
                            // likewise startSynergy and updateConfig, must accept a null Bundle.
                            stopSynergy((Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                            reply.writeNoException();
                            return true;
                        }
                        updateConfig((Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                        reply.writeNoException();
                        return true;
                    }
                    startSynergy((Bundle) ParcelHelper.readParcelable(data, Bundle.CREATOR));
                    reply.writeNoException();
                    return true;
                }
                // The name is read before the binder, so callers must write them in that order; a
                // null binder gives a null callback.
                registerCallback(data.readString(), SynergyCallback.Stub.asInterface(data.readStrongBinder()));
                reply.writeNoException();
                return true;
            } else {
                enabled = isSynergyEnabled();
                reply.writeNoException();
                // The result follows writeNoException as 1 or 0, so the caller reads the exception
                // header before the value.
                reply.writeInt(enabled ? 1 : 0);
                return true;
            }
        }
    }

    abstract class ParcelHelper {
        /**
         * Delegates to readParcelableImpl; callers cast the result, so the creator must build the
         * type they expect.
         */
        public static Object readParcelable(Parcel source, Parcelable.Creator creator) {
            return readParcelableImpl(source, creator);
        }

        // Reads a presence flag and, if set, the parcelable that follows it
        public static Object readParcelableImpl(Parcel source, Parcelable.Creator creator) {
            if (source.readInt() != 0) {
                return creator.createFromParcel(source);
            }
            return null;
        }
    }
}
