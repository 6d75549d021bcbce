package com.xiaomi.mirror.idm;

import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.os.IBinder;
import android.provider.Settings;

import app.connection.ipc.IdmStaticConfigService;
import app.idm.code.VerifyStatus;

import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.ConnectionManagerImpl;
import com.xiaomi.mirror.connection.PeerFixture;

import idm.IdmManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The connection service binds IDMNotifyService for its static-config action and
 * hands it a wake-up event; with the connectivity service on, the IDM client goes back to
 * discovery, which on a phone re-targets the device it was looking for.
 */
@RunWith(RobolectricTestRunner.class)
public class IDMNotifyServiceTest {

    /** Lets the start's own discovery requests and their worker tasks finish. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            PeerFixture.idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void endpointFoundWakeUpRestartsTargetedDiscovery() throws Exception {
        Mirror app = PeerFixture.startApp();
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        IdmManager idm = ConnectionManagerImpl.getInstance().getIdmConnection();
        settle();
        Terminal.forId("car-wake");
        idm.setTargetIdHash("car-wake");
        settle();
        assertNull("re-targeted without a wake-up", idm.targetDeviceId);

        Intent bind = new Intent("com.xiaomi.mi_connect_service.action.STATIC_CONFIG_ACTION");
        IDMNotifyService service = Robolectric.buildService(IDMNotifyService.class, bind).create().get();
        assertNull(service.onBind(new Intent("some.other.ACTION")));
        IBinder binder = service.onBind(bind);
        ((IdmStaticConfigService) binder).applyConfig(new Intent().putExtra("wakeUpEvent", "endpoint_found"));
        PeerFixture.await("re-targeted discovery", () -> "car-wake".equals(idm.targetDeviceId));
    }

    /** The connection service's endpoint-found broadcast for a verified endpoint does the same. */
    @Test
    public void verifiedEndpointFoundBroadcastRestartsTargetedDiscovery() throws Exception {
        Mirror app = PeerFixture.startApp();
        IdmManager idm = ConnectionManagerImpl.getInstance().getIdmConnection();
        settle();
        Terminal.forId("car-found");
        idm.setTargetIdHash("car-found");
        app.sendBroadcast(new Intent("com.xiaomi.mi_connect_service.mi_mirror_endpoint_found")
                .putExtra("verifystatus", VerifyStatus.VERIFIED_SUCCEED.getCode()));
        PeerFixture.await("re-targeted discovery", () -> "car-found".equals(idm.targetDeviceId));
    }
}
