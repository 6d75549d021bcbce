package car;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;
import com.xiaomi.mirror.utils.SharedPreferencesUtils;

import car.config.CarCloudConfig;

import car.mode.CarModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Car projection: on a phone, a car being employed starts the car session through
 * MainService, marks car mode connected and loads the stored cloud rules for car apps (sub screen,
 * pin, navigation audio); freeing it (after the app's init, which picks the audio sync strategy the
 * free path resets) stops the session and ends the employment and car mode.
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCarAdapterTest {

    @Test
    public void employOnPhoneStartsCarModeAndFreeEndsIt() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        Terminal.local().setName("AndroidPhone");
        Terminal car = Terminal.forId("car-1");
        car.setName("AndroidPadCar");
        // The car app rules the cloud sent earlier, as the app stored them: black-list mode.
        SharedPreferencesUtils.setCarAppData(app, "{\"whiteListMode\":false,\"extraSubScreenAppList\":{},"
                + "\"excludeSubScreenList\":[\"com.example.video\"],\"excludePinList\":[\"com.example.notes\"],"
                + "\"excludeRelaunchList\":[],\"navigationChannelList\":[\"com.example.maps\"],\"excludeFullScreenList\":[]}");

        CarAdapter.onCarEmployed(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CarAdapter.isCarEmployed());
        assertTrue(CarModeManager.getInstance().connected);
        // Employing loaded them: the sub-screen, pin and navigation-audio gates follow them.
        CarCloudConfig rules = CarCloudConfig.getInstance();
        assertTrue(rules.isSupportCarSubScreen("com.example.notes"));
        assertFalse(rules.isSupportCarSubScreen("com.example.video"));
        assertFalse(rules.isPinSupported("com.example.notes"));
        assertEquals(List.of("com.example.maps"), rules.getNavigationChannelList());

        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CarAdapter.isCarEmployed());
        assertFalse(CarModeManager.getInstance().connected);
        rules.resetDefaults();
    }

    /** Freeing a car reached over idm tells other apps that it went, as employing it told them it came. */
    @Test
    public void freeingIdmCarBroadcastsItsDisconnect() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class, shadowOf(app).getNextStartedService()).create();
        Terminal.local().setName("AndroidPhone");
        Terminal car = Terminal.forId("car-2");
        car.setName("AndroidPadCar");
        CarAdapter.onCarEmployed(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();

        CarAdapter.onCarFreeWhenLocalPhone(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "disconnected".equals(
                i.getStringExtra("connectstate")) && "car-2".equals(i.getStringExtra("id_hash"))));
    }
}
