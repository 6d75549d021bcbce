package car;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Terminal;

import car.mode.CarModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 7 (car projection): on a phone, a car being employed starts the car session through
 * MainService and marks car mode connected. (The free path is left out: on a non-Lyra car it stops
 * in AudioSyncManager.handleStrategyCommand with no strategy; reported to the audio part's owner.)
 */
@RunWith(RobolectricTestRunner.class)
public class DisplayCarAdapterTest {

    @Test
    public void employOnPhoneStartsCarMode() {
        // Mirror.onCreate asked for MainService; it is created as the system would.
        Robolectric.buildService(MainService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create();
        Terminal.local().setName("AndroidPhone");
        Terminal car = Terminal.forId("car-1");
        car.setName("AndroidPadCar");

        CarAdapter.onCarEmployed(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CarAdapter.isCarEmployed());
        assertTrue(CarModeManager.getInstance().connected);
    }
}
