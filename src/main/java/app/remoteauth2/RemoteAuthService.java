/*
 * Binder client for a remote authentication service. Each operation sends a JSON string, and most
 * also send a callback binder, as one blocking transaction. asInterface returns the in-process
 * object when the binder already implements this interface; otherwise it wraps the binder in
 * Proxy2, which marshals the arguments. Callbacks are written as strong binders, so the service
 * can call back into the RemoteAuthServiceCallback or RemoteAuthServiceUICallback stubs in this
 * process. The interface token and transaction codes must match the service side exactly, or calls
 * fail or reach the wrong method.
 */
package app.remoteauth2;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteAuthService extends IInterface {
    void authenticate(String json, RemoteAuthServiceCallback callback) throws RemoteException;

    void authenticateWithUi(String json, RemoteAuthServiceUICallback uiCallback) throws RemoteException;

    void cancel(String json) throws RemoteException;

    void enroll(String json, RemoteAuthServiceCallback callback) throws RemoteException;

    void registerCallback(String json, RemoteAuthServiceCallback callback) throws RemoteException;

    void unregisterCallback(String json, RemoteAuthServiceCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements RemoteAuthService {
        /**
         * A null binder yields null. A local interface of some other type falls through to a new
         * proxy instead of failing the cast.
         */
        public static RemoteAuthService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
            if (iin != null) {
                if (iin instanceof RemoteAuthService) {
                    return (RemoteAuthService) iin;
                }
            }
            return new Proxy2(obj);
        }

        public static class Proxy2 implements RemoteAuthService {
            /**
             * The service binder that every proxy method transacts on.
             */
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * The parcel holds the interface token, the JSON and the callback binder, sent as code
             * 2 with flags 0, so the call blocks until the reply arrives. readException rethrows
             * any exception the service wrote into the reply.
             */
            public void authenticate(String json, RemoteAuthServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same parcel layout as authenticate, but it carries the UI callback binder under code
             * 9.
             */
            public void authenticateWithUi(String json, RemoteAuthServiceUICallback uiCallback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    _data.writeStrongInterface(uiCallback);
                    this.remote.transact(9, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Writes only the token and the JSON, with no callback binder, and sends them under
             * code 8.
             */
            public void cancel(String json) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    this.remote.transact(8, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as authenticate, sent under code 7.
             */
            public void enroll(String json, RemoteAuthServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(7, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as authenticate, sent under code 3.
             */
            public void registerCallback(String json, RemoteAuthServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same layout as registerCallback, sent under code 4 with the callback binder to
             * remove.
             */
            public void unregisterCallback(String json, RemoteAuthServiceCallback callback) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken("com.xiaomi.trustservice.remoteauthservice.IMiRemoteAuthService");
                    _data.writeString(json);
                    _data.writeStrongInterface(callback);
                    this.remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }
    }
}
