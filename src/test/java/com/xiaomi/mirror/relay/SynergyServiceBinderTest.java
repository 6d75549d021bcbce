/*
 * Exercises SynergyService's bound interface at the raw Binder level, with hand-built Parcels
 * carrying the interface token and transaction codes in place of another app's generated proxy.
 * The first test covers code 1 (the enabled query) and code 2 (callback registration). It also
 * checks that a relay-sync notification reaches the registered callback and that codes 3, 4 and 5
 * each queue a message on the relay helper's handler. The second test registers a generated
 * SynergyCallback.Stub and checks that package-scoped notifications and calls through the stub's
 * proxy both arrive.
 */
package com.xiaomi.mirror.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.xiaomi.mirror.ConnectionHelper;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.SynergyCallback;
import com.xiaomi.mirror.SynergyService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Another app binds SynergyService ("com.xiaomi.mirror.ISynergyService"), asks
 * isSynergyEnabled, registers a callback that hears of a relay sync for its package, and its
 * start/update/stop bundles reach the relay helper's handler.
 */
@RunWith(RobolectricTestRunner.class)
public class SynergyServiceBinderTest {
    /**
     * Every request Parcel starts with this descriptor as its interface token.
     */
    private static final String SERVICE = "com.xiaomi.mirror.ISynergyService";

    @Test
    public void binderAnswersNotifiesAndHandsBundlesOn() throws RemoteException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        SynergyService service = Robolectric.buildService(SynergyService.class).create().get();
        Intent bind = new Intent(app, SynergyService.class);
        IBinder binder = service.onBind(bind);
        // Makes Robolectric hand back this binder when the app binds with this intent, so in-app
        // binding reaches the same service instance the test drives.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), binder);
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        // The app and MainService are started and queued main-thread work is drained before
        // querying, so the answer reflects settled connection state.
        shadowOf(Looper.getMainLooper()).idle();

        // Another test's peer may still be connected in this process.
        boolean connected = ConnectionHelper.getInstance().hasOtherConnectedDevice();
        // The reply holds one int: 1 when another device is connected, otherwise 0.
        assertEquals(connected ? 1 : 0, transact(binder, 1, null).readInt());

        List<Integer> events = new ArrayList<>();
        // Acts as a remote callback: each transaction must carry the callback descriptor, and the
        // first int of its data is recorded as the event code.
        Binder callback = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel r, int flags) {
                data.enforceInterface("com.xiaomi.mirror.ISynergyCallback");
                events.add(data.readInt());
                return true;
            }
        };
        Parcel register = Parcel.obtain();
        register.writeInterfaceToken(SERVICE);
        register.writeString("com.example.reader");
        register.writeStrongBinder(callback);
        // Registration writes the package name and then the binder, in that order; it is built by
        // hand because code 2 carries no Bundle, and its reply is not read.
        binder.transact(2, register, Parcel.obtain(), 0);

        // A peer's relay-sync message for the package tells its callback (event 2).
        RelayAppLocalHelper.getInstance().notifyAppRelaySync("peer-1", "com.example.reader", 7L);
        // With a peer already connected, registering alone delivers event 1 first, so the expected
        // list depends on that earlier state.
        assertEquals(connected ? List.of(1, 2) : List.of(2), events);

        AppRelayHelper relay = RelayAppLocalHelper.getInstance().mAppRelayHelper;
        Bundle sync = new Bundle();
        sync.putString("relay_package_name", "com.example.reader");
        transact(binder, 3, sync);
        transact(binder, 4, new Bundle());
        transact(binder, 5, new Bundle());
        // Per these checks, codes 3, 4 and 5 queue handler messages 2, 1 and 3; only their
        // presence in the queue is asserted.
        assertTrue(relay.getHandler().hasMessages(2));
        assertTrue(relay.getHandler().hasMessages(1));
        assertTrue(relay.getHandler().hasMessages(3));
    }

    @Test
    public void appStubRegisteredByBinderHearsItsPackageEvents() throws RemoteException {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        SynergyService service = Robolectric.buildService(SynergyService.class).create().get();
        IBinder binder = service.onBind(new Intent(app, SynergyService.class));
        List<Integer> events = new ArrayList<>();
        SynergyCallback.Stub callback = new SynergyCallback.Stub() {
            @Override
            public void onSynergyChanged(int returnCode) {
                events.add(returnCode);
            }
        };
        Parcel register = Parcel.obtain();
        register.writeInterfaceToken(SERVICE);
        register.writeString("com.example.notes");
        register.writeStrongBinder(callback);
        binder.transact(2, register, Parcel.obtain(), 0);
        // Drops whatever registration itself delivered, so the list holds only the events sent
        // below.
        events.clear();

        ((SynergyService.LocalBinder) binder).notifyObserversByPackage("com.example.notes", 2);
        assertEquals(List.of(2), events);
        // A service in another process calls the stub through its proxy, with transaction code 1.
        new SynergyCallback.Stub.Proxy(callback).onSynergyChanged(1);
        assertEquals(List.of(2, 1), events);
    }

    /**
     * Builds a request the way a generated proxy does: the token first, then, for codes above 2, a
     * presence flag of 1 followed by the flattened Bundle, which is how a non-null Parcelable
     * argument is written. For codes 1 and 2 the bundle is ignored and may be null. The reply is
     * rewound to its start, and readException rethrows any exception the service wrote, leaving
     * the read position at the result.
     */
    private static Parcel transact(IBinder binder, int code, Bundle bundle) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(SERVICE);
        if (code > 2) {
            data.writeInt(1);
            bundle.writeToParcel(data, 0);
        }
        binder.transact(code, data, reply, 0);
        reply.setDataPosition(0);
        reply.readException();
        return reply;
    }
}
