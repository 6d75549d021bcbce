/*
 * Binder interface with no methods of its own. Stub.asInterface turns an IBinder into an
 * ICallRelayListener. It returns null for null, returns the binder's local object when that object
 * already implements this interface, and otherwise wraps the binder in Proxy2, which only hands
 * the same binder back from asBinder.
 */
package com.xiaomi.mirror;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

public interface ICallRelayListener extends IInterface {
    public static abstract class Stub extends Binder implements ICallRelayListener {
        public static ICallRelayListener asInterface(IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface("com.xiaomi.mirror.ICallRelayListener");
            if (((iin != null) && (iin instanceof ICallRelayListener))) {
                return ((ICallRelayListener) iin);
            }
            return new Proxy2(obj);
        }

        public static class Proxy2 implements ICallRelayListener {
            public IBinder remote;

            public Proxy2(IBinder remote) {
                this.remote = remote;
            }

            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
