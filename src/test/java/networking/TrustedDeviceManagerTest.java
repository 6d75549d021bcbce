/*
 * Robolectric test that registers a loopback peer with LoopbackConnectionService and then checks,
 * through the TrustedDeviceManager singleton, that the peer is listed as trusted, that a service
 * published for this app shows on it both by name lookup and through a service listener, and that
 * removing the service empties the name lookup. Order matters here: the peer is added before any
 * lookup, and the service is published before the listener is registered, so the listener has to
 * report a service that already exists.
 */
package networking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.xiaomi.continuity.ServiceName;
import com.xiaomi.continuity.networking.BusinessServiceInfo;
import com.xiaomi.continuity.networking.TrustedDeviceInfo;

import continuity.LoopbackConnectionService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Trusted devices and services. The peer that the connection service knows is listed as
 * trusted; a published service is seen on it by a listener and by name, and is gone once removed.
 */
@RunWith(RobolectricTestRunner.class)
public class TrustedDeviceManagerTest {

    @Test
    public void listsPeerAddsAndRemovesServices() {
        Context app = RuntimeEnvironment.getApplication();
        LoopbackConnectionService connection = LoopbackConnectionService.get(app);
        // The peer is given the connection service's own host and local port, so it is reached at
        // this same endpoint.
        connection.addPeer("peer", connection.getHost(), connection.getLocalPort());
        TrustedDeviceManager manager = TrustedDeviceManager.getInstance(app);

        // A known id yields a TrustedDeviceInfo carrying that id; an unknown id yields null rather
        // than an exception.
        assertEquals("peer", manager.getTrustedDevice("peer").getDeviceId());
        assertNull(manager.getTrustedDevice("stranger"));
        // peers that earlier tests attached in this JVM stay trusted too: count this one
        int listed = 0;
        for (TrustedDeviceInfo device : manager.getAllTrustedDevices()) {
            listed += "peer".equals(device.getDeviceId()) ? 1 : 0;
        }
        assertEquals(1, listed);

        BusinessServiceInfo info = new BusinessServiceInfo();
        info.setServiceName("mirror_status");
        info.setPackageName(app.getPackageName());
        // A return of 0 is what the test takes as success for publishing; the package name set
        // above ties the service to this app.
        assertEquals(0, manager.addServiceInfo(info));
        // Exactly one device is expected to offer the service, the peer added above.
        assertEquals(1, manager.listDevicesByName("mirror_status").size());

        List<String> seen = new ArrayList<>();
        ServiceConfig config = new ServiceConfig();
        // The config names the service by this app's package and the same service name as info, so
        // the listener is scoped to the service just published.
        config.setServiceName(new ServiceName(app.getPackageName(), "mirror_status"));
        manager.addServiceListener(config, new DeviceServiceListener() {
            @Override
            public void onDeviceUpdated(TrustedDeviceInfo deviceInfo) {
            }

            @Override
            public void onServiceAdded(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
                seen.add(serviceInfo.getServiceName() + "@" + deviceInfo.getDeviceId());
            }

            @Override
            public void onServiceUpdated(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo, int reason) {
            }

            @Override
            public void onServiceRemoved(BusinessServiceInfo serviceInfo, TrustedDeviceInfo deviceInfo) {
            }
        });
        // Nothing waits between registering and this check, so onServiceAdded must already have
        // fired for the existing service by the time addServiceListener returns; the failure
        // message shows everything seen.
        assertTrue(seen.toString(), seen.contains("mirror_status@peer"));

        // Removal also returns 0, and afterwards no device is listed under the name.
        assertEquals(0, manager.removeServiceInfo(info));
        assertTrue(manager.listDevicesByName("mirror_status").isEmpty());
    }
}
