package app.lyra2;

import static app.lyra2.LyraChannelJobTest.openChannel;
import static app.lyra2.LyraChannelJobTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.MirrorManager;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.connection.PeerFixture;
import com.xiaomi.mirror.message.DeviceStatusMessage;

import app.audio.AudioInfoManager;
import app.lyra.ChannelManager;
import app.lyra.ConnectHelper;
import app.lyra3.LyraManager;
import app.message3.LyraUtils;
import car.CarAdapter;
import car.mode.CarModeManager;
import continuity.LoopbackConnectionService;
import continuity.PeerDevice;
import mirror.display.ThermalStateManager;
import thermal.ThermalServiceStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/**
 * Jobs of a car that employs this phone over its WLAN channel to the car cast service: the car's
 * word that the driver left ends synergy (CarSynergyManager) and his return begins it again; the
 * car hears this phone's temperature while it is employed; another app's notice that it connected
 * a car starts the car link.
 */
@RunWith(RobolectricTestRunner.class)
public class LyraSynergyCarModeTest {
    private static final String MIS_PERMISSION = "com.xiaomi.mis.permission.MIS_CAR_CONNECT";
    private String carId;

    /** Starts the app and its car cast server; the car (a peer of this id) is known to be a car. */
    private Mirror start(String carId) {
        this.carId = carId;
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
        ShadowSystemProperties.override("persist.continuity.type." + carId, "8");
        CarModeManager.getInstance().connected = false;
        return app;
    }

    /** The car opens its channel to the phone's car cast service, which employs it. */
    private static PeerDevice.PeerChannel employ(Mirror app, PeerDevice car) throws Exception {
        car.attachTo(app);
        PeerDevice.PeerChannel channel = openChannel(app, car, LyraUtils.buildCarCastServiceName(), 16,
                LoopbackConnectionService.MEDIUM_WLAN).get();
        // Employing the car begins synergy, then marks car mode connected.
        waitFor(() -> CarModeManager.getInstance().connected);
        return channel;
    }

    @Test
    public void carDriverLeavingEndsSynergyAndReturningBeginsIt() throws Exception {
        Mirror app = start("car-8");
        MirrorManager mirror = MirrorManager.get(app);
        try (PeerDevice car = new PeerDevice(carId)) {
            PeerDevice.PeerChannel channel = employ(app, car);
            int synergy = ReflectionHelpers.getField(mirror, "synergyCount");
            for (boolean left : new boolean[]{true, false}) {
                DeviceStatusMessage driver = new DeviceStatusMessage();
                driver.type = 15;
                driver.requestLock = left;
                channel.send(LyraUtils.buildPacket(driver));
                waitFor(() -> (int) ReflectionHelpers.getField(mirror, "synergyCount") == (left ? synergy - 1 : synergy));
            }
        }
    }

    @Test
    public void employedCarHearsThisPhonesTemperatureUntilFreed() throws Exception {
        Mirror app = start("car-9");
        // The power keeper's thermal service (its stand-in reports no change of its own) connects
        // and tells of temperature changes.
        ThermalStateManager thermal = ThermalStateManager.getInstance();
        thermal.serviceConnection.onServiceConnected(
                new ComponentName(ThermalServiceStandIn.PACKAGE, ThermalServiceStandIn.CLASS), ThermalServiceStandIn.get());
        try (PeerDevice car = new PeerDevice(carId)) {
            employ(app, car);
            thermal.thermalCallback.onTemperatureChanged(43000);
            waitFor(() -> temperatures(car) == 1);
            DeviceStatusMessage temperature = PeerFixture.receivedOnChannel(car, DeviceStatusMessage.class);
            assertEquals(43000, temperature.temperature);
            assertEquals(3, temperature.temperatureLevel);

            CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), Terminal.forId(carId));
            thermal.thermalCallback.onTemperatureChanged(49000);
            long settled = System.currentTimeMillis() + 500;
            PeerFixture.await("a send after the free", () -> System.currentTimeMillis() > settled);
            assertEquals(1, temperatures(car));
        }
    }

    @Test
    public void carConnectNoticeFromAnotherAppStartsTheCarLink() throws Exception {
        Mirror app = start("car-10");
        try (PeerDevice car = new PeerDevice(carId)) {
            car.attachTo(app);
            car.offerService(LyraUtils.buildCarCastServiceName());
            Intent notice = new Intent("com.xiaomi.mis.intent.action.MIS_CAR_CONNECT").putExtra("connecttype", "adv")
                    .putExtra("connectstate", "connected").putExtra("id_hash", carId).putExtra("soft_bus", "lyra");
            // The same notice that this app sent itself is not acted on.
            app.sendBroadcast(new Intent(notice).putExtra("send_by_mirror", true), MIS_PERMISSION);
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(ConnectHelper.getInstance().isConnecting(carId));

            app.sendBroadcast(notice, MIS_PERMISSION);
            // The phone opens its channel to the car's car cast service, which employs the car.
            waitFor(() -> !car.getChannels().isEmpty() && CarModeManager.getInstance().connected);
            // Its notice that the car went ends the car message sender that the first one started.
            app.sendBroadcast(new Intent(notice).putExtra("connectstate", "disconnected"), MIS_PERMISSION);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static long temperatures(PeerDevice car) {
        return car.getReceived().stream().map(p -> LyraUtils.decodeMessage(p.asBytes()))
                .filter(m -> m instanceof DeviceStatusMessage && ((DeviceStatusMessage) m).type == 18).count();
    }

    /**
     * The car goes: later tests of this JVM find no car employed or connected, and the app's
     * teardown of its closed channel (posted to the main thread) runs out before their app starts.
     * The app's employ (its channel's pooled task) runs out first; where a free overtook it, the
     * audio listeners it registered on this app's audio manager are taken back too.
     */
    @After
    public void carLeaves() throws Exception {
        PeerFixture.settle();
        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), Terminal.forId(carId));
        AudioInfoManager.getInstance().unregister();
        LyraManager.getInstance().setConnectedDevice(null);
        ChannelManager.getInstance().clearChannels();
        LoopbackConnectionService.get(RuntimeEnvironment.getApplication()).removePeer(carId);
        PeerFixture.settle();
    }
}
