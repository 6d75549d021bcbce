package app.channel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import androidx.lifecycle.Observer;

import com.drariro.kit.lock.DrariRoLock;
import com.drariro.kit.lock.DrariRoLockCallback;
import com.drariro.kit.lock.LockProviderFacade;
import com.xiaomi.continuity.channel.ClientChannelOptions;
import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.SimpleEventMessage;

import app.audio.AudioInfoManager;
import app.lyra.ChannelManager;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import car.CarAdapter;
import car.cast.CarCastServer;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;

/**
 * A car's channel to the app's car-cast service goes through ChannelProcessor, which refuses
 * it while the connectivity switch is off, and otherwise accepts it and publishes "success", then
 * "release" when the car closes it; a channel the app asks for to a device that is not there
 * publishes "failed". A message to the car after its channel closed asks it for a new channel.
 */
@RunWith(RobolectricTestRunner.class)
public class ChannelProcessorTest {

    private final List<Object> states = new CopyOnWriteArrayList<>();
    private final Observer<Object> recorder = states::add;

    @Test
    public void carChannelStatesArePublished() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        shadowOf(Looper.getMainLooper()).idle();
        ChannelProcessor.getInstance().getLiveData().observeForever(recorder);
        // The car-cast server is made once per process and registers its listener 50 ms later; an
        // earlier test's app may have ended first. The switch receiver's call registers it again
        // (a second registration is refused by the connection service).
        CarCastServer castServer = LyraManager.getInstance().getCastServer();
        castServer.registerLyraInfo(false);

        ShadowSystemProperties.override("persist.continuity.type.car-cp", "8");
        try (PeerDevice car = new PeerDevice("car-cp")) {
            car.attachTo(app);
            // Switch off: the channel is refused.
            Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 0);
            assertTrue("car-cast server registered", waitFor(() -> {
                try {
                    car.openChannel(app, LyraUtils.buildCarCastServiceName(), 16).close();
                    return false;
                } catch (IOException refused) {
                    return states.contains("confirm");
                }
            }));
            assertFalse(states.contains("success"));
            // The refused channel's "failed" is posted after the car hears the refusal (none comes
            // when the car gave up on it first). It is let in first: posts that come before the
            // main thread runs collapse to the last, and a late "failed" would take "success"'s place.
            shadowOf(Looper.getMainLooper()).idle();
            waitFor(() -> "failed".equals(states.get(states.size() - 1)));

            Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
            PeerDevice.PeerChannel channel = car.openChannel(app, LyraUtils.buildCarCastServiceName(), 16);
            assertTrue(waitFor(() -> states.contains("success")));
            assertTrue(ChannelManager.getInstance().hasChannelForDevice("car-cp"));
            // The car stays a while: its terminal is set up and the car session started.
            assertTrue(waitFor(() -> LyraManager.getInstance().getConnectedDevice() != null
                    && "car-cp".equals(LyraManager.getInstance().getConnectedDevice().getId())));
            long settled = System.currentTimeMillis() + 1000;
            waitFor(() -> System.currentTimeMillis() > settled);

            channel.close();
            assertTrue(waitFor(() -> states.contains("release")));
            assertFalse(ChannelManager.getInstance().hasChannelForDevice("car-cp"));
            assertNull(LyraManager.getInstance().getConnectedDevice());

            // A message to the car now (a relay tap's): the cast server closes what is left of its P2P
            // channel with it, takes the P2P lock and asks the car for a new channel.
            car.offerService(LyraUtils.buildCarCastServiceName());
            castServer.sendMessage(SimpleEventMessage.syncAppDataFromRemote("com.example.notes"), "car-cp");
            assertTrue(waitFor(() -> car.getChannels().stream().anyMatch(PeerDevice.PeerChannel::isOpen)));
            assertTrue(waitFor(() -> states.stream().filter("success"::equals).count() == 2));
            car.getChannels().stream().filter(PeerDevice.PeerChannel::isOpen).findFirst().get().close();
            assertTrue(waitFor(() -> states.stream().filter("release"::equals).count() == 2));
            // Another user of the P2P lock takes it over: the cast server hears it revoked and lets it go.
            DrariRoLock other = LockProviderFacade.requireLock(app, "urn:mi-lock:local-device:P2P", "other",
                    (DrariRoLockCallback) Proxy.newProxyInstance(DrariRoLockCallback.class.getClassLoader(),
                            new Class<?>[]{DrariRoLockCallback.class},
                            (proxy, method, args) -> method.getReturnType() == boolean.class ? false : null));
            other.requestLock();
            assertTrue(waitFor(() -> castServer.p2pLockHolder == null));
            other.release();
        }

        states.clear();
        ClientChannelOptions options = new ClientChannelOptions();
        options.setPackageName(app.getPackageName());
        castServer.createChannelWithOptions("car-gone", options);
        assertTrue(waitFor(() -> states.contains("failed")));
        assertEquals("failed", ChannelProcessor.getInstance().getLiveData().getValue());
    }

    @After
    public void carLeaves() throws Exception {
        // the app's employs of the car (pooled, one a channel) run out; a release that overtook one
        // left the audio listeners it registered on this app's audio manager
        PeerFixture.settle();
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), Terminal.forId("car-cp"));
        AudioInfoManager.getInstance().unregister();
        ChannelProcessor.getInstance().getLiveData().removeObserver(recorder);
        LyraManager.getInstance().setConnectedDevice(null);
        ChannelManager.getInstance().clearChannels();
        LoopbackConnectionService.get(RuntimeEnvironment.getApplication()).removePeer("car-cp");
        PeerFixture.settle();
    }

    /** Runs the main looper, its clock moving, until the condition holds or 5 s have passed. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            if (condition.getAsBoolean()) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }
}
