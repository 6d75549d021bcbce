package app.lyra2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemProperties;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;

import business.BusinessManager;
import cast.control.CastServiceInfos;
import cast.control.DeviceRegistry;
import continuity.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

/**
 * Job: the app publishes its cast service through the connection service, a trusted peer that
 * comes up with it is tracked with a channel binding, and the peer's channel is confirmed only
 * when the resource lock grants its medium (a WLAN link needs the lock provider, absent here).
 */
@RunWith(RobolectricTestRunner.class)
public class LyraChannelJobTest {

    @Test
    public void trustedPeerIsTrackedAndItsChannelGoesThroughTheResourceLock() throws Exception {
        // Both devices are built for the same region, so the peer is not filtered out.
        SystemProperties.set("ro.miui.build.region", "cn");
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // The connection switch and provisioning receivers start the businesses this way.
        BusinessManager.getInstance().initAndStart();

        try (PeerDevice pad = new PeerDevice("pad-9")) {
            pad.offerService(CastServiceInfos.createServiceName());
            pad.attachTo(app);
            waitFor(() -> DeviceRegistry.getChannelBinding("pad-9") != null);
            assertTrue(app.getMirrorFeature().getTrustedDevices().stream().anyMatch(d -> "pad-9".equals(d.e())));

            CompletableFuture<Boolean> refused = CompletableFuture.supplyAsync(() -> {
                try {
                    pad.openChannel(app, CastServiceInfos.createServiceName(), 1);
                    return false;
                } catch (IOException e) {
                    return true;
                }
            });
            waitFor(refused::isDone);
            assertTrue(refused.get());
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(condition.getAsBoolean());
    }
}
