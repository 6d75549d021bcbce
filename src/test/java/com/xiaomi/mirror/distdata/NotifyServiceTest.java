/*
 * Feeds hand-built binder transactions into NotifyService and records what a
 * FallbackResultListener receives. The listener is registered on DBServiceHelper for "pin_app",
 * the service comes up through Robolectric to hand out its binder, and notify writes each Bundle
 * in the layout the stub reads before calling transaction 1. The three calls are a subscribe for
 * the registered id, the same subscribe for another id, and a change for the registered id.
 * Together they must yield exactly two recorded callbacks, in that order.
 */
package com.xiaomi.mirror.distdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;

import app.distdata.DistDataClient;
import app.distdata.SyncEntity;

import callback.listener.FallbackResultListener;

import com.xiaomi.dist.data.kit.DBServiceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The distributed-data notify service. The data service binds the manifest's NotifyService and
 * calls onNotify (transaction 1); a subscribe callback reaches the listener registered for that
 * service id as entries, a change callback as the device id, and another service id nowhere.
 */
@RunWith(RobolectricTestRunner.class)
public class NotifyServiceTest {

    /**
     * Writes the parcel in the order the stub reads it: interface token, service id, two ints,
     * then the bundle.
     */
    private static void notify(IBinder binder, String serviceId, Bundle bundle) throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken("com.xiaomi.dist.data.kit.IDistributeDataListener");
        data.writeString(serviceId);
        data.writeInt(0);
        // The 1 just before the bundle follows the AIDL convention that flags a non-null
        // parcelable.
        data.writeInt(1);
        bundle.writeToParcel(data, 0);
        // Rewinds so the service reads from the interface token; without it the read would start
        // past the written data.
        data.setDataPosition(0);
        // The reply parcel is fresh and never read; flags 0 makes this a two-way call.
        binder.transact(1, data, Parcel.obtain(), 0);
    }

    @Test
    public void callbacksReachTheSubscribedListener() throws Exception {
        List<Object[]> got = new ArrayList<>();
        // Registered the way DistDataClient.subscribe registers it (the data service itself is out of reach).
        DBServiceHelper.getInstance().registerListener("pin_app", null, new FallbackResultListener() {
            @Override
            public void onMessage(String message) {
                // A change callback arrives here, with the device id as the message.
                got.add(new Object[]{"message", message});
            }

            @Override
            public void onCode(int code, DistDataClient client) {
            }

            @Override
            public void onList(String deviceId, List updated, List deleted) {
                // A subscribe callback arrives here; deleted stays null because the bundle carries
                // no deleted list.
                got.add(new Object[]{"list", deviceId, updated, deleted});
            }
        });
        // The binder comes straight from onBind, so each transact runs the service's stub
        // in-process.
        IBinder binder = Robolectric.buildService(NotifyService.class).create().get().onBind(new Intent());

        ContentValues updated = new ContentValues();
        // The value goes in as UTF-8 bytes and is expected back as the string "pinned" on the
        // SyncEntity.
        updated.put("com.example.app", "pinned".getBytes(StandardCharsets.UTF_8));
        Bundle subscribe = new Bundle();
        subscribe.putString("dist_data_callback_type", "dist_data_subscribe_callback");
        subscribe.putString("dist_data_remote_device_id", "peer-1");
        subscribe.putParcelable("dist_data_update_entity_list", updated);
        notify(binder, "pin_app", subscribe);
        // The same bundle under an unregistered service id must record nothing.
        notify(binder, "other_service", subscribe);
        Bundle change = new Bundle();
        change.putString("dist_data_callback_type", "dist_data_change_callback");
        change.putString("dist_data_remote_device_id", "peer-1");
        notify(binder, "pin_app", change);

        // One list from the first subscribe and one message from the change; the other-service
        // call adds none.
        assertEquals(2, got.size());
        assertEquals("list", got.get(0)[0]);
        assertEquals("peer-1", got.get(0)[1]);
        // Each updated entry becomes a SyncEntity holding the remote device id, the key and the
        // decoded value.
        SyncEntity entry = (SyncEntity) ((List) got.get(0)[2]).get(0);
        assertEquals("peer-1", entry.getDeviceId());
        assertEquals("com.example.app", entry.getKey());
        assertEquals("pinned", entry.getValue());
        assertNull(got.get(0)[3]);
        assertEquals("message", got.get(1)[0]);
        assertEquals("peer-1", got.get(1)[1]);
    }
}
