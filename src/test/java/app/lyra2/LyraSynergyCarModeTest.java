package app.lyra2;

import static app.lyra2.LyraChannelJobTest.openChannel;
import static app.lyra2.LyraChannelJobTest.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.DeviceStatusMessage;

import app.lyra.ChannelManager;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import car.CarAdapter;
import car.mode.CarModeManager;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Job: car synergy mode (CarSynergyManager). On a phone that a car employs over its WLAN channel to
 * the car cast service, the car's word that the driver left ends synergy, and his return begins it
 * again.
 */
@RunWith(RobolectricTestRunner.class)
public class LyraSynergyCarModeTest {

    @Test
    public void carDriverLeavingEndsSynergyAndReturningBeginsIt() throws Exception {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        Settings.Secure.putInt(app.getContentResolver(), "pref_key_connectivity_service_state", 1);
        // Lyra starts once a process: its car cast server starts again for this app.
        ReflectionHelpers.setField(LyraManager.getInstance(), "castServer", null);
        app.init(true);
        shadowOf(Looper.getMainLooper()).idle();
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        // The car cast server takes channels 50 ms after it starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Terminal.local().setName("AndroidPhone");
        ShadowSystemProperties.override("persist.continuity.type.car-8", "8");
        MirrorManager mirror = MirrorManager.get(app);
        CarModeManager.getInstance().connected = false;
        try (PeerDevice car = new PeerDevice("car-8")) {
            car.attachTo(app);
            PeerDevice.PeerChannel channel = openChannel(app, car, LyraUtils.buildCarCastServiceName(), 16,
                    LoopbackConnectionService.MEDIUM_WLAN).get();
            // Employing the car begins synergy, then marks car mode connected.
            waitFor(() -> CarModeManager.getInstance().connected);
            int synergy = ReflectionHelpers.getField(mirror, "synergyCount");
            for (boolean left : new boolean[]{true, false}) {
                DeviceStatusMessage driver = new DeviceStatusMessage();
                driver.type = 15;
                driver.requestLock = left;
                channel.send(LyraUtils.buildPacket(driver));
                waitFor(() -> (int) ReflectionHelpers.getField(mirror, "synergyCount") == (left ? synergy - 1 : synergy));
            }
            // The car leaves: the app frees it and lets that run out before a later test's app starts.
            channel.close();
            waitFor(() -> !ChannelManager.getInstance().hasChannelForDevice("car-8"));
            PeerFixture.settle();
        } finally {
            CarAdapter.onCarFreeWhenLocalPhone2(Terminal.local(), Terminal.forId("car-8"));
            LyraManager.getInstance().setConnectedDevice(null);
            ChannelManager.getInstance().clearChannels();
        }
    }

}
