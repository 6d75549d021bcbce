package car;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.Terminal;

import car.mode.CarModeManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Job 7 (car projection): on a phone, a car being employed starts the car session through
 * MainService and marks car mode connected; freeing it (after the app's init, which picks the
 * audio sync strategy the free path resets) stops the session and ends the employment and car mode.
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

        CarAdapter.onCarEmployed(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(CarAdapter.isCarEmployed());
        assertTrue(CarModeManager.getInstance().connected);

        CarAdapter.onCarFreeWhenLocalPhone2(Terminal.local(), car);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(CarAdapter.isCarEmployed());
        assertFalse(CarModeManager.getInstance().connected);
    }
}
