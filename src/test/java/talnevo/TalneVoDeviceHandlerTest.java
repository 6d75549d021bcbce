/*
 * Checks that, once the app is initialised and its main service created, the cast strategy's
 * router hands type 7 to the TalneVoDeviceHandler singleton, and that this handler accepts a
 * device status of type 9 asking for wake-up and takes a wake lock tagged mirror:wakeup.
 */
package talnevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.PowerManager;

import com.xiaomi.mirror.MainService;
import com.xiaomi.mirror.Mirror;
import com.xiaomi.mirror.message.DeviceStatusMessage;

import cast.control.CastStrategyFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/**
 * On a phone, the cast channel's packet router hands a Mac's (type 7) messages to
 * TalneVoDeviceHandler, whose processors act on them: a wake-up request wakes the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TalneVoDeviceHandlerTest {

    @Test
    public void macWakeUpRequestWakesScreen() {
        Mirror app = (Mirror) RuntimeEnvironment.getApplication();
        app.init(true);
        Robolectric.buildService(MainService.class).create();
        // The router is asked by the peer type number, and assertSame requires the very singleton
        // rather than a fresh handler.
        TalneVoDeviceHandler handler = (TalneVoDeviceHandler) new CastStrategyFactory().getRouter().getHandler(7);
        assertSame(TalneVoDeviceHandler.getInstance(), handler);

        DeviceStatusMessage wake = new DeviceStatusMessage();
        wake.type = 9;
        wake.requestWakeUp = true;
        assertTrue(handler.canHandle("mac-1", null, wake));
        assertTrue(handler.onMessage("mac-1", wake));
        // This reads the wake lock most recently made through PowerManager, so its tag shows that
        // the handler's wake-up took it.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertEquals("mirror:wakeup", shadowOf(lock).getTag());
    }
}
